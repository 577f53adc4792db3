package ru.ixmelin.csarm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import onec.MobileOrderService;

/**
 * What the tests share: a fresh app state with the order service stand-in started for each test,
 * and bounded waits.
 */
abstract class AppTestSupport {
    /**
     * The device id every test runs under. startApp writes it as ANDROID_ID, and server lookups
     * such as getToken, getOrderDevice and getStats are keyed by it.
     */
    static final String DEVICE = "device-1";
    Application app;
    MobileOrderService server;

    @Before
    public void startAppAndServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = startApp(app);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Binds the database singleton to this test's application, gives the device its id, and
     * starts the stand-in server that the app's server setting then points at.
     */
    static MobileOrderService startApp(Context context) throws Exception {
        // The singleton is cleared through reflection so that getManager binds a new manager to
        // this test's Application. Without this, a manager built on an earlier test's context
        // would be reused.
        Field instance = SqlDataManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The clearing and the new getManager call both run under the class lock, so no thread
        // holding that lock can see the null in between.
        synchronized (SqlDataManager.class) {
            instance.set(null, null);
            SqlDataManager.getManager(context);
        }
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        MobileOrderService server = new MobileOrderService(Constant.REG_USER, Constant.REG_PASS);
        // The address is never fixed. Whatever getRoot reports after start is what the app's
        // server setting receives.
        server.start(0);
        // commit writes synchronously, so the address is in place before any screen or service
        // started by the test reads it.
        context.getSharedPreferences(Constant.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(Constant.SERVER_ADDRESS, server.getRoot()).commit();
        return server;
    }

    /** Runs the main looper until the condition holds, for 20 s at most. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is checked only after the condition fails, so a condition that becomes true
        // on the last pass still returns normally.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Work posted to the main thread runs only when the looper is idled. Each pass
            // therefore idles before testing the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Starts the service as the system would and waits (bounded) for the worker threads it started to end. */
    static void startAndJoin(Class<? extends Service> service, Intent intent) throws InterruptedException {
        // This snapshot of live threads lets the loop below join only the threads the service
        // start created.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only default-named threads ("Thread-" plus a number, the name an unnamed new Thread
            // gets) are joined. Threads named by the runtime or by libraries are skipped.
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                // The join is bounded, so a stuck worker fails the test instead of hanging it.
                thread.join(20000);
                assertFalse(service.getSimpleName() + " still working", thread.isAlive());
            }
        }
        // Results the workers posted to the main thread are run before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Live threads that run code of the given class's anonymous or inner classes, such as its
     * loops; those of earlier tests in the same JVM count too.
     */
    static int loops(Class<?> owner) {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // The "Owner$" prefix matches anonymous and inner classes only. A thread in
                // MainAppActivity$1.run counts for MainAppActivity, and the break counts each
                // thread once however many frames match.
                if (frame.getClassName().startsWith(owner.getName() + "$")) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    /** An integer column of a locally stored order, which must exist. */
    int orderValue(String id, String column) {
        Cursor order = db(app).getOrder(id);
        assertTrue(order.moveToFirst());
        // getColumnIndexOrThrow makes a misspelt column fail the test instead of reading index -1.
        int value = order.getInt(order.getColumnIndexOrThrow(column));
        order.close();
        return value;
    }

    static int count(Cursor cursor) {
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    static SqlDataManager db(Context context) {
        return SqlDataManager.getManager(context);
    }

    /** One order in the server's ORDERS format, with one row; device null for a free offer. */
    static String orderXml(String id, String device, int status, long dateToDo) {
        // With a null device the attribute is left out entirely, not written as an empty value.
        return "<orders><order" + (device == null ? "" : " device=\"" + device + "\"") + " orderID=\"" + id
                + "\" number=\"N-" + id + "\" name=\"Client " + id + "\" date=\"1000\" dateToDo=\"" + dateToDo
                + "\" status=\"" + status + "\" sum=\"1500.5\" commission=\"150\" address=\"Street " + id
                + "\" phone=\"+70001112233\" phoneComment=\"evening\" latitude=\"55.5\" longitude=\"37.5\""
                + " comment=\"Comment " + id + "\"><row text=\"Work " + id + "\" number=\"1\" count=\"2\" price=\"750\"/>"
                + "</order></orders>";
    }

    /** An order stored locally as the sync would store it. */
    static void localOrder(Context context, String id, int status, long dateToDo) {
        SqlDataManager db = db(context);
        // Status is set after the order and its row are written, and the order is marked sent
        // last. Tests that need a pending change call markOrderToSent afterwards.
        db.writeOrder(1000, "N-" + id, "", "Client " + id, 1, 1500.5f, 150, "Street " + id, "+70001112233",
                "evening", id, null, dateToDo, "", "", "Comment " + id, 55.5, 37.5);
        db.writeOrderTableRow(1, 2, "Work " + id, 750, id);
        db.updateOrderStatus(id, status, "");
        db.markOrderAsSent(id);
    }
}
