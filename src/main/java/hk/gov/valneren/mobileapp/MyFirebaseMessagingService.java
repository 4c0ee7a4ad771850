/*
 * Turns incoming Firebase data messages into a system notification and into per-section badge
 * counters. onMessageReceived reads the title, body and ten count fields from the data map and
 * parses each count. It posts a notification that opens StartPage, then calls updateBadgeCounts,
 * which adds the counts to totals kept in SharedPreferences, copies their sum into the menu,
 * toolbar and launcher badge counts, and sets the launcher badge. It then sends a local broadcast
 * carrying every counter, which MainControlActivity's receiver uses to redraw its badges. The
 * counters are static AppState fields shared with that activity.
 */
package hk.gov.valneren.mobileapp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Matches one or more ASCII digits and nothing else, so after trimming, "7" or " 7 " parses to
     * 7, while "", "-3" or "3.0" count as 0.
     */
    private String digitsPattern = "^[0-9]+$";

    @Override
    public void onMessageReceived( RemoteMessage remoteMessage ) {
    try {
        // Only data-only messages are handled. A message that carries a notification payload skips
        // everything below, including the badge update and the broadcast.
        if( remoteMessage.getNotification() == null ) {
            Map<String, String> data = remoteMessage.getData();
            // Each field is looked up under a key held in AppState; a key absent from the message
            // gives null.
            String title = data.get(AppState.titleKey);
            String body = data.get(AppState.bodyKey);

            String icon = data.get(AppState.iconKey);
            String homePageCount = data.get(AppState.homePageKey);
            String msgFromUsCount = data.get(AppState.msgFromUsKey);
            String onlineServiceCount = data.get(AppState.onlineServiceKey);
            String appQueryCount = data.get(AppState.appQueryKey);
            String tel1868Count = data.get(AppState.tel1868Key);
            String preArrivalCount = data.get(AppState.preArrivalKey);
            String pressReleaseCount = data.get(AppState.pressReleaseKey);
            String visaCount = data.get(AppState.visaKey);
            String officeAddressCount = data.get(AppState.officeAddressKey);
            String faqCount = data.get(AppState.faqKey);

            int nHome, nMsg, nOnline, nEnquiry, nHotline, nPress, nPreArrival, nVisa, nOffice, nFAQ;

            // A count missing from the data is null, and trim throws. A digit string too large for
            // an int makes Integer.valueOf throw. Either way the outer catch logs it, and no
            // notification, badge update or broadcast happens for that message.
            if (homePageCount.trim().matches(digitsPattern))
                nHome = Integer.valueOf(homePageCount.trim()).intValue();       //Home Page
            else nHome = 0;

            if (msgFromUsCount.trim().matches(digitsPattern))
                nMsg = Integer.valueOf(msgFromUsCount.trim()).intValue();        //Messages from Us
            else nMsg = 0;

            if (onlineServiceCount.trim().matches(digitsPattern))
                nOnline = Integer.valueOf(onlineServiceCount.trim()).intValue();     //Online Services
            else nOnline = 0;

            if (appQueryCount.trim().matches(digitsPattern))
                nEnquiry = Integer.valueOf(appQueryCount.trim()).intValue();    //Status Enquiry
            else nEnquiry = 0;

            if (tel1868Count.trim().matches(digitsPattern))
                nHotline = Integer.valueOf(tel1868Count.trim()).intValue();       //1868 Hotline
            else nHotline = 0;

            if (preArrivalCount.trim().matches(digitsPattern))
                nPreArrival = Integer.valueOf(preArrivalCount.trim()).intValue();       //Pre-Arrival Registration
            else nPreArrival = 0;

            if (pressReleaseCount.trim().matches(digitsPattern))
                nPress = Integer.valueOf(pressReleaseCount.trim()).intValue();     //Press Release
            else nPress = 0;

            if (visaCount.trim().matches(digitsPattern))
                nVisa = Integer.valueOf(visaCount.trim()).intValue();      //Visa-free
            else nVisa = 0;

            if (officeAddressCount.trim().matches(digitsPattern))
                nOffice = Integer.valueOf(officeAddressCount.trim()).intValue();    //Opening Hours
            else nOffice = 0;

            if (faqCount.trim().matches(digitsPattern))
                nFAQ = Integer.valueOf(faqCount.trim()).intValue();        //FAQ
            else nFAQ = 0;


            //Creating notification
            Intent intent = new Intent(this, StartPage.class);
            // With request code 0 and no flags, equal intents reuse the same PendingIntent, so
            // every notification opens StartPage the same way.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setContentTitle( title )
                    .setContentText( body )
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentIntent(pendingIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body));

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Each message gets its own notification id, from the time it arrives, so it replaces
            // no pending one.
            notificationBuilder.setAutoCancel( true );
            //noinspection deprecation
            notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());


            // Update the badges now
            updateBadgeCounts(nHome, nMsg, nOnline, nEnquiry, nHotline, nPreArrival, nPress, nVisa, nOffice, nFAQ);

            // Tell main menu we received the notification
            Intent broadcastIntent = new Intent();
            // Matches the filter registered in MainControlActivity.onCreate; that receiver reads
            // the two AppBar extras and ignores the rest.
            broadcastIntent.setAction("hk.gov.valneren.mobileapp.onMessageReceived");
            broadcastIntent.putExtra( "Select_Homepage_Noti_Count", AppState.homepageBadgeCount );
            broadcastIntent.putExtra( "Select_MessageFromUs_Noti_Count", AppState.messageFromUsBadgeCount);
            broadcastIntent.putExtra( "Select_EServices_Noti_Count",AppState.eServicesBadgeCount);
            broadcastIntent.putExtra("Select_StatusEnquiry_Noti_Count",AppState.statusEnquiryBadgeCount);
            broadcastIntent.putExtra("Select_1868_Noti_Count",AppState.tel1868BadgeCount);
            broadcastIntent.putExtra("Select_ForeignPAR_Noti_Count",AppState.foreignParBadgeCount);
            broadcastIntent.putExtra("Select_PressRelease_Noti_Count",AppState.pressReleaseBadgeCount);
            broadcastIntent.putExtra("Select_VisaFree_Noti_Count",AppState.visaFreeBadgeCount);
            broadcastIntent.putExtra("Select_OpeningHours_Noti_Count",AppState.openingHoursBadgeCount);
            broadcastIntent.putExtra("Select_Faq_Noti_Count",AppState.faqBadgeCount);
            broadcastIntent.putExtra( "MainCtrl_Info_Noti_Count",AppState.totalBadgeCount);
            broadcastIntent.putExtra( "AppBar_Menu_Info_Noti_Count", AppState.menuInfoBadgeCount );
            broadcastIntent.putExtra( "AppBar_Icon_Noti_Count", AppState.toolbarBadgeCount );
            // LocalBroadcastManager delivers only inside this process. If no receiver is
            // registered, nothing is redrawn now, but the counts remain in AppState and
            // SharedPreferences for onResume.
            LocalBroadcastManager.getInstance( getApplicationContext() ).sendBroadcast(broadcastIntent);
        }
        } catch (Exception ex) {
            AppUtils.logError("[FCM Service] ", ex.getMessage());
        }
    }

    /**
     * Left empty: when pending messages are dropped on the server side, their counts are never
     * added.
     */
    @Override
    public void onDeletedMessages() {
    }

    /**
     * commit writes the value to the dbNotiCount preferences file synchronously before returning.
     */
    private void saveCount( String tag, int count )
    {
        getSharedPreferences( AppState.dbNotiCount, Context.MODE_PRIVATE ).edit().putInt( tag, count ).commit();
    }

    /**
     * A tag never saved reads as 0, so the first message for a section starts from zero.
     */
    private int loadCount( String tag )
    {
        return getSharedPreferences( AppState.dbNotiCount, Context.MODE_PRIVATE ).getInt( tag, 0 );
    }

    private void updateBadgeCounts( int nHome, int nMsg, int nOnline, int nEnquiry, int nHotline, int nPreArrival, int nPress, int nVisa, int nOffice, int nFAQ )
    {

        // Counts are reloaded from SharedPreferences before each addition, so totals carry over
        // between process restarts. For example, a stored home count of 2 and nHome of 3 saves 5;
        // if every other stored count is 0 and nMsg is 1, totalBadgeCount becomes 6.
        try {
            // Load Counts
            AppState.homepageBadgeCount = loadCount( AppState.homepageNotiCount );
            AppState.messageFromUsBadgeCount = loadCount( AppState.messageFromUsNotiCount );
            AppState.eServicesBadgeCount = loadCount( AppState.eServicesNotiCount );
            AppState.statusEnquiryBadgeCount = loadCount( AppState.statusEnquiryNotiCount );
            AppState.tel1868BadgeCount = loadCount( AppState.tel1868NotiCount );
            AppState.foreignParBadgeCount = loadCount( AppState.foreignParNotiCount );
            AppState.pressReleaseBadgeCount = loadCount( AppState.pressReleaseNotiCount );
            AppState.visaFreeBadgeCount = loadCount( AppState.visaFreeNotiCount );
            AppState.openingHoursBadgeCount = loadCount( AppState.openingHoursNotiCount );
            AppState.faqBadgeCount = loadCount( AppState.faqNotiCount );

            // Update Counts
            AppState.homepageBadgeCount += nHome;
            AppState.messageFromUsBadgeCount += nMsg;
            AppState.eServicesBadgeCount += nOnline;
            AppState.statusEnquiryBadgeCount += nEnquiry;
            AppState.tel1868BadgeCount += nHotline;
            AppState.foreignParBadgeCount += nPreArrival;
            AppState.pressReleaseBadgeCount += nPress;
            AppState.visaFreeBadgeCount += nVisa;
            AppState.openingHoursBadgeCount += nOffice;
            AppState.faqBadgeCount += nFAQ;
            // Badge Count
            AppState.totalBadgeCount = AppState.homepageBadgeCount + AppState.messageFromUsBadgeCount + AppState.eServicesBadgeCount + AppState.statusEnquiryBadgeCount + AppState.tel1868BadgeCount + AppState.foreignParBadgeCount +
                    AppState.pressReleaseBadgeCount + AppState.visaFreeBadgeCount + AppState.openingHoursBadgeCount + AppState.faqBadgeCount;

            // The menu, toolbar and launcher counts are all set to the same total. Only the ten
            // section counts are saved; these three are recomputed on the next message.
            AppState.menuInfoBadgeCount = AppState.totalBadgeCount;
            AppState.toolbarBadgeCount = AppState.menuInfoBadgeCount;

            AppState.launcherBadgeCount = AppState.toolbarBadgeCount;
            // Save Counts
            saveCount( AppState.homepageNotiCount, AppState.homepageBadgeCount );
            saveCount( AppState.messageFromUsNotiCount, AppState.messageFromUsBadgeCount );
            saveCount( AppState.eServicesNotiCount, AppState.eServicesBadgeCount );
            saveCount( AppState.statusEnquiryNotiCount, AppState.statusEnquiryBadgeCount );
            saveCount( AppState.tel1868NotiCount, AppState.tel1868BadgeCount );
            saveCount( AppState.foreignParNotiCount, AppState.foreignParBadgeCount );
            saveCount( AppState.pressReleaseNotiCount, AppState.pressReleaseBadgeCount );
            saveCount( AppState.visaFreeNotiCount, AppState.visaFreeBadgeCount );
            saveCount( AppState.openingHoursNotiCount, AppState.openingHoursBadgeCount );
            saveCount( AppState.faqNotiCount, AppState.faqBadgeCount );

            // Sets the launcher icon badge here as well, so it updates even when no activity is
            // running to call refreshBadges.
            ShortcutBadger.applyCount( this, AppState.launcherBadgeCount );
        } catch (Exception ex) {
            AppUtils.logError("[FCM Service] ", ex.getMessage());
        }
    }

}
