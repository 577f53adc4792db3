package ru.ixmelin.csarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import onec.MobileOrderService;

/**
 * The start: the order service stand-in on 127.0.0.1 with stubs/server/orders.xml, the app's main
 * screen on it for about 20 s, then what each tab shows and a screenshot in target/.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * An exploratory run with no assertions. It prints each tab's rows and writes
     * target/start-screen.png.
     */
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MobileOrderService server = new MobileOrderService(Constant.REG_USER, Constant.REG_PASS);
        server.start(0);
        server.loadOrdersFile("stubs/server/orders.xml");
        server.setUser("Мастер Сергей", "Москва");
        // A fixed ANDROID_ID so every run presents the same device.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "start-device");
        // commit writes synchronously, so the address is in place before the activity reads it.
        app.getSharedPreferences(Constant.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(Constant.SERVER_ADDRESS, server.getRoot()).commit();
        System.out.println("Order service stand-in at " + server.getRoot());

        MainAppActivity activity = Robolectric.buildActivity(MainAppActivity.class).setup().get();
        // The system's part: run each service that the app starts.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Flags 0 and start id 1, as for a first start.
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
            System.out.println("Started " + service.getSimpleName());
        }
        // 200 steps of 100 ms give about 20 s of real and main-looper time for the first sync.
        run(200);

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        for (int tab = 0; tab < tabs.getTabCount(); tab++) {
            tabs.getTabAt(tab).select();
            run(30);
            System.out.println("== " + tabs.getTabAt(tab).getText());
            View page = ((ViewPager) activity.findViewById(R.id.container)).getAdapter().getPage(tab).getView();
            // Tab index 2 holds the messages table; the other tabs hold an orders table.
            TableLayout table = (TableLayout) page.findViewById(tab == 2 ? R.id.messages_table : R.id.orders_table);
            for (int row = 0; row < table.getChildCount(); row++) {
                StringBuilder line = new StringBuilder();
                collectText(table.getChildAt(row), line);
                System.out.println(line);
            }
        }
        // Back to the first tab, so the screenshot shows it.
        tabs.getTabAt(0).select();
        run(5);

        View screen = activity.getWindow().getDecorView();
        // This needs a laid-out decor view, because createBitmap throws on a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getPath());
        server.stop();
    }

    /** Lets the app's threads and its main looper run for steps of 100 ms. */
    private static void run(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            // The sleep lets background threads run in real time, and idleFor moves the paused
            // main looper on by the same 100 ms.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Walks the views depth first and joins non-empty texts with " | ", for example "N-1 | On
     * way". Empty texts are skipped, so no separator is ever doubled.
     */
    private static void collectText(View view, StringBuilder line) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                // The separator goes only between texts, never in front of the first.
                line.append(line.length() == 0 ? "" : " | ").append(text);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), line);
            }
        }
    }
}
