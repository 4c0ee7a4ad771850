/*
 * Covers the forced upgrade at start, leaving the app with a checkout, and the result screen's
 * idle timeout, all against the replacement server. The app ends itself with System.exit, so tests
 * that reach an exit first install ExitTrap. ExitTrap records the status and throws
 * SecurityException, clickButton and the checkout wait catch it, and tearDown removes ExitTrap.
 * Alerts are found through Robolectric's list of shown dialogs, newest first, with progress
 * dialogs skipped. holdToken scans a QR code issued by the server and reaches the captcha, which
 * leaves one token checked in.
 */
package hk.gov.valneren.mobileapp;

import static hk.gov.valneren.mobileapp.AppTestSupport.awaitCaptcha;
import static hk.gov.valneren.mobileapp.AppTestSupport.currentFragment;
import static hk.gov.valneren.mobileapp.AppTestSupport.idleUntil;
import static hk.gov.valneren.mobileapp.AppTestSupport.launchApp;
import static hk.gov.valneren.mobileapp.AppTestSupport.openFromDrawer;
import static hk.gov.valneren.mobileapp.AppTestSupport.openedPage;
import static hk.gov.valneren.mobileapp.AppTestSupport.pressBackKey;
import static hk.gov.valneren.mobileapp.AppTestSupport.pressContinue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.TextView;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import stubs.server.ReplacementServer;

/** The forced upgrade at the start, leaving the app (checkout) and the result screens' idle timeout. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeAndExitTest {
    /**
     * Must equal the webpage value in the server's forceUpgrade reply, because the opened page is
     * compared with it.
     */
    private static final String DOWNLOAD_PAGE = "https://www.portal.example/eng/mobile/mobile-app-download.html";
    private ReplacementServer server;
    /**
     * Non-null only while ExitTrap is installed, which tells tearDown whether to remove it.
     */
    private ExitTrap exits;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        AppState.tokenId = AppState.serviceUrl = null; // no token held from an earlier test
        // Also static state; resetting it means each test starts with no timeout alert pending.
        AppState.timeoutAlertPending = false;
    }

    @After
    public void tearDown() {
        // Removing the manager succeeds because ExitTrap's empty checkPermission grants every
        // permission, setSecurityManager included.
        if (exits != null) System.setSecurityManager(null);
        AppTestSupport.stopServer();
    }

    @Test
    public void upgradeNeeded_dialogOffersStoreOrWebPageAndCloses_alsoFromTheStoredCopyOffline() {
        trapExits();
        // Any minVersion above the app's own makes the server's forceUpgrade reply ask for the
        // upgrade.
        server.setMinVersion("1.3.8"); // the app is 1.3.7
        MainControlActivity main = launchApp();
        assertTrue(currentFragment(main) instanceof StartReminderFragment);
        // The dialog shows only once the background upgrade request has returned, so the test
        // idles until it appears.
        idleUntil("the upgrade dialog", () -> shownDialog() != null);
        // This is the en alertMessage of the server's reply.
        assertEquals("A new version of the app is required. Please update it.", message(shownDialog()));
        assertEquals(main.getString(R.string.txtBtnPlayStore), button(shownDialog(), android.R.id.button1).getText().toString());

        // button1 is the dialog's positive button. Its click opens the store link from the reply
        // and then exits with 0, which ExitTrap records instead of ending the JVM.
        clickButton(shownDialog(), android.R.id.button1); // Play Store
        assertEquals("market://details?id=hk.gov.valneren.mobileapp", openedPage(main));
        // Boxed, so the comparison is with the recorded Integer; the status stays null when no
        // exit was asked for.
        assertEquals(Integer.valueOf(0), exits.status);

        // No network: the stored reply still asks for the upgrade; Website opens the download page.
        exits.status = null;
        AppTestSupport.goOffline();
        MainControlActivity again = launchApp();
        // With the network off, this dialog can only come from the reply the first launch stored.
        idleUntil("the upgrade dialog from the stored copy", () -> shownDialog() != null);
        clickButton(shownDialog(), android.R.id.button2); // Website
        assertEquals(DOWNLOAD_PAGE, openedPage(again));
        assertEquals(Integer.valueOf(0), exits.status);
        // One request in total, so the offline launch never reached the server.
        assertEquals(1, server.hitCount("/forceUpgrade.json"));
    }

    @Test
    public void noUpgradeNeeded_continueGoesOn_versionsCompareByNumber() {
        server.setMinVersion("1.3.7"); // the same version is enough
        final MainControlActivity main = launchApp();
        // Waiting until the reply is stored shows the upgrade check has finished, so the missing
        // dialog below is not just a check made too early.
        idleUntil("the stored upgrade reply", () -> !AppUtils.getStoredCpString(main, AppState.forceUpgradeJsonTag).isEmpty());
        assertNull(shownDialog());
        pressContinue(main, AppSettingFragment.class);

        // As these cases show, the first argument is the app's version and the second the minimum.
        // The result is true when no upgrade is needed, and each dot-separated part is compared as
        // a number: for 1.10.0 against 1.9.9, 10 beats 9 at the second part. A minimum of fewer
        // than three parts gives true, and a part that is not a number gives false.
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
        // The controller is kept so that this same activity can later be recreated and destroyed.
        ActivityController<MainControlActivity> controller = AppTestSupport.launchAppController();
        final MainControlActivity main = controller.get();
        // A frequent-visitor record valid for 365 days; scanning its code makes the app check in
        // and hold a token.
        holdToken(main, server.addFvRecord("IND", "Z7654321", "15-08-1985", 365));

        // Home, Back: the question; Cancel stays, OK checks the token out and closes the app.
        assertTrue(openFromDrawer(main, R.string.menuHome) instanceof MainControlFragment);
        // Back on the home screen asks whether to leave instead of leaving at once.
        pressBackKey(main);
        assertEquals(main.getString(R.string.txtMsgQuestion), message(shownDialog()));
        // button2 is the negative button: the dialog closes and no exit is recorded.
        clickButton(shownDialog(), android.R.id.button2);
        assertNull(shownDialog());
        assertNull(exits.status);
        pressBackKey(main);
        // button1 starts the checkout. The exit comes only when the reply is handled, so it is
        // awaited below rather than caught inside clickButton.
        clickButton(shownDialog(), android.R.id.button1);
        try {
            // The SecurityException from ExitTrap can surface inside idleUntil while it runs the
            // reply handling; catching it lets the asserts below read what was recorded.
            idleUntil("the checkout reply", () -> exits.status != null);
        } catch (SecurityException exit) {
            // onResult closes the app in its finally block
        }
        assertEquals(Integer.valueOf(0), exits.status);
        // The server's checkout removes every token whose session matches the request's cookie, so
        // none is left.
        assertEquals(1, server.hitCount("/destroyToken.php"));
        assertEquals(0, server.activeTokens());
        assertNull(AppState.tokenId);

        // With a new token, turning the device rebuilds the main screen and keeps the token ...
        holdToken(main, server.addFvRecord("NPL", "Z1111111", "01-02-1970", 30));
        // recreate destroys and rebuilds the activity as on a configuration change. The token must
        // survive it: the server still counts one token, and no checkout request is made.
        controller.recreate();
        // Lets the background work started by the rebuild finish before the counts are read.
        AppTestSupport.finishBackgroundTasks();
        ShadowLooper.idleMainLooper();
        assertEquals(1, server.activeTokens());
        assertNotNull(AppState.tokenId);
        // ... and the main screen checks out when it is destroyed.
        controller.pause().stop().destroy();
        // The checkout on destroy runs in the background, so the test waits until both the server
        // and AppState show it.
        idleUntil("the checkout on destroy", () -> server.activeTokens() == 0 && AppState.tokenId == null);
        // Two checkouts in total: one from OK on the Back dialog and one from destroy, with none
        // from recreate.
        assertEquals(2, server.hitCount("/destroyToken.php"));
    }

    @Test
    public void resultScreenIdleTimeout_returnsToTheScannerWithTheAlert() {
        final MainControlActivity main = launchApp();
        // holdToken leaves the captcha showing; solveCaptcha answers it, after which the app shows
        // the FV result for the scanned code.
        holdToken(main, server.addFvRecord("IND", "Z7654321", "15-08-1985", 365));
        AppTestSupport.solveCaptcha(main);
        idleUntil("the FV result", () -> currentFragment(main) instanceof FvResultFragment);

        // Worked timing: after 119 s of idle the result still shows, and after 2 s more (121 s)
        // the scanner is back, so the timeout falls between those two times.
        ShadowLooper.idleMainLooper(119, TimeUnit.SECONDS);
        assertTrue(currentFragment(main) instanceof FvResultFragment);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(currentFragment(main) instanceof QrScanFragment);
        // The alert shows after the scanner has returned, so it is awaited.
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
            // Reset so that tearDown does not touch the security manager when none was installed.
            exits = null;
            // assumeNoException marks the test as skipped, not failed, on such a JDK.
            Assume.assumeNoException("this JDK cannot intercept System.exit", e);
        }
    }

    /**
     * A security manager that allows everything but exit: System.exit then ends in an exception
     * thrown back to its caller instead of halting the JVM.
     */
    private static final class ExitTrap extends SecurityManager {
        /**
         * volatile, because an exit may be recorded on a thread other than the one the test reads
         * from.
         */
        volatile Integer status;

        /**
         * The empty overrides grant every other permission check, including the removal of this
         * manager in tearDown.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int code) {
            status = code;
            // Throwing is what stops System.exit from ending the JVM; the exception reaches
            // whatever code called exit.
            throw new SecurityException("System.exit(" + code + ")");
        }
    }

    /** Opens the scanner and scans code: the app checks in and shows the captcha (token and session held). */
    private void holdToken(final MainControlActivity main, String code) {
        AppTestSupport.showScanPage(main);
        // The scanner's black list has to be loaded before the scan, so the test waits until
        // AppState holds it.
        idleUntil("the scanner's black list", () -> AppState.qrPageBlackList != null);
        AppTestSupport.scan(code);
        awaitCaptcha(main);
        // One token on the server confirms that the scan led to a check-in.
        assertEquals(1, server.activeTokens());
    }

    /** The alert on top (a framework or support one, not the progress dialog), or null. */
    private static Dialog shownDialog() {
        // Robolectric appends dialogs as they show, so the search runs from the end to return the
        // topmost alert.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            // Having android.R.id.message marks an alert, and isShowing drops dismissed dialogs
            // that stay in the list.
            if (!(d instanceof ProgressDialog) && d.isShowing() && d.findViewById(android.R.id.message) != null) return d;
        }
        return null;
    }

    private static String message(Dialog d) {
        // Fails with a clear message when no alert shows, instead of with a NullPointerException
        // on the next line.
        assertNotNull("no alert shows", d);
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * android.R.id.button1 is the positive button and button2 the negative one.
     */
    private static TextView button(Dialog d, int id) {
        return (TextView) d.findViewById(id);
    }

    /** Clicks a dialog button; an intercepted System.exit in the click or what it runs is recorded. */
    private static void clickButton(Dialog d, int id) {
        try {
            // performClick runs the listener, and idling the main looper runs what the listener
            // posted; an exit in either is caught below.
            button(d, id).performClick();
            ShadowLooper.idleMainLooper();
        } catch (SecurityException exit) {
            // the app asked to close
        }
    }
}
