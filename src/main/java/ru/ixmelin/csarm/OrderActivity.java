package ru.ixmelin.csarm;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Date;
import java.util.Map;

/**
 * One order. A local order is shown from the database and moved through its statuses here; an
 * order that is only offered is read from the server and can be accepted or refused.
 */
public class OrderActivity extends AppCompatActivity {
    private static final int REQUEST_PHOTO_DOC = 1;
    private static final int REQUEST_PHOTO_AFTER = 2;
    /**
     * Static and set through setOrderId before the screen opens. The click listeners read the
     * field when they run, not when they are created.
     */
    private static String orderId = "";
    private String photoPath;

    public static void setOrderId(String id) {
        orderId = id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        // Only an order missing from the local database is fetched from the server.
        if (!showLocalOrder()) {
            loadOrderDetails();
        }
    }

    /**
     * False when the order is not in the local database.
     */
    private boolean showLocalOrder() {
        final SqlDataManager dataManager = SqlDataManager.getManager(this);
        Cursor cursor = dataManager.getOrder(orderId);
        // An empty cursor is closed here, because the early return skips the close below.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return false;
        }
        final int status = cursor.getInt(cursor.getColumnIndexOrThrow(SqlDataManager.ORDER_STATUS));
        final String phone = cursor.getString(cursor.getColumnIndexOrThrow(SqlDataManager.ORDER_PHONE));
        showOrder(status,
                cursor.getString(cursor.getColumnIndexOrThrow(SqlDataManager.ORDER_NUMBER)),
                cursor.getString(cursor.getColumnIndexOrThrow(SqlDataManager.ORDER_CLIENT)),
                cursor.getString(cursor.getColumnIndexOrThrow(SqlDataManager.ORDER_ADRESS)),
                phone,
                cursor.getString(cursor.getColumnIndexOrThrow(SqlDataManager.ORDER_PHONE_COMMENT)),
                cursor.getLong(cursor.getColumnIndexOrThrow(SqlDataManager.ORDER_TODO)),
                cursor.getFloat(cursor.getColumnIndexOrThrow(SqlDataManager.ORDER_SUMM)),
                cursor.getFloat(cursor.getColumnIndexOrThrow(SqlDataManager.ORDER_COMISSION)),
                cursor.getString(cursor.getColumnIndexOrThrow(SqlDataManager.ORDER_COMMENT)));
        cursor.close();

        LinearLayout rows = (LinearLayout) findViewById(R.id.order_rows);
        // showLocalOrder runs again after every status change, photo and deletion, so each list is
        // cleared and rebuilt rather than appended to.
        rows.removeAllViews();
        Cursor rowCursor = dataManager.getOrderRows(orderId);
        while (rowCursor.moveToNext()) {
            addText(rows, getString(R.string.order_row,
                    rowCursor.getString(rowCursor.getColumnIndexOrThrow(SqlDataManager.ORDER_ROWS_DESCRIPTION)),
                    rowCursor.getString(rowCursor.getColumnIndexOrThrow(SqlDataManager.ORDER_ROWS_COUNT)),
                    rowCursor.getString(rowCursor.getColumnIndexOrThrow(SqlDataManager.ORDER_ROWS_PRICE))));
        }
        rowCursor.close();

        LinearLayout webPhotos = (LinearLayout) findViewById(R.id.order_web_photos);
        webPhotos.removeAllViews();
        Cursor webCursor = dataManager.getOrderWebImages(orderId);
        while (webCursor.moveToNext()) {
            addText(webPhotos, webCursor.getString(webCursor.getColumnIndexOrThrow(SqlDataManager.ORDER_WEB_PHOTOS_LINK)));
        }
        webCursor.close();

        LinearLayout photos = (LinearLayout) findViewById(R.id.order_photos);
        photos.removeAllViews();
        Cursor photoCursor = dataManager.getOrderImages(orderId);
        while (photoCursor.moveToNext()) {
            final String path = photoCursor.getString(photoCursor.getColumnIndexOrThrow(SqlDataManager.ORDER_PHOTOS_PATH));
            // A long press deletes the photo record and redraws the screen, which also drops this
            // view.
            addText(photos, new File(path).getName()).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    dataManager.deleteOrderPhoto(orderId, path);
                    showLocalOrder();
                    return true;
                }
            });
        }
        photoCursor.close();

        // Statuses 0 to 3 move on to the next one; a finished or completed order only is shown.
        boolean working = status >= OrderHelper.STATUS_ACCEPTED && status < OrderHelper.STATUS_FINISHED;
        // The actions block is hidden outside the working statuses, but its listeners are still
        // attached.
        findViewById(R.id.order_actions).setVisibility(working ? View.VISIBLE : View.GONE);
        Button nextStatus = (Button) findViewById(R.id.order_next_status);
        nextStatus.setText(getString(R.string.order_next_status, getString(OrderHelper.getStatusStringRes(status + 1))));
        nextStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // status is captured when the screen is drawn. The redraw after each click keeps
                // it one step behind the next press.
                int next = status + 1;
                dataManager.updateOrderStatus(orderId, next, "");
                dataManager.markOrderToSent(orderId);
                // Only the moves into STATUS_STARTED and STATUS_FINISHED record a time; the other
                // steps change only the status.
                if (next == OrderHelper.STATUS_STARTED) {
                    dataManager.updateOrderLongValue(orderId, SqlDataManager.ORDER_START_DATE, System.currentTimeMillis());
                } else if (next == OrderHelper.STATUS_FINISHED) {
                    dataManager.updateOrderLongValue(orderId, SqlDataManager.ORDER_FINISH_DATE, System.currentTimeMillis());
                }
                showLocalOrder();
            }
        });
        findViewById(R.id.order_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The call is marked before the dialer opens, so it counts even if no call is
                // placed.
                dataManager.markOrderAsCalled(orderId);
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
            }
        });
        findViewById(R.id.order_map).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double[] coords = dataManager.getOrderCoords(orderId);
                // coords[0] goes first, as the latitude of the geo URI. For example 55.75 and
                // 37.61 give "geo:55.75,37.61".
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + coords[0] + "," + coords[1])));
            }
        });
        findViewById(R.id.order_photo_doc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto(REQUEST_PHOTO_DOC);
            }
        });
        findViewById(R.id.order_photo_after).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto(REQUEST_PHOTO_AFTER);
            }
        });
        return true;
    }

    private void showOrder(int status, String number, String client, String address, String phone,
                           String phoneComment, long dateToDo, float sum, float commission, String comment) {
        ((TextView) findViewById(R.id.order_status_text)).setText(OrderHelper.getStatusStringRes(status));
        ((TextView) findViewById(R.id.order_info)).setText(getString(R.string.order_info, number, client,
                address, phone, phoneComment == null ? "" : phoneComment,
                DateFormat.format("dd.MM.yyyy", new Date(dateToDo)), DateFormat.format("HH:mm", new Date(dateToDo)),
                String.format("%.2f \u20BD", sum), String.format("%.2f \u20BD", commission),
                comment == null ? "" : comment));
    }

    /**
     * Returns the view so that callers can attach listeners to it.
     */
    private TextView addText(LinearLayout layout, String text) {
        TextView textView = new TextView(this);
        textView.setText(text);
        layout.addView(textView);
        return textView;
    }

    /**
     * A new order offered by a push: read from the server off the UI thread.
     */
    private void loadOrderDetails() {
        // The server request runs off the UI thread, and the views are touched only inside
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final OrderHelper orderHelper = runOrderHelper(OrderHelper.STATUS_ONLY_DETAILS);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A non-zero result puts the error text in place of the details and leaves
                        // the accept and refuse block hidden.
                        if (orderHelper.getResult() != 0) {
                            ((TextView) findViewById(R.id.order_info)).setText(SoapHelper.getErrorMessage(OrderActivity.this, orderHelper.getResult()));
                            return;
                        }
                        Map<String, String> map = orderHelper.mapResult;
                        // dateToDo must be a millisecond count, and sum and commission must be
                        // decimal strings.
                        showOrder(OrderHelper.STATUS_SYNCH, map.get("number"), map.get("name"), map.get("address"),
                                map.get("phone"), map.get("phoneComment"), Long.parseLong(map.get("dateToDo")),
                                Float.parseFloat(map.get("sum")), Float.parseFloat(map.get("commission")), map.get("comment"));
                        ((TextView) findViewById(R.id.order_status_text)).setText(R.string.notificatin_title_new_order);
                        LinearLayout rows = (LinearLayout) findViewById(R.id.order_rows);
                        for (Map.Entry<String, String> row : orderHelper.mapRowResult.entrySet()) {
                            // Each value is "count#price" and the key is the row's description.
                            // For example "2#150.00" gives count 2 and price 150.00.
                            String[] countPrice = row.getValue().split("#");
                            addText(rows, getString(R.string.order_row, row.getKey(), countPrice[0], countPrice[1]));
                        }
                        LinearLayout webPhotos = (LinearLayout) findViewById(R.id.order_web_photos);
                        for (String link : orderHelper.mapPhotoResult) {
                            addText(webPhotos, link);
                        }
                        findViewById(R.id.order_offer).setVisibility(View.VISIBLE);
                    }
                });
            }
        }).start();
        // The listeners are attached at once, but their buttons only appear once the details have
        // loaded.
        findViewById(R.id.order_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answerOffer(OrderHelper.STATUS_ACCEPTED);
            }
        });
        findViewById(R.id.order_refuse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answerOffer(OrderHelper.STATUS_REFUSED);
            }
        });
    }

    /**
     * Called only from worker threads here, and the result is read right after startTask.
     */
    private OrderHelper runOrderHelper(int status) {
        OrderHelper orderHelper = new OrderHelper();
        orderHelper.context = getApplicationContext();
        orderHelper.orderID = orderId;
        orderHelper.orderStatus = status;
        orderHelper.startTask();
        return orderHelper;
    }

    /**
     * Accepting closes the screen with accept=true once the server gave the order to this device;
     * refusing closes it whatever the answer.
     */
    private void answerOffer(final int status) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int result = runOrderHelper(status).getResult();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A refusal closes the screen even when the server returned an error.
                        if (status == OrderHelper.STATUS_REFUSED) {
                            finish();
                        } else if (result == 0) {
                            // The caller gets accept=true in the result extras only after a zero
                            // result.
                            setResult(RESULT_OK, new Intent().putExtra("accept", true));
                            finish();
                        } else {
                            ((TextView) findViewById(R.id.order_status_text)).setText(SoapHelper.getErrorMessage(OrderActivity.this, result));
                        }
                    }
                });
            }
        }).start();
    }

    private void takePhoto(int requestCode) {
        // Named after the order id plus the current milliseconds, as "<orderId>_<millis>.jpg", so
        // repeated shots of one order don't overwrite each other.
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), orderId + "_" + System.currentTimeMillis() + ".jpg");
        // Kept so that onActivityResult knows where the camera wrote the picture.
        photoPath = file.getAbsolutePath();
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file)), requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture records nothing. REQUEST_PHOTO_DOC stores doc=1, after=0, and
        // REQUEST_PHOTO_AFTER stores doc=0, after=1.
        if (resultCode == RESULT_OK && photoPath != null) {
            SqlDataManager.getManager(this).writeOrderPhoto(orderId, photoPath,
                    requestCode == REQUEST_PHOTO_DOC ? 1 : 0, requestCode == REQUEST_PHOTO_AFTER ? 1 : 0);
            showLocalOrder();
        }
    }
}
