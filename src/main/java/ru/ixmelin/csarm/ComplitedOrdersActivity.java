/*
 * Shows the completed orders as table rows and keeps them current. A background loop calls
 * doInBackground every 10 seconds, then getShowOrders. doInBackground reads the completed-orders
 * cursor into exchangeObjects: it refreshes entries already there, appends new ones and blanks the
 * id of entries the cursor no longer returns. getShowOrders then goes through the list on the UI
 * thread, adding or updating a row for each entry and removing the rows of blanked ones. Tapping a
 * row opens OrderActivity for its order, and returning from it triggers an immediate extra
 * refresh.
 */
package ru.ixmelin.csarm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

public class ComplitedOrdersActivity extends MainAppActivity.PlaceholderFragment implements View.OnClickListener {

    /**
     * Created with the fragment on the UI thread, so the runnables that getShowOrders posts run
     * there.
     */
    private final Handler myHandler = new Handler();
    // Copy on write: the UI thread iterates it while the refresh thread adds to it
    private CopyOnWriteArrayList<ExchangeObject> exchangeObjects = new CopyOnWriteArrayList<>();
    /**
     * Static, so every instance shares it and it is never reset. Each new list entry takes the
     * next number, which becomes the click target id and, with "0000" appended, the row id: 7
     * gives row 70000.
     */
    private static int mainIterator = 0;
    private final static int PERMISSION_REQUEST_CODE = 1;
    /**
     * Set in onCreateView; addRow, deleteRow and clearTable find the table through it.
     */
    private View myFragmentView;
    // The refresh loop, ended by onDestroy
    private Thread downloadThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        updateInBackground();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == PERMISSION_REQUEST_CODE) {
            // The flag is stored only when exactly five results come back and none is denied. A
            // denial returns early, which also skips the super call below.
            if (grantResults.length == 5) {
                for (int i : grantResults){
                    if (i == PackageManager.PERMISSION_DENIED){
                        return;
                    }
                }
                SharedPreferences preferences = getContext().getSharedPreferences(Constant.PREFERENCES_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(Constant.PERMISSIONS_GRANTED, true);
                editor.apply();
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A separate thread runs the same refresh once, so a change made in OrderActivity shows at
        // once rather than at the next 10-second pass. doInBackground is synchronized, so this run
        // and the loop's run take turns.
        new Thread(new Runnable() {
            //------------------------| Сторонний поток |-------------------------------------------
            @Override
            public void run() {
                doInBackground();
                getShowOrders();

            }
        }).start();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        myFragmentView = inflater.inflate(R.layout.my_orders_frame, container, false);

        return myFragmentView;
    }

    private void getShowOrders() {
        myHandler.post(new Runnable() {

            //----------------------------------| Основной поток |--------------------------------
            @Override
            public void run() {

                SqlDataManager sqlDataManager = SqlDataManager.getManager(getContext());

                try {
                    // An empty list clears the table. A non-empty list is applied entry by entry,
                    // and an exception stops the rest of this pass until the next one.
                    if (exchangeObjects.size() != 0) {
                        for (ExchangeObject exchangeObject : exchangeObjects) {

                            // An id of "" is doInBackground's mark for an order the cursor no
                            // longer returns. deleteRow does nothing when the row is already gone,
                            // so repeating it on later passes is harmless.
                            if (exchangeObject.id.equals("")) {
                                deleteRow(exchangeObject.iterator);
                            } else {
                                // The upload flag and the photo status are read from the database
                                // here, on the UI thread, at each pass instead of being kept in
                                // the entry.
                                addRow(exchangeObject.iterator, exchangeObject.orderToDo, exchangeObject.orderToDoTime, exchangeObject.name,
                                        exchangeObject.status, exchangeObject.orderSum, exchangeObject.image,
                                        sqlDataManager.getOrderUploaded(exchangeObject.id),
                                        sqlDataManager.photoStatus(exchangeObject.id),
                                        exchangeObject.called,
                                        exchangeObject.onWay,
                                        exchangeObject.orderToDoMils);
                            }
                        }
                    } else {
                        clearTable();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    protected void updateInBackground() {
        // Called from onCreate and onResume: a call finds the loop running once it started
        if (downloadThread != null) {
            return;
        }
        // Each pass reads the database, posts the row changes to the UI thread, then sleeps 10
        // seconds.
        downloadThread = new Thread(new Runnable() {

            //-----------------------------------| Сторонний поток |-----------------------------------
            @Override
            public void run() {

                while (true) {

                    doInBackground();
                    getShowOrders();

                    try {
                        // An interrupt during the sleep ends the loop. An interrupt that arrives
                        // during doInBackground leaves the flag set, so this sleep throws at once
                        // and the loop still ends.
                        Thread.sleep(1000 * 10);
                    } catch (InterruptedException e) {
                        return;
                    }

                }
            }
        });
        downloadThread.start();
    }

    private void clearTable(){
        // Runs only when the list is already empty, so clearing it changes nothing; the table
        // views are what get removed.
        exchangeObjects.clear();
        TableLayout tableLayout = (TableLayout) myFragmentView.findViewById(R.id.orders_table);
        tableLayout.removeAllViews();
    }

    @Override
    public void onClick(View v) {
        // The id of the clicked description layout is the entry's iterator, as set in addRow. It
        // is matched against the list to find the order.
        int iterator = v.getId();
        try {
            for (int i = 0; i < exchangeObjects.size(); i++) {
                if (exchangeObjects.get(i).iterator == iterator) {
                    // The order id reaches OrderActivity through a static setter, not through the
                    // intent. Request code 0 brings the result back to onActivityResult.
                    OrderActivity.setOrderId(exchangeObjects.get(i).id);
                    Intent intent = new Intent(getContext(), OrderActivity.class);
                    startActivityForResult(intent, 0);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a row the first time an iterator is seen and updates the same row in place after
     * that, so every view property is set again on each pass. Later colour decisions overwrite
     * earlier ones on the same background.
     */
    private void addRow(int id, String orderToDo, String orderToDoTime, String name, String status, String orderSumm, String image,
                        boolean isSynchronized, int photoStatus, boolean called, boolean onWay, long orderToDoMils) {
        TableLayout tableLayout = (TableLayout) myFragmentView.findViewById(R.id.orders_table);
        boolean updating = true;
        // The row is looked up by the iterator with "0000" appended; null means no row exists yet
        // and a new one is inflated.
        TableRow tr = (TableRow) tableLayout.findViewById(Integer.parseInt(id + "0000"));
        if (tr == null) {
            updating = false;
            LayoutInflater inflater = LayoutInflater.from(getContext());
            tr = (TableRow) inflater.inflate(R.layout.orders_table_row, null);
            tr.setId(Integer.parseInt(id + "0000"));

            RelativeLayout rl = (RelativeLayout) tr.findViewById(R.id.exchange_order_description);
            // The clickable description block takes the bare iterator as its id, which onClick
            // maps back to an entry.
            rl.setId(id);
            rl.setClickable(true);
            rl.setOnClickListener(this);
        }
        ImageView imageView = (ImageView) tr.findViewById(R.id.orderImage);
        if (image.equals("")){
            imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.default_order_image));
        } else {
            imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.default_order_image));
        }


        // A reused row starts from the plain background and name colour
        tr.getChildAt(0).setBackground(null);
        ((TextView) tr.findViewById(R.id.order_name)).setTextColor(getResources().getColor(R.color.orderName));
        // Milliseconds left until the due time; the value is negative once the order is overdue.
        long timeToFinish = orderToDoMils - Calendar.getInstance().getTimeInMillis();

        // Alerts start within one hour of the due time (3,600,000 ms). For example, 30 minutes
        // left is 1,800,000, which is in range; the same order overdue by 5 minutes is -300,000,
        // also in range, and gets the darker colour.
        if (timeToFinish <= 1000*60*60) {

            TextView calledImage = (TextView) tr.findViewById(R.id.order_call_icon);
            TextView onWayImage = (TextView) tr.findViewById(R.id.order_push_icon);
            RelativeLayout rl = (RelativeLayout) tr.getChildAt(0);
            // Both the called and the on-the-way flags turn the row to the alertOk colour whatever
            // the time. Otherwise the colour shows whether the order is still due or already
            // overdue.
            if (called && onWay) {
                rl.setBackgroundColor(getResources().getColor(R.color.alertOk));
            } else {
                if (timeToFinish > 0){
                    rl.setBackgroundColor(getResources().getColor(R.color.alert));
                } else {
                    rl.setBackgroundColor(getResources().getColor(R.color.alertDark));
                }
            }

            // A red icon marks each step still missing, and a done step clears its icon. Before
            // JELLY_BEAN only the older setBackgroundDrawable is used.
            if (!called){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    calledImage.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.call_red));
                } else {
                    calledImage.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.call_red));
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    calledImage.setBackground(null);
                } else {
                    calledImage.setBackgroundDrawable(null);
                }
            }

            if (!onWay){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    onWayImage.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.finger_red));
                } else {
                    onWayImage.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.finger_red));
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    onWayImage.setBackground(null);
                } else {
                    onWayImage.setBackgroundDrawable(null);
                }
            }
        } else if (onWay && status.equals(getString(OrderHelper.getStatusStringRes(OrderHelper.STATUS_RECLAMATION)))) {
            // Reached only when more than an hour remains: an order that is on its way and shows
            // the reclamation status text gets alertOk here, and the reclamation block below then
            // sets the background again.
            RelativeLayout rl = (RelativeLayout) tr.getChildAt(0);
            rl.setBackgroundColor(getResources().getColor(R.color.alertOk));
        }

        TextView tvStatus = (TextView) tr.findViewById(R.id.order_status);
        tvStatus.setText(status);

        TextView tvPhotoStatus =  (TextView) tr.findViewById(R.id.order_photo_icon);
        // Only values 1 and 2 change the photo icon; any other value keeps what the reused row
        // already shows.
        if (photoStatus == 1){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                tvPhotoStatus.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.photo1));
            } else {
                tvPhotoStatus.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.photo1));
            }
        }else if (photoStatus == 2){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                tvPhotoStatus.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.photo2));
            } else {
                tvPhotoStatus.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.photo2));
            }
        }

        TextView tvUplodStatus = (TextView) tr.findViewById(R.id.order_status_icon);
        // Red when getOrderUploaded reports the order as not uploaded, green when it does.
        if (!isSynchronized) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                tvUplodStatus.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.oval_red));
            } else {
                tvUplodStatus.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.oval_red));
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                tvUplodStatus.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.oval_green));
            } else {
                tvUplodStatus.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.oval_green));
            }
        }

        TextView tvName = (TextView) tr.findViewById(R.id.order_name);
        tvName.setText(name);

        // Set after every other colour choice, so a reclamation row always ends with the
        // reclamation background and a red name, whatever its time or flags.
        if (status.equals(getString(OrderHelper.getStatusStringRes(OrderHelper.STATUS_RECLAMATION)))){
            RelativeLayout rl = (RelativeLayout) tr.getChildAt(0);
            rl.setBackgroundColor(getResources().getColor(R.color.alertReclamation));
            tvName.setTextColor(Color.RED);
            tvStatus.setTextSize(14);
        }

        TextView tvToDo = (TextView) tr.findViewById(R.id.order_todo_date);
        tvToDo.setText(orderToDo);

        TextView tvToDoTime = (TextView) tr.findViewById(R.id.order_todo_time);
        tvToDoTime.setText(orderToDoTime);

        TextView tvSum = (TextView) tr.findViewById(R.id.order_sum);
        tvSum.setText(orderSumm);
        // Only a newly inflated row is added; a reused row is already in the table.
        if (!updating) {
            tableLayout.addView(tr);
        }
        tableLayout.updateViewLayout(tr, tr.getLayoutParams());
    }

    private void deleteRow(int id) {
        TableLayout tableLayout = (TableLayout) myFragmentView.findViewById(R.id.orders_table);
        // Uses the same iterator-plus-"0000" id that addRow gives the row.
        TableRow tr = (TableRow) tableLayout.findViewById(Integer.parseInt(id + "0000"));
        if (tr != null) {
            tableLayout.removeView(tr);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateInBackground();
    }

    @Override
    public void onDestroy() {
        // onCreate has already started the loop, so the thread exists here.
        downloadThread.interrupt();
        super.onDestroy();
    }

    //----------------------------------------| Сторонний поток |-----------------------------------------
    protected synchronized void doInBackground() {

        // Synchronized, because the 10-second loop and the thread from onActivityResult both call
        // it and both read and change exchangeObjects.
        Context context = getContext();
        SqlDataManager sqlDataManager = SqlDataManager.getManager(context);

        Cursor cursor = null;
        try {
            // Columns are found by name, and getColumnIndexOrThrow throws on a missing one; the
            // catch below prints the exception and closes the cursor.
            cursor = sqlDataManager.getOrdersComplited();
            String orderID;
            ArrayList<String> readIds = new ArrayList<>();
            while (cursor.moveToNext()) {
                orderID = cursor.getString(cursor.getColumnIndexOrThrow("Identifer"));
                boolean found = false;
                if (exchangeObjects.size() != 0) {
                    for (ExchangeObject exchangeObject : exchangeObjects) {
                        // A known order refreshes only its status text and its two flags. Its
                        // name, date, sums and image keep the values first read.
                        if (exchangeObject.id.equals(orderID)) {
                            exchangeObject.status = getString(OrderHelper.getStatusStringRes(cursor.getInt(cursor.getColumnIndexOrThrow("Status"))));
                            // onWay is derived from any Status above 0, the same rule the
                            // constructor applies.
                            exchangeObject.onWay = cursor.getInt(cursor.getColumnIndexOrThrow("Status")) > 0;
                            exchangeObject.called = cursor.getInt(cursor.getColumnIndexOrThrow("Called")) > 0;
                            found = true;
                            break;
                        }
                    }
                    // An order not yet listed gets a new entry with the next mainIterator, so it
                    // later gets a new row.
                    if (!found) {
                        exchangeObjects.add(new ExchangeObject(mainIterator,
                                cursor.getString(cursor.getColumnIndexOrThrow("Number")),
                                orderID,
                                cursor.getInt(cursor.getColumnIndexOrThrow("Status")),
                                cursor.getLong(cursor.getColumnIndexOrThrow("dateToDo")),
                                cursor.getFloat(cursor.getColumnIndexOrThrow("Sum")),
                                cursor.getFloat(cursor.getColumnIndexOrThrow("Commission")),
                                cursor.getString(cursor.getColumnIndexOrThrow("Image")),
                                cursor.getInt(cursor.getColumnIndexOrThrow("Called"))
                        ));
                        mainIterator++;
                    }
                    readIds.add(orderID);
                } else {
                    // With an empty list every row is new; it takes the same path as the not-found
                    // case above.
                    exchangeObjects.add(new ExchangeObject(
                            mainIterator,
                            cursor.getString(cursor.getColumnIndexOrThrow("Number")),
                            orderID,
                            cursor.getInt(cursor.getColumnIndexOrThrow("Status")),
                            cursor.getLong(cursor.getColumnIndexOrThrow("dateToDo")),
                            cursor.getFloat(cursor.getColumnIndexOrThrow("Sum")),
                            cursor.getFloat(cursor.getColumnIndexOrThrow("Commission")),
                            cursor.getString(cursor.getColumnIndexOrThrow("Image")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("Called"))));
                    mainIterator++;
                    readIds.add(orderID);
                }
            }

            cursor.close();

            // Every entry whose id the cursor did not return is blanked. For example, with entries
            // A and B and a cursor returning B and C: B is refreshed, C is appended and A's id
            // becomes "", so its row is removed on the next UI pass.
            for (ExchangeObject exchangeObject : exchangeObjects) {
                boolean deleteFlag = true;
                for (String s : readIds) {
                    if (s.equals(exchangeObject.id)) {
                        deleteFlag = false;
                        break;
                    }
                }
                if (deleteFlag) {
                    // A blanked entry stays in the list. If that order comes back later, it no
                    // longer matches by id and is added again as a new entry with a new iterator.
                    exchangeObject.id = "";
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Inner rather than static, because the constructor formats its text with the fragment's
     * getString.
     */
    class ExchangeObject {
        public int drawable;
        public String client;
        public String id;
        public String name;
        public String status;
        public String orderToDo;
        public String orderToDoTime;
        public String orderSum;
        public String image;
        public String orderCom;
        /**
         * Stable display number from mainIterator, used for both view ids; id may later be
         * blanked, but this number never changes.
         */
        public int iterator;
        public boolean called;
        public boolean onWay;
        public long orderToDoMils;

        public ExchangeObject(int iterator, String name, String id, int status, long orderToDo, float orderSum, float commission, String image, int called) {
            this.iterator = iterator;
            this.name = name;
            this.id = id;
            this.status = getString(OrderHelper.getStatusStringRes(status));
            // Date and time are formatted separately from the same millisecond value, each after
            // its localized label.
            this.orderToDo = getString(R.string.order_date_text) + ": " + DateFormat.format("dd.MM.yyyy", new Date(orderToDo)).toString();
            this.orderToDoTime = getString(R.string.order_time_text) + ": " + DateFormat.format("HH:mm", new Date(orderToDo)).toString();
            // Both sums show two decimals in the default locale, followed by a space and the
            // currency sign, so 1500.5 shows as 1500.50 before the sign.
            this.orderSum = String.format("%.2f" + " \u20bd", orderSum);
            this.image = image;
            this.orderCom = String.format("%.2f" + " \u20bd", commission);
            // Only a stored value of exactly 1 counts as called.
            this.called = called == 1;
            this.onWay = status > 0;
            this.orderToDoMils = orderToDo;
        }

    }

}
