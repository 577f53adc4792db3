/*
 * Handles each incoming push message by reading its "title" and "guid" and branching on the title.
 * The four status titles write the matching OrderHelper status for that guid through
 * SqlDataManager and pick a fixed notification title. "Закрыт" and "ИзменениеАдреса" change local
 * data and return without a notification. "ИзменениеЗаказа" runs an OrderHelper on this thread,
 * then returns. Every other message reaches NewMessageNotification.
 */
package ru.ixmelin.csarm;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

public class AppGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, final Bundle data) {

        String title = data.getString("title"),
                guid    = data.getString("guid");

        // Default title resource, used when the title is null or matches none of the branches.
        int res = R.string.notificatin_title_new_order;
        // Set to true only by the four status branches and handed to NotificationMessage as its
        // last argument.
        boolean isLocal = false;

        if (title != null) {
            if (title.equals("Рекламация")) {
                SqlDataManager.getManager(this).updateOrderStatus(guid, OrderHelper.STATUS_RECLAMATION, "");
                res = R.string.notification_title_reclamation;
                isLocal = true;
            } else if (title.equals("Отказ клиента")){
                SqlDataManager.getManager(this).updateOrderStatus(guid, OrderHelper.STATUS_CLIENT_REFUSED, "");
                res = R.string.notificatin_title_refuse;
                isLocal = true;
            } else if (title.equals("Отказ")) {
                SqlDataManager.getManager(this).updateOrderStatus(guid, OrderHelper.STATUS_REFUSED, "");
                res = R.string.notificatin_title_refuse;
                isLocal = true;
            } else if (title.equals("Выполнен")) {
                SqlDataManager.getManager(this).updateOrderStatus(guid, OrderHelper.STATUS_FINISHED, "");
                res = R.string.notificatin_title_finished;
                isLocal = true;
            } else if (title.equals("Закрыт")) {
                SqlDataManager sqlDataManager = SqlDataManager.getManager(this);
                sqlDataManager.updateOrderStatus(guid, OrderHelper.STATUS_HIDE, "");
                // A closed order is only hidden locally; no notification is shown.
                return;
            } else if (title.equals("ИзменениеАдреса")){
                SharedPreferences sPref = getBaseContext().getSharedPreferences(Constant.PREFERENCES_NAME, MODE_PRIVATE);
                SharedPreferences.Editor ed = sPref.edit();
                // The pushed "text" replaces the stored user address, and apply writes it in the
                // background.
                ed.putString(Constant.USER_ADDRESS, data.getString("text"));
                ed.apply();
                return;
            } else if (title.equals("ИзменениеЗаказа")){
                OrderHelper orderHelper = new OrderHelper();
                orderHelper.orderStatus = OrderHelper.STATUS_UPDATED;
                orderHelper.context = getBaseContext();
                orderHelper.orderID = guid;
                orderHelper.description = "";
                // doInBackground runs directly on this thread, and the loop below then polls
                // isFinished every 100 ms. An interrupt is printed and polling goes on, so the
                // method returns only once the helper reports it has finished.
                orderHelper.doInBackground();
                while (!orderHelper.isFinished()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                int result = orderHelper.getResult();
                // Only a result of 0 marks the order as sent; any other result leaves it as it
                // was.
                if (result == 0) {
                    SqlDataManager sqlDataManager = SqlDataManager.getManager(this);
                    sqlDataManager.markOrderAsSent(guid);
                }
                return;
            }
        }

        // A guid of "message" is a free-text message: it is stored with its own title and date and
        // shown under that title. Any other guid shows the resource title chosen above instead.
        if (guid.equals("message")) {
            SqlDataManager sqlDataManager = SqlDataManager.getManager(this);
            sqlDataManager.writeMessage(data.getString("text"), title, data.getString("date"));
        } else {
            title = getString(res);
        }

        NewMessageNotification.notify(getBaseContext(), title, data.getString("text"),
                guid, 0, R.string.app_name, isLocal);

    }
}
