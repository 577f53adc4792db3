package ru.ixmelin.csarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import onec.MobileOrderService;


/** Push registration, incoming pushes and their notifications, and the periodic status report. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestSupport {
    private SharedPreferences prefs;
    private NotificationManager nm;

    @Before
    public void setUp() {
        prefs = app.getSharedPreferences(Constant.PREFERENCES_NAME, Context.MODE_PRIVATE);
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The listener service is started the way the system delivers a message, with these extras.
     * startAndJoin waits for its worker threads, so the results are stored by the time push
     * returns.
     */
    private void push(String title, String guid, String text, String date) throws InterruptedException {
        startAndJoin(AppGcmListenerService.class, new Intent(app, AppGcmListenerService.class)
                .putExtra("from", "csarm-push").putExtra("title", title).putExtra("guid", guid)
                .putExtra("text", text).putExtra("date", date));
    }

    private Notification notification() {
        // Notifications are posted under tag "NewMessage" and id 0. A new one replaces the
        // previous one, so only the latest can be read here.
        return shadowOf(nm).getNotification("NewMessage", 0);
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void registrationUploadsTheTokenOncePerToken() throws Exception {
        // The same token the service obtains from InstanceID, fetched here so the uploaded value
        // can be compared.
        String token = InstanceID.getInstance(app).getToken(app.getString(R.string.sender_id), "GCM", null);
        Intent intent = new Intent(app, RegistrationIntentService.class);

        startAndJoin(RegistrationIntentService.class, intent);
        assertEquals(token, server.getToken(AppTestSupport.DEVICE));
        assertTrue(prefs.getBoolean(Constant.GCM_TOKEN_UPLOADED, false));
        assertEquals(token, prefs.getString(Constant.GCM_TOKEN, ""));

        // A second start with this token already uploaded must not send UpdateGCM again, so the
        // request count stays at 1.
        startAndJoin(RegistrationIntentService.class, intent);
        assertEquals(1, server.getRequests("UpdateGCM").size());
    }

    @Test
    public void aNewTokenWhoseUploadFailedIsUploadedAtTheNextStart() throws Exception {
        // An older token marked as uploaded differs from the fresh one, so an upload is due. The
        // server is then stopped so that this upload fails.
        prefs.edit().putString(Constant.GCM_TOKEN, "an older token").putBoolean(Constant.GCM_TOKEN_UPLOADED, true).commit();
        Intent intent = new Intent(app, RegistrationIntentService.class);
        server.stop();
        startAndJoin(RegistrationIntentService.class, intent);

        // A new server instance holds no token. It can only get one if the next start uploads it
        // again.
        server = new MobileOrderService(Constant.REG_USER, Constant.REG_PASS);
        server.start(0);
        // The new server may listen at a different address, so the address is stored again.
        prefs.edit().putString(Constant.SERVER_ADDRESS, server.getRoot()).commit();
        startAndJoin(RegistrationIntentService.class, intent);
        assertEquals(prefs.getString(Constant.GCM_TOKEN, ""), server.getToken(AppTestSupport.DEVICE));
    }

    @Test
    public void statusPushesUpdateTheLocalOrderAndTitleTheNotification() throws Exception {
        // A dateToDo of 0 keeps the order out of the future. Each push below must change the local
        // status and title the notification from its own string.
        AppTestSupport.localOrder(app, "L1", 1, 0);
        String[] titles = {"Рекламация", "Отказ клиента", "Отказ", "Выполнен"};
        int[] statuses = {5, 7, 6, 4};
        int[] res = {R.string.notification_title_reclamation, R.string.notificatin_title_refuse,
                R.string.notificatin_title_refuse, R.string.notificatin_title_finished};
        for (int i = 0; i < titles.length; i++) {
            // Clearing before each push means notification() can only find what this push posted.
            nm.cancelAll();
            push(titles[i], "L1", "text " + i, "1000");
            assertEquals(titles[i], statuses[i], orderValue("L1", "Status"));
            assertNotNull(titles[i], notification());
            assertEquals(app.getString(res[i]), title(notification()));
            assertEquals("text " + i, notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }

        nm.cancelAll();
        // This push sets status 90 and posts no notification at all.
        push("Закрыт", "L1", "", "1000");
        assertEquals(90, orderValue("L1", "Status"));
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void addressAndOrderChangePushes() throws Exception {
        // An address change carries no order id. Its text is stored as the user address.
        push("ИзменениеАдреса", "", "Москва, Тверская 1", "1000");
        assertEquals("Москва, Тверская 1", prefs.getString(Constant.USER_ADDRESS, null));

        server.loadOrders(AppTestSupport.orderXml("C1", AppTestSupport.DEVICE, 1, 0));
        AppTestSupport.localOrder(app, "C1", 1, 0);
        // The order is first marked unsent so the test shows that the change push leaves it
        // counted as uploaded.
        AppTestSupport.db(app).markOrderToSent("C1");
        assertFalse(AppTestSupport.db(app).getOrderUploaded("C1"));

        push("ИзменениеЗаказа", "C1", "", "1000");
        // The change push fetches the details once. Afterwards the order holds status 8, counts as
        // uploaded, and no notification is posted.
        assertEquals(List.of("C1#8@"), server.getRequests("GetOrderDetails"));
        assertEquals(8, orderValue("C1", "Status"));
        assertTrue(AppTestSupport.db(app).getOrderUploaded("C1"));
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void aMessagePushIsStoredAndShownInTheMessagesTab() throws Exception {
        // Epoch milliseconds, passed as a decimal string as push extras are.
        long date = 1700000000000L;
        push("Собрание", "message", "Завтра в 9:00", String.valueOf(date));
        assertEquals(1, AppTestSupport.count(AppTestSupport.db(app).getMessages()));
        assertEquals("Собрание", title(notification()));
        // The notification opens MainAppActivity with the same extras that select the messages
        // tab, and the intent is then used to start the activity.
        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(MainAppActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("message", open.getStringExtra("OrderID"));
        assertEquals("message", open.getStringExtra("intent"));


        MainAppActivity activity = Robolectric.buildActivity(MainAppActivity.class, open).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.container);
        assertEquals(2, pager.getCurrentItem());
        // The page view and its table are filled asynchronously and may not exist yet, so missing
        // views count as not yet shown.
        AppTestSupport.waitFor("the message row", () -> {
            View page = pager.getAdapter().getPage(2).getView();
            TableLayout table = page == null ? null : (TableLayout) page.findViewById(R.id.messages_table);
            for (int i = 0; table != null && i < table.getChildCount(); i++) {
                View row = table.getChildAt(i);
                if ("Собрание".equals(((TextView) row.findViewById(R.id.message_theme)).getText().toString())
                        && "Завтра в 9:00".equals(((TextView) row.findViewById(R.id.message_text)).getText().toString())) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void aNewOrderPushOffersAcceptAndRefuse() throws Exception {
        push("Новый заказ на замену замка", "N1", "Улица 1", "1000");
        Notification notification = notification();
        assertEquals(app.getString(R.string.notificatin_title_new_order), title(notification));

        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainAppActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("N1", open.getStringExtra("OrderID"));
        assertEquals("open", open.getStringExtra("intent"));

        // Two actions, in this order: accept, then refuse.
        assertEquals(2, notification.actions.length);
        assertEquals(app.getString(R.string.action_accept), notification.actions[0].title.toString());
        assertEquals(app.getString(R.string.action_refuse), notification.actions[1].title.toString());

        // The accept action restarts MainAppActivity with intent "accept" and removes the
        // notification.
        notification.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(MainAppActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("accept", started.getStringExtra("intent"));
        assertEquals("N1", started.getStringExtra("OrderID"));
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void statusServiceReportsBatteryAndFixAndMarksHistorySent() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.625);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        // The battery level is sent as a sticky broadcast, so it is still there when the service
        // reads it later.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42));

        Robolectric.buildService(StatusUpdateService.class, new Intent(app, StatusUpdateService.class))
                .create().startCommand(0, 1);
        // Status lines are split on ';', with field 1 the battery level, 2 latitude and 3
        // longitude. 55.75 and 37.625 (55 + 3/4 and 37 + 5/8) are exact in binary, so == is exact.
        AppTestSupport.waitFor("the status line", () -> server.getStats(AppTestSupport.DEVICE).stream()
                .map(line -> line.split(";"))
                .anyMatch(f -> f[1].equals("42") && Double.parseDouble(f[2]) == 55.75 && Double.parseDouble(f[3]) == 37.625));
        // The history rows must be cleared once the status line has been sent.
        AppTestSupport.waitFor("the history marked sent",
                () -> AppTestSupport.count(AppTestSupport.db(app).getHistory()) == 0);
    }
}
