/*
 * Posts the app's single notification and handles its buttons. notify checks the gcm_on preference
 * and picks how MainAppActivity should react (openSQL, open or message). It passes that choice and
 * the order id as extras, and in the open case it adds accept and refuse buttons. Every
 * notification uses one tag and id, so each replaces the one before it. MyButtonListener receives
 * a button press, relaunches MainAppActivity with accept or refuse, and removes the notification.
 */
package ru.ixmelin.csarm;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class NewMessageNotification {
    private static final String NOTIFICATION_TAG = "NewMessage";
    private static final String ACCEPT_ACTION = "ACCEPT_ACTION";
    private static final String REFUSE_ACTION = "REFUSE_ACTION";

    public static final int NOTIFICATION_DAILY = 0;
    public static final int NOTIFICATION_HOURLY = 1;

    /**
     * Shows the notification, or updates a previously shown notification of
     * this type, with the given parameters, if notifications are enabled in
     * the user settings.
     */
    public static void notify(final Context context, final String title, final String text, String orderID,
                              final int number, final int summaryText, boolean isLocal) {
        final Resources res = context.getResources();

        //Картинка в левой части уведомления
        Bitmap picture = BitmapFactory.decodeResource(res, R.mipmap.ic_launcher);

        SharedPreferences sPref = context.getSharedPreferences("credentials", Context.MODE_PRIVATE);
        // Notifications are shown unless gcm_on has been saved as false.
        boolean notificationOn = sPref.getBoolean("gcm_on", true);

        if (notificationOn) {
            String intent;
            // Local notifications always use openSQL; a push whose orderID is "message" passes
            // that word as both OrderID and intent, which makes MainAppActivity show the messages
            // tab.
            if (isLocal) {
                intent = "openSQL";
            } else {
                if (orderID.equals("message")) intent = orderID;
                else intent = "open";
            }
            // The content PendingIntent always uses request code 0 with FLAG_UPDATE_CURRENT, so a
            // later notification replaces the earlier one's extras rather than creating another
            // intent; summaryText is a string resource id resolved with getString.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(R.drawable.ic_stat_ic_launcher_mh)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setLargeIcon(picture)
                            //Надпись при первом появлении и в шторке
                    .setTicker(title)
                    .setNumber(number)
                            //Установка намерения при выборе уведомления
                    .setContentIntent(
                            PendingIntent.getActivity(
                                    context,
                                    0,
                                    new Intent(context, MainAppActivity.class)
                                            .putExtra("OrderID", orderID)
                                            .putExtra("intent", intent),
                                    PendingIntent.FLAG_UPDATE_CURRENT))
                            //Стиль уведомления
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(text)
                            .setBigContentTitle(title)
                            .setSummaryText(context.getString(summaryText)));

            // A new order offered by a push can be accepted or refused from the notification
            if (intent.equals("open")) {
                // Request codes 1 and 2, together with the two actions, keep the accept and refuse
                // PendingIntents apart; both carry the order id.
                builder.addAction(R.drawable.oval_green, context.getString(R.string.action_accept), PendingIntent.getBroadcast(context, 1,
                        new Intent(context, MyButtonListener.class).setAction(ACCEPT_ACTION).putExtra("OrderID", orderID), PendingIntent.FLAG_UPDATE_CURRENT));
                builder.addAction(R.drawable.oval_red, context.getString(R.string.action_refuse), PendingIntent.getBroadcast(context, 2,
                        new Intent(context, MyButtonListener.class).setAction(REFUSE_ACTION).putExtra("OrderID", orderID), PendingIntent.FLAG_UPDATE_CURRENT));
            }
            //Аксептор, отсекаем уведомление после нажатия
            builder.setAutoCancel(true);
            // Posted under the fixed key that cancel also uses.
            notify(context, builder.build());
        }
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private static void notify(final Context context, final Notification notification) {
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            // The tag with id 0 is the key; posting again under it replaces the notification on
            // screen.
            nm.notify(NOTIFICATION_TAG, 0, notification);
        } else {
            // Before API level 5, which lacks tagged notify, the tag's hash code serves as the
            // numeric id.
            nm.notify(NOTIFICATION_TAG.hashCode(), notification);
        }
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public static void cancel(final Context context) {
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same key as notify, so it removes the notification posted there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            nm.cancel(NOTIFICATION_TAG, 0);
        } else {
            nm.cancel(NOTIFICATION_TAG.hashCode());
        }
    }


    public static class MyButtonListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACCEPT_ACTION.equals(action)) {
                // NEW_TASK is required to start an activity from a receiver's context; CLEAR_TASK
                // replaces the existing task, so MainAppActivity is created fresh and reads the
                // extras in onCreate.
                context.startActivity(new Intent(context, MainAppActivity.class)
                        .putExtra("OrderID", intent.getStringExtra("OrderID"))
                        .putExtra("intent", "accept")
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
            } else if (REFUSE_ACTION.equals(action)) {
                context.startActivity(new Intent(context, MainAppActivity.class)
                        .putExtra("OrderID", intent.getStringExtra("OrderID"))
                        .putExtra("intent", "refuse")
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
            // Runs for any action, so the notification disappears after either button.
            NewMessageNotification.cancel(context);
        }
    }
}
