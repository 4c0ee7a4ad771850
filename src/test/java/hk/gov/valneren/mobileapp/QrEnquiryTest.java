/*
 * Robolectric tests drive the real screens against a ReplacementServer stub along the QR enquiry
 * path: the Info menu's PAR button, the disclaimer, the scanner, the captcha, then the
 * confirmation and result pages. Each test gets a fresh server and clears the static token, so the
 * first scan always checks in, and the server's per-path hit counts show when check-in, captcha
 * and validity calls really happen. The tests share the activity through main, which openInfoMenu
 * or a test's own launchApp sets. Static helpers read the nine captcha key buttons to build right
 * or wrong answers and to compare the demo picture sets.
 */
package hk.gov.valneren.mobileapp;

import static hk.gov.valneren.mobileapp.AppTestSupport.assertParConfirmation;
import static hk.gov.valneren.mobileapp.AppTestSupport.awaitCaptcha;
import static hk.gov.valneren.mobileapp.AppTestSupport.awaitHitCounts;
import static hk.gov.valneren.mobileapp.AppTestSupport.click;
import static hk.gov.valneren.mobileapp.AppTestSupport.clickText;
import static hk.gov.valneren.mobileapp.AppTestSupport.currentFragment;
import static hk.gov.valneren.mobileapp.AppTestSupport.dismissMessage;
import static hk.gov.valneren.mobileapp.AppTestSupport.idleUntil;
import static hk.gov.valneren.mobileapp.AppTestSupport.latestMessage;
import static hk.gov.valneren.mobileapp.AppTestSupport.launchApp;
import static hk.gov.valneren.mobileapp.AppTestSupport.pressOk;
import static hk.gov.valneren.mobileapp.AppTestSupport.scan;
import static hk.gov.valneren.mobileapp.AppTestSupport.solveCaptcha;
import static hk.gov.valneren.mobileapp.AppTestSupport.submitCaptcha;
import static hk.gov.valneren.mobileapp.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import stubs.server.ReplacementServer;

/** PAR and FV enquiry by scanning the QR code (Info → PAR → disclaimer → scan → captcha → result). */
@RunWith(RobolectricTestRunner.class)
public class QrEnquiryTest {
    /**
     * Holds this test's registrations, service status, black list and tokens; its hit counts are
     * the evidence most assertions rest on.
     */
    private ReplacementServer server;
    /**
     * Set by openInfoMenu or a test's launchApp; every view lookup and currentFragment check reads
     * it.
     */
    private MainControlActivity main;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        // AppState is static and outlives a test, and a held token skips check-in and the captcha,
        // so every ServiceCheckIn.php count below assumes this reset.
        AppState.tokenId = null; // no token held from an earlier test
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer();
    }

    @Test
    public void parByQrCode_captchaThenConfirmation_showsValidUntil() {
        // The last argument is positive here; the expired test passes a negative one and gets the
        // expired text, so this registration is still valid.
        ReplacementServer.ParRegistration reg = server.addParRegistration("IND", "Z1234567", "KUMAR", "ANIL", 30);
        openScanner();

        scan(reg.qrCode);
        ParCaptchaFragment captcha = awaitCaptcha(main);
        // Exactly one check-in, because setUp left no token to reuse.
        assertEquals(1, server.hitCount("/ServiceCheckIn.php"));

        // A wrong pick brings a new captcha with the reply; then the right characters pass.
        String first = server.lastCaptchaAnswer();
        // Every character submitted is a shown key that is absent from the answer, so the server
        // must reject it.
        submitCaptcha(main, wrongKeys(captcha, first));
        // first is captured before the wrong pick, and waiting for it to change proves the
        // rejection brought a fresh captcha, not only the message.
        idleUntil("the new captcha", () -> !first.equals(server.lastCaptchaAnswer()));
        assertEquals(main.getString(R.string.txtCaptchaBoxMessage), dismissMessage());
        solveCaptcha(main);
        assertParConfirmation(main, "Z1234567", "Indian", "KUMAR", "ANIL");

        click(main, R.id.parConfirm_btnConfirm);
        // Unlike FV, PAR passes through a confirmation page, and only its Confirm button leads to
        // the result.
        idleUntil("the result page", () -> currentFragment(main) instanceof ParResultFragment);
        assertEquals(reg.rrn, text(main, R.id.id_txtViewParRegSlipNumber));
        // The expected text is the label plus the server's expiry date in US-English "dd MMM
        // yyyy", so the app's date format and locale must match.
        assertEquals(main.getString(R.string.lblParResult)
                        + new SimpleDateFormat("dd MMM yyyy", Locale.US).format(reg.expiryDate),
                text(main, R.id.id_txtViewParRegResult));
    }

    @Test
    public void fvByQrCode_captchaThenResult_thenWithTheTokenHeldStraightToTheServer() {
        // 365 gives a live visit; the -1 record below is already expired, which the second scan
        // checks through the expired text.
        String fv = server.addFvRecord("IND", "Z7654321", "15-08-1985", 365);
        String expiredFv = server.addFvRecord("NPL", "Z1111111", "01-02-1970", -1);
        openScanner();

        scan(fv);
        // FV goes straight from the captcha to its result page, with no confirmation step.
        solveCaptcha(main);
        idleUntil("the FV result", () -> currentFragment(main) instanceof FvResultFragment);
        assertEquals(main.getString(R.string.lblEnquiryPassNo) + "Z7654321", text(main, R.id.id_txtViewFvResultPassNo));
        assertEquals("Indian", text(main, R.id.id_txtViewFvRegNAT));
        assertEquals("15-08-1985", text(main, R.id.id_txtViewFvRegDOB));
        assertTrue(text(main, R.id.id_txtViewFvRegResult).startsWith(main.getString(R.string.lblFVResult)));

        // Scan again: the token is held, so no check-in and no captcha; an expired visit shows the expired text.
        click(main, R.id.FV_Result_Btn_ReStart);
        idleUntil("the scanner", () -> currentFragment(main) instanceof QrScanFragment);
        scan(expiredFv);
        idleUntil("the second FV result", () -> currentFragment(main) instanceof FvResultFragment);
        assertEquals("Nepalese", text(main, R.id.id_txtViewFvRegNAT));
        assertEquals(main.getString(R.string.FV_REGISTRATION_EXPIRED), text(main, R.id.id_txtViewFvRegResult));
        // Two validity calls but one check-in and one captcha over two scans prove the second scan
        // reused the held token.
        assertEquals(1, server.hitCount("/ServiceCheckIn.php"));
        assertEquals(1, server.hitCount("/getCaptcha.php"));
        assertEquals(2, server.hitCount("/validityCheckFVbyQR.php"));

        // Back after a scanned enquiry leads to the scanner.
        click(main, R.id.fvResult_btnBack);
        // Asserted without idling, so the Back button's move to the scanner is expected to be
        // synchronous.
        assertTrue(currentFragment(main) instanceof QrScanFragment);
    }

    @Test
    public void validateQrCode_checksFormLengthKeyVersionAndSignature() {
        // main is not needed here; only the static AppUtils checks run, and they use the key list
        // the launch loads.
        launchApp(); // the splash loads the server's key list
        String par = server.addParRegistration("IND", "Z1234567", "KUMAR", "ANIL", 30).qrCode;
        String fv = server.addFvRecord("IND", "Z7654321", "15-08-1985", 365);
        // The parts are used as prefix, type, data, key version and signature, matching the signed
        // form named below.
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
        // Guards the length case: the real code fits 150 but not with 48 more characters, e.g. 140
        // grows to 188, so only the length rule can fail.
        assertTrue(par.length() <= 150 && par.length() + 48 > 150);
        assertEquals(AppUtils.ErrorCode.MA1006, AppUtils.validateQrCode(join(p[0], p[1], longData, p[3], p[4])));
        // unknown key version, signature over other data, a PRFN signature read as PRFV, a damaged signature
        assertEquals(AppUtils.ErrorCode.MA1007, AppUtils.validateQrCode(join(p[0], p[1], p[2], "9", p[4])));
        assertEquals(AppUtils.ErrorCode.MA1007, AppUtils.validateQrCode(join(p[0], p[1], "AAAA" + p[2].substring(4), p[3], p[4])));
        assertEquals(AppUtils.ErrorCode.MA1007, AppUtils.validateQrCode(join(p[0], "PRFV", p[2], p[3], p[4])));
        // Swapping the 21st character for 'A', or 'B' if it already was 'A', always changes it
        // while keeping the length.
        char c = p[4].charAt(20);
        String damaged = p[4].substring(0, 20) + (c == 'A' ? 'B' : 'A') + p[4].substring(21);
        assertEquals(AppUtils.ErrorCode.MA1007, AppUtils.validateQrCode(join(p[0], p[1], p[2], p[3], damaged)));

        // verifyQrSignature: the certificate of the key version, over "HKIMM.<type>.<data>.<keyVer>."
        assertTrue(AppUtils.verifyQrSignature(par, AppState.prfnCertMap));
        assertTrue(!AppUtils.verifyQrSignature(par, AppState.prfvCertMap));
        assertTrue(!AppUtils.verifyQrSignature(join(p[0], p[1], p[2], p[3], p[4] + "A"), AppState.prfnCertMap));
    }

    @Test
    public void parButton_followsTheServiceStatus_beforeTheFirstSetupItLeadsToIt() {
        main = launchApp(); // a first run, the start notice not yet continued
        assertTrue(AppTestSupport.openFromDrawer(main, R.string.menuInformation) instanceof AppInfoSelectFragment);
        View par = main.findViewById(R.id.appInfoSelect_btnForeignPAR);

        // Each PAR click fetches the status again, so changing it between clicks changes the
        // alert.
        server.setServiceStatus(ReplacementServer.SUSPEND); // urgent
        click(par);
        assertEquals(main.getString(R.string.SERVICE_STATUS_SUSPEND_URGENT), dismissMessage());

        // The window ends three days ahead and starts an hour before that; the alert must end with
        // the end date in "dd MMMM yyyy (EEE)".
        long end = System.currentTimeMillis() + 3 * 86400000L;
        server.setServiceStatus(ReplacementServer.SUSPEND, ReplacementServer.SCHEDULED, end - 3600000L, end, "upgrade");
        click(par);
        String until = dismissMessage();
        assertTrue(until, until.startsWith(main.getString(R.string.SERVICE_STATUS_SUSPEND_SCHEDULED_1)));
        assertTrue(until, until.endsWith(main.getString(R.string.SERVICE_STATUS_SUSPEND_SCHEDULED_2)
                + new SimpleDateFormat("dd MMMM yyyy (EEE)", Locale.US).format(end)));

        server.setServiceStatus(ReplacementServer.BUSY);
        click(par);
        // BUSY on the PAR button gives E1001 and keeps the Info page.
        assertEquals(main.getString(R.string.SYSTEM_BUSY) + " (E1001)", dismissMessage());
        assertTrue(currentFragment(main) instanceof AppInfoSelectFragment);

        // NORMAL: the disclaimer hands a user without setup to the settings in their first-run mode.
        server.setServiceStatus(ReplacementServer.NORMAL);
        click(par);
        idleUntil("the first-run settings", () -> currentFragment(main) instanceof AppSettingFragment);
        // A user without setup reaches the settings in first-run mode, where Back is hidden and
        // Start ends the setup.
        assertEquals(View.GONE, main.findViewById(R.id.appSetting_btnBack).getVisibility());
        click(main, R.id.appSetting_btnStart);
        idleUntil("the home screen", () -> currentFragment(main) instanceof MainControlFragment);

        assertTrue(AppTestSupport.openFromDrawer(main, R.string.menuInformation) instanceof AppInfoSelectFragment);
        click(main, R.id.appInfoSelect_btnForeignPAR);
        idleUntil("the disclaimer", () -> currentFragment(main) instanceof ParDisclaimerFragment);
        // Five PAR clicks, five status calls: one fetch per click.
        assertEquals(5, server.hitCount("/ServiceStatus.php"));
    }

    @Test
    public void scanner_blackListedPageAndBadCodes() {
        // The black list names the scan page: the alert sends the user home and to the Indian PAR web page.
        server.setQrPageBlackList("SCAN");
        openScanner();
        // A black list naming SCAN makes the alert appear as soon as the scanner opens.
        assertEquals("Please use the Indian PAR web page for this enquiry.", dismissMessage());
        idleUntil("the home screen", () -> currentFragment(main) instanceof MainControlFragment);
        assertEquals(main.getString(R.string.INDIAN_PAR_URL_EN), AppTestSupport.openedPage(main));

        // An empty black list lets the scanner open without an alert.
        server.setQrPageBlackList();
        openScanner();
        assertEquals(null, latestMessage());
        scan(null); // a frame without a code: still scanning
        assertEquals(null, latestMessage());

        // Six dot-separated parts fail the form check with MA1004, shown with its code.
        scan("HKIMM.PRFN.abc.1.xyz.extra");
        assertEquals(main.getString(R.string.MA_INVALID_QR_CODE) + " (MA1004)", latestMessage());
        // Waits for one hit on the counter named by that key before the alert is dismissed.
        awaitHitCounts(1, "INVALID_QR_MA1004_HIT_COUNT_URL");
        pressOk(); // scanning resumes

        // After OK a valid code is accepted again, reaching the captcha.
        scan(server.addParRegistration("IND", "Z1234567", "KUMAR", "ANIL", 30).qrCode);
        awaitCaptcha(main);
    }

    @Test
    public void enquiryReplies_expiredNoMatchBusyAndCheckInAgain() {
        ReplacementServer.ParRegistration expired = server.addParRegistration("NPL", "Z2222222", "RAI", "SITA", -2);
        ReplacementServer.ParRegistration withdrawn = server.addParRegistration("IND", "Z3333333", "DAS", "RAVI", 30);
        // The QR code stays signed and passes the app's checks, so the no-match reply can only
        // come from the server.
        server.removeParRegistration(withdrawn.qrCode); // its signed QR code stays valid
        openScanner();

        // An expired registration: captcha, confirmation, then the expired text.
        scan(expired.qrCode);
        solveCaptcha(main);
        idleUntil("the confirmation page", () -> currentFragment(main) instanceof ParConfirmationFragment);
        click(main, R.id.parConfirm_btnConfirm);
        idleUntil("the result page", () -> currentFragment(main) instanceof ParResultFragment);
        assertEquals(main.getString(R.string.PAR_REGISTRATION_EXPIRED), text(main, R.id.id_txtViewParRegResult));

        // With the token held: no matching registration shows the no-match text, then a new scanner.
        click(main, R.id.PAR_Result_Btn_ReStart);
        idleUntil("the scanner", () -> currentFragment(main) instanceof QrScanFragment);
        scan(withdrawn.qrCode);
        idleUntil("the no-match alert", () -> latestMessage() != null);
        // Captured so the wait below can tell a new scanner instance from the one that showed the
        // alert.
        Fragment before = currentFragment(main);
        assertEquals(main.getString(R.string.PAR_NO_MATCH_RECORD), dismissMessage());
        idleUntil("a new scanner", () -> currentFragment(main) instanceof QrScanFragment && currentFragment(main) != before);

        // Busy: the message with the code, then home.
        server.setServiceStatus(ReplacementServer.BUSY);
        scan(expired.qrCode);
        // BUSY during a scan with a token held gives E1002, unlike E1001 from the PAR button.
        assertEquals(main.getString(R.string.SYSTEM_BUSY) + " (E1002)", dismissMessage());
        idleUntil("the home screen", () -> currentFragment(main) instanceof MainControlFragment);
        server.setServiceStatus(ReplacementServer.NORMAL);

        // The server forgot the token (E1000): the app checks in again and asks for a new captcha.
        server.expireTokens();
        openScanner();
        scan(expired.qrCode);
        awaitCaptcha(main);
        assertEquals(2, server.hitCount("/ServiceCheckIn.php"));

        // Forgotten again while the captcha shows: the answer gets E1000, the captcha page checks in again.
        String asked = server.lastCaptchaAnswer();
        server.expireTokens();
        submitCaptcha(main, asked);
        // Waits both for a new answer and for its characters on the keys, so solveCaptcha works on
        // the captcha actually shown.
        idleUntil("a captcha after the new check-in", () -> !asked.equals(server.lastCaptchaAnswer())
                && keysShow((ParCaptchaFragment) currentFragment(main), server.lastCaptchaAnswer()));
        assertEquals(3, server.hitCount("/ServiceCheckIn.php"));
        solveCaptcha(main);
        idleUntil("the confirmation page", () -> currentFragment(main) instanceof ParConfirmationFragment);
        // One active token remains: the latest check-in.
        assertEquals(1, server.activeTokens());
    }

    @Test
    public void prototypeDemoCaptcha_regenerateAndAWrongAnswerTurnTheSet_eachPictureWithItsAnswer() {
        String par = server.addParRegistration("IND", "Z1234567", "KUMAR", "ANIL", 30).qrCode;
        openScanner();
        // Switched after openScanner, so the status check and black-list load before the scan
        // still went to the server.
        AppState.currentEnvironment = AppUtils.Environment.PROTOTYPE; // from here on the app asks no server
        scan(par);
        idleUntil("the demo captcha", () -> currentFragment(main) instanceof ParCaptchaFragment);
        ParCaptchaFragment captcha = (ParCaptchaFragment) currentFragment(main);
        // Regenerate alternates set A and set B, and each set comes with its own picture.
        assertDemoSet(captcha, captcha.demoKeysA);
        Bitmap pictureA = picture(captcha);

        click(captcha.btnRegenerate);
        assertDemoSet(captcha, captcha.demoKeysB);
        Bitmap pictureB = picture(captcha);
        assertTrue(!pictureB.sameAs(pictureA));
        click(captcha.btnRegenerate);
        assertDemoSet(captcha, captcha.demoKeysA);

        // A wrong answer turns to set B, picture and answer with it.
        submitCaptcha(main, wrongKeys(captcha, captcha.demoAnswerA));
        assertEquals(main.getString(R.string.txtCaptchaBoxMessage), dismissMessage());
        assertDemoSet(captcha, captcha.demoKeysB);
        assertTrue(picture(captcha).sameAs(pictureB));
        submitCaptcha(main, captcha.demoAnswerB);
        idleUntil("the demo confirmation", () -> currentFragment(main) instanceof ParConfirmationFragment);
        assertEquals("SURNAME", text(main, R.id.id_txtViewParConfirmSurname));
        // No captcha was fetched: the demo sets stand in for the server.
        assertEquals(0, server.hitCount("/getCaptcha.php"));
    }

    @Test
    public void captchaTimeout_checksOutAndGoesHome() {
        openScanner();
        scan(server.addParRegistration("IND", "Z1234567", "KUMAR", "ANIL", 30).qrCode);
        awaitCaptcha(main);
        assertEquals(1, server.activeTokens());

        // Advances the main looper by captchaTimeout seconds so the timeout fires without real
        // waiting.
        ShadowLooper.idleMainLooper(AppState.captchaTimeout, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(main.getString(R.string.CAPTCHA_TIMEOUT_ALERT_PART), dismissMessage());
        idleUntil("the home screen", () -> currentFragment(main) instanceof MainControlFragment);
        // Timing out checks the token out on the server and clears it in the app.
        assertEquals(0, server.activeTokens());
        assertEquals(null, AppState.tokenId);
    }

    // ---- helpers ----

    /** Launches the app, continues past the reminder (to the settings on a first run, else home) and opens Info. */
    private void openInfoMenu() {
        // On a first run the reminder leads to the settings, otherwise home; either way the drawer
        // then opens Info.
        main = launchApp();
        clickText(main.findViewById(R.id.flContent), main.getString(R.string.txtContinue));
        idleUntil("the page after the reminder", () -> !(currentFragment(main) instanceof StartReminderFragment));
        assertTrue(AppTestSupport.openFromDrawer(main, R.string.menuInformation) instanceof AppInfoSelectFragment);
    }

    private static String join(String... parts) {
        // Rebuilds a dotted QR code from its parts.
        return String.join(".", parts);
    }

    /** Launches the app and goes Info → PAR (status NORMAL) → disclaimer (tick, Start) → the scanner. */
    private void openScanner() {
        openInfoMenu();
        click(main, R.id.appInfoSelect_btnForeignPAR);
        idleUntil("the disclaimer", () -> currentFragment(main) instanceof ParDisclaimerFragment);
        View start = main.findViewById(R.id.parDisclaimer_btnStart);
        // Start stays disabled until the agreement box is ticked.
        assertTrue(!start.isEnabled());
        click(main, R.id.parDisclaimer_chkBoxAgree);
        // Compared by reference: the scanner counts as ready only once the list object is
        // replaced, which would hold even if a reload brought equal contents.
        final List<String> before = AppState.qrPageBlackList;
        click(start);
        idleUntil("the scanner and its black list", () -> currentFragment(main) instanceof QrScanFragment
                && AppState.qrPageBlackList != before);
    }

    /**
     * Compares the nine keys in order, so demoKeys needs at least nine entries.
     */
    private static void assertDemoSet(ParCaptchaFragment f, String[] demoKeys) {
        Button[] keys = keys(f);
        for (int i = 0; i < keys.length; i++) assertEquals(demoKeys[i], keys[i].getText().toString());
    }

    private static Bitmap picture(ParCaptchaFragment f) {
        // The fixed 198×60 size confirms a captcha picture is set before it is compared with
        // sameAs.
        Bitmap b = ((BitmapDrawable) f.captchaImage.getDrawable()).getBitmap();
        assertEquals(198, b.getWidth());
        assertEquals(60, b.getHeight());
        return b;
    }

    /**
     * Key order here is the order assertDemoSet compares against.
     */
    private static Button[] keys(ParCaptchaFragment f) {
        return new Button[] {f.key1Button, f.key2Button, f.key3Button, f.key4Button, f.key5Button, f.key6Button,
                f.key7Button, f.key8Button, f.key9Button};
    }

    /**
     * True when every answer character appears on some key; an empty answer gives true.
     */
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
}
