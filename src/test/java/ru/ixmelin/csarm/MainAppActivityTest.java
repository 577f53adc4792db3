package ru.ixmelin.csarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.PopupMenu;

import java.util.Arrays;
import java.util.stream.IntStream;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class MainAppActivityTest extends AppTestSupport {

    /**
     * setup() carries the activity through create, start, resume and visible, so the pager's
     * fragments exist before any assertion.
     */
    private MainAppActivity start(Intent intent) {
        return Robolectric.buildActivity(MainAppActivity.class, intent).setup().get();
    }

    private ViewPager pager(Activity activity) {
        return (ViewPager) activity.findViewById(R.id.container);
    }

    @Test
    public void startsWithThreeTabsAndTheOrdersTab() {
        MainAppActivity activity = start(new Intent(app, MainAppActivity.class));
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals(app.getString(R.string.nav_my_orders), tabs.getTabAt(0).getText());
        assertEquals(app.getString(R.string.nav_complited), tabs.getTabAt(1).getText());
        assertEquals(app.getString(R.string.nav_messages), tabs.getTabAt(2).getText());
        assertTrue(pager(activity).getAdapter().getPage(0) instanceof OrdersActivity);
        assertTrue(pager(activity).getAdapter().getPage(0).isVisible());
        assertTrue(tabs.getTabAt(0).isSelected());
    }

    @Test
    public void messageExtrasSelectTheMessagesTab() {
        // Both extras are needed. The "message" value of "intent" selects page 2.
        MainAppActivity activity = start(new Intent(app, MainAppActivity.class)
                .putExtra("OrderID", "x").putExtra("intent", "message"));
        assertEquals(2, pager(activity).getCurrentItem());
        assertTrue(pager(activity).getAdapter().getPage(2) instanceof MessagesActivity);
        assertTrue(pager(activity).getAdapter().getPage(2).isVisible());
    }

    @Test
    public void anAcceptedOrderBringsBackTheFirstTab() {
        MainAppActivity activity = start(new Intent(app, MainAppActivity.class)
                .putExtra("OrderID", "x").putExtra("intent", "open"));
        Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The orders tab starts a permission request first, and its intent names no component.
        // Started intents are skipped until one names an activity class.
        while (opened.getComponent() == null) { // the permission request of the orders tab
            opened = shadowOf(activity).getNextStartedActivityForResult().intent;
        }
        assertEquals(OrderActivity.class.getName(), opened.getComponent().getClassName());
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();

        // The tab was moved to 2 beforehand, so the return to page 0 can only come from the accept
        // result.
        shadowOf(activity).receiveResult(opened, Activity.RESULT_OK, new Intent().putExtra("accept", true));
        assertEquals(0, pager(activity).getCurrentItem());
    }

    @Test
    public void theStatusMenuStoresNotAvailableAsUnsent() {
        SharedPreferences prefs = app.getSharedPreferences(Constant.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The flag starts true so the test shows that choosing a status clears it.
        prefs.edit().putBoolean(Constant.USER_STATUS_UPDATED, true).commit();
        MainAppActivity activity = start(new Intent(app, MainAppActivity.class));

        shadowOf(activity).clickMenuItem(R.id.action_status);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.status_not_available));

        // The default of 1 keeps a missing value from passing as 0.
        assertEquals(0, prefs.getInt(Constant.USER_STATUS, 1));
        assertFalse(prefs.getBoolean(Constant.USER_STATUS_UPDATED, true));
    }

    @Test
    public void eachScreenRunsOneLoopThatEndsWithIt() throws Exception {
        Class<?>[] screens = {MainAppActivity.class, OrdersActivity.class, ComplitedOrdersActivity.class, MessagesActivity.class};
        // loops() also counts live threads left by earlier tests in the same JVM. Counts are
        // therefore taken first, and only the differences are checked.
        int[] before = Arrays.stream(screens).mapToInt(AppTestSupport::loops).toArray();
        ActivityController<MainAppActivity> controller = Robolectric.buildActivity(MainAppActivity.class).setup();
        ((TabLayout) controller.get().findViewById(R.id.tabs)).getTabAt(1).select();
        ((TabLayout) controller.get().findViewById(R.id.tabs)).getTabAt(2).select();
        // Selecting tabs 1 and 2 creates those pages, so all four screens can start their loops.
        shadowOf(Looper.getMainLooper()).idle();
        AppTestSupport.waitFor("one loop each", () -> IntStream.range(0, screens.length)
                .allMatch(i -> AppTestSupport.loops(screens[i]) == before[i] + 1));

        // Destroying the activity must end every one of the four loops, bringing each count back
        // to its starting value.
        controller.pause().stop().destroy();
        AppTestSupport.waitFor("the loops to end", () -> IntStream.range(0, screens.length)
                .allMatch(i -> AppTestSupport.loops(screens[i]) == before[i]));
    }

    @Test
    public void theFirstBackPressOnlyShowsTheHint() {
        MainAppActivity activity = start(new Intent(app, MainAppActivity.class));
        activity.onBackPressed();
        assertEquals(app.getString(R.string.double_click_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
