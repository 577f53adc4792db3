/*
 * Keeps a table of orders on screen in step with the local database. A background loop calls
 * doInBackground every ten seconds to merge the orders cursor into exchangeObjects. getShowOrders
 * then posts to the UI thread, which adds or refreshes one table row per entry and removes the
 * rows of entries marked gone. Each entry's iterator number ties it to its views: the clickable
 * description area takes that number as its id, and the row takes the number followed by four
 * zeros, so onClick and the row methods find their entry. Returning from an opened order runs one
 * extra merge and redraw.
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
import android.support.v4.app.ActivityCompat;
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

public class OrdersActivity extends MainAppActivity.PlaceholderFragment implements View.OnClickListener {

    /**
     * Inflated in onCreateView and read by addRow, deleteRow and clearTable; those run inside
     * getShowOrders' catch-all, so a failure there only prints a stack trace.
     */
    private View myFragmentView;
    /**
     * Created with the fragment, so it posts to the looper of the thread that built the fragment;
     * getShowOrders relies on it to run view work there and not on the refresh thread.
     */
    private final Handler myHandler = new Handler();
    /**
     * Next iterator number for a new entry. Being static, it is shared by every instance and
     * survives the fragment being recreated, so numbers keep growing within the process rather
     * than restarting at zero.
     */
    private static int mainIterator = 0;
    // Copy on write: the UI thread iterates it while the refresh thread adds to it
    private CopyOnWriteArrayList<ExchangeObject> exchangeObjects = new CopyOnWriteArrayList<>();
    // The refresh loop, ended by onDestroy
    private Thread downloadThread;

    /**
     * Lets onRequestPermissionsResult recognise the answer to the request made in
     * requestPermissions.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The loop starts right after the request and doesn't wait for the user's answer.
        requestPermissions();
        updateInBackground();
    }

    private void requestPermissions()
    {
        SharedPreferences sPref = getContext().getSharedPreferences("credentials", Context.MODE_PRIVATE);
        if (!sPref.getBoolean("Permissions_granted", false)) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            android.Manifest.permission.CALL_PHONE,
                            android.Manifest.permission.CAMERA,
                            android.Manifest.permission.ACCESS_FINE_LOCATION
                    },
                    PERMISSION_REQUEST_CODE);
        }
        // This runs whether or not a request was shown, so after the first creation the flag is
        // true and the request isn't shown again, whatever the user answered.
        SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean("Permissions_granted", true);
        ed.apply();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Only the first result is checked, the one for the first permission in the request. A
        // denial there returns before the super call; other codes and an empty result fall through
        // to it.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_DENIED)
                    {
                        return;
                    }
                    else
                    {
                        SharedPreferences sPref = getContext().getSharedPreferences("credentials", Context.MODE_PRIVATE);
                        SharedPreferences.Editor ed = sPref.edit();
                        ed.putBoolean("Permissions_granted", true);
                        ed.apply();
                    }
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result, for any request code, triggers one merge and redraw on a new thread, so a
        // change made in the opened order shows without waiting for the loop's next pass.
        new Thread(new Runnable() {
            @Override
            public void run() {
                doInBackground();
                getShowOrders();
            }
        }).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        // Kept because the row methods look up the orders table inside it later, from posted
        // runnables.
        myFragmentView = inflater.inflate(R.layout.my_orders_frame, container, false);

        return myFragmentView;
    }

    /**
     * Everything inside the posted runnable runs on the handler's thread after this call returns;
     * the merging thread doesn't wait for the redraw.
     */
    private void getShowOrders() {
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                final SqlDataManager sqlDataManager = SqlDataManager.getManager(getContext());

                try {
                    // An empty list empties the table. An entry with an empty id was marked gone
                    // by doInBackground and loses its row; it stays in the list, so later passes
                    // call deleteRow for it again, which finds nothing. The uploaded flag and
                    // photo status aren't held in the entry and are read from the database for
                    // each row here.
                    if (exchangeObjects.size() != 0) {
                        for (final ExchangeObject eo : exchangeObjects) {
                            if (eo.id.equals(""))
                                deleteRow(eo.iterator);
                            else
                                addRow(eo.iterator,
                                        eo.orderToDo,
                                        eo.orderToDoTime,
                                        eo.name,
                                        eo.status,
                                        eo.orderSum,
                                        eo.image,
                                        sqlDataManager.getOrderUploaded(eo.id),
                                        sqlDataManager.photoStatus(eo.id),
                                        eo.called,
                                        eo.onWay,
                                        eo.orderToDoMils);
                        }
                    } else
                        clearTable();
                } catch (Exception e) {
                    // An exception from any row ends the whole pass, so the entries after it wait
                    // for the next pass.
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Starts the reload loop, which runs until onDestroy interrupts it. It is called from onCreate
     * and from onResume, and a call finds the loop running once it started.
     */
    protected void updateInBackground() {
        if (downloadThread != null) {
            return;
        }
        downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each pass merges, posts a redraw, then waits 10 × 1000 = 10,000 ms. An
                    // interrupt that arrives while merging leaves the thread's interrupt flag set,
                    // so the next sleep throws at once and the loop still ends.
                    while (true) {
                        doInBackground();
                        getShowOrders();
                        Thread.sleep(10 * 1000);
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        downloadThread.start();
    }

    /**
     * Empties both the list and the table; every row goes, whichever entry it belonged to.
     */
    private void clearTable() {
        exchangeObjects.clear();
        TableLayout tableLayout = (TableLayout) myFragmentView.findViewById(R.id.orders_table);
        tableLayout.removeAllViews();
    }

    @Override
    public void onClick(View v)
    {
        // The clicked view is an order's description area, whose id addRow set to the entry's
        // iterator, so the id leads back to the entry. The order id reaches OrderActivity through
        // its static setter before the start, and request code 0 brings the result back to
        // onActivityResult.
        final int iterator = v.getId();

        try {
            for (int i = 0; i < exchangeObjects.size(); i++)
                if (exchangeObjects.get(i).iterator == iterator) {
                    OrderActivity.setOrderId(exchangeObjects.get(i).id);
                    Intent intent = new Intent(getContext(), OrderActivity.class);
                    startActivityForResult(intent, 0);
                    break;
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the row for one entry, either refreshing a row already in the table or inflating a new
     * one and wiring its description area to onClick. Colours are worked out from the time left,
     * the call and on-the-way flags and the status, in that order, so later rules paint over
     * earlier ones.
     */
    private void addRow(final int iterator,
                        final String orderToDo,
                        final String orderToDoTime,
                        final String name,
                        final int status,
                        final String orderSumm,
                        final String image,
                        final boolean orderUploaded,
                        final int photoStatus,
                        final boolean called,
                        final boolean onWay,
                        final long orderToDoMils)
    {
        final String statusString = getString(OrderHelper.getStatusStringRes(status));
        // True means the row already sits in the table, so it's refreshed in place and not added
        // again at the end.
        boolean updating = true;

        TableLayout tableLayout = (TableLayout) myFragmentView.findViewById(R.id.orders_table);
        // Row id is the iterator with four zeros appended. For example, iterator 3 gives "30000",
        // parsed to 30000, while the description area gets id 3. The number must fit an int: from
        // iterator 214749 on, the parse throws NumberFormatException, which getShowOrders catches.
        TableRow tr = (TableRow) tableLayout.findViewById(Integer.parseInt(iterator + "0000"));
        if (tr == null) {
            updating = false;
            LayoutInflater inflater = LayoutInflater.from(getContext());
            tr = (TableRow) inflater.inflate(R.layout.orders_table_row, null);
            tr.setId(Integer.parseInt(iterator + "0000"));
            RelativeLayout rl = (RelativeLayout) tr.findViewById(R.id.exchange_order_description);
            rl.setId(iterator);
            rl.setClickable(true);
            rl.setOnClickListener(this);
        }

        /**
         Вставляем картинку заказа, если есть возможность
         */
        ImageView imageView = (ImageView) tr.findViewById(R.id.orderImage);
        if (image.equals(""))
            imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.default_order_image));
        else
            imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.default_order_image));

        /**
         Подсветка цветом
         */
        // A reused row starts from the plain background and name colour
        tr.getChildAt(0).setBackground(null);
        ((TextView) tr.findViewById(R.id.order_name)).setTextColor(getResources().getColor(R.color.orderName));
        // Milliseconds left until the order's time, negative once it has passed. For example, 30
        // minutes left gives 1,800,000, which is at most 60 × 60 × 1000 = 3,600,000, so the order
        // takes the last-hour branch.
        long timeToFinish = orderToDoMils - Calendar.getInstance().getTimeInMillis();
        if (timeToFinish <= 60 * 60 * 1000) {

            TextView calledImage = (TextView) tr.findViewById(R.id.order_call_icon);
            TextView onWayImage = (TextView) tr.findViewById(R.id.order_push_icon);
            RelativeLayout rl = (RelativeLayout) tr.getChildAt(0);

            // Called and on the way gives the OK colour even when overdue; otherwise, time still
            // left gives the alert colour, and an overdue order gets the dark alert colour.
            if (called && onWay) {
                rl.setBackgroundColor(getResources().getColor(R.color.alertOk));
            } else {
                if (timeToFinish > 0) {
                    rl.setBackgroundColor(getResources().getColor(R.color.alert));
                } else
                    rl.setBackgroundColor(getResources().getColor(R.color.alertDark));
            }
            // A red icon flags a call or departure not yet made; once done, the icon's background
            // is cleared so a reused row drops an earlier red icon. Outside the last hour these
            // icons aren't touched, so a reused row keeps what an earlier pass set.
            if (!called) {
                // setBackground is used from API 16 (JELLY_BEAN) up and setBackgroundDrawable
                // below it; the same split recurs for each icon below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    calledImage.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.call_red));
                else
                    calledImage.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.call_red));
            }
            else
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    calledImage.setBackground(null);
                else
                    calledImage.setBackgroundDrawable(null);
            }
            if (!onWay)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    onWayImage.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.finger_red));
                else
                    onWayImage.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.finger_red));
            }
            else
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    onWayImage.setBackground(null);
                else
                    onWayImage.setBackgroundDrawable(null);
            }
        } else {
            //Если больше часа осталось
            // A finished order (status 4) counts as not in progress
            if (onWay && status != OrderHelper.STATUS_FINISHED) {
                //Заказ выполняется
                 if (status == OrderHelper.STATUS_RECLAMATION) {
                    // More than an hour left: only an order under way with reclamation status gets
                    // the OK colour here, and the reclamation block further down paints over it.
                    RelativeLayout rl = (RelativeLayout) tr.getChildAt(0);
                    rl.setBackgroundColor(getResources().getColor(R.color.alertOk));
                }
            } else {
                //Заказ не выполняется
                if (status == OrderHelper.STATUS_FINISHED)
                {
                    // A finished order more than an hour away gets its own colour; other orders in
                    // this branch keep the plain background from the reset above.
                    RelativeLayout rl = (RelativeLayout) tr.getChildAt(0);
                    rl.setBackgroundColor(getResources().getColor(R.color.finishedOrder));
                }
            }
        }

        /**
         Заполнить статус заказа
         */
        TextView tvStatus = (TextView) tr.findViewById(R.id.order_status);
        tvStatus.setText(statusString);

        /**
         Заполнить паспорта
         */
        TextView tvPhotoStatus = (TextView) tr.findViewById(R.id.order_photo_icon);
        // Status 1 and 2 pick the two photo icons; any other value leaves the icon as the layout
        // or an earlier pass left it.
        if (photoStatus == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                tvPhotoStatus.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.photo1));
            else
                tvPhotoStatus.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.photo1));
        }
        else if (photoStatus == 2) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                tvPhotoStatus.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.photo2));
            else
                tvPhotoStatus.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.photo2));
        }

        /**
         Заполнить статус отправки заказа на сервер
         */
        TextView tvUplodStatus = (TextView) tr.findViewById(R.id.order_status_icon);
        // Red oval while the database says the order hasn't reached the server, green once it
        // reports it uploaded.
        if (!orderUploaded) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                tvUplodStatus.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.oval_red));
            else
                tvUplodStatus.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.oval_red));
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                tvUplodStatus.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.oval_green));
            else
                tvUplodStatus.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.oval_green));
        }

        /**
         Номер заказа
         */
        TextView tvName = (TextView) tr.findViewById(R.id.order_name);
        tvName.setText(name);
        // Comes after the time colours, so a reclamation order always shows the reclamation
        // background, a red name and 14sp status text. The reset at the top restores the name
        // colour on a later pass; the status text size is not reset.
        if (status == OrderHelper.STATUS_RECLAMATION) {
            final RelativeLayout rl = (RelativeLayout) tr.getChildAt(0);
            rl.setBackgroundColor(getResources().getColor(R.color.alertReclamation));
            tvName.setTextColor(Color.RED);
            tvStatus.setTextSize(14);
        }

        /**
         Дата и время
         */
        TextView tvToDo = (TextView) tr.findViewById(R.id.order_todo_date);
        tvToDo.setText(orderToDo);

        TextView tvToDoTime = (TextView) tr.findViewById(R.id.order_todo_time);
        tvToDoTime.setText(orderToDoTime);

        TextView tvSum = (TextView) tr.findViewById(R.id.order_sum);
        tvSum.setText(orderSumm);

        // A new row goes to the end, so rows appear in the order their entries were first drawn.
        if (!updating)
            tableLayout.addView(tr);

        // Reapplies the row's own layout params for new and reused rows alike, asking the table to
        // lay it out again.
        tableLayout.updateViewLayout(tr, tr.getLayoutParams());
    }

    /**
     * Uses the same row id rule as addRow; a row already removed, as on every pass after the
     * first, is simply not found.
     */
    private void deleteRow(final int iterator)
    {
        TableLayout tableLayout = (TableLayout) myFragmentView.findViewById(R.id.orders_table);
        final TableRow t = (TableRow)tableLayout.findViewById(Integer.parseInt(iterator + "0000"));
        if (t != null)
            tableLayout.removeView(t);
    }

    /**
     * One order as the table shows it. The display strings are built once in the constructor,
     * while status, onWay and called are overwritten by doInBackground on each merge. Being an
     * inner class, it reads its label strings through the fragment's getString.
     */
    class ExchangeObject {
        public int iterator;
        public String name;
        public String id;
        public int status;
        public String orderToDo;
        public String orderToDoTime;
        public String orderSum;
        public String image;
        public String orderCom;
        public String client;
        public int drawable;
        public boolean called;
        public boolean onWay;
        public long orderToDoMils;

        /**
         * dateToDo in milliseconds becomes a labelled "dd.MM.yyyy" date and a labelled 24-hour
         * "HH:mm" time, and is also kept raw for the last-hour test. Sums get two decimals and the
         * ruble sign in the default locale: 1500.5 becomes "1500.50 ₽" where the locale uses a
         * point. Here only a called value of exactly 1 counts as called, and onWay is any status
         * above 0.
         */
        public ExchangeObject(int iterator, String name, String id, int status, long orderToDo, float orderSum, float commission, String image, int called) {
            this.iterator = iterator;
            this.name = name;
            this.id = id;
            this.status = status;
            this.orderToDo = getString(R.string.order_date_text) + ": " + DateFormat.format("dd.MM.yyyy", new Date(orderToDo)).toString();
            this.orderToDoTime = getString(R.string.order_time_text) + ": " + DateFormat.format("HH:mm", new Date(orderToDo)).toString();
            this.orderSum = String.format("%.2f \u20BD", orderSum);
            this.image = image;
            this.orderCom = String.format("%.2f \u20BD", commission);
            this.called = called == 1;
            this.onWay = status > 0;
            this.orderToDoMils = orderToDo;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The loop normally runs already from onCreate, so this returns at once; it starts the
        // loop only if none was started.
        updateInBackground();
    }

    @Override
    public void onDestroy() {
        // The loop ends at its next sleep; a redraw already posted may still run after this.
        downloadThread.interrupt();
        super.onDestroy();
    }

    /**
     * Synchronized so the refresh loop and the post-result reload can't merge the cursor into the
     * list at the same time. The UI thread reads the list without this lock, through its copy on
     * write.
     */
    protected synchronized void doInBackground()
    {
        Context context = getContext();
        SqlDataManager sqlDataManager = SqlDataManager.getManager(context);

        Cursor cursor;
        try {
            // A null cursor or a failing query skips the pass, leaving every entry and its row as
            // they were.
            if((cursor = sqlDataManager.getOrders()) == null) return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        ArrayList<String> readIds = new ArrayList<>();
        try {
            // Each cursor row is matched to an entry by id. On a match only status, onWay and
            // called are refreshed; the number, date, sum and image of a known order stay as first
            // read. An unknown id becomes a new entry with the next iterator number, and every id
            // read goes into readIds.
            while (cursor.moveToNext()) {

                String orderID = cursor.getString(cursor.getColumnIndexOrThrow("Identifer"));
                boolean found = false;

                // With the list empty, the search is skipped and the row is appended directly by
                // the code below.
                if (exchangeObjects.size() != 0) {
                    for (ExchangeObject exchangeObject : exchangeObjects) {
                        if (!exchangeObject.id.equals(orderID))
                            continue;
                        exchangeObject.status = cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                        // onWay follows status as in the constructor, but called here counts any
                        // positive value.
                        exchangeObject.onWay = cursor.getInt(cursor.getColumnIndexOrThrow("Status")) > 0;
                        exchangeObject.called = cursor.getInt(cursor.getColumnIndexOrThrow("Called")) > 0;
                        found = true;
                        break;
                    }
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
                        mainIterator += 1;
                    }
                    readIds.add(orderID);
                    continue;
                }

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
                mainIterator += 1;
                readIds.add(orderID);
            }
        } catch(Exception e) {
            e.printStackTrace();
            // The orders not read aren't gone: this pass marks none of them deleted
            cursor.close();
            return;
        }


        cursor.close();

        // Entries whose id wasn't in this cursor get an empty id, which getShowOrders turns into a
        // row removal. For example, if the list holds A and B and the cursor returns only A, B's
        // id becomes empty and its row goes on the next redraw. The marked entry stays in the
        // list.
        for (ExchangeObject exchangeObject : exchangeObjects) {
            boolean deleted = true;
            for (String str : readIds)
                if (str.equals(exchangeObject.id)) {
                    deleted = false;
                    break;
                }
            if (deleted)
                exchangeObject.id = "";
        }
    }
}
