/*
 * Robolectric tests of the settings page, in first-run mode and from the drawer, and of the notice
 * pages reached from it, driving real screens against a stub server. firstRunSettings brings a new
 * install to the first-run settings page; choose opens a row's context menu, reports which item
 * was marked and clicks another, and change wraps choose with checks on the row's label. Each
 * choice is then followed into other screens: the Firebase news topic, drawer titles, the
 * waiting-time list fetched and reminder text size. setUp also resets the static reminder flag.
 */
package hk.gov.valneren.mobileapp;

import static hk.gov.valneren.mobileapp.AppTestSupport.click;
import static hk.gov.valneren.mobileapp.AppTestSupport.clickText;
import static hk.gov.valneren.mobileapp.AppTestSupport.currentFragment;
import static hk.gov.valneren.mobileapp.AppTestSupport.idleUntil;
import static hk.gov.valneren.mobileapp.AppTestSupport.launchApp;
import static hk.gov.valneren.mobileapp.AppTestSupport.openFromDrawer;
import static hk.gov.valneren.mobileapp.AppTestSupport.openedPage;
import static hk.gov.valneren.mobileapp.AppTestSupport.pressContinue;
import static hk.gov.valneren.mobileapp.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import com.google.firebase.messaging.FirebaseMessaging;
import java.util.Collections;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import stubs.server.ReplacementServer;

/** The settings page (first run, drawer) and its notice pages, through the real screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Its hit counts show which waiting-time list the app fetched.
     */
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        // Static state outlives a test, so without this reset an earlier acceptance would skip the
        // ReminderFragment the text-size test asserts.
        AppState.showCpReminder = true; // as in a new process: the waiting-time reminder not yet accepted
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer();
    }

    @Test
    public void firstRunLanguageChangesTheLabelsAndTheNewsTopic_startOpensHome() {
        final MainControlActivity main = firstRunSettings();
        assertEquals("Language (English)", text(main, R.id.appSetting_language));
        // Exactly one topic, so a language change must replace the subscription, not add one.
        assertEquals(Collections.singleton("news_android_en"), FirebaseMessaging.getInstance().getSubscribedTopics());

        // The language menu marks the current language; choosing Traditional Chinese reloads the page in it.
        assertEquals("English", choose(main, R.id.appSetting_tblHeader1_content1_lang, "Traditional Chinese"));
        // Choosing a language reloads the page, so the test waits for the label in the new
        // language.
        idleUntil("the reloaded page", () -> "語言 (繁體中文)".equals(text(main, R.id.appSetting_language)));
        assertEquals(Locale.TAIWAN, main.getBaseContext().getResources().getConfiguration().getLocales().get(0));
        assertEquals("主頁", drawerTitle(main, R.id.menuHome));
        assertEquals(Collections.singleton("news_android_tc"), FirebaseMessaging.getInstance().getSubscribedTopics());
        // The reload keeps first-run mode: Start shown, Back hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.appSetting_btnStart).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.appSetting_btnBack).getVisibility());

        // The menu itself is now in Traditional Chinese, so the item titles are matched in it.
        assertEquals("繁體中文", choose(main, R.id.appSetting_tblHeader1_content1_lang, "簡體中文"));
        idleUntil("the reloaded page", () -> "语言 (简体中文)".equals(text(main, R.id.appSetting_language)));
        assertEquals(Locale.SIMPLIFIED_CHINESE, main.getBaseContext().getResources().getConfiguration().getLocales().get(0));
        // Simplified Chinese is held as "cn", while its news topic and web path use "sc".
        assertEquals("cn", AppState.languageCode);
        assertEquals("主页", drawerTitle(main, R.id.menuHome));
        assertEquals(Collections.singleton("news_android_sc"), FirebaseMessaging.getInstance().getSubscribedTopics());

        // Start ends the first run at the home screen, in the chosen language.
        clickText(main.findViewById(R.id.flContent), "开始");
        idleUntil("the home screen", () -> currentFragment(main) instanceof MainControlFragment);
        // Start sets the init flag to 1, so the next launch goes home instead of to the settings.
        assertEquals(1, AppState.appManager.getInitFlag(AppState.preferences));

        // The next start keeps the language and its topic.
        final MainControlActivity again = launchApp();
        assertEquals(Collections.singleton("news_android_sc"), FirebaseMessaging.getInstance().getSubscribedTopics());
        clickText(again.findViewById(R.id.flContent), "继续");
        idleUntil("the home screen", () -> currentFragment(again) instanceof MainControlFragment);
        assertEquals("主页", drawerTitle(again, R.id.menuHome));

        // The privacy policy's button opens the page in that language.
        assertTrue(openFromDrawer(again, R.string.menuSet) instanceof AppSettingFragment);
        assertEquals("语言 (简体中文)", text(again, R.id.appSetting_language));
        clickText(again.findViewById(R.id.flContent), again.getString(R.string.txtPrivacyPolicy));
        clickText(again.findViewById(R.id.flContent), again.getString(R.string.txtViewOnline));
        // The privacy page's address follows the stored language.
        assertEquals("https://www.portal.example/sc/privacypolicy.html", openedPage(again));
    }

    @Test
    public void theChosenProfileIsTheWaitingTimesProfile() {
        final MainControlActivity main = firstRunSettings();
        // The profile row must read Resident before and Visitor after.
        change(main, R.id.appSetting_profile, R.id.appSetting_tblHeader1_content2_profile, "Traveller type", "Resident",
                "Visitor");
        // Choosing Visitor again returns Visitor as marked, confirming the choice was stored.
        assertEquals("Visitor", choose(main, R.id.appSetting_tblHeader1_content2_profile, "Visitor"));

        // The waiting times open with the visitor's list from the server.
        openFromDrawer(main, R.string.menuCPInfo);
        clickText(main.findViewById(R.id.flContent), main.getString(R.string.txtContinue));
        // Waits for the visitor list to be fetched; the resident list must never be requested.
        idleUntil("the waiting times", () -> currentFragment(main) instanceof CpWaitingTimeFragment
                && server.hitCount("/waitingTimeVisitor.json") > 0);
        assertEquals(0, server.hitCount("/waitingTimeResident.json"));
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        assertEquals("Control Point Waiting Time - Visitor", toolbar.getTitle().toString());
    }

    @Test
    public void theChosenTextSizeStylesTheReminder() {
        final MainControlActivity main = firstRunSettings();
        // The label moves from Medium to Large before the reminder is opened.
        change(main, R.id.appSetting_textSize, R.id.appSetting_tblHeader1_content4_textSize, "Text size", "Medium", "Large");

        openFromDrawer(main, R.string.menuCPInfo);
        assertTrue(currentFragment(main) instanceof ReminderFragment);
        // Large gives 20sp on the reminder; Small, chosen below, gives 14sp.
        assertEquals(20f, textSizeSp(main, R.id.cpWaitTimeReminder_txtView_Reminder), 0.01f);

        openFromDrawer(main, R.string.menuSet);
        assertEquals("Large", choose(main, R.id.appSetting_tblHeader1_content4_textSize, "Small"));
        openFromDrawer(main, R.string.menuCPInfo);
        assertEquals(14f, textSizeSp(main, R.id.cpWaitTimeReminder_txtView_Reminder), 0.01f);
    }

    @Test
    public void noticePages_backAndDrawerReturnWhereTheCodeSays() {
        final MainControlActivity main = firstRunSettings();
        // First run: Back (the key) also ends at home; later the home's Setting shows Back, not Start.
        pressBack(main);
        idleUntil("the home screen", () -> currentFragment(main) instanceof MainControlFragment);
        click(main, R.id.mainCtrl_btnSetting);
        assertTrue(currentFragment(main) instanceof AppSettingFragment);
        // Opened from home, the settings show Back and hide Start.
        assertEquals(View.VISIBLE, main.findViewById(R.id.appSetting_btnBack).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.appSetting_btnStart).getVisibility());
        View flContent = main.findViewById(R.id.flContent);

        // About: the version (no environment suffix in DEV); its Back returns to the settings.
        clickText(flContent, "About");
        assertTrue(currentFragment(main) instanceof AppAboutFragment);
        // The version shows with no environment suffix in this build.
        assertEquals("Version 1.3.7", text(main, R.id.appNotices_txtView_Version));
        click(main, R.id.appNotices_btnBack);
        assertTrue(currentFragment(main) instanceof AppSettingFragment);

        // Disclaimer: the back key returns to the settings.
        clickText(flContent, "Disclaimer");
        assertTrue(currentFragment(main) instanceof DisclaimerFragment);
        assertNotNull(AppTestSupport.findText(flContent, main.getString(R.string.txtDisclaimerBody)));
        pressBack(main);
        assertTrue(currentFragment(main) instanceof AppSettingFragment);

        // Privacy policy: its button opens the web page of the current language.
        clickText(flContent, "Privacy policy");
        assertTrue(currentFragment(main) instanceof PrivacyPolicyFragment);
        clickText(flContent, main.getString(R.string.txtViewOnline));
        // The default language's page, unlike the Simplified Chinese one in the first test.
        assertEquals("https://www.portal.example/en/privacypolicy.html", openedPage(main));

        // Copyright, then elsewhere: the drawer's Setting returns to the last settings page.
        click(main, R.id.appNotices_btnBack);
        clickText(flContent, "Copyright notice");
        assertTrue(currentFragment(main) instanceof CopyrightFragment);
        assertTrue(openFromDrawer(main, R.string.menuHome) instanceof MainControlFragment);
        assertTrue(openFromDrawer(main, R.string.menuSet) instanceof CopyrightFragment);
        click(main, R.id.appNotices_btnBack);
        assertTrue(openFromDrawer(main, R.string.menuHome) instanceof MainControlFragment);
        assertTrue(openFromDrawer(main, R.string.menuSet) instanceof AppSettingFragment);

        // Back on the settings page leads home.
        click(main, R.id.appSetting_btnBack);
        assertTrue(currentFragment(main) instanceof MainControlFragment);
    }

    /** A new install: the splash, the start reminder's Continue, then the first-run settings page. */
    private static MainControlActivity firstRunSettings() {
        final MainControlActivity main = launchApp();
        pressContinue(main, AppSettingFragment.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.appSetting_btnStart).getVisibility());
        return main;
    }

    /** Taps a settings row, picks item from its context menu; returns the item the menu had marked. */
    private static String choose(MainControlActivity main, int row, String item) {
        main.findViewById(row).performClick();
        // Idles so the context menu is shown before it is read.
        ShadowLooper.idleMainLooper();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        ListAdapter items = menu.getListView().getAdapter();
        String marked = null;
        int chosen = -1;
        for (int i = 0; i < items.getCount(); i++) {
            MenuItem m = (MenuItem) items.getItem(i);
            if (m.isCheckable() && m.isChecked()) marked = m.getTitle().toString();
            if (item.contentEquals(m.getTitle())) chosen = i;
        }
        assertTrue("no item " + item, chosen >= 0);
        // Clicks by index in the menu's list, then idles so the choice takes effect.
        shadowOf(menu).clickOnItem(chosen);
        ShadowLooper.idleMainLooper();
        return marked;
    }

    /** Picks to in the row's menu, which marked from; the label reads "name (from)" before and "name (to)" after. */
    private static void change(MainControlActivity main, int label, int row, String name, String from, String to) {
        assertEquals(name + " (" + from + ")", text(main, label));
        assertEquals(from, choose(main, row, to));
        assertEquals(name + " (" + to + ")", text(main, label));
    }

    private static float textSizeSp(MainControlActivity main, int id) {
        // Converts pixels to sp by dividing by scaledDensity; for example, 40 px at a
        // scaledDensity of 2 gives 20sp.
        return ((TextView) main.findViewById(id)).getTextSize() / main.getResources().getDisplayMetrics().scaledDensity;
    }

    private static String drawerTitle(MainControlActivity main, int item) {
        // Reads a drawer item's title, which follows the app's language.
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item).getTitle().toString();
    }

    private static void pressBack(MainControlActivity main) {
        // Sends down then up to the current fragment's root view, so a listener there sees a full
        // back press; then idles for the resulting navigation.
        View focused = currentFragment(main).getView();
        focused.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        focused.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }
}
