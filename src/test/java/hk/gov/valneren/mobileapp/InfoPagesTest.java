/*
 * Drives the Info section of MainControlActivity under Robolectric against the ReplacementServer:
 * the Info menu, its five-tab page and the sub-pages behind the tab rows. Each test starts a fresh
 * server and opens the home screen in a language. It then reaches a tab from the menu, by a tap on
 * the TabWidget or by a fling across the tab content. Helpers read the shown tab from the
 * FragmentTabHost and the tab's fragment from the current fragment's child manager, found by the
 * tab's tag. Links are found by walking the view tree for clickable views, and the URL each one
 * opened is read back through openedPage.
 */
package hk.gov.valneren.mobileapp;

import static hk.gov.valneren.mobileapp.AppTestSupport.awaitHitCounts;
import static hk.gov.valneren.mobileapp.AppTestSupport.click;
import static hk.gov.valneren.mobileapp.AppTestSupport.clickText;
import static hk.gov.valneren.mobileapp.AppTestSupport.currentFragment;
import static hk.gov.valneren.mobileapp.AppTestSupport.openFromDrawer;
import static hk.gov.valneren.mobileapp.AppTestSupport.openHome;
import static hk.gov.valneren.mobileapp.AppTestSupport.openedPage;
import static hk.gov.valneren.mobileapp.AppTestSupport.pressBackKey;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {InfoPagesTest.RealTabHost.class, InfoPagesTest.RealTabSpec.class})
public class InfoPagesTest {
    /**
     * Robolectric's own TabHost shadow keeps the tabs in a list, adds their labels to the host instead of the
     * TabWidget and finds the TabWidget only through an Activity; these empty shadows let the real TabHost run.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    // Emptied alongside RealTabHost: if only the host's shadow were replaced, the spec's methods
    // would still go through Robolectric's TabSpec shadow rather than the framework code the real
    // TabHost relies on.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    // Indexed by the language number passed to openHome: 0 English, 1 traditional and 2 simplified
    // Chinese. Every page opened in that language must carry this segment in its URL.
    private static final String[] LANGUAGE_PATHS = {"/en/", "/tc/", "/sc/"};
    // Started fresh in setUp and stopped in tearDown; read directly only to check the hit count
    // after going offline.
    private ReplacementServer server;
    // The activity under test, set by openHome or openInfoSection and read by every helper, so a
    // test must open the home screen before calling one.
    private MainControlActivity main;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer();
    }

    /** Home → Info → Opening hours: the office-hours tab; its CP row opens the CP page; the server counted the tap. */
    @Test
    public void infoMenuOpensTheOfficeHoursTab_itsCpRowOpensThePage_andTheTapIsCounted() {
        // The Opening hours button opens the tabbed page on tab 1 rather than on the first tab.
        openInfoSection(R.id.appInfoSelect_btnOpeningHours);
        assertEquals(1, shownTab());
        assertTrue(tabFragment() instanceof OfficeHoursFragment);
        // Waited for rather than read at once, since the count may reach the server after the
        // click returns.
        awaitHitCounts(1, "OT_INFO_USAGE_COUNT_OFFICE_ADDRESSES_URL");

        clickText(tabFragment().getView(), main.getString(R.string.txtOfficeCP));
        // openInfoSection always opens in English, so the English CP page is the one expected.
        assertEquals(main.getString(R.string.OFFICE_CP_ONE_EN), openedPage(main));
    }

    /** A fling across the tab page moves to the next tab, the other way back, and wraps round at the ends. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // tabs as wide as their text, so the strip scrolls
    public void aSwipeChangesTheTab() {
        // Visa-free opens on tab 2, a middle tab, so one fling each way stays clear of both ends.
        openInfoSection(R.id.appInfoSelect_btnVisaFree);
        assertTrue(tabFragment() instanceof VisaInfoFragment);

        swipe(-400); // leftwards: the next tab, and the strip scrolls to it
        assertEquals(3, shownTab());
        assertTrue(tabFragment() instanceof AppInfo1868Fragment);
        // Checked after every change, because the tab change alone would pass even if the strip
        // never scrolled.
        assertTabStripShowsTheTab();
        swipe(400);
        assertEquals(2, shownTab());
        assertTrue(tabFragment() instanceof VisaInfoFragment);
        assertTabStripShowsTheTab();
        tapTab(1); // a tap on a tab of the scrolled strip scrolls it there too
        assertTabStripShowsTheTab();

        // tapTab also asserts that the tab changed, so a tap that misses fails at once.
        tapTab(0);
        assertTrue(tabFragment() instanceof AppInfoEServicesFragment);
        swipe(400); // rightwards from the first tab: the last
        assertEquals(4, shownTab());
        assertTrue(tabFragment() instanceof AppInfoFaqsFragment);
    }

    /**
     * Every link of the Info menu, its tabs and their sub-pages, and the home screen's YouTube button, opens a page
     * of its own, in the language set (English, traditional and simplified Chinese).
     */
    @Test
    public void everyLinkOpensItsOwnPageInTheLanguageSet() {
        // Languages 0 to 2, each on a freshly opened home screen, so the duplicate check below
        // compares pages of one language only.
        for (int language = 0; language < 3; language++) {
            main = openHome(language);
            List<String> pages = new ArrayList<String>();
            click(main, R.id.mainCtrl_btnYoutube);
            pages.add(openedPage(main));

            // These four buttons each open an outside page and leave the menu in place, so the
            // next button is clicked without going back first.
            click(main, R.id.mainCtrl_btnInfo);
            for (int id : new int[] {R.id.appInfoSelect_btnHomepage, R.id.appInfoSelect_btnMessageFromUs,
                    R.id.appInfoSelect_btnStatusEnquiry, R.id.appInfoSelect_btnPressRelease}) {
                click(main, id);
                pages.add(openedPage(main));
            }
            // E-services opens the tabbed page on tab 0, and its links are collected from that tab
            // fragment's view.
            click(main, R.id.appInfoSelect_btnEServices);
            pages.addAll(followLinks(tabFragment().getView()));

            tapTab(1);
            // The CP row opens a page directly, while every other office opens a sub-page; its
            // links are followed, then its own back button is pressed.
            clickText(tabFragment().getView(), main.getString(R.string.txtOfficeCP));
            pages.add(openedPage(main));
            for (int office : new int[] {R.string.txtOfficeHQ, R.string.txtOfficeBO, R.string.txtOfficePO,
                    R.string.txtOfficeBDR, R.string.txtOfficeMR, R.string.txtOfficeRO}) {
                clickText(tabFragment().getView(), main.getString(office));
                pages.addAll(followLinks(currentFragment(main).getView()));
                clickBack();
                // Back must restore tab 1, or the next office row would be looked for in the wrong
                // tab.
                assertEquals(1, shownTab());
            }

            tapTab(2);
            for (int visa : new int[] {R.string.txtVisaFreeAccess, R.string.txtVisaWaiver}) {
                clickText(tabFragment().getView(), main.getString(visa));
                pages.addAll(followLinks(currentFragment(main).getView()));
                clickBack();
                assertEquals(2, shownTab());
            }
            tapTab(3);
            pages.addAll(followLinks(tabFragment().getView()));
            tapTab(4);
            pages.addAll(followLinks(tabFragment().getView()));

            // The expected total, 64, is the sum of the links on each page in visiting order.
            // Adding or removing a link on any of these pages changes it.
            assertEquals(1 + 4 + 1 + 1 + 11 + 6 + 5 + 7 + 6 + 1 + 2 + 6 + 13, pages.size());
            // A set of the same pages is smaller whenever two links open the same URL; the message
            // prints the whole list so the pair can be found.
            assertEquals("each link its own page " + pages, pages.size(), new HashSet<String>(pages).size());
            for (String page : pages)
                assertTrue(page + " in " + LANGUAGE_PATHS[language], page.contains(LANGUAGE_PATHS[language]));
        }
    }

    /** Each counted tap reaches the server once; offline, the page still opens and nothing is sent. */
    @Test
    public void eachCountedTapSendsItsHitCount_offlineThePageStillOpens() {
        main = openHome(0);
        click(main, R.id.mainCtrl_btnYoutube);
        // Read only to move on; the YouTube URL itself is checked in the language test.
        openedPage(main);
        click(main, R.id.mainCtrl_btnInfo);
        int[] buttons = {R.id.appInfoSelect_btnHomepage, R.id.appInfoSelect_btnMessageFromUs,
                R.id.appInfoSelect_btnStatusEnquiry, R.id.appInfoSelect_btnPressRelease,
                R.id.appInfoSelect_btnEServices, R.id.appInfoSelect_btnOpeningHours, R.id.appInfoSelect_btnVisaFree,
                R.id.appInfoSelect_btn1868, R.id.appInfoSelect_btnFaq};
        for (int id : buttons) {
            click(main, id);
            // Buttons that show the tabbed AppInfoFragment return to the menu through its own back
            // button. The rest open an outside page, which is read, and the menu stays in front
            // for the next button.
            if (currentFragment(main) instanceof AppInfoFragment) click(main, R.id.appInfo_btnBack);
            else openedPage(main);
        }
        // One key per click of the loop above, in the same order, starting with YouTube; each must
        // reach a count of 1.
        String[] counts = {"OT_INFO_USAGE_COUNT_YOUTUBE_URL", "OT_INFO_USAGE_COUNT_IMMD_HOMEPAGE_URL",
                "OT_INFO_USAGE_COUNT_MESSAGE_FROM_US_URL", "OT_INFO_USAGE_COUNT_STATUS_ENQUIRY_URL",
                "OT_INFO_USAGE_COUNT_PRESS_RELEASE", "OT_INFO_USAGE_COUNT_ESERVICES_URL",
                "OT_INFO_USAGE_COUNT_OFFICE_ADDRESSES_URL", "OT_INFO_USAGE_COUNT_VISA_INFORMATION_URL",
                "OT_INFO_USAGE_1868_HOTLINE_URL", "OT_INFO_USAGE_COUNT_FAQ_URL"};
        awaitHitCounts(1, counts);

        // From here on the app has no connection; the homepage count already stands at 1 from the
        // loop.
        AppTestSupport.goOffline();
        click(main, R.id.appInfoSelect_btnHomepage);
        assertEquals(main.getString(R.string.Homepage_URL_EN), openedPage(main));
        // The background work runs to its end first, so a count still on its way cannot be
        // mistaken for one that was never sent.
        AppTestSupport.finishBackgroundTasks();
        assertEquals(1, server.hitCount("OT_INFO_USAGE_COUNT_IMMD_HOMEPAGE_URL"));
    }

    /** The back button and the back key go where the code says: sub-page → its tab → Info menu → home. */
    @Test
    public void backGoesFromSubPageToItsTabThenToTheMenuThenHome() {
        // Through the Opening hours tab into the MR office sub-page; the back key must lead to tab
        // 1, not to the menu.
        openInfoSection(R.id.appInfoSelect_btnOpeningHours);
        clickText(tabFragment().getView(), main.getString(R.string.txtOfficeMR));
        assertTrue(currentFragment(main) instanceof OfficeHoursMrFragment);
        pressBackKey(main);
        assertEquals(1, shownTab());

        tapTab(2);
        clickText(tabFragment().getView(), main.getString(R.string.txtVisaWaiver));
        assertTrue(currentFragment(main) instanceof VisaWaiverFragment);
        pressBackKey(main);
        assertEquals(2, shownTab());
        // Each further press climbs one level: from the tab page to the Info menu, then from the
        // menu to home.
        pressBackKey(main);
        assertTrue(currentFragment(main) instanceof AppInfoSelectFragment);
        pressBackKey(main);
        assertTrue(currentFragment(main) instanceof MainControlFragment);
    }

    /** The drawer's Info returns to the section opened last: a sub-page, a tab opened from the menu or by a tap. */
    @Test
    public void drawerInfoReturnsToTheLastSectionOpened() {
        // Each step below leaves Info at a different place, goes home through the drawer, and
        // checks that the drawer's Info item opens that same place again.
        openInfoSection(R.id.appInfoSelect_btnOpeningHours);
        clickText(tabFragment().getView(), main.getString(R.string.txtOfficeHQ));
        openFromDrawer(main, R.string.menuHome);
        assertTrue(openFromDrawer(main, R.string.menuInformation) instanceof AppInfoOfficeHoursHqFragment);

        // Back from the HQ sub-page to tab 1, from which the visa tab is tapped.
        clickBack();
        tapTab(2);
        clickText(tabFragment().getView(), main.getString(R.string.txtVisaFreeAccess));
        openFromDrawer(main, R.string.menuHome);
        assertTrue(openFromDrawer(main, R.string.menuInformation) instanceof VisaFreeFragment);

        clickBack();
        // Reached through the menu rather than by a tab tap, to check that a tab opened from the
        // menu is remembered too.
        click(main, R.id.appInfo_btnBack);
        click(main, R.id.appInfoSelect_btn1868);
        openFromDrawer(main, R.string.menuHome);
        openFromDrawer(main, R.string.menuInformation);
        assertEquals(3, shownTab());
        assertTrue(tabFragment() instanceof AppInfo1868Fragment);

        tapTab(4);
        openFromDrawer(main, R.string.menuHome);
        openFromDrawer(main, R.string.menuInformation);
        assertEquals(4, shownTab());
        // Two taps in a row; only the last one, tab 3, is remembered.
        tapTab(1);
        tapTab(3);
        openFromDrawer(main, R.string.menuHome);
        openFromDrawer(main, R.string.menuInformation);
        assertEquals(3, shownTab());

        // Leaving the tab page for the menu makes the menu the place to return to.
        click(main, R.id.appInfo_btnBack);
        openFromDrawer(main, R.string.menuHome);
        assertTrue(openFromDrawer(main, R.string.menuInformation) instanceof AppInfoSelectFragment);
    }

    // ---- helpers ----

    /** Home → Info → the menu's button. */
    private void openInfoSection(int button) {
        // Always English; the menu is asserted before the button is clicked, so a failure points
        // at the menu step rather than at the section.
        main = openHome(0);
        click(main, R.id.mainCtrl_btnInfo);
        assertTrue(currentFragment(main) instanceof AppInfoSelectFragment);
        click(main, button);
    }

    /** The page's own back button (the one whose id ends in btnBack). */
    private void clickBack() {
        // The first shown view, in depth-first tree order, whose id name ends in btnBack.
        View back = find(currentFragment(main).getView(), "btnBack");
        assertNotNull("no back button", back);
        click(back);
    }

    /** Taps every link of a page (each view with a click listener but the back button) and returns the pages. */
    private List<String> followLinks(View page) {
        // All links are gathered before any is clicked, so opening a page cannot change the tree
        // while it is being walked. The clicks then follow depth-first order.
        List<View> links = new ArrayList<View>();
        collectLinks(page, links);
        List<String> pages = new ArrayList<String>();
        for (View link : links) {
            click(link);
            pages.add(openedPage(main));
        }
        return pages;
    }

    private void collectLinks(View v, List<View> out) {
        // A view with no id is taken without a name lookup, because View.NO_ID has no resource
        // entry name. A named view is left out only when its name ends in btnBack.
        if (v.isShown() && v.hasOnClickListeners() && (v.getId() == View.NO_ID
                || !main.getResources().getResourceEntryName(v.getId()).endsWith("btnBack")))
            out.add(v);
        // Children are walked whether or not the parent was taken, so nested clickable views are
        // each collected; children of a hidden view fail isShown.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectLinks(((ViewGroup) v).getChildAt(i), out);
    }

    private View find(View v, String idSuffix) {
        // Pre-order: the view is tested before its children, the first match ends the search, and
        // null means no shown view has that suffix.
        if (v.getId() != View.NO_ID && v.isShown()
                && main.getResources().getResourceEntryName(v.getId()).endsWith(idSuffix)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), idSuffix);
                if (found != null) return found;
            }
        return null;
    }

    private FragmentTabHost tabHost() {
        // Looked up through the activity on every call, so it reads the tab host of whichever
        // AppInfoFragment is showing now.
        return (FragmentTabHost) main.findViewById(R.id.appInfo_tabhost);
    }

    private int shownTab() {
        // Fails unless the tabbed page is current, so a tab index is never read while another
        // screen is in front.
        assertTrue(currentFragment(main) instanceof AppInfoFragment);
        return tabHost().getCurrentTab();
    }

    /** The tab strip is scrolled to the shown tab's left edge, or as far as it goes. */
    private void assertTabStripShowsTheTab() {
        ViewGroup strip = (ViewGroup) main.findViewById(R.id.appInfo_horScrollView);
        // The scroll range, which is the content width minus the strip's own width. For example,
        // 900 px of tabs in a 600 px strip gives 300, the greatest scrollX.
        int end = strip.getChildAt(0).getWidth() - strip.getWidth();
        // Zero or less would mean the tabs fit and nothing scrolls, hence the native graphics mode
        // on the swipe test.
        assertTrue(end > 0);
        // With end 300, a tab whose left edge is at 150 must scroll the strip to 150, while one at
        // 450 can only bring it to 300.
        assertEquals(Math.min(tabHost().getCurrentTabView().getLeft(), end), strip.getScrollX());
    }

    private Fragment tabFragment() {
        // FragmentTabHost adds each tab's fragment to the host fragment's child manager under the
        // tab's tag, so the current tag finds the shown tab's fragment.
        return currentFragment(main).getChildFragmentManager().findFragmentByTag(tabHost().getCurrentTabTag());
    }

    private void tapTab(int tab) {
        // Clicks the tab's indicator view in the TabWidget, as a user's tap does, rather than
        // calling setCurrentTab.
        click(tabHost().getTabWidget().getChildTabViewAt(tab));
        assertEquals(tab, shownTab());
    }

    /** A quick horizontal fling of dx pixels across the middle of the tab page. */
    private void swipe(float dx) {
        // The fling starts at the centre minus half of dx, so it is centred. For example, on a
        // 1080 px page a dx of -400 starts at 740 and ends at 340, moving leftwards.
        View content = tabHost().getTabContentView();
        AppTestSupport.swipe(main, content, content.getWidth() / 2f - dx / 2, content.getHeight() / 2f, dx, 60);
    }
}
