/*
 * Robolectric tests that drive each form of CustomAlertDialog through MainActivity, which logs
 * every callback under its tag. A BackendStub on a free loopback port answers the app's backend
 * calls during each test. Each test clicks views, runs the main looper, and checks the callbacks
 * logged, the rows in the database, the forms the backend received, toasts and preferences. Work
 * that runs on background threads is awaited with waitFor, which polls and idles the main looper
 * in turn.
 */
package com.evrorex.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.newstand.db.DbHelper;
import com.newstand.stub.BackendStub;
import com.newstand.utils.SharedPreferenceUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CustomAlertDialogTest {
    private BackendStub backend;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Each test is a new process to the app: its one preferences instance starts anew.
        Field instance = SharedPreferenceUtility.class.getDeclaredField("instance");
        // The field is private static, so it has to be made accessible, and set is called with a
        // null target.
        instance.setAccessible(true);
        instance.set(null, null);
        // Port 0 lets the OS pick a free port, and url() reads back the port that was bound.
        backend = new BackendStub(0, Paths.get("stubs/purchases.csv"));
        // Backend reads this property on each request, so it has to be set before anything in the
        // app calls the backend.
        System.setProperty("newstand.backend", backend.url());
        // setup() takes the activity through create, start and resume, so MainActivity.onCreate
        // queues the dialog tagged "purchase".
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The cancel test expects "device-1" as the device_id it sends.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Idling commits the queued fragment transaction, so the dialog and its view exist before
        // any test runs.
        idle();
    }

    @After
    public void tearDown() {
        // stop(0) closes the server without a delay, which frees the port.
        backend.stop();
    }

    @Test
    public void startShowsSubscriptionSuccessAndCloseReportsBack() {
        CustomAlertDialog dialog = (CustomAlertDialog) activity.getSupportFragmentManager().findFragmentByTag("purchase");
        View view = dialog.getView();
        assertEquals("for purchasing the Newsstand subscription", text(view, R.id.txtMagName));
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, dialog.getDialog().getWindow().getAttributes().width);
        assertFalse(shadowOf(dialog.getDialog()).isCancelable());

        view.findViewById(R.id.close).performClick();
        idle();
        // The close button reports back with true.
        assertEquals(List.of("onSubSyncCompleted true"), logged());
        // A null getDialog() means the dialog has been dismissed.
        assertNull(dialog.getDialog());
    }

    @Test
    public void startReadingSyncsSubscriptionsIntoDatabase() {
        // The user row has to exist first, because the purchases the test reads back are stored
        // under user u42.
        signIn();
        CustomAlertDialog dialog = (CustomAlertDialog) activity.getSupportFragmentManager().findFragmentByTag("purchase");
        dialog.getView().findViewById(R.id.btnStartReading).performClick();
        // The sync runs off the main thread, so idle() alone cannot be relied on; the test polls
        // until the callback is logged.
        waitFor(() -> !logged().isEmpty());
        assertEquals(List.of("onSubSyncCompleted false"), logged());
        // This product id can only come from the data file the backend answers from, so the click
        // reached the backend and its answer was stored.
        assertEquals(List.of("sub_yearly_6592"), purchases("subscription"));
        assertNull(dialog.getDialog());
    }

    @Test
    public void issueSuccessNamesIssueAndSyncsSingleIssues() {
        signIn();
        View view = show(new CustomAlertDialog("Weekly", "November 2026", true, activity));
        assertEquals("for purchasing the November 2026 issue", text(view, R.id.txtMagName));
        view.findViewById(R.id.btnStartReading).performClick();
        waitFor(() -> !logged().isEmpty());
        assertEquals(List.of("onIssueSyncCompleted false"), logged());
        // Both ids are listed in product_id order, since purchases() sorts them.
        assertEquals(List.of("issue_6592_2026_11", "issue_6592_2026_12"), purchases("issue"));
    }

    @Test
    public void cancelSendsChosenReasonAndSetsOfferFlag() {
        View view = show(cancelDialog());
        // Tapping position 2 and then position 0 should leave only 0 checked, so the reasons
        // behave as a single choice.
        tapReason(view, 2);
        tapReason(view, 0);
        assertFalse(reasonBox(view, 2).isChecked());
        assertTrue(reasonBox(view, 0).isChecked());

        // The send runs on a background thread, so the test waits for the backend to record the
        // form.
        view.findViewById(R.id.btn_continue).performClick();
        waitFor(() -> !backend.reasons.isEmpty());
        Map<String, String> sent = backend.reasons.get(0);
        assertEquals("Preferred payment mode unavailable", sent.get("reason"));
        assertEquals("sku_yearly", sent.get("sku"));
        assertEquals("subs", sent.get("purchase_type"));
        assertEquals("device-1", sent.get("device_id"));
        // Sending a cancel reason is expected to turn on the flag that
        // offerShowsPricesAndThumbnailAndClearsFlag checks.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("show_offer_popup", false));

        // The toast and the dismissal come on a delay, so the main looper's clock is moved ahead
        // by a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(activity.getString(R.string.feedback_submitted), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void cancelCloseDismissesAndContinueNeedsReasonAndOtherNeedsText() {
        CustomAlertDialog closed = cancelDialog();
        show(closed).findViewById(R.id.txt_close).performClick();
        idle();
        assertNull(closed.getDialog());

        View view = show(cancelDialog());
        view.findViewById(R.id.btn_continue).performClick();
        // Continue with no reason chosen only shows a toast and sends nothing.
        assertEquals(activity.getString(R.string.select_reason), ShadowToast.getTextOfLatestToast());

        // Position 4 shows the free-text box, and Continue then needs text in it.
        tapReason(view, 4);
        EditText feedback = view.findViewById(R.id.edit_text_reason);
        assertEquals(View.VISIBLE, feedback.getVisibility());
        view.findViewById(R.id.btn_continue).performClick();
        assertEquals(activity.getString(R.string.enter_feedback), ShadowToast.getTextOfLatestToast());

        feedback.setText("Prices in my currency");
        view.findViewById(R.id.btn_continue).performClick();
        waitFor(() -> !backend.reasons.isEmpty());
        // A size of 1 shows that the two refused taps sent nothing.
        assertEquals(1, backend.reasons.size());
        assertEquals("Prices in my currency", backend.reasons.get(0).get("reason"));
    }

    @Test
    public void pendingPaymentShowsOrderAndMailsSupportWithUser() throws Exception {
        signIn();
        Intent mail = tapPendingMailLink();
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // With a signed-in user, the mail body carries the order id, the user's email and id, and
        // the store id.
        assertTrue(body, body.contains("OrderId:GPA.1234-5678\n"));
        assertTrue(body, body.contains("Email: reader@example.com - u42\n"));
        assertTrue(body, body.contains("Store:store-9\n"));
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void pendingPaymentMailNamesGuestWithoutUser() throws Exception {
        String body = tapPendingMailLink().getStringExtra(Intent.EXTRA_TEXT);
        // With no user row, getUserDetails gives an empty id, and the body names a guest.
        assertTrue(body, body.contains("Email: Guest\n"));
    }

    @Test
    public void pendingCountdownEndsWithItsDialogWhenActivityIsRecreated() throws Exception {
        // The test passes as long as running 31 s of the main looper after recreating the activity
        // raises nothing.
        show(new CustomAlertDialog(null, List.of(purchase(4)), false, activity));
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    }

    @Test
    public void noInternetRetryStaysOpenOfflineAndReportsOnline() throws Exception {
        Purchase purchase = purchase(1);
        CustomAlertDialog dialog = new CustomAlertDialog(purchase, false, true, activity);
        View view = show(dialog);
        // With no active network, Retry logs nothing and leaves the dialog open.
        setOnline(false);
        view.findViewById(R.id.btnRetry).performClick();
        assertTrue(logged().isEmpty());
        assertNotNull(dialog.getDialog());

        setOnline(true);
        view.findViewById(R.id.btnRetry).performClick();
        idle();
        assertEquals(List.of("onInternetConnected " + purchase), logged());
        assertNull(dialog.getDialog());
    }

    @Test
    public void paymentReceivedRetryAndCloseReportNetworkStateAndClose() throws Exception {
        Purchase purchase = purchase(1);
        CustomAlertDialog online = new CustomAlertDialog(false, activity, true, purchase);
        show(online).findViewById(R.id.btnRetry).performClick();
        idle();
        // The offline dialog is built after the switch, and its close reports the offline state.
        setOnline(false);
        CustomAlertDialog offline = new CustomAlertDialog(false, activity, true, purchase);
        show(offline).findViewById(R.id.close).performClick();
        idle();
        assertEquals(List.of("onInternetConnected " + purchase, "onInternetNotConnected " + purchase), logged());
        assertNull(online.getDialog());
        assertNull(offline.getDialog());
    }

    @Test
    public void offerShowsPricesAndThumbnailAndClearsFlag() {
        // commit() writes the flag synchronously, so the dialog sees it when it opens.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("show_offer_popup", true).commit();
        activity.showOfferPopup(0);
        idle();
        View view = ((CustomAlertDialog) activity.getSupportFragmentManager().findFragmentByTag("offer")).getView();
        assertEquals("Get a 1-year Newsstand Subscription", text(view, R.id.txtOffer));
        assertEquals("₹3900", text(view, R.id.txtOldPrice));
        assertEquals("₹3000", text(view, R.id.txtNewPrice));
        assertEquals(View.VISIBLE, view.findViewById(R.id.txtPayVia).getVisibility());
        assertNotNull(((ImageView) view.findViewById(R.id.imgMagzLogo)).getDrawable());
        // Opening the offer clears the flag.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("show_offer_popup", true));

        View other = show(new CustomAlertDialog("Weekly", true, 1, activity));
        // Position 1 hides the pay-via line that position 0 shows.
        assertEquals(View.GONE, other.findViewById(R.id.txtPayVia).getVisibility());
    }

    @Test
    public void failureOffersRetryOnlyWithBillingResult() {
        BillingResult error = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).build();
        CustomAlertDialog withResult = new CustomAlertDialog(error, "sku_yearly", "subs", false, activity);
        View view = show(withResult);
        assertEquals(activity.getString(R.string.payment_failure), text(view, R.id.failureText));
        view.findViewById(R.id.btnRetry).performClick();
        idle();
        assertEquals(List.of("retryPayment"), logged());
        assertNull(withResult.getDialog());

        // With a null BillingResult the dialog shows the try-again text and no Retry button.
        CustomAlertDialog withoutResult = new CustomAlertDialog(null, "sku_yearly", "subs", false, activity);
        view = show(withoutResult);
        assertEquals(activity.getString(R.string.payment_tryagain), text(view, R.id.failureText));
        assertEquals(View.GONE, view.findViewById(R.id.btnRetry).getVisibility());
        view.findViewById(R.id.close).performClick();
        idle();
        assertNull(withoutResult.getDialog());
    }

    private Intent tapPendingMailLink() throws Exception {
        List<Purchase> purchases = List.of(purchase(4));
        View view = show(new CustomAlertDialog(null, purchases, false, activity));
        // Running 31 s of the main looper lets the dialog's countdown finish; after that the timer
        // row is hidden and the pending text is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(View.GONE, view.findViewById(R.id.timerLayout).getVisibility());
        assertTrue(text(view, R.id.txtPendingDesc).startsWith("Your payment for Order ID-GPA.1234-5678 is pending."));
        assertEquals(activity.getString(R.string.payment_pending), text(view, R.id.txtPaymentState));

        TextView link = view.findViewById(R.id.txtPendingMail);
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP at (1,1), 50 ms apart, make a single tap near the start of the link's
        // text.
        link.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        link.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent is wrapped inside the chooser as its EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private CustomAlertDialog cancelDialog() {
        BillingResult canceled = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build();
        return new CustomAlertDialog(canceled, "sku_yearly", "subs", false, activity);
    }

    /**
     * This builds a Purchase from JSON with the order id and the given raw purchaseState. The
     * constructor declares JSONException, which is why the method throws Exception.
     */
    private static Purchase purchase(int state) throws Exception {
        return new Purchase("{\"orderId\":\"GPA.1234-5678\",\"purchaseState\":" + state + "}", "signature");
    }

    private View show(CustomAlertDialog dialog) {
        // The tag "dialog" is the one cancelSendsChosenReasonAndSetsOfferFlag expects to be gone.
        dialog.show(activity.getSupportFragmentManager(), "dialog");
        // Idling commits the show, so getView() is no longer null.
        idle();
        return dialog.getView();
    }

    private static CheckBox reasonBox(View view, int position) {
        RecyclerView reasons = view.findViewById(R.id.recyclerview_reasons);
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so only
        // visible positions can be used.
        return (CheckBox) reasons.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void tapReason(View view, int position) {
        reasonBox(view, position).performClick();
    }

    private void signIn() {
        // try-with-resources closes this second helper. The row goes straight into the
        // user_details table because DbHelper offers no way to write a user.
        try (DbHelper db = new DbHelper(activity)) {
            db.getWritableDatabase().execSQL("INSERT INTO user_details VALUES (?, ?, ?)",
                    new Object[]{"u42", "reader@example.com", "store-9"});
        }
    }

    private List<String> purchases(String type) {
        List<String> ids = new ArrayList<>();
        // ORDER BY makes the list order fixed, so tests can compare it with List.of.
        try (DbHelper db = new DbHelper(activity); Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT product_id FROM purchases WHERE user_id = 'u42' AND title_id = '6592' AND type = ? ORDER BY product_id",
                new String[]{type})) {
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        }
        return ids;
    }

    private void setOnline(boolean online) {
        // A null active network makes Utility.isActiveNetworkConnectedAndWorking return false.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(online
                ? ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static List<String> logged() {
        List<String> messages = new ArrayList<>();
        // ShadowLog keeps every Log call; only MainActivity's tag is read, giving its callback
        // messages in the order they were logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // This runs the tasks already due on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) {
        // The loop tries up to 200 times at 25 ms each, about 5 s. It returns quietly on timeout,
        // so the assertion that follows is what fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }
}
