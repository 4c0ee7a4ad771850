/*
 * Robolectric tests of the control point waiting-time screens against the replacement server.
 * setWaitingStatus fixes a state code per control point, queue and profile before the app loads
 * its feed. Each test opens home, goes through the reminder to the list and asserts the rows'
 * spoken descriptions, icons and colours. It then opens rows to check the CP page, counting image
 * fetches on the server. setUp starts a fresh server and resets static AppState, and tearDown
 * stops it. The private helpers wait on the fragments' progress dialogs, because the loads run as
 * background tasks.
 */
package hk.gov.valneren.mobileapp;

import static hk.gov.valneren.mobileapp.AppTestSupport.awaitHitCounts;
import static hk.gov.valneren.mobileapp.AppTestSupport.click;
import static hk.gov.valneren.mobileapp.AppTestSupport.clickText;
import static hk.gov.valneren.mobileapp.AppTestSupport.currentFragment;
import static hk.gov.valneren.mobileapp.AppTestSupport.idleUntil;
import static hk.gov.valneren.mobileapp.AppTestSupport.latestMessage;
import static hk.gov.valneren.mobileapp.AppTestSupport.openFromDrawer;
import static hk.gov.valneren.mobileapp.AppTestSupport.openHome;
import static hk.gov.valneren.mobileapp.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class CpWaitingTimeTest {
    /**
     * Named so setWaitingStatus calls read as queue then profile. ARR and RES are both true, so
     * only the argument position tells them apart.
     */
    private static final boolean ARR = true, DEP = false, RES = true, VIS = false;
    private ReplacementServer server;
    private MainControlActivity main;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        // AppState is static and outlives a test, so the reminder flag and the open counter are
        // reset here. openWaitingTimes relies on the reminder showing.
        AppState.showCpReminder = true;
        AppState.cpInfoOpen = 0;
        // Stored before launch, so the list opens on the resident profile, as the first assertions
        // expect.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("PrefProfileSetting", 0).commit(); // resident
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer();
    }

    /**
     * Home → CP Info → reminder → Continue: the config comes from the server, the list shows each
     * queue's and profile's states; a row opens the CP page (image, state, hours), a swipe shows
     * the other profile, Refresh reloads, back returns to the list and then home.
     */
    @Test
    public void homeCpInfoListsTheStates_aRowOpensItsPage_swipeRefreshAndBack() {
        // Queues not set here show as Normal in the rows below. CP02 departing residents at 99 is
        // what gives Rail Terminus its outside-service-hours row.
        server.setWaitingStatus("CP01", ARR, RES, 1);
        server.setWaitingStatus("CP01", DEP, RES, 2);
        server.setWaitingStatus("CP02", DEP, RES, 99);
        server.setWaitingStatus("CP01", ARR, VIS, 2);
        server.setWaitingStatus("CP03", DEP, VIS, 4);
        main = openHome(0);

        ListView list = openWaitingTimes();
        // The config is fetched exactly once on the way to the list.
        assertEquals(1, server.hitCount("/cpInfo.json"));
        assertFalse(AppUtils.getStoredString(main, AppState.cpwtCpInfoJsonTag).isEmpty());
        assertEquals("Control Point Waiting Time - Resident", main.getTitle().toString());
        // Day, month, four-digit year, then hours and minutes.
        assertTrue(text(main, R.id.cpTbl_txtViewLastUpdateTime)
                .matches("Last update: \\d\\d/\\d\\d/\\d{4}, \\d\\d:\\d\\d"));
        assertEquals(Arrays.asList(
                "North Road Crossing, Arrival, Resident, Busy (15 to 30 minutes)",
                "Rail Terminus, Arrival, Resident, Normal (under 15 minutes)",
                "Harbour Ferry Terminal, Arrival, Resident, Normal (under 15 minutes)",
                "Airport, Arrival, Resident, Normal (under 15 minutes)"), rows(list));

        list = clickForList(R.id.cpTbl_btnDeparture);
        assertEquals(Arrays.asList(
                "North Road Crossing, Departure, Resident, Very busy (over 30 minutes)",
                "Rail Terminus, Departure, Resident, Outside service hours",
                "Harbour Ferry Terminal, Departure, Resident, Normal (under 15 minutes)",
                "Airport, Departure, Resident, Normal (under 15 minutes)"), rows(list));

        // Visitor texts use other bounds than resident ones, such as under 30 minutes instead of
        // under 15.
        list = clickForList(R.id.cpTbl_btnProfileVisitor);
        assertEquals("Control Point Waiting Time - Visitor", main.getTitle().toString());
        assertEquals(Arrays.asList(
                "North Road Crossing, Departure, Visitor, Normal (under 30 minutes)",
                "Rail Terminus, Departure, Visitor, Normal (under 30 minutes)",
                "Harbour Ferry Terminal, Departure, Visitor, System maintenance",
                "Airport, Departure, Visitor, Normal (under 30 minutes)"), rows(list));

        list = clickForList(R.id.cpTbl_btnArrival);
        assertEquals("North Road Crossing, Arrival, Visitor, Very busy (over 45 minutes)", rows(list).get(0));
        // Exactly one usage hit for each of the three views opened by a button. The first
        // arrival-resident list came through the reminder and is not among these paths.
        awaitHitCounts(1, "CP_ENQUIRY_USAGE_COUNT_DEPARTURE_RESIDENT_URL", "CP_ENQUIRY_USAGE_COUNT_DEPARTURE_VISITOR_URL",
                "CP_ENQUIRY_USAGE_COUNT_ARRIVAL_VISITOR_URL");

        // The first row: North Road Crossing, arrival, visitor (very busy).
        clickRow(list, 0);
        waitForPage("/cpImage/CP01_arr_vis.jpg", 1);
        assertEquals("North Road Crossing\nArrival - Visitor", text(main, R.id.cpImg_txtViewQueueLoc));
        assertEquals("Very busy (over 45 minutes)", text(main, R.id.cpImg_txtViewQueueLocWaitingTimeLegend));
        assertEquals("07:00 - 22:00", text(main, R.id.cpImg_txtViewQueueLocOpenHour));
        assertTrue(text(main, R.id.cpImg_txtLastUpdateTime).matches("Last update: \\d\\d/\\d\\d/\\d{4}, \\d\\d:\\d\\d"));
        assertNotNull(((ImageView) main.findViewById(R.id.cpImg_imgViewQueue)).getDrawable());

        // A swipe shows the resident queue of the same control point.
        View image = main.findViewById(R.id.cpImg_imgViewQueue);
        // Starts half-way across the image, 20 px from its top, and moves 300 px left in 100 ms.
        AppTestSupport.swipe(main, image, image.getWidth() / 2f, 20, -300, 100);
        waitForPage("/cpImage/CP01_arr_res.jpg", 1);
        assertEquals("North Road Crossing\nArrival - Resident", text(main, R.id.cpImg_txtViewQueueLoc));
        assertEquals("Busy (15 to 30 minutes)", text(main, R.id.cpImg_txtViewQueueLocWaitingTimeLegend));

        // Refresh reads the feed again.
        server.setWaitingStatus("CP01", ARR, RES, 0);
        click(main, R.id.cpImg_btnRefresh);
        // A second fetch of the same image shows that Refresh went back to the server.
        waitForPage("/cpImage/CP01_arr_res.jpg", 2);
        assertEquals("Normal (under 15 minutes)", text(main, R.id.cpImg_txtViewQueueLocWaitingTimeLegend));

        // The drawer's CP Info reopens the control point picked last, in the list's profile.
        openFromDrawer(main, R.string.menuCPInfo);
        // No image path is given, because this page's image fetch count is not checked.
        waitForPage();
        assertEquals("North Road Crossing\nArrival - Visitor", text(main, R.id.cpImg_txtViewQueueLoc));

        // Back: the list last shown (arrival, visitor); back again: home, and CP Info shows the reminder again.
        list = clickForList(R.id.cpImg_btnBack);
        assertEquals("Control Point Waiting Time - Visitor", main.getTitle().toString());
        assertEquals("North Road Crossing, Arrival, Visitor, Very busy (over 45 minutes)", rows(list).get(0));
        click(main, R.id.cpTbl_btnBack);
        assertTrue(currentFragment(main) instanceof MainControlFragment);
        click(main, R.id.mainCtrl_btnCPInfo);
        assertTrue(currentFragment(main) instanceof ReminderFragment);
    }

    /**
     * The states the list and the CP page rest on: 0 normal, 1 busy, 2 very busy (red name; the
     * page suggests another control point), 4 maintenance (bundled image), 99 outside service
     * hours (no waiting-time block), anything else not available (bundled image).
     */
    @Test
    public void eachStateShowsItsTextIconAndPage() {
        server.setWaitingStatus("CP01", ARR, RES, 0);
        server.setWaitingStatus("CP02", ARR, RES, 1);
        server.setWaitingStatus("CP03", ARR, RES, 2);
        server.setWaitingStatus("CP04", ARR, RES, 4);
        server.setWaitingStatus("CP01", DEP, RES, 99);
        server.setWaitingStatus("CP02", DEP, RES, 7);
        main = openHome(0);
        ListView list = openWaitingTimes();
        assertEquals(Arrays.asList(
                "North Road Crossing, Arrival, Resident, Normal (under 15 minutes)",
                "Rail Terminus, Arrival, Resident, Busy (15 to 30 minutes)",
                "Harbour Ferry Terminal, Arrival, Resident, Very busy (over 30 minutes)",
                "Airport, Arrival, Resident, System maintenance"), rows(list));
        // Drawables are compared by the resource id Robolectric records for them.
        assertEquals(Arrays.asList(R.drawable.selector_icon_wait_status_normal, R.drawable.selector_icon_wait_status_busy,
                R.drawable.selector_icon_wait_status_very_busy, R.drawable.selector_icon_wait_status_maintenance),
                rowIcons(list));
        int red = main.getResources().getColor(R.color.selector_color_cp_info_waitingtime_listview_very_busy);
        int plain = main.getResources().getColor(R.color.selector_color_cp_info_waitingtime_listview);
        // Only the very busy row's name takes the very-busy colour.
        assertEquals(Arrays.asList(plain, plain, red, plain), rowNameColours(list));

        String refOnly = main.getString(R.string.txtWaitingTimeDataForRefOnly);
        // checkPage ends by pressing back, so every later call first waits for the rebuilt list.
        checkPage(list, 0, R.drawable.selector_icon_wait_status_normal, "Normal (under 15 minutes)", refOnly, true,
                "/cpImage/CP01_arr_res.jpg", null);
        checkPage(waitForList(), 1, R.drawable.selector_icon_wait_status_busy, "Busy (15 to 30 minutes)", refOnly, true,
                "/cpImage/CP02_arr_res.jpg", null);
        // A very busy page puts the suggestion to use another control point, a blank line, then
        // the reference-only notice.
        checkPage(waitForList(), 2, R.drawable.selector_icon_wait_status_very_busy, "Very busy (over 30 minutes)",
                main.getString(R.string.txtWaitingTimeChangeOtherCP) + "\n\n" + refOnly, true, "/cpImage/CP03_arr_res.jpg", null);
        // Maintenance shows no notice and the bundled image, so the server's fetch count for CP04
        // stays unchanged.
        checkPage(waitForList(), 3, R.drawable.selector_icon_wait_status_maintenance, "System maintenance", "", true,
                "/cpImage/CP04_arr_res.jpg", R.drawable.system_under_maintenance);

        list = clickForList(R.id.cpTbl_btnDeparture);
        assertEquals(Arrays.asList(
                "North Road Crossing, Departure, Resident, Outside service hours",
                "Rail Terminus, Departure, Resident, Not available"), rows(list).subList(0, 2));
        assertEquals(Arrays.asList(R.drawable.selector_icon_wait_status_non_service_hour,
                R.drawable.selector_icon_wait_status_na), rowIcons(list).subList(0, 2));
        // Outside service hours hides the waiting-time block, but the image is still fetched from
        // the server.
        checkPage(list, 0, R.drawable.selector_icon_wait_status_non_service_hour, "Outside service hours", "", false,
                "/cpImage/CP01_dep_res.jpg", null);
        checkPage(waitForList(), 1, R.drawable.selector_icon_wait_status_na, "Not available", "", true,
                "/cpImage/CP02_dep_res.jpg", R.drawable.not_available);
    }

    /**
     * Server down: the bundled config lists every control point as not available and the app
     * says the server is not available; no network: the same list, and the app says so; the CP
     * page too.
     */
    @Test
    public void withoutServerOrNetworkTheAppSaysSo() {
        List<String> allNotAvailable = Arrays.asList(
                "North Road Crossing, Arrival, Resident, Not available",
                "Rail Terminus, Arrival, Resident, Not available",
                "Harbour Ferry Terminal, Arrival, Resident, Not available",
                "Airport, Arrival, Resident, Not available");
        main = openHome(0);
        // Stopped only after home has loaded, so the config fetch is the first request that fails.
        server.stop();
        ListView list = openWaitingTimes();
        assertEquals(main.getString(R.string.errMsgServerNA), latestMessage());
        assertEquals(allNotAvailable, rows(list));
        assertEquals("Last update: Not available", text(main, R.id.cpTbl_txtViewLastUpdateTime));
        // A failed fetch stores nothing under the config tag.
        assertTrue(AppUtils.getStoredString(main, AppState.cpwtCpInfoJsonTag).isEmpty());

        AppTestSupport.goOffline();
        // Back to home, then reopened, so the list loads again without a network.
        click(main, R.id.cpTbl_btnBack);
        list = openWaitingTimes();
        assertEquals(main.getString(R.string.errMsgDeviceNotOnline), latestMessage());
        assertEquals(allNotAvailable, rows(list));

        clickRow(list, 1);
        waitForPage();
        assertEquals(main.getString(R.string.errMsgDeviceNotOnline), latestMessage());
        assertEquals("Rail Terminus\nArrival - Resident", text(main, R.id.cpImg_txtViewQueueLoc));
        assertEquals("Not available", text(main, R.id.cpImg_txtViewQueueLocWaitingTimeLegend));
        // With no network, the page shows the bundled not-available image.
        assertEquals(R.drawable.not_available, shownImage());
    }

    /**
     * Turning the device while the list loads rebuilds the screen, and the old screen's load ends
     * quietly; leaving the CP page and coming back keeps its state icon's size.
     */
    @Test
    public void turningTheDeviceOrComingBackKeepsTheScreens() {
        ActivityController<MainControlActivity> controller = AppTestSupport.openHomeController(0);
        main = controller.get();
        ListView list = openWaitingTimes();
        // performClick without idling, so the load's task is still running when the activity is
        // recreated.
        main.findViewById(R.id.cpTbl_btnRefresh).performClick(); // a load starts ...
        controller.recreate(); // ... and the device turns before it ends
        // The old reference points at the destroyed activity, so the new one must be fetched.
        main = controller.get();
        list = waitForList();
        assertEquals(4, list.getAdapter().getCount());

        clickRow(list, 0);
        waitForPage();
        View icon = main.findViewById(R.id.cpImg_cpWaitingTimeStatus_Icons);
        // The same icon view is read after the cycles below, because the activity is stopped and
        // restarted, not rebuilt.
        int width = icon.getLayoutParams().width;
        for (int i = 0; i < 2; i++) {
            // Two full leave-and-return cycles without recreating the activity.
            controller.pause().stop().restart().start().resume();
            waitForPage();
        }
        assertEquals(width, icon.getLayoutParams().width);
    }

    /**
     * A hit count to an address that is not one is dropped; a server that takes the request and
     * never answers ends the CP feed's load at its timeout.
     */
    @Test
    public void aBadHitCountAddressOrAStalledFeedEndsTheRequest() throws Exception {
        // The test expects sendHitCount to return the malformed address it was given.
        assertEquals("no address", new HitCountTask(RuntimeEnvironment.getApplication()).sendHitCount("no address"));
        // Port 0 picks a free port. With a backlog of 1, the connection is queued but never
        // accepted or answered, so the request stalls.
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            final String url = "http://127.0.0.1:" + stalled.getLocalPort() + "/cpwt.json";
            // The && short-circuits, so the CpInfoDownloader load runs only if the first loader
            // already reported no body.
            FutureTask<Boolean> loads = new FutureTask<Boolean>(() ->
                    new RemoteJsonLoader(url, "", "", "", "", "", "N/A", 1000, "arrQueue", "depQueue").hasNoBody()
                    && new CpInfoDownloader(url, "", "", "", "", "", "N/A", 1000, "arrQueue", "depQueue").isResponseMissing());
            Thread loader = new Thread(loads);
            // A daemon thread, so a load still blocked after the test cannot keep the JVM running.
            loader.setDaemon(true);
            loader.start();
            // get throws TimeoutException after 15 s, which fails the test if the loads do not end
            // on their own.
            assertTrue(loads.get(15, TimeUnit.SECONDS));
        }
    }

    // ---- helpers ----

    /** Home's CP Info, the waiting-time reminder, its Continue: the list. */
    private ListView openWaitingTimes() {
        click(main, R.id.mainCtrl_btnCPInfo);
        // Asserts the reminder, so a test that finds the list directly has left the reminder flag
        // off.
        assertTrue(currentFragment(main) instanceof ReminderFragment);
        clickText(main.findViewById(R.id.flContent), main.getString(R.string.txtContinue));
        return waitForList();
    }

    /** Clicks the button and waits for the list it shows. */
    private ListView clickForList(int button) {
        click(main, button);
        return waitForList();
    }

    /** Waits for the waiting-time list to be filled by its task (the progress dialog closed). */
    private ListView waitForList() {
        // The fragment must be current, its progress dialog closed and the list given an adapter.
        // The adapter check stops the wait from ending before the first load has started.
        idleUntil("the waiting-time list", () -> currentFragment(main) instanceof CpWaitingTimeFragment
                && !((CpWaitingTimeFragment) currentFragment(main)).progressDialog.isShowing()
                && ((ListView) main.findViewById(R.id.cpTbl_lstCP)).getAdapter() != null);
        return (ListView) main.findViewById(R.id.cpTbl_lstCP);
    }

    /** Waits for the CP page's task to end. */
    private void waitForPage() {
        waitForPage(null, 0);
    }

    /** Waits for the CP page's task to end after the image was fetched hits times (image null: fetched or not). */
    private void waitForPage(String image, int hits) {
        // With image null, only the fragment and the closed dialog are checked.
        idleUntil("the CP page", () -> currentFragment(main) instanceof CpInfoFragment
                && (image == null || server.hitCount(image) == hits)
                && !((CpInfoFragment) currentFragment(main)).progressDialog.isShowing());
    }

    /** What each row says to a screen reader: name, queue, profile, state. */
    private static List<String> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++)
            rows.add(adapter.getView(i, null, list).getContentDescription().toString());
        return rows;
    }

    /**
     * Opens the row at position and checks the page: state icon and text, notice, whether the
     * waiting-time block shows, and the image (fetched from the server at imagePath, or the
     * bundled drawable with no fetch); then goes back to the list.
     */
    private void checkPage(ListView list, int position, int icon, String state, String notice, boolean blockShown,
                           String imagePath, Integer bundled) {
        // Read before the click, to compare after the page has loaded.
        int hits = server.hitCount(imagePath);
        clickRow(list, position);
        waitForPage();
        assertEquals(state, text(main, R.id.cpImg_txtViewQueueLocWaitingTimeLegend));
        assertEquals(notice, text(main, R.id.cpImg_txtViewQueueLocWaitingTimeSPNotification));
        assertEquals(blockShown ? View.VISIBLE : View.GONE, main.findViewById(R.id.cpImg_LayoutWaitingTime).getVisibility());
        assertEquals(icon, shadowOf(((ImageView) main.findViewById(R.id.cpImg_cpWaitingTimeStatus_Icons)).getDrawable())
                .getCreatedFromResId());
        // A fetched image adds one hit, and a bundled one adds none. For example, 0 hits before a
        // fetched page should give 1 after.
        assertEquals(bundled == null ? hits + 1 : hits, server.hitCount(imagePath));
        // Unboxed so assertEquals compares two ints.
        if (bundled != null) assertEquals((int) bundled, shownImage());
        // Returns to the list, which the next checkPage waits for.
        click(main, R.id.cpImg_btnBack);
    }

    private int shownImage() {
        return shadowOf(((ImageView) main.findViewById(R.id.cpImg_imgViewQueue)).getDrawable()).getCreatedFromResId();
    }

    private static List<Integer> rowIcons(ListView list) {
        List<Integer> icons = new ArrayList<Integer>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ImageView icon = (ImageView) list.getAdapter().getView(i, null, list)
                    .findViewById(R.id.cpTbl_Col2_cpWaitingTimeStatus_Icons);
            // The resource id Robolectric recorded for the row icon's drawable.
            icons.add(shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        return icons;
    }

    private static List<Integer> rowNameColours(ListView list) {
        List<Integer> colours = new ArrayList<Integer>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            colours.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.cpTbl_Col1_cpName))
                    .getCurrentTextColor());
        return colours;
    }

    private void clickRow(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // performItemClick with a freshly built row, its position and its item id calls the list's
        // item click listener directly, without a touch.
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        // Runs what the item click posted, such as the fragment transaction.
        ShadowLooper.idleMainLooper();
    }
}
