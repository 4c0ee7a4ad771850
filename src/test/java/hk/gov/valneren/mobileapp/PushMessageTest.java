/*
 * Delivers a push data message to MyFirebaseMessagingService under Robolectric and follows what it
 * causes. The message shows a notification that opens StartPage and stores per-section counts in
 * the DBNotiCount preferences. Those counts drive the badges in the toolbar, drawer, home screen
 * and Info menu, and the total sent to the launcher through ShortcutBadger. Opening a section
 * clears only that section's count, and every total shown drops with it. setUp registers a home
 * launcher with badge receivers before the app starts, and the badge drawable's private fields are
 * read by reflection.
 */
package hk.gov.valneren.mobileapp;

import static hk.gov.valneren.mobileapp.AppTestSupport.click;
import static hk.gov.valneren.mobileapp.AppTestSupport.currentFragment;
import static hk.gov.valneren.mobileapp.AppTestSupport.idleUntil;
import static hk.gov.valneren.mobileapp.AppTestSupport.launchApp;
import static hk.gov.valneren.mobileapp.AppTestSupport.openedPage;
import static hk.gov.valneren.mobileapp.AppTestSupport.pressContinue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    /**
     * The Robolectric application; its package manager, notification manager and broadcast list
     * are all read through shadows.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        // A home screen that takes badge counts, so ShortcutBadger has a launcher to hand the total to.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.launcher";
        home.activityInfo.name = "com.example.launcher.Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        // Receivers for both badge actions are registered under the launcher's package, so the
        // count broadcast resolves whichever action is used.
        for (String action : new String[] {"android.intent.action.BADGE_COUNT_UPDATE",
                "me.leolin.shortcutbadger.BADGE_COUNT_UPDATE"}) {
            ResolveInfo receiver = new ResolveInfo();
            receiver.activityInfo = new ActivityInfo();
            receiver.activityInfo.packageName = "com.example.launcher";
            receiver.activityInfo.name = "com.example.launcher.BadgeReceiver";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), receiver);
        }
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer();
    }

    @Test
    public void aPushMessageShowsANotificationAndTheBadges_openingASectionClearsItsCount() throws Exception {
        // The first launch shows the settings page; Continue and then Start lead to the home
        // screen, where the badges are.
        final MainControlActivity main = launchApp();
        pressContinue(main, AppSettingFragment.class);
        click(main, R.id.appSetting_btnStart);
        idleUntil("the home screen", () -> currentFragment(main) instanceof MainControlFragment);

        // The push service delivers a data message: 2 for the homepage, 1 for the FAQ, none elsewhere.
        Map<String, String> data = new HashMap<String, String>();
        // Every section key is sent as 0 first, so only the two keys set below carry a count.
        for (String key : new String[] {"OT_HOME_PAGE", "OT_MSG_FROM_US", "OT_ONLINE_SERVICE", "OT_APP_QUERY",
                "OT_TEL_1868", "OT_PRE_ARRIVAL", "OT_PRESS_RELEASE", "OT_VISA", "OT_OFFICE_ADDRESS", "OT_FAQ"})
            data.put(key, "0");
        data.put("OT_HOME_PAGE", "2");
        // The surrounding spaces are trimmed on receipt, since the stored FAQ count below is 1.
        data.put("OT_FAQ", " 1 ");
        data.put("title", "Immigration news");
        data.put("body", "New office hours from Monday");
        data.put("icon", "ic_launcher");
        // The service is built and called directly, as the push service would call it; idling then
        // runs the main-thread work it left queued.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        ShadowLooper.idleMainLooper();

        // The notification, which opens the app's start page.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Immigration news", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New office hours from Monday",
                shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(StartPage.class.getName(),
                shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        // The stored counts, the toolbar, drawer and home Info badges, and the launcher count.
        SharedPreferences counts = app.getSharedPreferences("DBNotiCount", Context.MODE_PRIVATE);
        assertEquals(2, counts.getInt("HomepageNotiCount", -1));
        assertEquals(1, counts.getInt("FaqNotiCount", -1));
        // 3 is the sum of the section counts, 2 + 1, and appears on every total badge.
        assertEquals("3 shown", toolbarBadge(main));
        assertEquals("3", shownText(main.findViewById(R.id.id_menuInfo_badge)));
        assertEquals("3", shownText(main.findViewById(R.id.mainCtrl_txtBadge_btnInfo)));
        assertEquals(3, lastLauncherCount());

        // The Info menu shows each section's count; opening the homepage clears its count only.
        click(main, R.id.mainCtrl_btnInfo);
        idleUntil("the Info menu", () -> currentFragment(main) instanceof AppInfoSelectFragment);
        TextView homepageBadge = (TextView) main.findViewById(R.id.appInfo_txtBadge_btnHomepage);
        assertEquals("2", shownText(homepageBadge));
        assertEquals("1", shownText(main.findViewById(R.id.appInfo_txtBadge_btnFaq)));
        // A section with a count of 0 has its badge hidden, which reads as an empty string.
        assertEquals("", shownText(main.findViewById(R.id.appInfo_txtBadge_btnVisaFree)));
        click(main, R.id.appInfoSelect_btnHomepage);
        assertEquals(main.getString(R.string.Homepage_URL_EN), openedPage(main));
        assertEquals("", shownText(homepageBadge));
        assertEquals("1", shownText(main.findViewById(R.id.appInfo_txtBadge_btnFaq)));
        // The homepage count is stored as 0, while the FAQ's 1 stays and becomes the new total.
        assertEquals(0, counts.getInt("HomepageNotiCount", -1));
        assertEquals(1, counts.getInt("FaqNotiCount", -1));
        assertEquals("1 shown", toolbarBadge(main));
        assertEquals("1", shownText(main.findViewById(R.id.id_menuInfo_badge)));
        assertEquals(1, lastLauncherCount());

        // Tapping the notification starts the app again: the notifications are cleared, the counts stay.
        MainControlActivity again = launchApp();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertEquals("1 shown", toolbarBadge(again));

        // The instance-id service reports the token the push service keeps.
        ShadowLog.clear();
        // onTokenRefresh must log the current token under the FirebaseIDService tag; the log is
        // cleared first so only this call's lines are searched.
        Robolectric.setupService(MyFirebaseIDService.class).onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        assertTrue(ShadowLog.getLogsForTag("FirebaseIDService").stream().anyMatch(l -> l.msg.contains(token)));
    }

    /** The count a visible badge shows ("" when hidden). */
    private static String shownText(View badge) {
        // A hidden badge gives an empty string, whatever text it still holds.
        return badge.getVisibility() == View.VISIBLE ? ((TextView) badge).getText().toString() : "";
    }

    /** The toolbar's drawer-icon badge as "<text> shown|hidden". */
    private static String toolbarBadge(MainControlActivity activity) throws Exception {
        // The navigation icon must be the app's BadgeDrawable, whose text and visibility are
        // private and so are read by reflection.
        Object icon = ((Toolbar) activity.findViewById(R.id.toolbar)).getNavigationIcon();
        assertTrue(icon instanceof BadgeDrawable);
        return field(icon, "text") + ((Boolean) field(icon, "visible") ? " shown" : " hidden");
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only in BadgeDrawable itself, not in its superclasses;
        // setAccessible opens the private field for reading.
        Field f = BadgeDrawable.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The count of the last badge broadcast ShortcutBadger sent to the launcher. */
    private int lastLauncherCount() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Searched newest first, so the first broadcast carrying badge_count is the latest count;
        // -1 means none was sent.
        for (int i = sent.size() - 1; i >= 0; i--)
            if (sent.get(i).hasExtra("badge_count")) return sent.get(i).getIntExtra("badge_count", -1);
        return -1;
    }
}
