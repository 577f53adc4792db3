package ru.ixmelin.csarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Receives the repeating alarms that SyncEmployee sets and does each one's work on a background
 * thread: reminders, sending statuses, photos and the worker's status, and archiving photos.
 */
public class ServiceSheduler extends BroadcastReceiver {
    /**
     * HOUR is 3,600,000 ms and DAY is 86,400,000 ms.
     */
    private static final long HOUR = 60 * 60 * 1000;
    private static final long DAY = 24 * HOUR;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // The database and network work runs on a new thread so that onReceive returns at once. An
        // unknown action does nothing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if ("Daily_notification".equals(action)) {
                    dailyNotification(context);
                } else if ("Hourly_notification".equals(action)) {
                    hourlyNotification(context);
                } else if ("Synch_status".equals(action)) {
                    synchStatus(context);
                } else if ("Synch_photo".equals(action)) {
                    synchPhoto(context);
                } else if ("Synch_user_info".equals(action)) {
                    synchUserInfo(context);
                } else if ("Archive_photo".equals(action)) {
                    archivePhoto(context);
                }
            }
        }).start();
    }

    /**
     * Number and client of each order whose notification of this type falls in [from, to], one
     * entry per order.
     */
    private Map<String, String> getNotifiedOrders(Context context, int type, long from, long to) {
        // LinkedHashMap keeps the cursor order. A second row for the same order replaces its text
        // but keeps its place.
        Map<String, String> orders = new LinkedHashMap<>();
        Cursor cursor = SqlDataManager.getManager(context).getNotifications(type, from, to);
        // A null cursor gives an empty map.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                orders.put(cursor.getString(cursor.getColumnIndexOrThrow(SqlDataManager.NOTIFICATIONS_OBJECT)),
                        cursor.getString(cursor.getColumnIndexOrThrow(SqlDataManager.ORDER_NUMBER)) + " "
                                + cursor.getString(cursor.getColumnIndexOrThrow(SqlDataManager.ORDER_CLIENT)));
            }
            cursor.close();
        }
        return orders;
    }

    private void dailyNotification(Context context) {
        // The window is tomorrow from 00:00:00.000 to 23:59:59.999 in local time.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 0);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        Map<String, String> orders = getNotifiedOrders(context, NewMessageNotification.NOTIFICATION_DAILY,
                tomorrow.getTimeInMillis(), tomorrow.getTimeInMillis() + DAY - 1);
        if (!orders.isEmpty()) {
            // One summary notification covers all of tomorrow's orders, one line each, with the
            // count set to their number.
            NewMessageNotification.notify(context, context.getString(R.string.notification_title_tomorrow),
                    TextUtils.join("\n", orders.values()), "", orders.size(), R.string.app_name, true);
        }
    }

    private void hourlyNotification(Context context) {
        long now = System.currentTimeMillis();
        // The window is from now to one hour ahead. Each order gets its own notification keyed by
        // its id.
        Map<String, String> orders = getNotifiedOrders(context, NewMessageNotification.NOTIFICATION_HOURLY, now, now + HOUR);
        for (Map.Entry<String, String> order : orders.entrySet()) {
            NewMessageNotification.notify(context, context.getString(R.string.notification_title_hour),
                    order.getValue(), order.getKey(), 0, R.string.app_name, true);
            // The order's hourly notifications are deleted after showing, so a later run within
            // the same hour won't show it again.
            SqlDataManager.getManager(context).deleteOrderNotifications(order.getKey(), NewMessageNotification.NOTIFICATION_HOURLY);
        }
    }

    private void synchStatus(Context context) {
        SqlDataManager dataManager = SqlDataManager.getManager(context);
        Cursor cursor = dataManager.getOrdersToUpdate();
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            String orderID = cursor.getString(cursor.getColumnIndexOrThrow(SqlDataManager.ORDER_IDENTIFER));
            String message = cursor.getString(cursor.getColumnIndexOrThrow(SqlDataManager.ORDER_STATUS_MESSAGE));
            OrderHelper orderHelper = new OrderHelper();
            orderHelper.context = context;
            orderHelper.orderID = orderID;
            orderHelper.orderStatus = cursor.getInt(cursor.getColumnIndexOrThrow(SqlDataManager.ORDER_STATUS));
            orderHelper.orderStatusMessage = message == null ? "" : message;
            orderHelper.startTask();
            // Only code 0 marks the order as sent. A failed order stays in getOrdersToUpdate for
            // the next run.
            if (orderHelper.getResult() == 0) {
                dataManager.markOrderAsSent(orderID);
            }
        }
        cursor.close();
    }

    private void synchPhoto(Context context) {
        SqlDataManager dataManager = SqlDataManager.getManager(context);
        SoapHelper soapHelper = SoapHelper.getManager();
        Cursor upload = dataManager.getPhotosToUpload();
        while (upload != null && upload.moveToNext()) {
            File file = new File(upload.getString(upload.getColumnIndexOrThrow(SqlDataManager.ORDER_PHOTOS_PATH)));
            // The whole file is read into memory, with its length cast to int.
            byte[] bytes = new byte[(int) file.length()];
            try {
                DataInputStream in = new DataInputStream(new FileInputStream(file));
                in.readFully(bytes);
                in.close();
            } catch (IOException e) {
                Log.e("photo", file + ": " + e);
                // An unreadable file is skipped and keeps its upload status, so it is tried again
                // next run.
                continue;
            }
            // The attributes are HTML-encoded here, and soapRequest encodes the whole string again
            // inside Data. The result reads like <photo orderID="..." name="x.jpg" doc="1"
            // after="0">base64</photo>.
            String data = "<photo orderID=\"" + TextUtils.htmlEncode(upload.getString(upload.getColumnIndexOrThrow(SqlDataManager.ORDER_PHOTOS_ORDER)))
                    + "\" name=\"" + TextUtils.htmlEncode(file.getName())
                    + "\" doc=\"" + upload.getInt(upload.getColumnIndexOrThrow(SqlDataManager.ORDER_PHOTOS_DOC))
                    + "\" after=\"" + upload.getInt(upload.getColumnIndexOrThrow(SqlDataManager.ORDER_PHOTOS_AFTER)) + "\">"
                    + Base64.encodeToString(bytes, Base64.NO_WRAP) + "</photo>";
            // The photo is marked with status 1 only when the server answers code 0.
            if (soapHelper.soapRequest(context, "UploadPhoto", data)[0].equals("0")) {
                dataManager.updatePhotoStatus(upload.getInt(upload.getColumnIndexOrThrow(SqlDataManager.ORDER_PHOTOS_ID)), 1);
            }
        }
        if (upload != null) {
            upload.close();
        }
        Cursor delete = dataManager.getPhotosToDelete();
        while (delete != null && delete.moveToNext()) {
            String data = "<photo orderID=\"" + TextUtils.htmlEncode(delete.getString(delete.getColumnIndexOrThrow(SqlDataManager.ORDER_PHOTOS_DELETE_ORDER)))
                    + "\" name=\"" + TextUtils.htmlEncode(new File(delete.getString(delete.getColumnIndexOrThrow(SqlDataManager.ORDER_PHOTOS_DELETE_PATH))).getName())
                    + "\"/>";
            if (soapHelper.soapRequest(context, "DeletePhoto", data)[0].equals("0")) {
                // The queue entry is removed only after the server confirms the deletion.
                dataManager.deletePhotoFromQueue(delete.getInt(delete.getColumnIndexOrThrow(SqlDataManager.ORDER_PHOTOS_DELETE_ID)));
            }
        }
        if (delete != null) {
            delete.close();
        }
    }

    private void synchUserInfo(Context context) {
        SoapHelper soapHelper = SoapHelper.getManager();
        SharedPreferences sPref = context.getSharedPreferences(Constant.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The worker's status is sent, by default 1, until one request succeeds. After that the
        // flag stops further sends until something clears it.
        if (!sPref.getBoolean(Constant.USER_STATUS_UPDATED, false)
                && soapHelper.soapRequest(context, "SetUserStatus", String.valueOf(sPref.getInt(Constant.USER_STATUS, 1)))[0].equals("0")) {
            sPref.edit().putBoolean(Constant.USER_STATUS_UPDATED, true).apply();
        }
        // The flag defaults to true, so the first run fetches the user info. It is cleared only
        // when a user element is found.
        if (sPref.getBoolean(Constant.NEED_UPDATE_USER_INFO, true)) {
            String[] answer = soapHelper.soapRequest(context, "GetUserInfo", "");
            if (!answer[0].equals("0")) {
                return;
            }
            try {
                XmlPullParser xpp = soapHelper.prepareXpp(answer[1]);
                for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
                    if (event == XmlPullParser.START_TAG && xpp.getName().equals("user")) {
                        sPref.edit().putString(Constant.USER_NAME, xpp.getAttributeValue(null, "name"))
                                .putString(Constant.USER_ADDRESS, xpp.getAttributeValue(null, "address"))
                                .putBoolean(Constant.NEED_UPDATE_USER_INFO, false)
                                .apply();
                    }
                }
            } catch (XmlPullParserException | IOException e) {
                Log.e("soap", "GetUserInfo: " + e);
            }
        }
    }

    private void archivePhoto(Context context) {
        SharedPreferences sPref = context.getSharedPreferences(Constant.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The period is in days. The default of 30 gives now minus 2,592,000,000 ms, computed in
        // long because DAY is long.
        long date = System.currentTimeMillis() - sPref.getInt(Constant.PHOTO_ARCHIVE_PERIOD, 30) * DAY;
        Cursor cursor = SqlDataManager.getManager(context).getPhotosToDelete(date);
        while (cursor != null && cursor.moveToNext()) {
            // Only the files are deleted here, and the result of delete() is not checked.
            new File(cursor.getString(cursor.getColumnIndexOrThrow(SqlDataManager.ORDER_PHOTOS_PATH))).delete();
        }
        if (cursor != null) {
            cursor.close();
        }
    }
}
