package ru.ixmelin.csarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class ServiceShedulerTest extends AppTestSupport {
    /**
     * 86 400 000 ms. Because DAY is long, 40 * DAY (3 456 000 000) does not overflow int.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private SqlDataManager db;

    @Before
    public void setUp() {
        db = AppTestSupport.db(app);
    }

    /** Fires the action as its alarm would; the receiver runs when the main looper idles. */
    private void fire(String action) {
        // The explicit component means only ServiceSheduler receives the broadcast. The action
        // selects the job it runs.
        app.sendBroadcast(new Intent(app, ServiceSheduler.class).setAction(action));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(Constant.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private File photo(String name, byte[] bytes) throws IOException {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    @Test
    public void dailyNotificationNamesTomorrowsOrder() throws Exception {
        // Tomorrow at 12:00 local time, so the order falls on tomorrow whatever hour the test
        // runs.
        Calendar noon = Calendar.getInstance();
        noon.add(Calendar.DATE, 1);
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        AppTestSupport.localOrder(app, "d1", 0, noon.getTimeInMillis());

        fire("Daily_notification");
        AppTestSupport.waitFor("the daily notification", () -> notifications().size() == 1);
        Notification n = notifications().get(0);
        // number counts tomorrow's orders, which is exactly one here.
        assertEquals(1, n.number);
        assertEquals(app.getString(R.string.notification_title_tomorrow), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("N-d1 Client d1", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void hourlyNotificationIsToldOnce() throws Exception {
        // Due in 30 minutes, inside the coming hour.
        AppTestSupport.localOrder(app, "h1", 0, System.currentTimeMillis() + 30 * 60 * 1000);

        fire("Hourly_notification");
        // The test waits until the hourly rows are consumed, then expects exactly one
        // notification.
        AppTestSupport.waitFor("the hourly rows to go", () -> AppTestSupport.count(
                db.getNotifications(NewMessageNotification.NOTIFICATION_HOURLY, 0, Long.MAX_VALUE)) == 0);
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals(app.getString(R.string.notification_title_hour), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("N-h1 Client h1", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // the daily reminder of the order is kept
        assertEquals(1, AppTestSupport.count(db.getNotifications(NewMessageNotification.NOTIFICATION_DAILY, 0, Long.MAX_VALUE)));
    }

    private void changedOrder(String id) {
        // On the server the order has status 0. Locally it is moved to 1 and marked for sending,
        // so a sync has something to send.
        long dateToDo = System.currentTimeMillis() + DAY;
        server.loadOrders(AppTestSupport.orderXml(id, AppTestSupport.DEVICE, 0, dateToDo));
        AppTestSupport.localOrder(app, id, 0, dateToDo);
        db.updateOrderStatus(id, 1, "");
        db.markOrderToSent(id);
        assertFalse(db.getOrderUploaded(id));
    }

    @Test
    public void synchStatusSendsTheChangedStatus() throws Exception {
        changedOrder("s1");

        fire("Synch_status");
        AppTestSupport.waitFor("the status sent", () -> "1".equals(server.getOrderStatus("s1")) && db.getOrderUploaded("s1"));
        assertEquals(1, server.getRequests("SetStatusOnWay").size());
    }

    @Test
    public void synchStatusKeepsTheOrderUnsentWhileTheServerIsDown() throws Exception {
        changedOrder("s2");
        // The server is stopped after the order was loaded, but getOrderStatus still reads what it
        // holds.
        server.stop();

        fire("Synch_status");
        // The failed attempt shows up in the SOAP log. The order must stay unsent and the server's
        // status unchanged.
        AppTestSupport.waitFor("the failed request", () -> AppTestSupport.count(db.getSoapLog("SetStatusOnWay")) > 0);
        assertFalse(db.getOrderUploaded("s2"));
        assertEquals("0", server.getOrderStatus("s2"));
    }

    @Test
    public void synchPhotoUploadsAndDeletes() throws Exception {
        AppTestSupport.localOrder(app, "p1", 3, System.currentTimeMillis());
        // The bytes include a zero and values above 127, and the upload must reproduce them
        // exactly.
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 0, 42};
        File kept = photo("p1-kept.jpg", bytes);
        db.writeOrderPhoto("p1", kept.getPath(), 1, 0);
        File removed = photo("p1-removed.jpg", new byte[]{7, 7, 7});
        db.writeOrderPhoto("p1", removed.getPath(), 0, 1);
        // The deleted photo is queued for server-side deletion, leaving one photo to upload and
        // one to delete.
        db.deleteOrderPhoto("p1", removed.getPath());
        assertEquals(1, AppTestSupport.count(db.getPhotosToUpload()));
        assertEquals(1, AppTestSupport.count(db.getPhotosToDelete()));

        fire("Synch_photo");
        AppTestSupport.waitFor("the photo queues to empty", () -> AppTestSupport.count(db.getPhotosToUpload()) == 0
                && AppTestSupport.count(db.getPhotosToDelete()) == 0);
        // Only the kept photo is uploaded. The removed one appears only in a DeletePhoto request
        // naming the order and the file.
        assertEquals(1, server.getPhotos("p1").size());
        assertArrayEquals(bytes, server.getPhotos("p1").get("p1-kept.jpg"));
        List<String> deletes = server.getRequests("DeletePhoto");
        assertEquals(1, deletes.size());
        assertTrue(deletes.get(0), deletes.get(0).contains("orderID=\"p1\"") && deletes.get(0).contains("name=\"p1-removed.jpg\""));
    }

    @Test
    public void synchUserInfoSendsTheStatusAndReadsTheUser() throws Exception {
        // Status 0 marked not updated means the sync must send it.
        prefs().edit().putInt(Constant.USER_STATUS, 0).putBoolean(Constant.USER_STATUS_UPDATED, false).commit();
        // The '&' in the address checks that escaping survives the round trip unchanged.
        server.setUser("Мастер Сергей", "Москва, ул. Ленина & 5");
        // The server has no status for the device before the sync.
        assertNull(server.getUserStatus(AppTestSupport.DEVICE));

        fire("Synch_user_info");
        AppTestSupport.waitFor("the user info", () -> !prefs().getBoolean(Constant.NEED_UPDATE_USER_INFO, true));
        assertEquals("0", server.getUserStatus(AppTestSupport.DEVICE));
        assertTrue(prefs().getBoolean(Constant.USER_STATUS_UPDATED, false));
        assertEquals("Мастер Сергей", prefs().getString(Constant.USER_NAME, null));
        assertEquals("Москва, ул. Ленина & 5", prefs().getString(Constant.USER_ADDRESS, null));
    }

    @Test
    public void archivePhotoDeletesOnlyOldClosedOrdersPhotos() throws Exception {
        long now = System.currentTimeMillis();
        // Both orders are at status 10, 5 and 40 days old. Only the 40-day-old order's photo may
        // be deleted.
        AppTestSupport.localOrder(app, "recent", 10, now - 5 * DAY);
        AppTestSupport.localOrder(app, "old", 10, now - 40 * DAY);
        File recent = photo("recent.jpg", new byte[]{1, 2, 3});
        File old = photo("old.jpg", new byte[]{4, 5, 6});
        db.writeOrderPhoto("recent", recent.getPath(), 0, 0);
        db.writeOrderPhoto("old", old.getPath(), 0, 0);

        fire("Archive_photo");
        AppTestSupport.waitFor("the old photo deleted", () -> !old.exists());
        assertTrue(recent.exists());
    }

    @Test
    public void bootStartsTheSyncAndTheStatusServices() {
        // The boot broadcast is implicit. It must start exactly SyncEmployee and then
        // StatusUpdateService, and nothing else.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SyncEmployee.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(StatusUpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
