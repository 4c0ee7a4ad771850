package hk.gov.valneren.mobileapp;

import static hk.gov.valneren.mobileapp.AppTestSupport.clickText;
import static hk.gov.valneren.mobileapp.AppTestSupport.closeDrawer;
import static hk.gov.valneren.mobileapp.AppTestSupport.currentFragment;
import static hk.gov.valneren.mobileapp.AppTestSupport.idleUntil;
import static hk.gov.valneren.mobileapp.AppTestSupport.launchApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import stubs.server.ReplacementServer;

/** Job: the forced upgrade at the start, leaving the app (checkout) and the result screens' idle timeout. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeAndExitTest {
    private static final String DOWNLOAD_PAGE = "https://www.portal.example/eng/mobile/mobile-app-download.html";
    private ReplacementServer server;
    private ExitTrap exits;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        AppState.serviceName = AppState.serviceUrl = null; // no token held from an earlier test
        AppState.isReady = false;
    }

    @After
    public void tearDown() {
        if (exits != null) System.setSecurityManager(null);
        AppTestSupport.stopServer();
    }

    @Test
    public void upgradeNeeded_dialogOffersStoreOrWebPageAndCloses_alsoFromTheStoredCopyOffline() {
        trapExits();
        server.setMinVersion("1.3.8"); // the app is 1.3.7
        MainControlActivity main = launchApp();
        assertTrue(currentFragment(main) instanceof StartReminderFragment);
        idleUntil("the upgrade dialog", () -> shownDialog() != null);
        assertEquals("A new version of the app is required. Please update it.", message(shownDialog()));
        assertEquals(main.getString(R.string.txtBtnPlayStore), button(shownDialog(), android.R.id.button1).getText().toString());

        clickButton(shownDialog(), android.R.id.button1); // Play Store
        assertEquals("market://details?id=hk.gov.valneren.mobileapp", shadowOf(main).getNextStartedActivity().getDataString());
        assertEquals(Integer.valueOf(0), exits.status);

        // No network: the stored reply still asks for the upgrade; Website opens the download page.
        exits.status = null;
        goOffline();
        MainControlActivity again = launchApp();
        idleUntil("the upgrade dialog from the stored copy", () -> shownDialog() != null);
        clickButton(shownDialog(), android.R.id.button2); // Website
        assertEquals(DOWNLOAD_PAGE, shadowOf(again).getNextStartedActivity().getDataString());
        assertEquals(Integer.valueOf(0), exits.status);
        assertEquals(1, server.hitCount("/forceUpgrade.json"));
    }

    @Test
    public void noUpgradeNeeded_continueGoesOn_versionsCompareByNumber() {
        server.setMinVersion("1.3.7"); // the same version is enough
        final MainControlActivity main = launchApp();
        idleUntil("the stored upgrade reply", () -> !AppUtils.getStoredCpString(main, AppState.forceUpgradeJsonTag).isEmpty());
        assertNull(shownDialog());
        clickText(main.findViewById(R.id.flContent), main.getString(R.string.txtContinue));
        idleUntil("the settings page", () -> currentFragment(main) instanceof AppSettingFragment);

        assertTrue(AppUtils.isVersionNewer("1.3.7", "1.3.7"));
        assertTrue(AppUtils.isVersionNewer("1.3.7", "1.0.0"));
        assertTrue(AppUtils.isVersionNewer("1.10.0", "1.9.9")); // numbers, not text
        assertTrue(AppUtils.isVersionNewer("2.0.0", "1.99.99"));
        assertFalse(AppUtils.isVersionNewer("1.3.7", "1.3.10"));
        assertFalse(AppUtils.isVersionNewer("1.3.7", "1.4.0"));
        assertFalse(AppUtils.isVersionNewer("1.3.7", "2.0.0"));
        assertTrue(AppUtils.isVersionNewer("1.3.7", "2.0")); // fewer than three parts: no upgrade
        assertFalse(AppUtils.isVersionNewer("1.3.7", "1.x.0"));
    }

    @Test
    public void leaving_backOnHomeChecksOutAndCloses_destroyingTheMainScreenChecksOut() {
        trapExits();
        ActivityController<MainControlActivity> controller = launch();
        final MainControlActivity main = controller.get();
        holdToken(main, server.addFvRecord("IND", "Z7654321", "15-08-1985", 365));

        // Home, Back: the question; Cancel stays, OK checks the token out and closes the app.
        openHome(main);
        pressBack(main);
        assertEquals(main.getString(R.string.txtMsgQuestion), message(shownDialog()));
        clickButton(shownDialog(), android.R.id.button2);
        assertNull(shownDialog());
        assertNull(exits.status);
        pressBack(main);
        clickButton(shownDialog(), android.R.id.button1);
        try {
            idleUntil("the checkout reply", () -> exits.status != null);
        } catch (SecurityException exit) {
            // onResult closes the app in its finally block
        }
        assertEquals(Integer.valueOf(0), exits.status);
        assertEquals(1, server.hitCount("/destroyToken.php"));
        assertEquals(0, server.activeTokens());
        assertNull(AppState.serviceName);

        // With a new token, the main screen checks out when it is destroyed.
        holdToken(main, server.addFvRecord("NPL", "Z1111111", "01-02-1970", 30));
        controller.pause().stop().destroy();
        idleUntil("the checkout on destroy", () -> server.activeTokens() == 0 && AppState.serviceName == null);
        assertEquals(2, server.hitCount("/destroyToken.php"));
    }

    @Test
    public void resultScreenIdleTimeout_returnsToTheScannerWithTheAlert() {
        final MainControlActivity main = launchApp();
        holdToken(main, server.addFvRecord("IND", "Z7654321", "15-08-1985", 365));
        View captcha = currentFragment(main).getView();
        for (char c : server.lastCaptchaAnswer().toCharArray()) clickText(captcha, String.valueOf(c));
        clickText(captcha, main.getString(R.string.txtSubmit));
        idleUntil("the FV result", () -> currentFragment(main) instanceof FvResultFragment);

        ShadowLooper.idleMainLooper(119, TimeUnit.SECONDS);
        assertTrue(currentFragment(main) instanceof FvResultFragment);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(currentFragment(main) instanceof QrScanFragment);
        idleUntil("the timeout alert", () -> shownDialog() != null);
        assertEquals(main.getString(R.string.FVResult_TIMEOUT_ALERT), message(shownDialog()));
    }

    // ---- helpers ----

    /** The app closes itself with System.exit: record it instead of ending the test JVM (JDK 17; 18-23 need -Djava.security.manager=allow). */
    private void trapExits() {
        exits = new ExitTrap();
        try {
            System.setSecurityManager(exits);
        } catch (UnsupportedOperationException e) {
            exits = null;
            Assume.assumeNoException("this JDK cannot intercept System.exit", e);
        }
    }

    private static final class ExitTrap extends SecurityManager {
        volatile Integer status;

        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int code) {
            status = code;
            throw new SecurityException("System.exit(" + code + ")");
        }
    }

    /** As AppTestSupport.launchApp, but keeps the controller of the main screen. */
    private static ActivityController<MainControlActivity> launch() {
        final StartPage splash = Robolectric.buildActivity(StartPage.class).setup().get();
        idleUntil("the splash to start the main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        ActivityController<MainControlActivity> c = Robolectric
                .buildActivity(MainControlActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    /** Opens the scanner and scans code: the app checks in and shows the captcha (token and session held). */
    private void holdToken(final MainControlActivity main, String code) {
        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.flContent, AppState.appManager.newQrScanFragment()).commit();
        idleUntil("the scanner's black list", () -> currentFragment(main) instanceof QrScanFragment
                && AppState.pendingPages != null);
        Camera camera = scannerCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame(code, size.width, size.height));
        idleUntil("the captcha", () -> currentFragment(main) instanceof ParCaptchaFragment
                && ((ParCaptchaFragment) currentFragment(main)).key9Button.getText().length() == 1);
        assertEquals(1, server.activeTokens());
    }

    private static Camera scannerCamera() {
        try {
            Field f = QrScanFragment.class.getDeclaredField("camera");
            f.setAccessible(true);
            return (Camera) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** An NV21 preview frame showing code black on white. */
    private static byte[] frame(String code, int width, int height) {
        byte[] y = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(y, (byte) 0xff);
        try {
            int side = Math.min(width, height) - 40;
            BitMatrix m = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, side, side);
            int left = (width - m.getWidth()) / 2, top = (height - m.getHeight()) / 2;
            for (int r = 0; r < m.getHeight(); r++)
                for (int c = 0; c < m.getWidth(); c++)
                    if (m.get(c, r)) y[(top + r) * width + left + c] = 0;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return y;
    }

    private static void openHome(final MainControlActivity main) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ShadowLooper.idleMainLooper();
        clickText(main.findViewById(R.id.nav_view), main.getString(R.string.menuHome));
        idleUntil("the home screen", () -> currentFragment(main) instanceof MainControlFragment);
        closeDrawer(main);
    }

    private static void pressBack(MainControlActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    private static void goOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_WIMAX, ConnectivityManager.TYPE_MOBILE})
            shadowOf(connectivity).setNetworkInfo(type, null);
    }

    /** The alert on top (a framework or support one, not the progress dialog), or null. */
    private static Dialog shownDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (!(d instanceof ProgressDialog) && d.isShowing() && d.findViewById(android.R.id.message) != null) return d;
        }
        return null;
    }

    private static String message(Dialog d) {
        assertNotNull("no alert shows", d);
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static TextView button(Dialog d, int id) {
        return (TextView) d.findViewById(id);
    }

    /** Clicks a dialog button; an intercepted System.exit in the click or what it runs is recorded. */
    private static void clickButton(Dialog d, int id) {
        try {
            button(d, id).performClick();
            ShadowLooper.idleMainLooper();
        } catch (SecurityException exit) {
            // the app asked to close
        }
    }
}
