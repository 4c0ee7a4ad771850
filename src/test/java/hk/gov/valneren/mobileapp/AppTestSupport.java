/*
 * Shared static helpers that let Robolectric tests drive the app against a local replacement
 * server. startServer sets up the shared state the other helpers read: the static server field,
 * AppState.currentEnvironment, the granted permissions and the camera feature. awaitHitCounts and
 * the captcha helpers then consult that field. The launch helpers go from the splash to
 * MainControlActivity, past the start reminder, to home. The navigation helpers find views by
 * their shown text, click them and pump the main looper. Background AsyncTasks run on real
 * threads, so idleUntil polls a condition instead of idling once. The scan helpers feed generated
 * QR frames to the camera that QrScanFragment keeps in a static field.
 */
package hk.gov.valneren.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import stubs.server.ReplacementServer;

/** What the job tests share: the replacement server, the DEV environment, the main looper and the screen. */
final class AppTestSupport {
    /**
     * The one server every helper reads. It is replaced on each startServer, and after stopServer
     * it still points at the stopped instance, because the field is never cleared.
     */
    static ReplacementServer server;

    private AppTestSupport() {
    }

    /** A fresh replacement server on 127.0.0.1:18080, the DEV environment, the app's permissions and a camera. */
    static ReplacementServer startServer() throws IOException {
        // Stops any server left from an earlier test, after flushing its queued tasks, before the
        // new one is created.
        stopServer();
        server = new ReplacementServer();
        server.start();
        // Static state, so it is set again on every start rather than relying on a previous test.
        AppState.currentEnvironment = AppUtils.Environment.DEV;
        // Robolectric grants these on the application, so permission checks for network and camera
        // succeed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CAMERA);
        // Makes a FEATURE_CAMERA query through the package manager answer true.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        return server;
    }

    /** Stops the server once the requests still queued (hit counts) have reached it, not the next test's server. */
    static void stopServer() {
        finishBackgroundTasks();
        // On the very first call server is still null, and only the task flush runs.
        if (server != null) server.stop();
    }

    /** Waits for the AsyncTasks queued so far (AsyncTask runs one at a time). */
    static void finishBackgroundTasks() {
        // The latch counts down only when the serial executor reaches this runnable.
        // SERIAL_EXECUTOR runs tasks in order, so that happens after every task queued before it
        // has finished.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        try {
            // The boolean result is ignored: after 30 s the method returns whether or not the
            // latch reached zero.
            done.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper (AsyncTasks work on real threads) until done holds; fails after 15 s. */
    static void idleUntil(String what, BooleanSupplier done) {
        // The deadline uses the wall clock, because the awaited work runs on real threads, not in
        // looper time.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling before the check lets main-thread callbacks posted by background tasks (such
            // as onPostExecute) run, so the condition sees their results.
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            // The deadline is checked only after the condition, so a condition met on the last
            // pass still succeeds.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                // Each pass yields about 20 ms to the worker threads, so the 15 s window allows
                // roughly 750 passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the server counted count requests on each path (as ReplacementServer.hitCount names them). */
    static void awaitHitCounts(int count, String... paths) {
        idleUntil("the hit counts " + Arrays.asList(paths), () -> {
            // Each path must equal count exactly, so a path hit too often never matches. For
            // example, awaitHitCounts(1, a, b) with a at 1 and b at 2 times out instead of
            // passing.
            for (String path : paths) if (server.hitCount(path) != count) return false;
            return true;
        });
    }

    /** Launches StartPage, lets the splash load its lists and follows its intent into MainControlActivity. */
    static MainControlActivity launchApp() {
        return launchAppController().get();
    }

    /** As launchApp, but keeps the controller of the main screen. */
    static ActivityController<MainControlActivity> launchAppController() {
        // setup() runs create, start, postCreate and resume on the splash.
        final StartPage splash = Robolectric.buildActivity(StartPage.class).setup().get();
        // peek leaves the intent queued, so the getNextStartedActivity call below still finds it.
        idleUntil("the splash to start the main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Building from the splash's own intent hands its action and extras to the main screen.
        ActivityController<MainControlActivity> main = Robolectric.buildActivity(MainControlActivity.class, next).setup();
        // Runs what the main screen posted during resume.
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Launches the app with the language set (0 English, 1 traditional, 2 simplified Chinese) and continues home. */
    static MainControlActivity openHome(int language) {
        return openHomeController(language).get();
    }

    /** As openHome, but keeps the controller of the main screen. */
    static ActivityController<MainControlActivity> openHomeController(int language) {
        // commit writes synchronously, so both preferences are stored before any activity is
        // built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("PrefInitFlag", 1).putInt("PrefLangSetting", language).commit();
        ActivityController<MainControlActivity> main = launchAppController();
        pressContinue(main.get(), MainControlFragment.class);
        return main;
    }

    /** Presses Continue on the start reminder and waits for the screen it leads to (settings on a first run). */
    static void pressContinue(FragmentActivity activity, Class<? extends Fragment> next) {
        // The search is limited to flContent, so a matching label elsewhere (for example in the
        // drawer) is not clicked.
        clickText(activity.findViewById(R.id.flContent), activity.getString(R.string.txtContinue));
        // isInstance(null) is false, so the wait continues while flContent holds no fragment.
        idleUntil("the " + next.getSimpleName(), () -> next.isInstance(currentFragment(activity)));
    }

    /**
     * The fragment placed in flContent, or null when there is none.
     */
    static Fragment currentFragment(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    /** The shown TextView (button, row label ...) under root whose text is text, or null. */
    static TextView findText(View root, String text) {
        // This is a depth-first, pre-order search, so the first shown match in child order wins.
        // isShown also rejects views under a hidden ancestor, and contentEquals compares only the
        // characters, not any styling spans.
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText()))
            return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView found = findText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String text(Activity activity, int id) {
        // Assumes id names a TextView in the current layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the view showing text (or its clickable ancestor, as for a drawer row). */
    static void clickText(View root, String text) {
        View v = findText(root, text);
        assertNotNull("no view shows \"" + text + "\"", v);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        // If no ancestor is clickable, the loop stops at the topmost View and that view gets the
        // click.
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the shown view and runs what the click posted. */
    static void click(View view) {
        assertNotNull(view);
        // isShown fails for a view that is gone or invisible, or that sits under such a parent.
        assertTrue(view.isShown());
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    /** The back key, as the activity gets it. */
    static void pressBackKey(Activity activity) {
        // Both halves are sent because an Activity handles back on key up, after the down event
        // has started tracking the key.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    /** A horizontal finger swipe of dx pixels over millis ms from (x, y) within view, handed to the activity. */
    static void swipe(Activity activity, View view, float x, float y, float dx, long millis) {
        int[] at = new int[2];
        // Converts the view-relative start point to window coordinates, which the activity's
        // dispatchTouchEvent expects. For example, a view at (0, 300) with y 20 gives an event y
        // of 320.
        view.getLocationOnScreen(at);
        x += at[0];
        y += at[1];
        long t = SystemClock.uptimeMillis();
        // All three events share down time t. With dx -300 and 100 ms, the DOWN is at x, the MOVE
        // at x-150 at t+50 and the UP at x-300 at t+100.
        MotionEvent[] events = {MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0),
                MotionEvent.obtain(t, t + millis / 2, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0),
                MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, x + dx, y, 0)};
        for (MotionEvent e : events) activity.dispatchTouchEvent(e);
        ShadowLooper.idleMainLooper();
    }

    /** Opens the drawer, picks the item titled title, waits for its screen and closes the drawer; returns the screen. */
    static Fragment openFromDrawer(FragmentActivity activity, int title) {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // animate false opens the drawer at once, so its rows are shown to findText.
        drawer.openDrawer(GravityCompat.START, false);
        ShadowLooper.idleMainLooper();
        // Compared by identity below, so a new instance of the same fragment class also counts as
        // the drawer's choice.
        Fragment before = currentFragment(activity);
        clickText(activity.findViewById(R.id.nav_view), activity.getString(title));
        idleUntil("the drawer's choice", () -> currentFragment(activity) != before);
        closeDrawer(activity);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        return currentFragment(activity);
    }

    /** Ends the animated closeDrawer(START): Robolectric does not draw, so the scroll is driven by hand. */
    static void closeDrawer(Activity activity) {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // At most 20 passes of 100 ms of looper time each, about 2 s in all, stopping as soon as
        // the drawer reports closed.
        for (int i = 0; i < 20 && drawer.isDrawerOpen(GravityCompat.START); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // Advances the drawer's settling scroll by one step.
            drawer.computeScroll();
        }
    }

    /** No network: the app reads the WiFi, WiMAX and mobile network infos, and finds none. */
    static void goOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null NetworkInfo for each type the app checks leaves it with no connection of any
        // kind.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_WIMAX, ConnectivityManager.TYPE_MOBILE})
            shadowOf(connectivity).setNetworkInfo(type, null);
    }

    /** The web page the last tap opened (an ACTION_VIEW intent); no other page was opened. */
    static String openedPage(Activity activity) {
        // get removes the intent from the queue, so the peek below sees only a second started
        // activity, if there was one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no page opened", intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertNull(shadowOf(activity).peekNextStartedActivity());
        return intent.getDataString();
    }

    /** The message of the alert on top (not the progress dialog), or null when none shows. */
    static String latestMessage() {
        AlertDialog d = latestAlert();
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    private static AlertDialog latestAlert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the most recently shown dialog back. ProgressDialog is itself an AlertDialog,
        // so it is excluded explicitly, and dismissed dialogs stay in the list but fail isShowing.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) return (AlertDialog) d;
        }
        return null;
    }

    /** Presses OK on the alert on top. */
    static void pressOk() {
        AlertDialog d = latestAlert();
        assertNotNull("no alert shows", d);
        // The positive button is the OK button.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Waits for an alert, returns its message and presses OK. */
    static String dismissMessage() {
        idleUntil("an alert", () -> latestMessage() != null);
        // Read again after the wait, because the lambda's result is not kept.
        String message = latestMessage();
        pressOk();
        return message;
    }

    /** The PAR scan page as the app builds it (AppUtils' factory). */
    static void showScanPage(FragmentActivity activity) {
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.flContent, AppState.appManager.newQrScanFragment()).commit();
        idleUntil("the scanner", () -> currentFragment(activity) instanceof QrScanFragment);
    }

    /**
     * Holds code before the camera: preview frames (Y800, the luminance plane of the preview size) reach the
     * scanner until it takes one. ZXing misreads about one code in a hundred at a given size and angle, so
     * the frames show it upright and turned a quarter, at two sizes, as a hand-held phone would.
     */
    static void scan(String code) {
        Camera camera = scannerCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Frame i: 0 is upright at 440 px, 1 is turned at 440, 2 is upright at 300 and 3 is turned
        // at 300. The loop stops early once the preview stops, which happens when the scanner has
        // taken a frame.
        for (int i = 0; i < 4 && shadowOf(camera).isPreviewing(); i++) {
            shadowOf(camera).invokePreviewCallback(frame(code, size.width, size.height, i < 2 ? 440 : 300, i % 2 == 1));
        }
        ShadowLooper.idleMainLooper();
    }

    private static Camera scannerCamera() {
        try {
            Field f = QrScanFragment.class.getDeclaredField("camera");
            f.setAccessible(true);
            // A static field is read with a null target.
            Camera camera = (Camera) f.get(null);
            assertNotNull("the scanner holds no camera", camera);
            return camera;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** An NV21 frame: code (none when null) drawn black on white, side pixels wide, in the middle. */
    private static byte[] frame(String code, int width, int height, int side, boolean turned) {
        // NV21 is a full-size luminance plane followed by interleaved chroma at a quarter of the
        // size, hence 3/2. For example, 640x480 gives 460800 bytes, of which the first 307200 are
        // luminance; 0xff makes that plane white.
        byte[] y = new byte[width * height * 3 / 2];
        Arrays.fill(y, (byte) 0xff);
        if (code == null) return y;
        try {
            // The matrix includes the quiet zone, and its width n, read below, is what gets drawn.
            BitMatrix m = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, side, side);
            // left and top centre the n-by-n code; for example, n 440 in a 640x480 frame gives
            // left 100 and top 20.
            int n = m.getWidth(), left = (width - n) / 2, top = (height - n) / 2;
            for (int r = 0; r < n; r++)
                for (int c = 0; c < n; c++)
                    if (turned ? m.get(r, n - 1 - c) : m.get(c, r)) y[(top + r) * width + left + c] = 0;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return y;
    }

    /** Waits for the PAR confirmation page and checks the traveller it shows. */
    static void assertParConfirmation(FragmentActivity activity, String passport, String nationality, String surname,
            String givenName) {
        idleUntil("the confirmation page", () -> currentFragment(activity) instanceof ParConfirmationFragment);
        // The page shows the passport label and number joined with no separator.
        assertEquals(activity.getString(R.string.lblEnquiryPassNo) + passport, text(activity, R.id.id_txtViewParConfirmPassNo));
        assertEquals(nationality, text(activity, R.id.id_txtViewParConfirmNAT));
        assertEquals(surname, text(activity, R.id.id_txtViewParConfirmSurname));
        assertEquals(givenName, text(activity, R.id.id_txtViewParConfirmGivenname));
    }

    /** Waits for ParCaptchaFragment with the keys of the captcha the server issued. */
    static ParCaptchaFragment awaitCaptcha(FragmentActivity activity) {
        // Three conditions must all hold: the captcha page is current, the server has recorded an
        // answer, and the keys are labelled (the ninth shows one character). Only then can
        // submitCaptcha find the keys by text.
        idleUntil("the captcha", () -> currentFragment(activity) instanceof ParCaptchaFragment
                && !server.lastCaptchaAnswer().isEmpty()
                && ((ParCaptchaFragment) currentFragment(activity)).key9Button.getText().length() == 1);
        return (ParCaptchaFragment) currentFragment(activity);
    }

    /** Picks the characters the server drew (its lastCaptchaAnswer) and submits. */
    static void solveCaptcha(FragmentActivity activity) {
        awaitCaptcha(activity);
        submitCaptcha(activity, server.lastCaptchaAnswer());
    }

    /** Taps the keys showing the characters of answer, then Submit. */
    static void submitCaptcha(FragmentActivity activity, String answer) {
        View captcha = currentFragment(activity).getView();
        // Each character is found by text under the captcha page. If two keys show the same
        // character, the first in view order is clicked.
        for (char c : answer.toCharArray()) clickText(captcha, String.valueOf(c));
        clickText(captcha, activity.getString(R.string.txtSubmit));
    }
}
