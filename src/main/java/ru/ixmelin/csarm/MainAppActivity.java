/*
 * Runs the main screen: a toolbar, three swipeable tabs for current orders, completed orders and
 * messages, and a status menu. onCreate first acts on notification extras: it accepts or refuses
 * an order through OrderHelper, opens OrderActivity, or preselects the messages tab. It then
 * builds the views, starts a background thread that switches the toolbar logo between online and
 * offline every 10 s, and starts three services. The thread must start after actionBar is
 * assigned, because its posted tasks use it, and onDestroy interrupts it. The chosen availability
 * status is kept in the "credentials" preferences, where updateStatusItem reads it back.
 */
package ru.ixmelin.csarm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

public class MainAppActivity extends AppCompatActivity {
    /**
     * Created with the activity on the main thread, so runnables that statusThread posts here run
     * on the UI thread and may touch views.
     */
    private final Handler myHandler = new Handler();
    /**
     * True for 2000 ms after a first back press; a second press within that window exits the app.
     */
    private boolean doubleBackToExitPressedOnce = false;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private Toolbar actionBar;
    /**
     * While this is false, the polling loop posts updateStatusItem on every pass that finds the
     * device online.
     */
    private boolean statusUpdated = false;
    /**
     * Tab selected once the pager is built; 2 is the messages page, chosen by the "message" extra.
     */
    private int currentTab = 0;
    // The connectivity loop, ended by onDestroy
    private Thread statusThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Установка намерения
        String orderID = getIntent().getStringExtra("OrderID");
        // Extras are read only when OrderID is non-empty, and once: not again when the activity is
        // recreated. Once it is, "intent" must be present too, or the equals call below throws
        // NullPointerException.
        if ((savedInstanceState == null) && (orderID != null) && (!orderID.equals(""))) {
            String intent = getIntent().getStringExtra("intent");
            // accept and refuse differ only in the status handed to OrderHelper; all its fields
            // are set before startTask is called.
            if (intent.equals("accept")) {
                OrderHelper orderHelper = new OrderHelper();
                orderHelper.orderStatus = OrderHelper.STATUS_ACCEPTED;
                orderHelper.context = getBaseContext();
                orderHelper.orderID = orderID;
                orderHelper.startTask();
            } else if (intent.equals("refuse")) {
                OrderHelper orderHelper = new OrderHelper();
                orderHelper.orderStatus = OrderHelper.STATUS_REFUSED;
                orderHelper.context = getBaseContext();
                orderHelper.orderID = orderID;
                orderHelper.startTask();
            } else if (intent.equals("open")) {
                OrderActivity.setOrderId(orderID);
                Intent orderIntent = new Intent(getBaseContext(), OrderActivity.class);
                startActivityForResult(orderIntent, 0);
            } else if (intent.equals("openSQL")) {
                OrderActivity.setOrderId(orderID);
                Intent orderIntent = new Intent(getBaseContext(), OrderActivity.class);
                startActivityForResult(orderIntent, 0);
            } else if (intent.equals("message")) {
                // Only recorded here; it takes effect once the pager and tabs exist further down.
                currentTab = 2;
            }
        }

        //Старт сервиса определения местоположения
        AppLocationListener.setUpLocationListener(this);

        // Устанавливаем интерфейс активности
        setContentView(R.layout.activity_main_app);

        // Устанавливаем кастомную панель
        actionBar = (Toolbar) findViewById(R.id.toolbar);
        // actionBar must be assigned before updateInBackground below, because the polling thread's
        // posted tasks call setLogo on it.
        setSupportActionBar(actionBar);

        //Проверяем доступность сервера
        updateInBackground();


        // Создадим адаптер данной активности
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Настроим вьюпагер и назначим этот адаптер
        mViewPager = (ViewPager) findViewById(R.id.container);
        // Guarded because findViewById returns null when the layout has no view with this id.
        if (mViewPager != null) {
            mViewPager.setAdapter(mSectionsPagerAdapter);
        }

        //Установим текущую вкладку
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        if (tabLayout != null) {
            // Tabs take their titles from getPageTitle and follow the pager; the pager then jumps
            // to currentTab, for example 2 for the messages page.
            tabLayout.setupWithViewPager(mViewPager);
            mViewPager.setCurrentItem(currentTab);
        }

        //Запрос информации о пользователе в фоновом режиме
        startService(new Intent(getBaseContext(), SyncEmployee.class));

        //Регистрация приложения на сервере GCM
        startService(new Intent(getBaseContext(), RegistrationIntentService.class));

        //Обновление статуса на сервере
        startService(new Intent(getBaseContext(), StatusUpdateService.class));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The interrupt ends the loop: a sleeping thread gets InterruptedException and returns,
        // and if the thread is elsewhere in the loop, the interrupt flag stays set and makes its
        // next sleep throw at once.
        statusThread.interrupt();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Создайте меню в действии
        getMenuInflater().inflate(R.menu.menu_main_app, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // ID элемента меню
        int id = item.getItemId();

        // Ids not handled here go to the superclass, whose answer is returned.
        if (id == R.id.action_settings) {
            Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_about) {
            Intent intent = new Intent(getBaseContext(), AboutActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_status) {
            // The popup is anchored to the whole toolbar rather than to the pressed item.
            showPopupStatusMenu(actionBar);
        } else result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    public void onBackPressed() {
        // On a second press within the window, the default back handling runs, location updates
        // stop and the process exits; because of System.exit, the lines below aren't reached in
        // that case.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            AppLocationListener.stopLocationListener(this);
            System.exit(0);
        }
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, R.string.double_click_to_exit, Toast.LENGTH_SHORT).show();
        // Clears the flag after 2000 ms, so presses 2.5 s apart, for example, each only show the
        // toast.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * The framework recreates fragments through a public no-argument constructor.
         */
        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // Numbers 1 to 3 pick a subclass, which is why the variable has type
            // PlaceholderFragment; any other number gets a plain placeholder that carries the
            // number as an argument.
            PlaceholderFragment fragment;
            if (sectionNumber == 1) {
                fragment = new OrdersActivity();
            } else if (sectionNumber == 2) {
                fragment = new ComplitedOrdersActivity();
            } else if (sectionNumber == 3) {
                fragment = new MessagesActivity();
            } else {
                fragment = new PlaceholderFragment();
                Bundle args = new Bundle();
                args.putInt(ARG_SECTION_NUMBER, sectionNumber);
                fragment.setArguments(args);
            }

            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            //inflate используется чтобы связать xml-разметку и java-код для дальнейшего ее использования
            return inflater.inflate(R.layout.fragment_main_app, container, false);
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions start at 0 while section numbers start at 1: position 2 becomes section 3,
            // the messages fragment.
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // With three pages, positions run from 0 to 2, so the fallback branch of newInstance
            // is not reached through this adapter.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions outside 0 to 2 return null.
            String result = null;
            switch (position) {
                case 0:
                    result = getString(R.string.nav_my_orders);
                    break;
                case 1:
                    result = getString(R.string.nav_complited);
                    break;
                case 2:
                    result = getString(R.string.nav_messages);
                    break;
            }
            return result;
        }

    }

    /**
     * Polls connectivity every 10 s on a background thread until the activity is destroyed. All
     * view changes are posted to myHandler, so they run on the UI thread.
     */
    protected void updateInBackground() {
        statusThread = new Thread(new Runnable() {
            public void run() {
                // Taken once and reused for every connectivity check in the loop.
                Context context = getBaseContext();
                do {
                    if (SoapHelper.isOnline(context)) {
                        //Если Online и Статус не обновлен, обновляем его
                        if (!statusUpdated) {
                            myHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    updateStatusItem();
                                }
                            });
                        }
                        // Checked again before the online logo is set; if connectivity drops
                        // between the two calls, this pass changes no logo.
                        if (SoapHelper.isOnline(context)) {
                            myHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    actionBar.setLogo(R.drawable.online);
                                }
                            });
                        }
                    } else {
                        //Если Оффлайн
                        myHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                actionBar.setLogo(R.drawable.offline);
                            }
                        });
                    }

                    try {
                        // 10 000 ms between passes; an interrupt here returns from run, which ends
                        // the thread.
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        return;
                    }
                } while (true);
            }
        });
        statusThread.start();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0, the OrderActivity launch from onCreate, is handled; its "accept"
        // extra defaults to false.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                boolean orderSelected = data.getBooleanExtra("accept", false);
                if (orderSelected) {
                    //Возврат на первую вкладку
                    TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
                    TabLayout.Tab tab = null;
                    if (tabLayout != null) {
                        tab = tabLayout.getTabAt(0);
                    }
                    // The tab layout and the tab may each be missing, so both are checked before
                    // select.
                    if (tab != null) {
                        tab.select();
                    }
                }
            }
        }
    }

    private void showPopupStatusMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.inflate(R.menu.status_menu);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean result = true;
                // Available maps to 1 and not available to 0; returning false for any other item
                // leaves it unhandled.
                switch (item.getItemId()) {
                    case R.id.status_available:
                        updateUserStatus(1);
                        break;
                    case R.id.status_not_available:
                        updateUserStatus(0);
                        break;
                    default:
                        result = false;
                        break;
                }
                return result;
            }
        });
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                //на будущее
            }
        });
        popupMenu.show();
    }

    //Обновление статуса из настроек пользователя
    private void updateUserStatus(int status) {
        // Written to the same "credentials" file that updateStatusItem() reads;
        // user_status_updated is reset to false in the same edit.
        SharedPreferences sPref = this.getSharedPreferences("credentials", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putInt("user_status", status);
        ed.putBoolean("user_status_updated", false);
        // apply updates the in-memory values at once and writes to disk asynchronously, so the
        // item update below doesn't wait on storage.
        ed.apply();
        updateStatusItem(status);
    }


    //Обновление вабранного статуса
    private void updateStatusItem() {
        SharedPreferences sPref = this.getSharedPreferences("credentials", Context.MODE_PRIVATE);
        // Defaults to 1, available, when no status has ever been saved.
        int status = sPref.getInt("user_status", 1);

        updateStatusItem(status);
    }

    private void updateStatusItem(int status) {
        ActionMenuItemView statusItem = null;
        if (statusItem != null) {
            // Values other than 0 and 1 change neither icon nor title, yet statusUpdated is still
            // set to true.
            switch (status) {
                case 0:
                    statusItem.setIcon(ContextCompat.getDrawable(this, R.drawable.not_available));
                    statusItem.setTitle(getString(R.string.user_status_not_available));
                    break;
                case 1:
                    statusItem.setIcon(ContextCompat.getDrawable(this, R.drawable.available));
                    statusItem.setTitle(getString(R.string.user_status_available));
                    break;
            }
            statusUpdated = true;
        }
    }
}
