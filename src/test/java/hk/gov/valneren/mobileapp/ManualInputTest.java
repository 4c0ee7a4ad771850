/*
 * Drives the manual PAR and FV enquiry form under Robolectric against the ReplacementServer, from
 * the scan page's Manual input button through to the confirmation and result screens. Each test
 * seeds the server with a registration or record. It then fills the form's spinners and text
 * fields through the select, type, fillPar and fillFv helpers, and submits by the button's text.
 * The server's hit counts on the check-in and captcha endpoints show whether a held token let the
 * app skip them. Validation messages are read back with their codes through dismissMessage. The
 * date-of-birth spinners are checked to rebuild their items from the chosen year and month.
 */
package hk.gov.valneren.mobileapp;

import static hk.gov.valneren.mobileapp.AppTestSupport.assertParConfirmation;
import static hk.gov.valneren.mobileapp.AppTestSupport.awaitCaptcha;
import static hk.gov.valneren.mobileapp.AppTestSupport.click;
import static hk.gov.valneren.mobileapp.AppTestSupport.clickText;
import static hk.gov.valneren.mobileapp.AppTestSupport.currentFragment;
import static hk.gov.valneren.mobileapp.AppTestSupport.dismissMessage;
import static hk.gov.valneren.mobileapp.AppTestSupport.idleUntil;
import static hk.gov.valneren.mobileapp.AppTestSupport.launchApp;
import static hk.gov.valneren.mobileapp.AppTestSupport.solveCaptcha;
import static hk.gov.valneren.mobileapp.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import stubs.server.ReplacementServer;

/** PAR and FV enquiries typed into ManualInputFragment, reached from the QR scan page's Manual input button. */
@RunWith(RobolectricTestRunner.class)
public class ManualInputTest {
    /**
     * Started in setUp; each test seeds it and reads its hit counts to see which requests the app
     * made.
     */
    private ReplacementServer server;
    /**
     * Launched in setUp before any test body runs, since every helper looks views up through it.
     */
    private MainControlActivity main;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        main = launchApp();
        // Robolectric's Activity.getCurrentFocus() answers only what it is told; on a device the screens' roots
        // take focus in onResume, and AppUtils.hideKeyboard reads the focused view's window token.
        shadowOf(main).setCurrentFocus(main.getWindow().getDecorView());
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer();
    }

    @Test
    public void parByInput_captchaThenConfirmationAndResult_theHeldTokenAndItsErrors() {
        // The returned registration carries the RRN the server assigned, and the form is filled
        // with that rather than with a fixed number.
        ReplacementServer.ParRegistration reg = server.addParRegistration("NPL", "K9876543", "GURUNG", "MAYA", 30);

        ManualInputFragment form = openManualInput();
        // fillPar types the serial, year and check digit; the prefix comes from the nationality.
        fillPar("Nepalese", "K9876543", reg.rrn);
        assertEquals("PNPA", text(main, R.id.editTxt_PARManualInput_SlipNo_Part1)); // the nationality's rrnPrefix
        clickText(form.getView(), main.getString(R.string.txtSubmit));
        // The first submit holds no token, so a check-in and a captcha come first; solveCaptcha
        // answers it.
        solveCaptcha(main);
        assertParConfirmation(main, "K9876543", "Nepalese", "GURUNG", "MAYA");

        // Back returns to the form with the entries kept; with the token held, Submit asks the server directly.
        click(main, R.id.parConfirm_btnBack);
        idleUntil("the form again", () -> currentFragment(main) instanceof ManualInputFragment);
        assertEquals("K9876543", text(main, R.id.editTxt_PARManualInput_PassNo_1));
        // Index 1 of the split is the serial, for example 1000001 from PNPA-1000001-25(7).
        assertEquals(reg.rrn.split("[-()]")[1], text(main, R.id.editTxt_PARManualInput_SlipNo_Part2));
        clickText(currentFragment(main).getView(), main.getString(R.string.txtSubmit));
        assertParConfirmation(main, "K9876543", "Nepalese", "GURUNG", "MAYA");
        // One captcha for both submits, because the second went to the server with the held token.
        assertEquals(1, server.hitCount("/getCaptcha.php"));

        clickText(currentFragment(main).getView(), main.getString(R.string.txtConfirm));
        idleUntil("the result", () -> currentFragment(main) instanceof ParResultFragment);
        assertEquals("Nepalese", text(main, R.id.id_txtViewParRegNAT));
        assertEquals(reg.rrn, text(main, R.id.id_txtViewParRegSlipNumber));
        assertTrue(text(main, R.id.id_txtViewParRegResult).startsWith(main.getString(R.string.lblParResult)));

        // Back leads to the form (entered by hand); with the token held the enquiry goes straight to the server.
        click(main, R.id.parResult_btnBack);
        form = (ManualInputFragment) currentFragment(main);
        // With the registry down, the enquiry fails with a message carrying two codes and the user
        // is sent home.
        server.setRegistryAvailable(false);
        fillPar("Nepalese", "K9876543", reg.rrn);
        clickText(form.getView(), main.getString(R.string.txtSubmit));
        assertEquals(main.getString(R.string.SYSTEM_BUSY) + " (E1005 - PAR0503)", dismissMessage());
        assertTrue(currentFragment(main) instanceof MainControlFragment);

        // A token the server no longer knows: the form checks in again and the captcha follows.
        server.setRegistryAvailable(true);
        // Once expired on the server, the app's token is refused and the app checks in again. That
        // is the test's second check-in; the first came with the first submit.
        server.expireTokens();
        form = openManualInput();
        fillPar("Nepalese", "K9876543", reg.rrn);
        clickText(form.getView(), main.getString(R.string.txtSubmit));
        awaitCaptcha(main);
        assertEquals(2, server.hitCount("/ServiceCheckIn.php"));
    }

    @Test
    public void fvByInput_unknownDayMatchesTheRecord_thenWithTheTokenHeldNoCaptchaIsAsked() {
        // Day 00 in the record stands for an unknown day, which the form's -- day matches below.
        server.addFvRecord("IND", "Z7654321", "00-08-1985", 365);

        ManualInputFragment form = openManualInput();
        fillFv("Indian", "Z7654321", "1985", "AUG", "--");
        clickText(form.getView(), main.getString(R.string.txtSubmit));
        // First enquiry of the test: one check-in and one captcha, each counted once below.
        solveCaptcha(main);
        idleUntil("the FV result", () -> currentFragment(main) instanceof FvResultFragment);
        assertEquals(main.getString(R.string.lblEnquiryPassNo) + "Z7654321", text(main, R.id.id_txtViewFvResultPassNo));
        assertEquals("Indian", text(main, R.id.id_txtViewFvRegNAT));
        assertTrue(text(main, R.id.id_txtViewFvRegResult).startsWith(main.getString(R.string.lblFVResult)));
        assertEquals(1, server.hitCount("/ServiceCheckIn.php"));

        // Back leads to the form (entered by hand), a second enquiry: the token is held, so no check-in and no captcha.
        click(main, R.id.fvResult_btnBack);
        form = (ManualInputFragment) currentFragment(main);
        // An unknown month with an unknown day is accepted; only a known day under an unknown
        // month is refused, as the date-of-birth test shows.
        fillFv("Nepalese", "Z0000001", "1985", "---", "--");
        clickText(form.getView(), main.getString(R.string.txtSubmit));
        idleUntil("the no-match result", () -> currentFragment(main) instanceof FvResultFragment);
        assertEquals(main.getString(R.string.FV_NO_MATCH_RECORD), text(main, R.id.id_txtViewFvRegResult));
        assertEquals("Nepalese", text(main, R.id.id_txtViewFvRegNAT));
        // Both unknown parts are shown as --.
        assertEquals("-- -- 1985", text(main, R.id.id_txtViewFvRegDOB));
        // Both counts are still 1, because the held token spared the second enquiry both requests.
        assertEquals(1, server.hitCount("/ServiceCheckIn.php"));
        assertEquals(1, server.hitCount("/getCaptcha.php"));
    }

    @Test
    public void parFields_nationalityPassportAndRrnCheckDigitShowTheirMessages_aRightRrnGoesToTheCheckIn() {
        ReplacementServer.ParRegistration reg = server.addParRegistration("IND", "K9876543", "KUMAR", "ANIL", 30);
        // Splitting on -, ( and ) gives the prefix, serial, year and check digit, in that order.
        String[] rrn = reg.rrn.split("[-()]");
        // Any digit other than the right one: 2 when the right digit is 1, otherwise 1.
        String wrongDigit = rrn[3].equals("1") ? "2" : "1";
        ManualInputFragment form = openManualInput();
        View root = form.getView();

        // Nothing chosen: the nationality comes first.
        clickText(root, main.getString(R.string.txtSubmit));
        // With nothing filled in, the nationality is the first field checked, so its message comes
        // before any other.
        assertEquals(main.getString(R.string.MA_INCORRECT_NATIONALITY) + " (MA2012)", dismissMessage());

        // Passport: 6 to 25 letters or digits; typed lower case is upper-cased by the field.
        select(R.id.spinner_PARManualInput_NAT_1, "Indian");
        // Choosing a nationality fills the slip's first part at once, before any submit.
        assertEquals("PIAA", text(main, R.id.editTxt_PARManualInput_SlipNo_Part1));
        String passportError = main.getString(R.string.MA_INCORRECT_PASSPORT_NUMBER_FORMAT);
        // Five characters, one short of six: the length code, MA2002.
        type(R.id.editTxt_PARManualInput_PassNo_1, "K1234");
        clickText(root, main.getString(R.string.txtSubmit));
        assertEquals(passportError + " (MA2002)", dismissMessage());
        // 26 characters, K and 25 digits, one over the limit: MA2002 again.
        type(R.id.editTxt_PARManualInput_PassNo_1, "K1234567890123456789012345");
        clickText(root, main.getString(R.string.txtSubmit));
        assertEquals(passportError + " (MA2002)", dismissMessage());
        // The length is right but there is a hyphen, which gives the character code, MA2001.
        type(R.id.editTxt_PARManualInput_PassNo_1, "K98-7654");
        clickText(root, main.getString(R.string.txtSubmit));
        assertEquals(passportError + " (MA2001)", dismissMessage());
        type(R.id.editTxt_PARManualInput_PassNo_1, "k9876543");
        // Upper-cased as it is typed, with no submit needed.
        assertEquals("K9876543", text(main, R.id.editTxt_PARManualInput_PassNo_1));

        // RRN: a short serial is zero-padded on submit; the year needs two digits; the check digit must fit.
        String slipError = main.getString(R.string.MA_INCORRECT_SLIP_NUMBER_FORMAT);
        // A three-digit serial and a one-digit year: on submit the serial is padded to seven
        // digits, but the year still fails with MA2008.
        type(R.id.editTxt_PARManualInput_SlipNo_Part2, "123");
        type(R.id.editTxt_PARManualInput_SlipNo_Part3, "5");
        type(R.id.editTxt_PARManualInput_SlipNo_Part4, "1");
        clickText(root, main.getString(R.string.txtSubmit));
        assertEquals(slipError + " (MA2008)", dismissMessage());
        assertEquals("0000123", text(main, R.id.editTxt_PARManualInput_SlipNo_Part2));
        // The serial and year now come from the registration, with only the check digit wrong,
        // which gives MA2010.
        type(R.id.editTxt_PARManualInput_SlipNo_Part2, rrn[1]);
        type(R.id.editTxt_PARManualInput_SlipNo_Part3, rrn[2]);
        type(R.id.editTxt_PARManualInput_SlipNo_Part4, wrongDigit);
        clickText(root, main.getString(R.string.txtSubmit));
        assertEquals(slipError + " (MA2010)", dismissMessage());
        // The form stays in front and no check-in is made, so every format check runs before any
        // request.
        assertSame(form, currentFragment(main));
        assertEquals(0, server.hitCount("/ServiceCheckIn.php"));

        // The right check digit passes: the check-in follows, and a suspended service sends the user home.
        server.setServiceStatus(ReplacementServer.SUSPEND);
        type(R.id.editTxt_PARManualInput_SlipNo_Part4, rrn[3]);
        clickText(root, main.getString(R.string.txtSubmit));
        assertEquals(main.getString(R.string.SERVICE_STATUS_SUSPEND_URGENT), dismissMessage());
        // The first check-in of the test, which shows the valid entry passed every local check.
        assertEquals(1, server.hitCount("/ServiceCheckIn.php"));
        assertTrue(currentFragment(main) instanceof MainControlFragment);
    }

    @Test
    public void dateOfBirth_dayListFollowsTheMonthAndAnUnknownMonthNeedsAnUnknownDay() {
        ManualInputFragment form = openManualInput();
        // The e-channel option shows the FV fields, the date-of-birth spinners among them.
        click(main, R.id.radioBtn_visitorUseEChannel);

        select(R.id.spinner_PARManualInput_DOB_YYYY, "1984");
        select(R.id.spinner_PARManualInput_DOB_MMM, "FEB");
        // The day list is rebuilt on each change of year or month.
        assertEquals("29", lastItem(R.id.spinner_PARManualInput_DOB_DD)); // leap year
        select(R.id.spinner_PARManualInput_DOB_YYYY, "1900");
        // 1900 is divisible by 100 but not by 400, so February has 28 days.
        assertEquals("28", lastItem(R.id.spinner_PARManualInput_DOB_DD)); // Gregorian: no leap year
        select(R.id.spinner_PARManualInput_DOB_MMM, "APR");
        // The year stays 1900 while the month becomes APR; the day list follows the month.
        assertEquals("30", lastItem(R.id.spinner_PARManualInput_DOB_DD));

        // The current year offers the months up to now, and this month the days up to today.
        Calendar today = Calendar.getInstance();
        select(R.id.spinner_PARManualInput_DOB_YYYY, String.valueOf(today.get(Calendar.YEAR)));
        // Calendar.MONTH counts from 0, so the count is the months up to now plus one further
        // entry. For example, in March MONTH is 2 and 4 entries are expected.
        assertEquals(today.get(Calendar.MONTH) + 2, ((Spinner) main.findViewById(R.id.spinner_PARManualInput_DOB_MMM)).getCount());
        Spinner month = (Spinner) main.findViewById(R.id.spinner_PARManualInput_DOB_MMM);
        // The last entry is the current month, and selecting it narrows the day list to today.
        select(R.id.spinner_PARManualInput_DOB_MMM, month.getItemAtPosition(month.getCount() - 1).toString());
        // Days are two-digit strings, so today's day is zero-padded to match: 5 becomes 05.
        assertEquals(String.format("%02d", today.get(Calendar.DAY_OF_MONTH)), lastItem(R.id.spinner_PARManualInput_DOB_DD));

        // A known day with an unknown month is refused.
        select(R.id.spinner_PARManualInput_NAT_2, "Indian");
        type(R.id.editTxt_PARManualInput_PassNo_2, "Z7654321");
        select(R.id.spinner_PARManualInput_DOB_YYYY, "1985");
        select(R.id.spinner_PARManualInput_DOB_MMM, "---");
        select(R.id.spinner_PARManualInput_DOB_DD, "15");
        clickText(form.getView(), main.getString(R.string.txtSubmit));
        assertEquals(main.getString(R.string.MA_INCORRECT_DOB_FORMAT) + " (MA2011)", dismissMessage());
        // No check-in is made, because the date is checked before any request.
        assertEquals(0, server.hitCount("/ServiceCheckIn.php"));
    }

    // ---- helpers ----

    /** The PAR scan page as the app builds it (AppUtils' factory), then its Manual input button. */
    private ManualInputFragment openManualInput() {
        // The scan page is built the way the app builds it, so the Manual input button and its
        // handler are the app's own.
        AppTestSupport.showScanPage(main);
        clickText(currentFragment(main).getView(), main.getString(R.string.txtManualInput));
        idleUntil("the manual input form", () -> currentFragment(main) instanceof ManualInputFragment);
        return (ManualInputFragment) currentFragment(main);
    }

    private void select(int spinnerId, String item) {
        Spinner spinner = (Spinner) main.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Items are matched by their shown text, so callers pass strings such as AUG or --.
            if (item.equals(spinner.getItemAtPosition(i).toString())) {
                // Robolectric's setSelection(int) calls the listener at once with no item view; the two-argument
                // form selects as a device does, the listener getting the shown item after the next layout.
                spinner.setSelection(i, false);
                // Idling 10 ms lets the layout and the selection callback run before the next step
                // reads the lists they rebuild.
                ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
                return;
            }
        }
        // An item missing from the list fails the test here, for example a day the chosen month
        // does not have.
        throw new AssertionError(item + " is not offered");
    }

    private void type(int id, String s) {
        EditText e = (EditText) main.findViewById(id);
        e.requestFocus();
        e.setText(s);
        // Runs whatever main-thread work the text change left queued before the next step reads
        // the form.
        ShadowLooper.idleMainLooper();
    }

    /** rrn as the server prints it, PNPA-1000001-25(7): the prefix comes from the nationality. */
    private void fillPar(String nationality, String passport, String rrn) {
        // PNPA-1000001-25(7) splits into PNPA, 1000001, 25 and 7. Part 0 is never typed, because
        // the nationality sets it.
        String[] parts = rrn.split("[-()]");
        select(R.id.spinner_PARManualInput_NAT_1, nationality);
        type(R.id.editTxt_PARManualInput_PassNo_1, passport);
        type(R.id.editTxt_PARManualInput_SlipNo_Part2, parts[1]);
        type(R.id.editTxt_PARManualInput_SlipNo_Part3, parts[2]);
        type(R.id.editTxt_PARManualInput_SlipNo_Part4, parts[3]);
    }

    private void fillFv(String nationality, String passport, String year, String month, String day) {
        // Switches the form to FV first; the FV nationality and passport fields are the ones
        // ending in _2.
        click(main, R.id.radioBtn_visitorUseEChannel);
        select(R.id.spinner_PARManualInput_NAT_2, nationality);
        type(R.id.editTxt_PARManualInput_PassNo_2, passport);
        // Year, then month, then day: the day list depends on both, so a day chosen earlier might
        // not be offered yet.
        select(R.id.spinner_PARManualInput_DOB_YYYY, year);
        select(R.id.spinner_PARManualInput_DOB_MMM, month);
        select(R.id.spinner_PARManualInput_DOB_DD, day);
    }

    private String lastItem(int spinnerId) {
        Spinner spinner = (Spinner) main.findViewById(spinnerId);
        return spinner.getItemAtPosition(spinner.getCount() - 1).toString();
    }
}
