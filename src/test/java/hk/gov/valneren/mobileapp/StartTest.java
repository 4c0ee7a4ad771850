/*
 * Checks the start path against the replacement server. The splash fetches the nationality and key
 * lists once and stores them, and the main screen shows the reminder. A local broadcast sets the
 * drawer badge, and Continue leads to settings on a first run and to home on later runs. Each
 * drawer item opens its fragment. The second test stops the server and then turns the network off,
 * and expects every list rebuilt from the stored copies. setUp and tearDown start and stop the
 * server around each test.
 */
package hk.gov.valneren.mobileapp;

import static hk.gov.valneren.mobileapp.AppTestSupport.awaitHitCounts;
import static hk.gov.valneren.mobileapp.AppTestSupport.currentFragment;
import static hk.gov.valneren.mobileapp.AppTestSupport.launchApp;
import static hk.gov.valneren.mobileapp.AppTestSupport.openFromDrawer;
import static hk.gov.valneren.mobileapp.AppTestSupport.pressContinue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The current test's server: tests set its state and read its per-path hit counts.
     */
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer();
    }

    @Test
    public void splashOpensTheMainScreen_continueAndDrawerOpenTheirScreens() {
        final MainControlActivity main = launchApp();

        // The splash loaded the nationality and key lists from the server and stored them.
        assertEquals(1, server.hitCount("/natList.json"));
        assertEquals(1, server.hitCount("/keyList.json"));
        // The server's reply lists three nationalities under PRFN and two under PRFV, so both
        // parsed lists have entries.
        assertTrue(AppState.parNatList.length() > 0 && AppState.fvNatList.length() > 0);
        // The name maps come from the nationality reply and the certificate maps from the key
        // reply, which holds one certificate for each document type.
        assertFalse(AppState.parNameToAbbrEn.isEmpty() || AppState.prfnCertMap.isEmpty() || AppState.prfvCertMap.isEmpty());
        // These stored raw replies are what the second test's server-down and offline launches
        // fall back to.
        assertFalse(AppUtils.getStoredString(main, AppState.natListJsonTag).isEmpty());
        assertFalse(AppUtils.getStoredString(main, AppState.certListJsonTag).isEmpty());

        // The main screen: toolbar with the badge drawable as drawer icon, the reminder, the upgrade check.
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        assertEquals(main.getString(R.string.activity_title), toolbar.getTitle().toString());
        // assertSame checks identity: the toolbar must show the very drawable object held in
        // AppState, not an equal copy.
        assertSame(AppState.toolbarBadge, toolbar.getNavigationIcon());
        // No counts have arrived yet, so the badge starts hidden.
        assertEquals(View.GONE, AppState.menuInfoBadgeView.getVisibility());
        assertTrue(currentFragment(main) instanceof StartReminderFragment);
        // The server answers on its own handler threads, so the upgrade request's count is awaited
        // rather than read at once.
        awaitHitCounts(1, "/forceUpgrade.json"); // the force-upgrade check

        // A push broadcast shows the count on the drawer's Information item.
        Intent counts = new Intent("hk.gov.valneren.mobileapp.onMessageReceived")
                .putExtra("AppBar_Menu_Info_Noti_Count", 3).putExtra("AppBar_Icon_Noti_Count", 3);
        // LocalBroadcastManager hands the intent to receivers through the main looper, so nothing
        // changes until the looper is idled on the next line.
        LocalBroadcastManager.getInstance(main.getApplicationContext()).sendBroadcast(counts);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, AppState.menuInfoBadgeView.getVisibility());
        // The badge shows the received count as plain text.
        assertEquals("3", AppState.menuInfoBadgeView.getText().toString());

        // First run: Continue leads to the settings page with its Start button.
        pressContinue(main, AppSettingFragment.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.appSetting_btnStart).getVisibility());
        // Reaching the settings page has set the init flag to 1, and the next launch depends on it
        // to count as a later run.
        assertEquals(1, AppState.appManager.getInitFlag(AppState.preferences));

        // A later run: Continue leads to the home screen.
        final MainControlActivity again = launchApp();
        assertTrue(currentFragment(again) instanceof StartReminderFragment);
        pressContinue(again, MainControlFragment.class);

        // The drawer's items open their screens (CP Info: the waiting-time reminder until it is accepted).
        assertTrue(openFromDrawer(again, R.string.menuHome) instanceof MainControlFragment);
        // The expected class is chosen from AppState.showCpReminder at this moment, so the check
        // holds whether or not the reminder has been accepted.
        Class<?> cpInfo = AppState.showCpReminder ? ReminderFragment.class : CpWaitingTimeFragment.class;
        assertTrue(cpInfo.isInstance(openFromDrawer(again, R.string.menuCPInfo)));
        assertTrue(openFromDrawer(again, R.string.menuInformation) instanceof AppInfoSelectFragment);
        assertTrue(openFromDrawer(again, R.string.menuSet) instanceof AppSettingFragment);
        // Opened from the drawer, the settings page shows a Back button, where the first-run page
        // showed Start.
        assertEquals(View.VISIBLE, again.findViewById(R.id.appSetting_btnBack).getVisibility());
    }

    @Test
    public void withTheServerOrTheNetworkDownTheSplashStartsFromTheStoredLists() {
        // This launch, with the server up, writes the stored copies; stored holds their text form
        // for comparing below.
        launchApp(); // an earlier run stored the lists
        String stored = lists();
        // stop refuses connections but keeps the server's state, so the app's requests fail
        // instead of getting replies.
        server.stop();

        // Network up, server down: the failed replies fall back to the stored copies.
        forgetLists();
        assertTrue(currentFragment(launchApp()) instanceof StartReminderFragment);
        // Compared as the text lists() builds, so every list and map must equal what the first
        // launch produced.
        assertEquals(stored, lists());

        // No network: the splash reads the stored copies without asking.
        AppTestSupport.goOffline();
        assertFalse(AppState.appManager.isNetworkAvailable());
        forgetLists();
        assertTrue(currentFragment(launchApp()) instanceof StartReminderFragment);
        assertEquals(stored, lists());
    }

    /**
     * Joins the six lists and maps with spaces. A field left null prints as "null", so a launch
     * that failed to restore one differs from the stored text.
     */
    private static String lists() {
        return AppState.parNatList + " " + AppState.fvNatList + " " + AppState.parNameToAbbrEn + " " + AppState.fvNameToAbbrEn
                + " " + AppState.prfnCertMap + " " + AppState.prfvCertMap;
    }

    /**
     * Clears the six AppState fields, so a following launch can pass the comparison only by
     * rebuilding them from the server or the stored copies.
     */
    private static void forgetLists() {
        AppState.parNatList = AppState.fvNatList = null;
        AppState.parNameToAbbrEn = AppState.fvNameToAbbrEn = null;
        AppState.prfnCertMap = AppState.prfvCertMap = null;
    }
}
