package ru.ixmelin.csarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import onec.MobileOrderService;

/**
 * Every test here runs against the server, app and helpers that AppTestSupport sets up.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestSupport {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = app.getSharedPreferences(Constant.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Test
    public void theSavedServerAddressIsCalledAndAnEmptyOneIsRefused() throws Exception {
        // A second service, so the test can tell which address the app calls after the address is
        // saved.
        MobileOrderService other = new MobileOrderService(Constant.REG_USER, Constant.REG_PASS);
        other.start(0);
        try {
            SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            EditText address = (EditText) activity.findViewById(R.id.settings_server);
            assertEquals(server.getRoot(), address.getText().toString());
            address.setText(other.getRoot());
            activity.findViewById(R.id.settings_save).performClick();
            // The call must reach the newly saved address, which shows in exactly one GetUserInfo
            // request at the second service.
            assertEquals("0", SoapHelper.getManager().soapRequest(app, "GetUserInfo", "")[0]);
            assertEquals(1, other.getRequests("GetUserInfo").size());

            // An empty address is refused with a toast, and the address saved before stays in the
            // preferences.
            address.setText("");
            activity.findViewById(R.id.settings_save).performClick();
            assertEquals(app.getString(R.string.settings_empty_server), ShadowToast.getTextOfLatestToast());
            assertEquals(other.getRoot(), prefs.getString(Constant.SERVER_ADDRESS, null));
        } finally {
            // Stopped in finally, so a failed assertion does not leave this service running into
            // later tests.
            other.stop();
        }
    }

    @Test
    public void notificationsSwitchedOffSilenceTheNextPush() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((CheckBox) activity.findViewById(R.id.settings_gcm_on)).setChecked(false);
        // The checkbox only takes effect once saved.
        activity.findViewById(R.id.settings_save).performClick();

        Intent push = new Intent().putExtra("title", "Theme").putExtra("guid", "message")
                .putExtra("text", "Hello").putExtra("date", "1000");
        // The push is still stored as a message, which makes one row, but no notification is
        // posted.
        startAndJoin(AppGcmListenerService.class, push);
        assertEquals(1, AppTestSupport.count(AppTestSupport.db(app).getMessages()));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void theLogShowsOnlyTheChosenCommandAndItsButtonEmptiesIt() throws Exception {
        SqlDataManager db = AppTestSupport.db(app);
        // Three log rows, two of them UpdateGCM, so two rows after filtering means the GetOrders
        // row was left out.
        db.writeSoapLog("GetOrders", "#9@", "<orders/>");
        db.writeSoapLog("UpdateGCM", "<userData/>", "");
        db.writeSoapLog("UpdateGCM", "<userData/>", "ok");
        SoapLogActivity activity = Robolectric.buildActivity(SoapLogActivity.class).setup().get();
        TableLayout table = (TableLayout) activity.findViewById(R.id.log_table);

        ((Spinner) activity.findViewById(R.id.log_command_spinner)).setSelection(11);
        // The table is filled asynchronously after the selection, so the test waits instead of
        // checking at once.
        AppTestSupport.waitFor("the UpdateGCM rows", () -> table.getChildCount() == 2);
        assertEquals("UpdateGCM", ((TextView) table.getChildAt(0).findViewById(R.id.log_command)).getText().toString());

        activity.findViewById(R.id.fab_log).performClick();
        // getSoapLog(null) counts every command, so the button must empty the whole log, not just
        // the filtered rows, and then close the screen.
        assertEquals(0, AppTestSupport.count(db.getSoapLog(null)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutShowsTheVersion() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(((TextView) activity.findViewById(R.id.about_text)).getText().toString().contains("1.0"));
    }

    @Test
    public void eachScreenOpensFromWhereTheAppOpensIt() {
        MainAppActivity main = Robolectric.buildActivity(MainAppActivity.class).setup().get();
        // Robolectric only records the intent a menu click starts; getNextStartedActivity hands
        // back that intent.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_about);
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_soap_log).performClick();
        assertEquals(SoapLogActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
