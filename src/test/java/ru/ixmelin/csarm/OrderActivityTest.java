package ru.ixmelin.csarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class OrderActivityTest extends AppTestSupport {
    /**
     * Computed once at class load. One day ahead keeps test orders in the future for the whole
     * run.
     */
    private static final long TOMORROW = System.currentTimeMillis() + 24 * 3600 * 1000;

    private OrderActivity open(String id) {
        // The order id goes through the static setter before the activity is built. The activity
        // starts with no extras.
        OrderActivity.setOrderId(id);
        return Robolectric.buildActivity(OrderActivity.class).setup().get();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aLocalOrderShowsItsFieldsAndRows() {
        AppTestSupport.localOrder(app, "o1", 2, TOMORROW);
        OrderActivity activity = open("o1");

        String info = text(activity, R.id.order_info);
        for (String field : new String[]{"N-o1", "Client o1", "Street o1", "+70001112233", "evening", "Comment o1"}) {
            assertTrue(field, info.contains(field));
        }
        // A local status of 2 must be shown as status_arrived.
        assertEquals(app.getString(R.string.status_arrived), text(activity, R.id.order_status_text));
        LinearLayout rows = (LinearLayout) activity.findViewById(R.id.order_rows);
        assertEquals(1, rows.getChildCount());
        assertTrue(((TextView) rows.getChildAt(0)).getText().toString().startsWith("Work o1"));
    }

    @Test
    public void theNextStatusButtonStoresEachStatusUnsent() {
        AppTestSupport.localOrder(app, "o1", 0, TOMORROW);
        OrderActivity activity = open("o1");

        // Each click moves the status up by one (0, then 1, then 2) and leaves the order not
        // uploaded.
        activity.findViewById(R.id.order_next_status).performClick();
        assertEquals(1, orderValue("o1", "Status"));
        assertFalse(AppTestSupport.db(app).getOrderUploaded("o1"));
        activity.findViewById(R.id.order_next_status).performClick();
        assertEquals(2, orderValue("o1", "Status"));
    }

    @Test
    public void aFinishedOrderOffersNoActions() {
        AppTestSupport.localOrder(app, "o1", 4, TOMORROW);
        // At status 4 the whole actions block is hidden.
        assertEquals(View.GONE, open("o1").findViewById(R.id.order_actions).getVisibility());
    }

    @Test
    public void anOfferedOrderIsReadFromTheServerAndAccepted() throws Exception {
        // With a null device the offer exists only on the server and is not stored locally. The
        // screen has to fetch it, so the test waits for the offer block.
        server.loadOrders(AppTestSupport.orderXml("new", null, 0, TOMORROW));
        OrderActivity activity = open("new");
        AppTestSupport.waitFor("the details", () -> activity.findViewById(R.id.order_offer).getVisibility() == View.VISIBLE);
        assertTrue(text(activity, R.id.order_info).contains("Client new"));
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.order_rows)).getChildCount());

        activity.findViewById(R.id.order_accept).performClick();
        AppTestSupport.waitFor("the screen to close", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("accept", false));
        // Accepting stores the order locally with status 0 and binds it to DEVICE on the server.
        assertEquals(0, orderValue("new", "Status"));
        assertEquals(AppTestSupport.DEVICE, server.getOrderDevice("new"));
    }

    @Test
    public void refusingAnOfferSendsItAndStoresNothing() throws Exception {
        server.loadOrders(AppTestSupport.orderXml("new", null, 0, TOMORROW));
        OrderActivity activity = open("new");
        AppTestSupport.waitFor("the details", () -> activity.findViewById(R.id.order_offer).getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.order_refuse).performClick();
        AppTestSupport.waitFor("the screen to close", activity::isFinishing);
        // Exactly one SetRefused request is recorded, for order "new", and the refused offer is
        // never written to the local database.
        assertEquals("[new#6@]", server.getRequests("SetRefused").toString());
        assertEquals(0, AppTestSupport.count(AppTestSupport.db(app).getOrder("new")));
    }

    @Test
    public void anUnknownOrderSaysSoAndStays() throws Exception {
        OrderActivity activity = open("missing");
        // The error text arrives asynchronously. The screen must stay open and keep the offer
        // block hidden.
        AppTestSupport.waitFor("the error", () -> text(activity, R.id.order_info).equals(app.getString(R.string.error_unknown_order)));
        assertFalse(activity.isFinishing());
        assertEquals(View.GONE, activity.findViewById(R.id.order_offer).getVisibility());
    }

    /** The device's media scanner, which the framework asks for the camera's output file. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void aPhotoIsStoredAndALongPressQueuesItsDeletion() {
        // The provider has to be registered before the photo button is clicked.
        Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
        AppTestSupport.localOrder(app, "o1", 3, TOMORROW);
        OrderActivity activity = open("o1");

        activity.findViewById(R.id.order_photo_doc).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result carries no data intent. The activity must store the photo anyway.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        Cursor photos = AppTestSupport.db(app).getPhotosToUpload();
        assertTrue(photos.moveToFirst());
        // PhotoDoc is 1 because the order_photo_doc button was used.
        assertEquals(1, photos.getInt(photos.getColumnIndexOrThrow("PhotoDoc")));
        photos.close();

        LinearLayout photoViews = (LinearLayout) activity.findViewById(R.id.order_photos);
        assertEquals(1, photoViews.getChildCount());
        // A long press removes the image from the order's images but keeps it queued for deletion
        // rather than dropping it.
        photoViews.getChildAt(0).performLongClick();
        assertEquals(0, AppTestSupport.count(AppTestSupport.db(app).getOrderImages("o1")));
        assertEquals(1, AppTestSupport.count(AppTestSupport.db(app).getPhotosToDelete()));
    }

    @Test
    public void callMarksTheOrderAndDialsItsPhone() {
        AppTestSupport.localOrder(app, "o1", 1, TOMORROW);
        OrderActivity activity = open("o1");

        activity.findViewById(R.id.order_call).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+70001112233", dial.getDataString());
        // The call button sets Called to 1 and opens the dialer with the order's phone; it does
        // not place the call itself.
        assertEquals(1, orderValue("o1", "Called"));
    }
}
