package ru.ixmelin.csarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import onec.MobileOrderService;

/**
 * Sync passes, order tabs and accepting orders, all run against the server from AppTestSupport.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest extends AppTestSupport {
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, within int range before it is added to the long. The value
     * is fixed at class load, so all tests share it.
     */
    private static final long TOMORROW = System.currentTimeMillis() + 24 * 3600 * 1000;

    /**
     * Returns the number text and the status text of one table row, in that order.
     */
    private String[] rowTexts(TableLayout table, int row) {
        View number = table.getChildAt(row).findViewById(R.id.order_name);
        View status = table.getChildAt(row).findViewById(R.id.order_status);
        return new String[]{((TextView) number).getText().toString(), ((TextView) status).getText().toString()};
    }

    /**
     * One pass through OrderHelper. The tests read getResult afterwards and take 0 as a successful
     * pass.
     */
    private OrderHelper sync() {
        OrderHelper orderHelper = new OrderHelper();
        orderHelper.orderStatus = 9;
        orderHelper.context = app;
        orderHelper.startTask();
        return orderHelper;
    }

    @Test
    public void syncedOrdersShowInTheirTabs() throws Exception {
        server.loadOrders(AppTestSupport.orderXml("open", AppTestSupport.DEVICE, 1, TOMORROW));
        server.loadOrders(AppTestSupport.orderXml("closed", AppTestSupport.DEVICE, 10, TOMORROW));
        // An order for another device, which must never be stored on this one.
        server.loadOrders(AppTestSupport.orderXml("foreign", "device-2", 0, TOMORROW));
        ServiceController<SyncEmployee> sync = Robolectric.buildService(SyncEmployee.class).create().startCommand(0, 1);
        AppTestSupport.waitFor("the first pass", () -> AppTestSupport.count(AppTestSupport.db(app).getOrder("closed")) == 1
                && AppTestSupport.count(AppTestSupport.db(app).getOrder("open")) == 1);
        // Its loop would go on syncing against this test's stopped server in the tests after it
        sync.destroy();
        // destroy only ends the service, so the test waits until the loop count is back to zero
        // before the next test can start.
        AppTestSupport.waitFor("the sync loop to end", () -> AppTestSupport.loops(SyncEmployee.class) == 0);
        assertEquals(0, AppTestSupport.count(AppTestSupport.db(app).getOrder("foreign")));
        assertEquals(1, AppTestSupport.count(AppTestSupport.db(app).getOrderRows("open")));

        MainAppActivity activity = Robolectric.buildActivity(MainAppActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.container);
        TableLayout orders = (TableLayout) pager.getAdapter().getPage(0).getView().findViewById(R.id.orders_table);
        // The fragment fills its table asynchronously.
        AppTestSupport.waitFor("the orders tab", () -> orders.getChildCount() == 1);
        assertEquals("N-open", rowTexts(orders, 0)[0]);
        assertEquals(app.getString(R.string.status_on_way), rowTexts(orders, 0)[1]);
        ((ViewGroup) orders.getChildAt(0)).getChildAt(0).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), opened.getComponent().getClassName());
        // Robolectric does not launch the recorded intent, so the activity is built from it here.
        OrderActivity order = Robolectric.buildActivity(OrderActivity.class, opened).setup().get();
        assertTrue(((TextView) order.findViewById(R.id.order_info)).getText().toString().contains("Client open"));

        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        // Page 1 has no view until the pager creates it after selection, hence the null check.
        AppTestSupport.waitFor("the completed tab", () -> pager.getAdapter().getPage(1).getView() != null
                && ((TableLayout) pager.getAdapter().getPage(1).getView().findViewById(R.id.orders_table)).getChildCount() == 1);
        TableLayout completed = (TableLayout) pager.getAdapter().getPage(1).getView().findViewById(R.id.orders_table);
        assertEquals("N-closed", rowTexts(completed, 0)[0]);
        assertEquals(app.getString(R.string.status_completed), rowTexts(completed, 0)[1]);
    }

    @Test
    public void theOrdersTabKeepsTheDatabaseOrderAndGreysAFinishedOrder() throws Exception {
        AppTestSupport.localOrder(app, "first", 1, TOMORROW);
        // Inserted second and due an hour later, so row 0 must still be "first" and the finished
        // order sits in row 1.
        AppTestSupport.localOrder(app, "finished", 4, TOMORROW + 3600 * 1000);
        MainAppActivity activity = Robolectric.buildActivity(MainAppActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.container);
        TableLayout orders = (TableLayout) pager.getAdapter().getPage(0).getView().findViewById(R.id.orders_table);
        AppTestSupport.waitFor("both rows", () -> orders.getChildCount() == 2);
        assertEquals("N-first", rowTexts(orders, 0)[0]);
        ColorDrawable finished = (ColorDrawable) ((ViewGroup) orders.getChildAt(1)).getChildAt(0).getBackground();
        assertEquals(app.getColor(R.color.finishedOrder), finished.getColor());
    }

    @Test
    public void aServiceStartedTwiceRunsOneLoopThatEndsWithIt() throws Exception {
        for (Class<? extends Service> service : List.of(SyncEmployee.class, StatusUpdateService.class)) {
            // Counting from the value before start means loops left by earlier tests do not
            // matter.
            int before = AppTestSupport.loops(service);
            // The second start command must not start a second loop.
            ServiceController<? extends Service> controller = Robolectric.buildService(service).create()
                    .startCommand(0, 1).startCommand(0, 2);
            AppTestSupport.waitFor("one loop of " + service.getSimpleName(), () -> AppTestSupport.loops(service) == before + 1);
            controller.destroy();
            AppTestSupport.waitFor("the loop to end", () -> AppTestSupport.loops(service) == before);
        }
    }

    @Test
    public void eachOrderOfAPassKeepsItsOwnFieldsAndOnePairOfReminders() {
        server.loadOrders(AppTestSupport.orderXml("full", AppTestSupport.DEVICE, 1, TOMORROW));
        // An order with only ids, number and date. Its missing address must be stored as null, not
        // as an empty string.
        server.loadOrders("<order device=\"" + AppTestSupport.DEVICE + "\" orderID=\"bare\" number=\"N-bare\" dateToDo=\""
                + TOMORROW + "\"/>");
        assertEquals(0, sync().getResult());

        Cursor bare = AppTestSupport.db(app).getOrder("bare");
        assertTrue(bare.moveToFirst());
        assertNull(bare.getString(bare.getColumnIndexOrThrow(SqlDataManager.ORDER_ADRESS)));
        bare.close();
        // Counted over the whole time range, from 0 to Long.MAX_VALUE.
        assertEquals(2, AppTestSupport.count(AppTestSupport.db(app).getNotifications(
                NewMessageNotification.NOTIFICATION_DAILY, 0, Long.MAX_VALUE)));
    }

    @Test
    public void aValueThatIsNoNumberFailsThePassInsteadOfHangingIt() throws Exception {
        // A sum that cannot be parsed as a number.
        server.loadOrders(AppTestSupport.orderXml("odd", AppTestSupport.DEVICE, 1, TOMORROW).replace("sum=\"1500.5\"", "sum=\"many\""));
        OrderHelper[] pass = new OrderHelper[1];
        // Run on its own thread with a 20 s join, so a hung pass fails the test instead of
        // blocking the whole run. pass[0] stays null if the pass never returns.
        Thread thread = new Thread(() -> pass[0] = sync());
        thread.start();
        thread.join(20000);
        assertNotNull("the pass never ended", pass[0]);
        assertNotEquals(0, pass[0].getResult());
    }

    @Test
    public void aSecondPassDeliversOnlyWhatChanged() {
        server.loadOrders(AppTestSupport.orderXml("a", AppTestSupport.DEVICE, 0, TOMORROW));
        server.loadOrders(AppTestSupport.orderXml("b", AppTestSupport.DEVICE, 0, TOMORROW));
        assertEquals(0, sync().getResult());
        // Only b changes between the passes, to status 3.
        server.loadOrders(AppTestSupport.orderXml("b", AppTestSupport.DEVICE, 3, TOMORROW));
        assertEquals(0, sync().getResult());

        // The check relies on the first GetOrders log row holding the second pass's answer.
        Cursor log = AppTestSupport.db(app).getSoapLog("GetOrders");
        assertTrue(log.moveToFirst());
        String answer = log.getString(log.getColumnIndexOrThrow("SoapResult"));
        log.close();
        assertTrue(answer.contains("orderID=\"b\""));
        assertFalse(answer.contains("orderID=\"a\""));
        assertEquals(3, orderValue("b", "Status"));
    }

    @Test
    public void acceptingAFreeOrderTakesItAndStoresIt() {
        // A null device makes an order that no device has taken yet.
        server.loadOrders(AppTestSupport.orderXml("free", null, 0, TOMORROW));
        // The accept extras are handled while the activity is set up.
        Robolectric.buildActivity(MainAppActivity.class, new Intent(app, MainAppActivity.class)
                .putExtra("OrderID", "free").putExtra("intent", "accept")).setup();

        assertEquals(AppTestSupport.DEVICE, server.getOrderDevice("free"));
        assertEquals(0, orderValue("free", "Status"));
        Cursor log = AppTestSupport.db(app).getSoapLog("AcceptOrder");
        assertTrue(log.moveToFirst());
        assertEquals("free#0@", log.getString(log.getColumnIndexOrThrow("SoapRequest")));
        log.close();
    }

    @Test
    public void anOrderTakenByAnotherDeviceIsRefusedAndNotStored() throws Exception {
        server.loadOrders(AppTestSupport.orderXml("taken", "device-2", 0, TOMORROW));
        Robolectric.buildActivity(MainAppActivity.class, new Intent(app, MainAppActivity.class)
                .putExtra("OrderID", "taken").putExtra("intent", "accept")).setup();

        assertEquals("device-2", server.getOrderDevice("taken"));
        assertEquals(0, AppTestSupport.count(AppTestSupport.db(app).getOrder("taken")));
        // The toast comes asynchronously.
        AppTestSupport.waitFor("the error toast", () -> app.getString(R.string.error_order_taken).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void withoutANetworkNothingIsSent() {
        // A null active network means the app sees no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        OrderHelper orderHelper = new OrderHelper();
        orderHelper.orderStatus = 6;
        orderHelper.orderID = "x";
        orderHelper.context = app;
        orderHelper.startTask();

        assertEquals(99, orderHelper.getResult());
        assertTrue(server.getRequests("SetRefused").isEmpty());
    }

    @Test
    public void aWrongPasswordGivesAnErrorCode() throws Exception {
        // This service expects another password, so the app's credentials are refused. Robolectric
        // gives each test a fresh application, so the changed address does not carry over.
        MobileOrderService strict = new MobileOrderService(Constant.REG_USER, "another password");
        strict.start(0);
        app.getSharedPreferences(Constant.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(Constant.SERVER_ADDRESS, strict.getRoot()).commit();
        try {
            assertNotEquals(0, sync().getResult());
            assertTrue(strict.getRequests("GetOrders").isEmpty());
        } finally {
            strict.stop();
        }
    }
}
