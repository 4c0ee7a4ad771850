package hk.gov.valneren.mobileapp;

import static hk.gov.valneren.mobileapp.AppTestSupport.clickText;
import static hk.gov.valneren.mobileapp.AppTestSupport.closeDrawer;
import static hk.gov.valneren.mobileapp.AppTestSupport.currentFragment;
import static hk.gov.valneren.mobileapp.AppTestSupport.idleUntil;
import static hk.gov.valneren.mobileapp.AppTestSupport.launchApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import stubs.server.ReplacementServer;

/** Job: PAR and FV enquiry by scanning the QR code (Info → PAR → disclaimer → scan → captcha → result). */
@RunWith(RobolectricTestRunner.class)
public class QrEnquiryTest {
    private ReplacementServer server;
    private MainControlActivity main;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        // the device has a camera
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        AppState.serviceName = null; // no token held from an earlier test
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer();
    }

    @Test
    public void parByQrCode_captchaThenConfirmation_showsValidUntil() {
        ReplacementServer.ParRegistration reg = server.addParRegistration("IND", "Z1234567", "KUMAR", "ANIL", 30);
        openScanner();

        scan(reg.qrCode);
        ParCaptchaFragment captcha = awaitCaptcha();
        assertEquals(1, server.hitCount("/ServiceCheckIn.php"));

        // A wrong pick brings a new captcha with the reply; then the right characters pass.
        String first = server.lastCaptchaAnswer();
        pickCaptcha(captcha, wrongKeys(captcha, first));
        clickView(captcha.submitButton);
        idleUntil("the new captcha", () -> !first.equals(server.lastCaptchaAnswer()) && latestMessage() != null);
        assertEquals(main.getString(R.string.txtCaptchaBoxMessage), latestMessage());
        pressOk();
        pickCaptcha(captcha, server.lastCaptchaAnswer());
        clickView(captcha.submitButton);

        idleUntil("the confirmation page", () -> currentFragment(main) instanceof ParConfirmationFragment);
        View page = currentFragment(main).getView();
        assertEquals(main.getString(R.string.lblEnquiryPassNo) + "Z1234567", text(page, R.id.id_txtViewParConfirmPassNo));
        assertEquals("Indian", text(page, R.id.id_txtViewParConfirmNAT));
        assertEquals("KUMAR", text(page, R.id.id_txtViewParConfirmSurname));
        assertEquals("ANIL", text(page, R.id.id_txtViewParConfirmGivenname));

        clickView(page.findViewById(R.id.parConfirm_btnConfirm));
        idleUntil("the result page", () -> currentFragment(main) instanceof ParResultFragment);
        page = currentFragment(main).getView();
        assertEquals(reg.rrn, text(page, R.id.id_txtViewParRegSlipNumber));
        assertEquals(main.getString(R.string.lblParResult)
                        + new SimpleDateFormat("dd MMM yyyy", Locale.US).format(reg.expiryDate),
                text(page, R.id.id_txtViewParRegResult));
    }

    @Test
    public void fvByQrCode_captchaThenResult_thenWithTheTokenHeldStraightToTheServer() {
        String fv = server.addFvRecord("IND", "Z7654321", "15-08-1985", 365);
        String expiredFv = server.addFvRecord("NPL", "Z1111111", "01-02-1970", -1);
        openScanner();

        scan(fv);
        ParCaptchaFragment captcha = awaitCaptcha();
        pickCaptcha(captcha, server.lastCaptchaAnswer());
        clickView(captcha.submitButton);
        idleUntil("the FV result", () -> currentFragment(main) instanceof FvResultFragment);
        View page = currentFragment(main).getView();
        assertEquals(main.getString(R.string.lblEnquiryPassNo) + "Z7654321", text(page, R.id.id_txtViewFvResultPassNo));
        assertEquals("Indian", text(page, R.id.id_txtViewFvRegNAT));
        assertEquals("15-08-1985", text(page, R.id.id_txtViewFvRegDOB));
        assertTrue(text(page, R.id.id_txtViewFvRegResult).startsWith(main.getString(R.string.lblFVResult)));

        // Scan again: the token is held, so no check-in and no captcha; an expired visit shows the expired text.
        clickView(page.findViewById(R.id.FV_Result_Btn_ReStart));
        idleUntil("the scanner", () -> currentFragment(main) instanceof QrScanFragment);
        scan(expiredFv);
        idleUntil("the second FV result", () -> currentFragment(main) instanceof FvResultFragment);
        page = currentFragment(main).getView();
        assertEquals("Nepalese", text(page, R.id.id_txtViewFvRegNAT));
        assertEquals(main.getString(R.string.FV_REGISTRATION_EXPIRED), text(page, R.id.id_txtViewFvRegResult));
        assertEquals(1, server.hitCount("/ServiceCheckIn.php"));
        assertEquals(1, server.hitCount("/getCaptcha.php"));
        assertEquals(2, server.hitCount("/validityCheckFVbyQR.php"));
    }

    @Test
    public void validateQrCode_checksFormLengthKeyVersionAndSignature() {
        launchApp(); // the splash loads the server's key list
        String par = server.addParRegistration("IND", "Z1234567", "KUMAR", "ANIL", 30).qrCode;
        String fv = server.addFvRecord("IND", "Z7654321", "15-08-1985", 365);
        String[] p = par.split("\\.");
        assertEquals(5, p.length);

        assertEquals(AppUtils.ErrorCode.MA_OK, AppUtils.validateQrCode(par));
        assertEquals(AppUtils.ErrorCode.MA_OK, AppUtils.validateQrCode(fv));
        // form
        assertEquals(AppUtils.ErrorCode.MA1001, AppUtils.validateQrCode(par + " "));
        assertEquals(AppUtils.ErrorCode.MA1002, AppUtils.validateQrCode("hkimm." + par.substring(6)));
        assertEquals(AppUtils.ErrorCode.MA1003, AppUtils.validateQrCode(par + "."));
        assertEquals(AppUtils.ErrorCode.MA1004, AppUtils.validateQrCode(par + ".x"));
        assertEquals(AppUtils.ErrorCode.MA1005, AppUtils.validateQrCode(par.replace(".PRFN.", ".PRFX.")));
        // length: the key version's maxLength (150) covers the whole code
        String longData = p[2] + "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA";
        assertTrue(par.length() <= 150 && par.length() + 48 > 150);
        assertEquals(AppUtils.ErrorCode.MA1006, AppUtils.validateQrCode(join(p[0], p[1], longData, p[3], p[4])));
        // unknown key version, signature over other data, a PRFN signature read as PRFV, a damaged signature
        assertEquals(AppUtils.ErrorCode.MA1007, AppUtils.validateQrCode(join(p[0], p[1], p[2], "9", p[4])));
        assertEquals(AppUtils.ErrorCode.MA1007, AppUtils.validateQrCode(join(p[0], p[1], "AAAA" + p[2].substring(4), p[3], p[4])));
        assertEquals(AppUtils.ErrorCode.MA1007, AppUtils.validateQrCode(join(p[0], "PRFV", p[2], p[3], p[4])));
        char c = p[4].charAt(20);
        String damaged = p[4].substring(0, 20) + (c == 'A' ? 'B' : 'A') + p[4].substring(21);
        assertEquals(AppUtils.ErrorCode.MA1007, AppUtils.validateQrCode(join(p[0], p[1], p[2], p[3], damaged)));

        // verifyQrSignature: the certificate of the key version, over "HKIMM.<type>.<data>.<keyVer>."
        assertTrue(AppUtils.verifyQrSignature(par, AppState.jsonResponses));
        assertTrue(!AppUtils.verifyQrSignature(par, AppState.jsonDetails));
        assertTrue(!AppUtils.verifyQrSignature(join(p[0], p[1], p[2], p[3], p[4] + "A"), AppState.jsonResponses));
    }

    @Test
    public void parButton_followsTheServiceStatus() {
        openInfoMenu();
        View par = main.findViewById(R.id.appInfoSelect_btnForeignPAR);

        server.setServiceStatus(ReplacementServer.SUSPEND); // urgent
        assertEquals(main.getString(R.string.SERVICE_STATUS_SUSPEND_URGENT), pressAndAwaitMessage(par));

        long end = System.currentTimeMillis() + 3 * 86400000L;
        server.setServiceStatus(ReplacementServer.SUSPEND, ReplacementServer.SCHEDULED, end - 3600000L, end, "upgrade");
        String until = pressAndAwaitMessage(par);
        assertTrue(until, until.startsWith(main.getString(R.string.SERVICE_STATUS_SUSPEND_SCHEDULED_1)));
        assertTrue(until, until.endsWith(main.getString(R.string.SERVICE_STATUS_SUSPEND_SCHEDULED_2)
                + new SimpleDateFormat("dd MMMM yyyy (EEE)", Locale.US).format(end)));

        server.setServiceStatus(ReplacementServer.BUSY);
        assertEquals(main.getString(R.string.SYSTEM_BUSY) + " (E1001)", pressAndAwaitMessage(par));
        assertTrue(currentFragment(main) instanceof AppInfoSelectFragment);

        server.setServiceStatus(ReplacementServer.NORMAL);
        clickView(par);
        idleUntil("the disclaimer", () -> currentFragment(main) instanceof ParDisclaimerFragment);
        assertEquals(4, server.hitCount("/ServiceStatus.php"));
    }

    @Test
    public void scanner_blackListedPageAndBadCodes() {
        // The black list names the scan page: the alert sends the user home and to the Indian PAR web page.
        server.setQrPageBlackList("SCAN");
        openScanner();
        idleUntil("the black-list alert", () -> latestMessage() != null);
        assertEquals("Please use the Indian PAR web page for this enquiry.", latestMessage());
        pressOk();
        idleUntil("the home screen", () -> currentFragment(main) instanceof MainControlFragment);
        assertEquals(main.getString(R.string.INDIAN_PAR_URL_EN),
                shadowOf(main).getNextStartedActivity().getData().toString());

        server.setQrPageBlackList();
        openScanner();
        assertEquals(null, latestMessage());
        scan(null); // a frame without a code: still scanning
        assertEquals(null, latestMessage());

        scan("HKIMM.PRFN.abc.1.xyz.extra");
        assertEquals(main.getString(R.string.MA_INVALID_QR_CODE) + " (MA1004)", latestMessage());
        idleUntil("the hit count", () -> server.hitCount("INVALID_QR_MA1004_HIT_COUNT_URL") == 1);
        pressOk(); // scanning resumes

        scan(server.addParRegistration("IND", "Z1234567", "KUMAR", "ANIL", 30).qrCode);
        awaitCaptcha();
    }

    @Test
    public void enquiryReplies_expiredNoMatchBusyAndCheckInAgain() throws Exception {
        ReplacementServer.ParRegistration expired = server.addParRegistration("NPL", "Z2222222", "RAI", "SITA", -2);
        ReplacementServer.ParRegistration withdrawn = server.addParRegistration("IND", "Z3333333", "DAS", "RAVI", 30);
        withdraw(withdrawn);
        openScanner();

        // An expired registration: captcha, confirmation, then the expired text.
        scan(expired.qrCode);
        ParCaptchaFragment captcha = awaitCaptcha();
        pickCaptcha(captcha, server.lastCaptchaAnswer());
        clickView(captcha.submitButton);
        idleUntil("the confirmation page", () -> currentFragment(main) instanceof ParConfirmationFragment);
        clickView(main.findViewById(R.id.parConfirm_btnConfirm));
        idleUntil("the result page", () -> currentFragment(main) instanceof ParResultFragment);
        assertEquals(main.getString(R.string.PAR_REGISTRATION_EXPIRED), text(currentFragment(main).getView(), R.id.id_txtViewParRegResult));

        // With the token held: no matching registration shows the no-match text, then a new scanner.
        clickView(main.findViewById(R.id.PAR_Result_Btn_ReStart));
        idleUntil("the scanner", () -> currentFragment(main) instanceof QrScanFragment);
        scan(withdrawn.qrCode);
        idleUntil("the no-match alert", () -> latestMessage() != null);
        assertEquals(main.getString(R.string.PAR_NO_MATCH_RECORD), latestMessage());
        Fragment before = currentFragment(main);
        pressOk();
        idleUntil("a new scanner", () -> currentFragment(main) instanceof QrScanFragment && currentFragment(main) != before);

        // Busy: the message with the code, then home.
        server.setServiceStatus(ReplacementServer.BUSY);
        scan(expired.qrCode);
        idleUntil("the busy alert", () -> latestMessage() != null);
        assertEquals(main.getString(R.string.SYSTEM_BUSY) + " (E1002)", latestMessage());
        pressOk();
        idleUntil("the home screen", () -> currentFragment(main) instanceof MainControlFragment);
        server.setServiceStatus(ReplacementServer.NORMAL);

        // The server forgot the token (E1000): the app checks in again and asks for a new captcha.
        server.expireTokens();
        openScanner();
        scan(expired.qrCode);
        captcha = awaitCaptcha();
        assertEquals(2, server.hitCount("/ServiceCheckIn.php"));

        // Forgotten again while the captcha shows: the answer gets E1000, the captcha page checks in again.
        String asked = server.lastCaptchaAnswer();
        server.expireTokens();
        pickCaptcha(captcha, asked);
        clickView(captcha.submitButton);
        idleUntil("a captcha after the new check-in", () -> !asked.equals(server.lastCaptchaAnswer())
                && keysShow(currentCaptcha(), server.lastCaptchaAnswer()));
        assertEquals(3, server.hitCount("/ServiceCheckIn.php"));
        pickCaptcha(currentCaptcha(), server.lastCaptchaAnswer());
        clickView(currentCaptcha().submitButton);
        idleUntil("the confirmation page", () -> currentFragment(main) instanceof ParConfirmationFragment);
        assertEquals(1, server.activeTokens());
    }

    @Test
    public void captchaTimeout_checksOutAndGoesHome() {
        openScanner();
        scan(server.addParRegistration("IND", "Z1234567", "KUMAR", "ANIL", 30).qrCode);
        awaitCaptcha();
        assertEquals(1, server.activeTokens());

        ShadowLooper.idleMainLooper(AppState.cacheTimeout, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(main.getString(R.string.CAPTCHA_TIMEOUT_ALERT_PART), latestMessage());
        pressOk();
        idleUntil("the home screen", () -> currentFragment(main) instanceof MainControlFragment);
        assertEquals(0, server.activeTokens());
        assertEquals(null, AppState.serviceName);
    }

    // ---- helpers ----

    /** Launches the app and opens Info from the drawer. */
    private void openInfoMenu() {
        main = launchApp();
        if (currentFragment(main) instanceof StartReminderFragment) {
            clickText(main.findViewById(R.id.flContent), main.getString(R.string.txtContinue));
            idleUntil("the page after the reminder", () -> !(currentFragment(main) instanceof StartReminderFragment));
        }
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ShadowLooper.idleMainLooper();
        clickText(main.findViewById(R.id.nav_view), main.getString(R.string.menuInformation));
        idleUntil("the information menu", () -> currentFragment(main) instanceof AppInfoSelectFragment);
        closeDrawer(main);
    }

    /** Presses view, waits for an alert, returns its message and presses OK. */
    private static String pressAndAwaitMessage(View view) {
        clickView(view);
        idleUntil("an alert", () -> latestMessage() != null);
        String message = latestMessage();
        pressOk();
        return message;
    }

    /** The registry no longer holds the registration (its signed QR code stays valid). */
    @SuppressWarnings("unchecked")
    private void withdraw(ReplacementServer.ParRegistration reg) throws Exception {
        Field f = ReplacementServer.class.getDeclaredField("parRegistrations");
        f.setAccessible(true);
        synchronized (server) {
            ((java.util.Map<String, ?>) f.get(server)).remove(reg.qrCode);
        }
    }

    private static String join(String... parts) {
        return String.join(".", parts);
    }

    /** Launches the app and goes Info → PAR (status NORMAL) → disclaimer (tick, Start) → the scanner. */
    private void openScanner() {
        openInfoMenu();
        clickView(main.findViewById(R.id.appInfoSelect_btnForeignPAR));
        idleUntil("the disclaimer", () -> currentFragment(main) instanceof ParDisclaimerFragment);
        View start = main.findViewById(R.id.parDisclaimer_btnStart);
        assertTrue(!start.isEnabled());
        clickView(main.findViewById(R.id.parDisclaimer_chkBoxAgree));
        final List<String> before = AppState.pendingPages;
        clickView(start);
        idleUntil("the scanner and its black list", () -> currentFragment(main) instanceof QrScanFragment
                && AppState.pendingPages != before);
    }

    /**
     * Holds code before the camera: preview frames (Y800, the luminance plane of the preview size) reach the
     * scanner until it takes one. ZXing misreads about one code in a hundred at a given size and angle, so
     * the frames show it upright and turned a quarter, at two sizes, as a hand-held phone would.
     */
    private void scan(String code) {
        Camera camera = scannerCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        for (int i = 0; i < 4 && shadowOf(camera).isPreviewing(); i++) {
            shadowOf(camera).invokePreviewCallback(frame(code, size.width, size.height, i < 2 ? 440 : 300, i % 2 == 1));
        }
        ShadowLooper.idleMainLooper();
    }

    private static Camera scannerCamera() {
        try {
            Field f = QrScanFragment.class.getDeclaredField("camera");
            f.setAccessible(true);
            Camera camera = (Camera) f.get(null);
            assertNotNull("the scanner holds no camera", camera);
            return camera;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** An NV21 frame: code (none when null) drawn black on white, side pixels wide, in the middle. */
    private static byte[] frame(String code, int width, int height, int side, boolean turned) {
        byte[] y = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(y, (byte) 0xff);
        if (code == null) return y;
        try {
            BitMatrix m = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, side, side);
            int n = m.getWidth(), left = (width - n) / 2, top = (height - n) / 2;
            for (int r = 0; r < n; r++)
                for (int c = 0; c < n; c++)
                    if (turned ? m.get(r, n - 1 - c) : m.get(c, r)) y[(top + r) * width + left + c] = 0;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return y;
    }

    private ParCaptchaFragment awaitCaptcha() {
        idleUntil("the captcha", () -> currentFragment(main) instanceof ParCaptchaFragment
                && ((ParCaptchaFragment) currentFragment(main)).key9Button.getText().length() == 1);
        return (ParCaptchaFragment) currentFragment(main);
    }

    private ParCaptchaFragment currentCaptcha() {
        return (ParCaptchaFragment) currentFragment(main);
    }

    private static Button[] keys(ParCaptchaFragment f) {
        return new Button[] {f.key1Button, f.key2Button, f.key3Button, f.key4Button, f.key5Button, f.key6Button,
                f.key7Button, f.key8Button, f.key9Button};
    }

    /** Taps the keys showing the characters of answer. */
    private static void pickCaptcha(ParCaptchaFragment f, String answer) {
        for (char ch : answer.toCharArray()) {
            boolean found = false;
            for (Button key : keys(f)) {
                if (key.getText().toString().equals(String.valueOf(ch))) {
                    clickView(key);
                    found = true;
                }
            }
            assertTrue("no key shows " + ch, found);
        }
    }

    private static boolean keysShow(ParCaptchaFragment f, String answer) {
        StringBuilder shown = new StringBuilder();
        for (Button key : keys(f)) shown.append(key.getText());
        for (char ch : answer.toCharArray()) if (shown.indexOf(String.valueOf(ch)) < 0) return false;
        return true;
    }

    /** As many keys as the answer has, none of them in it. */
    private static String wrongKeys(ParCaptchaFragment f, String answer) {
        StringBuilder wrong = new StringBuilder();
        for (Button key : keys(f)) {
            String k = key.getText().toString();
            if (!answer.contains(k) && wrong.length() < answer.length()) wrong.append(k);
        }
        return wrong.toString();
    }

    private static void clickView(View v) {
        assertNotNull(v);
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The message of the alert on top (not the progress dialog), or null when none shows. */
    static String latestMessage() {
        AlertDialog d = latestAlert();
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    private static AlertDialog latestAlert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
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
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
