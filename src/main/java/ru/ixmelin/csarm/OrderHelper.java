/*
 * Sends one order request to a SOAP service and applies the reply: it stores returned orders in
 * the local database, collects one order's details into public maps, or only updates an order's
 * local status, depending on orderStatus. Callers set context, orderStatus, orderID,
 * orderStatusMessage and description, then call startTask. getMethodName picks the SOAP method
 * from orderStatus and orderID. doInBackground starts a worker thread for the request and parsing
 * and polls the volatile finished flag until that thread is done. The outcome is read afterwards
 * from result and the maps and lists, while the two static lookups turn status codes into labels
 * and colours for display.
 */
package ru.ixmelin.csarm;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Extends AsyncTask, but the work runs on a thread it starts itself. The Void parameters and
 * String result carry nothing: doInBackground returns null and callers read the public fields
 * instead.
 */
public class OrderHelper extends AsyncTask<Void, Void, String> {

    /**
     * Order status codes. orderStatus holds one of them to choose the request, and the status
     * attribute of a returned order is parsed as an int and stored with the order.
     */
    static final int STATUS_ACCEPTED = 0;
    static final int STATUS_ON_WAY = 1;
    static final int STATUS_ARRIVED = 2;
    static final int STATUS_STARTED = 3;
    static final int STATUS_FINISHED = 4;
    static final int STATUS_RECLAMATION = 5;
    static final int STATUS_REFUSED = 6;
    static final int STATUS_CLIENT_REFUSED = 7;
    static final int STATUS_UPDATED = 8;
    static final int STATUS_SYNCH = 9;
    /**
     * Not stored as an order status here: it asks for one order's details, which go into the maps
     * below and not into the database.
     */
    static final int STATUS_ONLY_DETAILS = 99;
    static final int STATUS_HIDE = 90;
    static final int STATUS_CLOSED = 10;
    /**
     * Used by the online check, the SOAP call, the database manager and the toasts, so it must be
     * set before the task runs.
     */
    public Context context;
    /**
     * Selects the SOAP method in getMethodName and which of the four reply branches runs once the
     * reply arrives.
     */
    public int orderStatus;
    /**
     * When orderStatus is STATUS_SYNCH, an empty id asks for all orders. While an accept or synch
     * reply is parsed, each order's orderID attribute overwrites this field, so after the run it
     * holds the last id read.
     */
    public String orderID = "";
    /**
     * Stays 99 until a readable response arrives. When the device is offline it is never
     * overwritten, and a reply that can't be read sets it back, so callers see 99.
     */
    public int result = 99;
    /**
     * Sent after the '@' in the request message and stored locally with each status update.
     */
    public String orderStatusMessage = "";
    /**
     * Passed unchanged to writeOrder for every order saved; the reply never fills it.
     */
    public String description;
    public String[] listID;
    /**
     * Filled only for STATUS_ONLY_DETAILS, with one entry per order field. Numbers are turned into
     * strings, and text fields the reply lacks are null.
     */
    public HashMap<String, String> mapResult;
    /**
     * Row text mapped to "count#price" for the details request.
     */
    public Map<String, String> mapRowResult;
    /**
     * Extra row text mapped to its price string exactly as received.
     */
    public Map<String, String> mapAddResult;
    /**
     * Photo links in the order they appear in the reply.
     */
    public List<String> mapPhotoResult;
    /**
     * Audio links in the order they appear in the reply.
     */
    public List<String> mapAudioResult;
    /**
     * Written by the worker thread and read by the polling loop in doInBackground. volatile makes
     * that write visible to the waiting thread.
     */
    private volatile boolean finished = false;

    /**
     * Maps a status code to its label string resource. Codes with no case, such as STATUS_UPDATED,
     * STATUS_HIDE and STATUS_ONLY_DETAILS, get status_not_set.
     */
    public static int getStatusStringRes(int status) {
        switch (status) {
            case OrderHelper.STATUS_ACCEPTED:
                return R.string.status_accepted;
            case OrderHelper.STATUS_ON_WAY:
                return R.string.status_on_way;
            case OrderHelper.STATUS_ARRIVED:
                return R.string.status_arrived;
            case OrderHelper.STATUS_STARTED:
                return R.string.status_started;
            case OrderHelper.STATUS_FINISHED:
                return R.string.status_finished;
            case OrderHelper.STATUS_RECLAMATION:
                return R.string.status_reclamation;
            case OrderHelper.STATUS_REFUSED:
                return R.string.status_refused;
            case OrderHelper.STATUS_CLIENT_REFUSED:
                return R.string.status_client_refused;
            case OrderHelper.STATUS_SYNCH:
                return R.string.status_synch;
            case OrderHelper.STATUS_CLOSED:
                return R.string.status_completed;
            default:
                return R.string.status_not_set;
        }
    }

    /**
     * Maps a status code to a coloured oval drawable. On-way and arrived share blue. Reclamation,
     * refused and every code without a case, including synch and closed, share red.
     */
    public static int getStatusDrawableRes(int status) {
        switch (status) {
            case OrderHelper.STATUS_ACCEPTED:
                return R.drawable.oval_green;
            case OrderHelper.STATUS_ON_WAY:
                return R.drawable.oval_blue;
            case OrderHelper.STATUS_ARRIVED:
                return R.drawable.oval_blue;
            case OrderHelper.STATUS_STARTED:
                return R.drawable.oval_yelow;
            case OrderHelper.STATUS_FINISHED:
                return R.drawable.oval_deep_green;
            case OrderHelper.STATUS_RECLAMATION:
                return R.drawable.oval_red;
            case OrderHelper.STATUS_REFUSED:
                return R.drawable.oval_red;
            default:
                return R.drawable.oval_red;
        }
    }

    /**
     * 0 means the service reported success, and only then does a reply change data. 99 means no
     * usable reply. Any other code is shown to the user through SoapHelper.getErrorMessage.
     */
    public int getResult() {
        return result;
    }

    /**
     * Turns true once the worker has handled the offline case, an unreadable reply or one of the
     * reply branches.
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * Runs the request on a separate thread and makes the calling thread sleep 100 ms between
     * checks of finished, so it returns only after the worker is done. It then cancels the task,
     * so AsyncTask calls onCancelled instead of onPostExecute, and returns null.
     */
    @Override
    protected String doInBackground(Void... voids) {

        // All parsing state lives in the locals below. Results leave the thread only through the
        // fields and the database.
        new Thread(new Runnable() {
            @Override
            public void run() {
                XmlPullParser xpp;
                int eventType = 0;
                // Per-order values gathered from attributes. When an attribute is missing or
                // empty, these defaults (0, null or the empty string) are what gets stored or
                // returned.
                long date = 0;
                String number = null;
                String numberWeb = null;
                String name = null;
                int timeToFinish = 0;
                // A reply order without a status attribute keeps STATUS_SYNCH.
                int status = OrderHelper.STATUS_SYNCH;
                float sum = 0;
                float commission = 0;
                String address = null;
                String phone = null;
                String phoneComment = null;
                String group = "";
                String image = "";
                String comment = "";
                long dateToDo = 0;
                double latitude = 0;
                double longitude = 0;
                // Kept outside the request so the log lines in the catch blocks can name the
                // method.
                String method = "";

                // The request payload joins id, requested status and message with '#' and '@'. For
                // example, id "A1", status 3 and message "ok" give "A1#3@ok".
                String message = orderID + "#" + orderStatus + "@" + orderStatusMessage;

                // Offline, nothing is sent and result keeps its 99, and the waiting caller is
                // released at once.
                if (!SoapHelper.isOnline(context)) {

                    finished = true;

                } else {

                    // Chosen from orderStatus and orderID before the request, so both must be set
                    // first.
                    method = getMethodName();
                    SoapHelper soap = SoapHelper.getManager();
                    // The reply is read as two strings: the result code text at index 0 and the
                    // XML body at index 1.
                    String[] resarray = soap.soapRequest
                            (context, method, message);
                    try {
                        // A code that is not a number counts as no usable reply.
                        result = Integer.parseInt(resarray[0]);
                    } catch (NumberFormatException e) {
                        result = 99;
                    }
                    String answer = resarray[1];
                    try {
                        // Wraps the XML body in a pull parser. A body it can't parse ends the run
                        // here, with a generic error toast and no database change.
                        xpp = soap.prepareXpp(answer);
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                        // A toast is shown from the main thread, whose looper runs
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, R.string.error_unknown, Toast.LENGTH_SHORT).show();
                            }
                        });
                        // Must be set before this early return, because it skips the assignment at
                        // the end of the run and the polling loop would otherwise wait forever.
                        finished = true;
                        return;
                    }

                    // Accept and synch replies both carry whole orders, which are written to the
                    // database. With boolean operands, & gives the same value as && here.
                    if ((orderStatus == OrderHelper.STATUS_ACCEPTED || orderStatus == OrderHelper.STATUS_SYNCH) & result == 0) {
                        try {
                            SqlDataManager sqlDataManager = SqlDataManager.getManager(context);
                            eventType = xpp.getEventType();
                            // Each pass handles the current event and then advances with next at
                            // the bottom, until END_DOCUMENT.
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                switch (eventType) {
                                    case XmlPullParser.START_TAG:
                                        // Each order starts from the initial values, so a field
                                        // that it leaves empty isn't taken from the order before.
                                        if (xpp.getName().equals("order")) {
                                            date = dateToDo = 0;
                                            number = numberWeb = name = address = phone = phoneComment = null;
                                            group = image = comment = "";
                                            timeToFinish = 0;
                                            status = OrderHelper.STATUS_SYNCH;
                                            sum = commission = 0;
                                            latitude = longitude = 0;
                                        }
                                        // Walks the attributes by index and skips empty values.
                                        // For row, addrow, photo and audio elements the attributes
                                        // are read by position, and i is advanced inside the
                                        // branch, so their order in the element matters.
                                        for (int i = 0; i < xpp.getAttributeCount(); i++) {

                                            if (!xpp.getAttributeValue(i).equals("")) {
                                                // A row takes text, row number, count and price from
                                                // four consecutive attributes. For example,
                                                // "Filter", "2", "1.5" and "300" store row 2 with
                                                // count 1.5 and price 300 under the current orderID,
                                                // so rows must come after their order's orderID
                                                // attribute.
                                                if (xpp.getName().equals("row")) {
                                                    String text = xpp.getAttributeValue(i);
                                                    // With fewer attributes, getAttributeValue throws
                                                    // IndexOutOfBoundsException, which the catch below
                                                    // turns into result 99.
                                                    i++;
                                                    int rowNumber;
                                                    // An empty row number is stored as 0.
                                                    if (xpp.getAttributeValue(i).equals("")) {
                                                        rowNumber = 0;
                                                    } else {
                                                        rowNumber = Integer.parseInt
                                                                (xpp.getAttributeValue(i));
                                                    }
                                                    float count;
                                                    i++;
                                                    if (xpp.getAttributeValue(i).equals("")) {
                                                        count = 0;
                                                    } else {
                                                        count = Float.parseFloat
                                                                (xpp.getAttributeValue(i));
                                                    }
                                                    i++;
                                                    float price;
                                                    if (xpp.getAttributeValue(i).equals("")) {
                                                        price = 0;
                                                    } else {
                                                        price = Float.parseFloat
                                                                (xpp.getAttributeValue(i));
                                                    }

                                                    // Written at once, so rows already stored stay in
                                                    // the database even if a later value fails to parse.
                                                    sqlDataManager.writeOrderTableRow
                                                            (rowNumber, count, text, price, orderID);

                                                    // Moves past the row's start tag. For an empty
                                                    // element this consumes its end tag, so the END_TAG
                                                    // save doesn't run for it, and getAttributeCount
                                                    // then returns -1, which ends the for loop.
                                                    xpp.next();
                                                } else if (xpp.getName().equals("addrow")) {
                                                    String text = xpp.getAttributeValue(i);
                                                    i++;
                                                    String rowPrice = xpp.getAttributeValue(i);

                                                    sqlDataManager.writeOrderAddRow
                                                            (rowPrice, text, orderID);

                                                    xpp.next();
                                                } else if (xpp.getName().equals("photo")) {
                                                    String link = xpp.getAttributeValue(i);

                                                    sqlDataManager.writeWebImageToOrder
                                                            (link, orderID);

                                                    xpp.next();
                                                } else if (xpp.getName().equals("audio")) {
                                                    String link = xpp.getAttributeValue(i);

                                                    sqlDataManager.writeWebAudioToOrder
                                                            (link, orderID);

                                                    xpp.next();
                                                } else if (xpp.getAttributeName(i).equals("date")) {

                                                    String value = xpp.getAttributeValue(i);

                                                    if (value.equals("")) {
                                                        date = 0;
                                                    } else {
                                                        // A value that is not a number throws
                                                        // NumberFormatException and stops parsing at the
                                                        // catch below. Orders and rows written before that
                                                        // point remain stored.
                                                        date = Long.parseLong
                                                                (value);
                                                    }

                                                } else if (xpp.getAttributeName(i).equals("dateToDo")) {
                                                    String value = xpp.getAttributeValue(i);

                                                    if (value.equals("")) {
                                                        dateToDo = 0;
                                                    } else {
                                                        dateToDo = Long.parseLong
                                                                (value);
                                                    }

                                                } else if (xpp.getAttributeName(i).equals("number")) {

                                                    number = xpp.getAttributeValue(i);
                                                } else if (xpp.getAttributeName(i).equals("orderID")) {

                                                    // Overwrites the field, so the following rows, saves
                                                    // and status updates use this order's id.
                                                    orderID = xpp.getAttributeValue(i);
                                                } else if (xpp.getAttributeName(i).equals("numberWeb")) {

                                                    numberWeb = xpp.getAttributeValue(i);
                                                } else if (xpp.getAttributeName(i).equals("name")) {

                                                    name = xpp.getAttributeValue(i);
                                                } else if (xpp.getAttributeName(i).equals("group")) {

                                                    group = xpp.getAttributeValue(i);
                                                } else if (xpp.getAttributeName(i).equals("comment")) {

                                                    comment = xpp.getAttributeValue(i);
                                                } else if (xpp.getAttributeName(i).equals("image")) {

                                                    image = xpp.getAttributeValue(i);
                                                } else if (xpp.getAttributeName(i).equals("timeToFinish")) {

                                                    String value = xpp.getAttributeValue(i);

                                                    if (value.equals("")) {
                                                        timeToFinish = 0;
                                                    } else {
                                                        timeToFinish = Integer.parseInt
                                                                (value);
                                                    }

                                                } else if (xpp.getAttributeName(i).equals("status")) {
                                                    String value = xpp.getAttributeValue(i);
                                                    if (value.equals("")) {
                                                        // An empty status falls back to STATUS_SYNCH, like a
                                                        // missing one.
                                                        status = OrderHelper.STATUS_SYNCH;
                                                    } else {
                                                        status = Integer.parseInt
                                                                (value);
                                                    }

                                                } else if (xpp.getAttributeName(i).equals("sum")) {

                                                    String value = xpp.getAttributeValue(i);

                                                    if (value.equals("")) {
                                                        sum = 0;
                                                    } else {
                                                        sum = Float.parseFloat
                                                                (value);
                                                    }

                                                } else if (xpp.getAttributeName(i).equals("commission")) {

                                                    String value = xpp.getAttributeValue(i);

                                                    if (value.equals("")) {
                                                        commission = 0;
                                                    } else {
                                                        commission = Float.parseFloat
                                                                (value);
                                                    }

                                                } else if (xpp.getAttributeName(i).equals("address")) {

                                                    address = xpp.getAttributeValue(i);
                                                } else if (xpp.getAttributeName(i).equals("phone")) {

                                                    phone = xpp.getAttributeValue(i);
                                                } else if (xpp.getAttributeName(i).equals("phoneComment")) {

                                                    phoneComment = xpp.getAttributeValue(i);
                                                } else if (xpp.getAttributeName(i).equals("latitude")) {

                                                    String value = xpp.getAttributeValue(i);

                                                    if (value.equals("")) {
                                                        latitude = 0;
                                                    } else {
                                                        latitude = Double.parseDouble
                                                                (value);
                                                    }

                                                } else if (xpp.getAttributeName(i).equals("longitude")) {

                                                    String value = xpp.getAttributeValue(i);

                                                    if (value.equals("")) {
                                                        longitude = 0;
                                                    } else {
                                                        longitude = Double.parseDouble
                                                                (value);
                                                    }

                                                }
                                            }
                                        }
                                        break;
                                    case XmlPullParser.END_TAG:
                                        // Save the order collected so far on every closing tag
                                        if (!orderID.isEmpty()) {
                                            int afterPhoto = 0;
                                            int bsoPhoto = 0;
                                            int called = 0;
                                            long start = 0;
                                            long finish = 0;
                                            boolean isUpdat = false;
                                            // Values kept only on the device (the photo and called
                                            // flags and the start and finish dates) are read
                                            // before writeOrder and written back after it, so they
                                            // end with the values they had before the reply was
                                            // applied.
                                            Cursor cursor = sqlDataManager.getOrder(orderID);
                                            // No row means the order is new, so isUpdat stays
                                            // false and nothing is written back.
                                            if (cursor.moveToFirst()) {
                                                isUpdat = true;
                                                afterPhoto = cursor.getInt(cursor.getColumnIndexOrThrow
                                                        ("AfterPhoto"));
                                                bsoPhoto = cursor.getInt(cursor.getColumnIndexOrThrow
                                                        ("BsoPhoto"));
                                                called = cursor.getInt(cursor.getColumnIndexOrThrow
                                                        ("Called"));
                                                start = cursor.getLong(cursor.getColumnIndexOrThrow
                                                        ("StartDate"));
                                                finish = cursor.getLong(cursor.getColumnIndexOrThrow
                                                        ("FibishDate"));
                                            }
                                            // Closed before the writes, whether or not a row was
                                            // found.
                                            cursor.close();

                                            sqlDataManager.writeOrder(date, number, numberWeb,
                                                    name, timeToFinish, sum, commission, address, phone,
                                                    phoneComment, orderID, description,
                                                    dateToDo, group, image, comment, latitude, longitude);

                                            // After an accept, the status the caller requested is
                                            // stored. After a synch, the status from the reply is
                                            // stored and markOrderToSent is called.
                                            if (orderStatus == OrderHelper.STATUS_ACCEPTED) {
                                                sqlDataManager.updateOrderStatus(orderID, orderStatus, orderStatusMessage);
                                            } else {
                                                sqlDataManager.updateOrderStatus(orderID, status, orderStatusMessage);
                                                sqlDataManager.markOrderToSent(orderID);
                                            }
                                            // For an order that was already stored,
                                            // markOrderAsSent runs after the status update and, on
                                            // synch, after markOrderToSent.
                                            if (isUpdat) {
                                                sqlDataManager.updateOrderIntValue(orderID,
                                                        "AfterPhoto", afterPhoto);
                                                sqlDataManager.updateOrderIntValue(orderID,
                                                        "BsoPhoto", bsoPhoto);
                                                sqlDataManager.updateOrderIntValue(orderID,
                                                        "Called", called);
                                                sqlDataManager.updateOrderLongValue(orderID,
                                                        "FibishDate", finish);
                                                sqlDataManager.updateOrderLongValue(orderID,
                                                        "StartDate", start);
                                                sqlDataManager.markOrderAsSent(orderID);
                                            }
                                        }
                                        break;
                                }
                                eventType = xpp.next();

                            }
                            // Repeats the save with the values held when the document ends, so the
                            // last order is stored even if no closing tag saved it. Unlike the
                            // save inside the loop, the synch path here doesn't call
                            // markOrderToSent.
                            if (!orderID.isEmpty()) {
                                int afterPhoto = 0;
                                int bsoPhoto = 0;
                                int called = 0;
                                long start = 0;
                                long finish = 0;
                                boolean isUpdat = false;
                                Cursor cursor = sqlDataManager.getOrder(orderID);
                                if (cursor.moveToFirst()) {
                                    isUpdat = true;
                                    afterPhoto = cursor.getInt(cursor.getColumnIndexOrThrow
                                            ("AfterPhoto"));
                                    bsoPhoto = cursor.getInt(cursor.getColumnIndexOrThrow
                                            ("BsoPhoto"));
                                    called = cursor.getInt(cursor.getColumnIndexOrThrow
                                            ("Called"));
                                    start = cursor.getLong(cursor.getColumnIndexOrThrow
                                            ("StartDate"));
                                    finish = cursor.getLong(cursor.getColumnIndexOrThrow
                                            ("FibishDate"));
                                }
                                cursor.close();

                                sqlDataManager.writeOrder(date, number, numberWeb,
                                        name, timeToFinish, sum, commission, address, phone,
                                        phoneComment, orderID, description,
                                        dateToDo, group, image, comment, latitude, longitude);

                                if (orderStatus == OrderHelper.STATUS_ACCEPTED) {
                                    sqlDataManager.updateOrderStatus(orderID, orderStatus, orderStatusMessage);
                                } else {
                                    sqlDataManager.updateOrderStatus(orderID, status, orderStatusMessage);
                                }
                                if (isUpdat) {
                                    sqlDataManager.updateOrderIntValue(orderID,
                                            "AfterPhoto", afterPhoto);
                                    sqlDataManager.updateOrderIntValue(orderID,
                                            "BsoPhoto", bsoPhoto);
                                    sqlDataManager.updateOrderIntValue(orderID,
                                            "Called", called);
                                    sqlDataManager.updateOrderLongValue(orderID,
                                            "FibishDate", finish);
                                    sqlDataManager.updateOrderLongValue(orderID,
                                            "StartDate", start);
                                    sqlDataManager.markOrderAsSent(orderID);
                                }
                            }

                        } catch (XmlPullParserException | IOException | NumberFormatException | IndexOutOfBoundsException e) {
                            // A reply that can't be read, or a value in it that is no number or
                            // is missing, fails the call. The finished flag is still set further
                            // down, so the caller is released.
                            Log.e("soap", e.getMessage() + "\n" + method);
                            // Any rows or orders written before the failure are not removed.
                            result = 99;
                        }
                    } else if ((orderStatus == OrderHelper.STATUS_ONLY_DETAILS) & result == 0) {
                        try {
                            mapResult = new HashMap<>();
                            mapRowResult = new HashMap<>();
                            mapAddResult = new HashMap<>();
                            mapPhotoResult = new LinkedList<>();
                            mapAudioResult = new LinkedList<>();
                            eventType = xpp.getEventType();
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                switch (eventType) {
                                    case XmlPullParser.START_TAG:
                                        for (int i = 0; i < xpp.getAttributeCount(); i++) {
                                            if (!xpp.getAttributeValue(i).equals("")) {
                                                // Here a row has only text, count and price, three
                                                // consecutive attributes with no row number.
                                                if (xpp.getName().equals("row")) {
                                                    String text = xpp.getAttributeValue(i);
                                                    i++;
                                                    float count;
                                                    if (xpp.getAttributeValue(i).equals("")) {
                                                        count = 0;
                                                    } else {
                                                        count = Float.parseFloat
                                                                (xpp.getAttributeValue(i));
                                                    }

                                                    i++;
                                                    float price;
                                                    if (xpp.getAttributeValue(i).equals("")) {
                                                        price = 0;
                                                    } else {
                                                        price = Float.parseFloat
                                                                (xpp.getAttributeValue(i));
                                                    }

                                                    // The value has the form "count#price". For example,
                                                    // 2 and 3.5 give "2.0#3.5". A repeated row text
                                                    // overwrites the earlier entry.
                                                    mapRowResult.put(text, String.valueOf(count) + "#" + String.valueOf(price));
                                                    xpp.next();
                                                } else if (xpp.getName().equals("addrow")) {
                                                    String text = xpp.getAttributeValue(i);
                                                    i++;
                                                    String price = xpp.getAttributeValue(i);
                                                    // A repeated text overwrites the earlier price.
                                                    mapAddResult.put(text, price);
                                                    xpp.next();

                                                } else if (xpp.getName().equals("photo")) {
                                                    String link = xpp.getAttributeValue(i);

                                                    // Duplicate links are kept, because a list doesn't
                                                    // merge them.
                                                    mapPhotoResult.add(link);
                                                    xpp.next();
                                                } else if (xpp.getName().equals("audio")) {
                                                    String link = xpp.getAttributeValue(i);

                                                    mapAudioResult.add(link);
                                                    xpp.next();

                                                } else if (xpp.getAttributeName(i).equals("date")) {

                                                    String value = xpp.getAttributeValue(i);

                                                    if (value.equals("")) {
                                                        date = 0;
                                                    } else {
                                                        date = Long.parseLong
                                                                (value);
                                                    }

                                                } else if (xpp.getAttributeName(i).equals("dateToDo")) {
                                                    String value = xpp.getAttributeValue(i);

                                                    if (value.equals("")) {
                                                        dateToDo = 0;
                                                    } else {
                                                        dateToDo = Long.parseLong
                                                                (value);
                                                    }

                                                } else if (xpp.getAttributeName(i).equals("number")) {

                                                    number = xpp.getAttributeValue(i);
                                                } else if (xpp.getAttributeName(i).equals("numberWeb")) {


                                                    numberWeb = xpp.getAttributeValue(i);
                                                } else if (xpp.getAttributeName(i).equals("name")) {

                                                    name = xpp.getAttributeValue(i);
                                                } else if (xpp.getAttributeName(i).equals("group")) {

                                                    group = xpp.getAttributeValue(i);
                                                } else if (xpp.getAttributeName(i).equals("comment")) {

                                                    comment = xpp.getAttributeValue(i);
                                                } else if (xpp.getAttributeName(i).equals("image")) {

                                                    image = xpp.getAttributeValue(i);
                                                } else if (xpp.getAttributeName(i).equals("timeToFinish")) {

                                                    String value = xpp.getAttributeValue(i);

                                                    if (value.equals("")) {
                                                        timeToFinish = 0;
                                                    } else {
                                                        timeToFinish = Integer.parseInt
                                                                (value);
                                                    }

                                                } else if (xpp.getAttributeName(i).equals("sum")) {

                                                    String value = xpp.getAttributeValue(i);

                                                    if (value.equals("")) {
                                                        sum = 0;
                                                    } else {
                                                        sum = Float.parseFloat
                                                                (value);
                                                    }

                                                } else if (xpp.getAttributeName(i).equals("commission")) {

                                                    String value = xpp.getAttributeValue(i);

                                                    if (value.equals("")) {
                                                        commission = 0;
                                                    } else {
                                                        commission = Float.parseFloat
                                                                (value);
                                                    }

                                                } else if (xpp.getAttributeName(i).equals("address")) {

                                                    address = xpp.getAttributeValue(i);
                                                } else if (xpp.getAttributeName(i).equals("phone")) {

                                                    phone = xpp.getAttributeValue(i);
                                                } else if (xpp.getAttributeName(i).equals("phoneComment")) {

                                                    phoneComment = xpp.getAttributeValue(i);
                                                } else if (xpp.getAttributeName(i).equals("latitude")) {

                                                    String value = xpp.getAttributeValue(i);

                                                    if (value.equals("")) {
                                                        latitude = 0;
                                                    } else {
                                                        latitude = Double.parseDouble
                                                                (value);
                                                    }

                                                } else if (xpp.getAttributeName(i).equals("longitude")) {

                                                    String value = xpp.getAttributeValue(i);

                                                    if (value.equals("")) {
                                                        longitude = 0;
                                                    } else {
                                                        longitude = Double.parseDouble
                                                                (value);
                                                    }

                                                }
                                            }
                                        }
                                        break;
                                    // End tags carry nothing in this branch, since the values are
                                    // collected only once the document ends.
                                    case XmlPullParser.END_TAG:
                                        break;
                                }
                                eventType = xpp.next();

                            }

                            // Numbers always yield a string, such as "0" for a missing date or
                            // "0.0" for a missing sum. Text fields that never appeared map to
                            // null.
                            mapResult.put("date", String.valueOf(date));
                            mapResult.put("number", number);
                            mapResult.put("numberWeb", numberWeb);
                            mapResult.put("name", name);
                            mapResult.put("timeToFinish", String.valueOf(timeToFinish));
                            mapResult.put("sum", String.valueOf(sum));
                            mapResult.put("commission", String.valueOf(commission));
                            mapResult.put("address", address);
                            mapResult.put("dateToDo", String.valueOf(dateToDo));
                            mapResult.put("group", group);
                            mapResult.put("comment", comment);
                            mapResult.put("image", image);
                            mapResult.put("phone", phone);
                            mapResult.put("phoneComment", phoneComment);
                            mapResult.put("latitude", String.valueOf(latitude));
                            mapResult.put("longitude", String.valueOf(longitude));

                        } catch (XmlPullParserException | IOException | NumberFormatException | IndexOutOfBoundsException e) {
                            // The maps and lists may be partly filled when this catch runs.
                            Log.e("soap", e.getMessage() + "\n" + method);
                            result = 99;
                        }
                    } else if (result == 0) {
                        SqlDataManager sqlDataManager = SqlDataManager.getManager(context);
                        sqlDataManager.updateOrderStatus(orderID, orderStatus, orderStatusMessage);
                    } else {
                        // Any non-zero code, including 99 from an unreadable code, is reported
                        // through a toast on the main thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, SoapHelper.getErrorMessage(context, result), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    // Reached after each branch, including those whose catch set result to 99.
                    finished = true;
                }
            }
        }).start();
        // Interruption is printed and ignored, so the loop keeps waiting until finished is set.
        while (!finished) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute with the null
        // below.
        cancel(true);
        return null;
    }


    /**
     * Maps orderStatus to the SOAP method name. STATUS_SYNCH depends on orderID: an empty id
     * fetches all orders with GetOrders, and otherwise SetStatus is sent for that order.
     * STATUS_CLOSED also uses SetStatus. Codes with no case, such as STATUS_CLIENT_REFUSED,
     * STATUS_UPDATED and STATUS_HIDE, fall to GetOrderDetails.
     */
    private String getMethodName() {
        String method;

        switch (orderStatus) {
            case STATUS_ONLY_DETAILS:
                method = "GetOrderDetails";
                break;
            case STATUS_ACCEPTED:
                method = "AcceptOrder";
                break;
            case STATUS_ON_WAY:
                method = "SetStatusOnWay";
                break;
            case STATUS_ARRIVED:
                method = "SetStatusArrived";
                break;
            case STATUS_STARTED:
                method = "SetStart";
                break;
            case STATUS_FINISHED:
                method = "SetFinish";
                break;
            case STATUS_RECLAMATION:
                method = "SetReclamation";
                break;
            case STATUS_REFUSED:
                method = "SetRefused";
                break;
            case STATUS_CLOSED:
                method = "SetStatus";
                break;
            case STATUS_SYNCH:
                if (orderID.equals("")) {
                    method = "GetOrders";
                } else {
                    method = "SetStatus";
                }
                break;
            default:
                method = "GetOrderDetails";
                break;
        }
        return method;
    }

    /**
     * Calls doInBackground directly rather than through execute, so the whole request runs while
     * the caller's thread waits, and the fields are ready when this returns.
     */
    public void startTask() {
        doInBackground();
    }
}
