/*
 * Builds the information menu. onCreateView inflates the layout, looks up its buttons and badge
 * labels, and gives each section button a click handler. That handler clears the section's unread
 * counter, refreshes the badges, sends a usage hit when the network is up, and then opens either a
 * language-specific web page or a tab fragment. Badge numbers live in static AppState fields that
 * loadCounters, a local broadcast receiver and the reset calls change; updateBadges copies them to
 * the labels and the launcher icon. Outside the prototype environment, the Foreign PAR button
 * instead goes through checkServiceStatus, which hands a StatusTask this fragment as its callback;
 * onStatusCheckStart clears the cancelled flag and shows the progress dialog, and the reply
 * handlers choose between an alert and the disclaimer screen. The receiver registered in
 * onCreateView is unregistered in onDestroy, so those two calls must stay paired on the same
 * context.
 */
package hk.gov.valneren.mobileapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Menu screen that opens each information section, shows a per-button badge count and, for the
 * Foreign PAR entry, checks the server status before opening it. Server replies come back through
 * onResult and onError.
 */
public class AppInfoSelectFragment extends BaseFragment implements ErrorCallback<String>{

    /**
     * Tap targets assigned in onCreateView and given their click listeners there, so they are null
     * until that method has run.
     */
    ImageView backButton,
        homepageButton,
        messageFromUsButton,
        eServicesButton,
        statusEnquiryButton,
        openingHoursButton,
        visaFreeButton,
        hotline1868Button,
        faqButton,
        pressReleaseButton,
        foreignParButton;

    /**
     * Count labels read by updateBadges, which dereferences every one of them, so updateBadges
     * must not run before onCreateView has assigned them. foreignParText is the Foreign PAR title
     * label, not a count.
     */
    TextView homepageBadge,
        messageFromUsBadge,
        eServicesBadge,
        statusEnquiryBadge,
        hotline1868Badge,
        foreignParBadge,
        pressReleaseBadge,
        visaFreeBadge,
        openingHoursBadge,
        faqBadge,
    foreignParText;

    /**
     * Created in onCreateView and shown by onStatusCheckStart. It is dismissed by its own Cancel
     * button, by the finally block of onResult and by onPause.
     */
    ProgressDialog progressDialog;
    /**
     * One builder reused by onError for every error alert it shows.
     */
    AlertDialog.Builder alertBuilder;

    private String messagingEventAction = "com.google.firebase.MESSAGING_EVENT";
    /**
     * Set by the progress dialog's Cancel button and cleared in onStatusCheckStart. While true, replies
     * from the pending request show no alerts and do not navigate.
     */
    boolean cancelled = false;

    // UI
    View contentView;
    /**
     * Kept in a field because unregisterReceiver in onDestroy needs the same instance that
     * onCreateView registered.
     */
    private BroadcastReceiver badgeReceiver;

    /**
     * Set in onAttach and cleared in onDetach; the interface declares no methods, so nothing is
     * called on it here.
     */
    private OnFragmentInteractionListener listener;

    /**
     * Starts the status request for the Foreign PAR entry. AppState.serviceStatusUuid is stored first so that
     * onResult can match it against the id the server echoes back.
     */
    private void checkServiceStatus() {
        try
        {
            // The endpoint comes from AppUtils for the current activity, so a failure there lands
            // in the catch below before any request is made.
            String serviceStatusUrl = AppUtils.getServiceStatusUrl(getActivity());
            // The timestamp is also kept on its own in AppState, separate from the combined id
            // built on the next line.
            AppState.uuidTimestamp = Long.toString(System.currentTimeMillis());
            // Built as "android_" + uuidTimestamp + "_" + a second clock read. With a clock of 5000 ms
            // this gives "android_5000_5000", or "android_5000_5001" if the clock ticks between
            // the two reads.
            AppState.serviceStatusUuid = "android" + "_" + AppState.uuidTimestamp + "_" + Long.toString(System.currentTimeMillis());
            AppUtils.logInfo("ServiceStatusUUID", AppState.serviceStatusUuid);
            // The request body is a JSON object of two pairs, "uuid" mapped to the id just built
            // and AppState.serviceIdKey mapped to AppState.appFpsimEnqName, sent as its string
            // form.
            String parameters = AppUtils.buildJsonTwoPairs("uuid",AppState.serviceStatusUuid,AppState.serviceIdKey,AppState.appFpsimEnqName).toString();
            // The task gets this fragment as its callback, and execute passes the URL first and
            // the JSON body second, in that order.
            StatusTask task = new StatusTask(getActivity(), this);
            task.execute(serviceStatusUrl, parameters);
        }
        catch (Exception e) {
            // A failure here is only printed and logged. No dialog is shown, so the tap appears to
            // do nothing.
            e.printStackTrace();
            AppUtils.logError("LOG", e.getMessage());
        }
    }

    /**
     * Copies the static counts to the ten labels. A label is VISIBLE only when its count is above
     * zero and GONE otherwise, but its text is set either way: a count of 3 shows "3", and a count
     * of 0 hides the label while it still holds "0". The launcher icon then gets
     * AppState.totalBadgeCount as stored. That total is not summed from the ten counts here, and
     * the broadcast receiver below does not set it.
     */
    private void updateBadges() {
        // Homepage badge
        if (AppState.homepageBadgeCount > 0) {
            homepageBadge.setVisibility(View.VISIBLE);
        } else {
            homepageBadge.setVisibility(View.GONE);
        }

        homepageBadge.setText(String.valueOf(AppState.homepageBadgeCount));

        // Message From US badge
        if (AppState.messageFromUsBadgeCount > 0) {
            messageFromUsBadge.setVisibility(View.VISIBLE);
        } else {
            messageFromUsBadge.setVisibility(View.GONE);
        }

        messageFromUsBadge.setText(String.valueOf(AppState.messageFromUsBadgeCount));

        // e-Services badge
        if (AppState.eServicesBadgeCount > 0) {
            eServicesBadge.setVisibility(View.VISIBLE);
        } else {
            eServicesBadge.setVisibility(View.GONE);
        }

        eServicesBadge.setText(String.valueOf(AppState.eServicesBadgeCount));

        // Status Enquiry badge
        if (AppState.statusEnquiryBadgeCount > 0) {
            statusEnquiryBadge.setVisibility(View.VISIBLE);
        } else {
            statusEnquiryBadge.setVisibility(View.GONE);
        }

        statusEnquiryBadge.setText(String.valueOf(AppState.statusEnquiryBadgeCount));

        // 1868 Hotline badge
        if (AppState.tel1868BadgeCount > 0) {
            hotline1868Badge.setVisibility(View.VISIBLE);
        } else {
            hotline1868Badge.setVisibility(View.GONE);
        }

        hotline1868Badge.setText(String.valueOf(AppState.tel1868BadgeCount));

        // Foreign PAR badge
        if (AppState.foreignParBadgeCount > 0) {
            foreignParBadge.setVisibility(View.VISIBLE);
        } else {
            foreignParBadge.setVisibility(View.GONE);
        }

        foreignParBadge.setText(String.valueOf(AppState.foreignParBadgeCount));

        // Press Release badge
        if (AppState.pressReleaseBadgeCount > 0) {
            pressReleaseBadge.setVisibility(View.VISIBLE);
        } else {
            pressReleaseBadge.setVisibility(View.GONE);
        }

        pressReleaseBadge.setText(String.valueOf(AppState.pressReleaseBadgeCount));

        // Visa-free badge
        if (AppState.visaFreeBadgeCount > 0) {
            visaFreeBadge.setVisibility(View.VISIBLE);
        } else {
            visaFreeBadge.setVisibility(View.GONE);
        }

        visaFreeBadge.setText(String.valueOf(AppState.visaFreeBadgeCount));

        // Opening hours badge
        if (AppState.openingHoursBadgeCount > 0) {
            openingHoursBadge.setVisibility(View.VISIBLE);
        } else {
            openingHoursBadge.setVisibility(View.GONE);
        }

        openingHoursBadge.setText(String.valueOf(AppState.openingHoursBadgeCount));

        // Faq badge
        if (AppState.faqBadgeCount > 0) {
            faqBadge.setVisibility(View.VISIBLE);
        } else {
            faqBadge.setVisibility(View.GONE);
        }

        faqBadge.setText(String.valueOf(AppState.faqBadgeCount));

        //total badge
        me.leolin.shortcutbadger.ShortcutBadger.applyCount(getActivity(), AppState.totalBadgeCount);
    }

    /**
     * Reads only from contentView, so it must run after the layout has been inflated. It also
     * resets AppState.hitCountPending each time the view is created.
     */
    private void setupViews() {
        getActivity().setTitle(getString(R.string.activity_title));

        // The root view of this layout is published through a static field that outlives the
        // fragment's view.
        AppState.currentView = contentView.findViewById(R.id.RootView);
        // AppState.currentView keeps a static reference to this layout. onDestroy() clears its background
        // again.
        AppState.currentView.setBackgroundDrawable(AppState.defaultDrawable);

        TextView visaFreeText = (TextView) contentView.findViewById(R.id.appInfoSelect_txtVisaFree);
        // A newline is appended to the visa-free label's text. Because setupViews runs once per
        // freshly inflated layout, the newline is added once: layout text "Visa" becomes "Visa\n".
        String value = visaFreeText.getText() + "\n";
        visaFreeText.setText(value);

        TextView pressRelText =(TextView) contentView.findViewById(R.id.appInfoSelect_txtPressRelease);
        pressRelText.setGravity(Gravity.CENTER);

        // The display width and the three labels looked up below are kept only in local variables.
        Display display = getActivity().getWindowManager().getDefaultDisplay();

        int width = display.getWidth();  // deprecated

        TextView openingHoursView= (TextView) contentView.findViewById(R.id.appInfoSelect_txtOpeningHours);

        TextView statusEnquiryView= (TextView) contentView.findViewById(R.id.appInfoSelect_txtStatusEnquiry);

        TextView faqView= (TextView) contentView.findViewById(R.id.appInfoSelect_txtFaq);

        AppState.hitCountPending = false;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the returned view is added to the container by the
        // fragment framework, not here.
        contentView = inflater.inflate(R.layout.app_info_select, container, false);

        // All setup shares one try block. If any step throws, the later steps are skipped, for
        // example listeners are not attached, but the partly set-up contentView is still returned.
        try {
            // Runs before the button lookups; it depends only on contentView.
            setupViews();

            backButton = (ImageView) contentView.findViewById(R.id.appInfoSelect_btnBack);
            homepageButton = (ImageView) contentView.findViewById(R.id.appInfoSelect_btnHomepage);
            messageFromUsButton = (ImageView) contentView.findViewById(R.id.appInfoSelect_btnMessageFromUs);
            eServicesButton = (ImageView) contentView.findViewById(R.id.appInfoSelect_btnEServices);
            statusEnquiryButton = (ImageView) contentView.findViewById(R.id.appInfoSelect_btnStatusEnquiry);
            openingHoursButton = (ImageView) contentView.findViewById(R.id.appInfoSelect_btnOpeningHours);
            visaFreeButton = (ImageView) contentView.findViewById(R.id.appInfoSelect_btnVisaFree);
            hotline1868Button = (ImageView) contentView.findViewById(R.id.appInfoSelect_btn1868);
            faqButton = (ImageView) contentView.findViewById(R.id.appInfoSelect_btnFaq);
            pressReleaseButton = (ImageView) contentView.findViewById(R.id.appInfoSelect_btnPressRelease);
            foreignParButton = (ImageView) contentView.findViewById(R.id.appInfoSelect_btnForeignPAR);


            homepageBadge = (TextView) contentView.findViewById(R.id.appInfo_txtBadge_btnHomepage);
            messageFromUsBadge = (TextView) contentView.findViewById(R.id.appInfo_txtBadge_MessageFromUs);
            eServicesBadge = (TextView) contentView.findViewById(R.id.appInfo_txtBadge_btnEServices);
            statusEnquiryBadge = (TextView) contentView.findViewById(R.id.appInfo_txtBadge_btnStatusEnquiry);
            hotline1868Badge = (TextView) contentView.findViewById(R.id.appInfo_txtBadge_btn1868);
            foreignParBadge = (TextView) contentView.findViewById(R.id.appInfo_txtBadge_btnForeignPAR);
            pressReleaseBadge = (TextView) contentView.findViewById(R.id.appInfo_txtBadge_btnPressRelease);
            visaFreeBadge = (TextView) contentView.findViewById(R.id.appInfo_txtBadge_btnVisaFree);
            openingHoursBadge = (TextView) contentView.findViewById(R.id.appInfo_txtBadge_btnOpeningHours);
            faqBadge = (TextView) contentView.findViewById(R.id.appInfo_txtBadge_btnFaq);

            foreignParText = (TextView) contentView.findViewById(R.id.appInfoSelect_txtForeignPAR);
            // Chooses the title text. A parDisplayType of "F", compared without case, gives the
            // foreign title. Null, empty or any other value gives the Indian title. For example,
            // "f" selects foreign and "X" selects Indian.
            if (!(AppState.parDisplayType == null) && AppState.parDisplayType.length() > 0)
            {
                if (AppState.parDisplayType.equalsIgnoreCase("F"))
                    foreignParText.setText(getResources().getString(R.string.txtAppInfoTitleForeignPAR));
                else
                    foreignParText.setText(getResources().getString(R.string.txtAppInfoTitleIndianPAR));
            }
            else
                foreignParText.setText(getResources().getString(R.string.txtAppInfoTitleIndianPAR));

            // The dialog is not cancelable, so back or an outside tap cannot close it. Only the
            // Cancel button added further down, or code, dismisses it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.txtDownloading));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            alertBuilder = new AlertDialog.Builder(getActivity());

            // Each broadcast overwrites all ten static counts, and any extra that is missing
            // becomes 0. A broadcast carrying only Select_Faq_Noti_Count=2 sets the FAQ count to 2
            // and the other nine to 0, then refreshes the labels.
            badgeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    AppState.homepageBadgeCount = intent.getIntExtra("Select_Homepage_Noti_Count", 0);
                    AppState.messageFromUsBadgeCount = intent.getIntExtra("Select_MessageFromUs_Noti_Count", 0);
                    AppState.eServicesBadgeCount = intent.getIntExtra("Select_EServices_Noti_Count",0);
                    AppState.statusEnquiryBadgeCount = intent.getIntExtra("Select_StatusEnquiry_Noti_Count", 0);
                    AppState.tel1868BadgeCount = intent.getIntExtra("Select_1868_Noti_Count", 0);
                    AppState.foreignParBadgeCount = intent.getIntExtra("Select_ForeignPAR_Noti_Count", 0);
                    AppState.pressReleaseBadgeCount = intent.getIntExtra("Select_PressRelease_Noti_Count", 0);
                    AppState.visaFreeBadgeCount = intent.getIntExtra("Select_VisaFree_Noti_Count", 0);
                    AppState.openingHoursBadgeCount = intent.getIntExtra("Select_OpeningHours_Noti_Count", 0);
                    AppState.faqBadgeCount = intent.getIntExtra("Select_Faq_Noti_Count", 0);
                    updateBadges();
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            // Only broadcasts with exactly this action string reach the receiver.
            intentFilter.addAction("hk.gov.valneren.mobileapp.onMessageReceived");
            // Registered on the application context; onDestroy() unregisters it on the same context.
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(badgeReceiver,intentFilter);

            // Fills the static counts from storage so the first updateBadges call below shows
            // stored values rather than whatever the fields held before.
            AppState.appManager.loadCounters();

            updateBadges();

            // Back button
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaves this menu for the main control screen; the back key handler in
                    // onResume does the same.
                    replaceFragment(AppState.appManager.newMainControlFragment());
                }
            });

            // Homepage button
            homepageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resetting before updateBadges hides this button's badge at once, before the
                    // page opens.
                    AppState.appManager.resetHomepageCounter();

                    updateBadges();

                    String pageUrl;

                    // The hit-count request is sent only when AppState.appManager.isNetworkAvailable() is true. The
                    // page opens either way.
                    if (AppState.appManager.isNetworkAvailable()) {
                        // The usage-count URL is a string resource, one per section.
                        String strUrl = getResources().getString(R.string.OT_INFO_USAGE_COUNT_IMMD_HOMEPAGE_URL);

                        // The hit request is started and not awaited; its outcome does not affect
                        // the page opened below.
                        HitCountTask hitCountTask = new HitCountTask(getContext());
                        hitCountTask.execute(strUrl);
                    }

                    // Pick the page for the current language setting
                    if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 0)
                        pageUrl = getResources().getString(R.string.Homepage_URL_EN);
                    else if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 1)
                        pageUrl = getResources().getString(R.string.Homepage_URL_ZH);
                    else
                        pageUrl = getResources().getString(R.string.Homepage_URL_CN);

                    // Opens the URL chosen for the current language.
                    showPage(pageUrl);
                }
            });

            // Message From Us button
            messageFromUsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppState.appManager.resetMessageFromUsCounter();

                    updateBadges();

                    String pageUrl;

                    // As with the homepage, the hit request depends on the network check, and the
                    // page opens regardless.
                    if (AppState.appManager.isNetworkAvailable()) {
                        String strUrl = getResources().getString(R.string.OT_INFO_USAGE_COUNT_MESSAGE_FROM_US_URL);

                        HitCountTask hitCountTask = new HitCountTask(getContext());
                        hitCountTask.execute(strUrl);
                    }

                    // Language setting 0 selects EN and 1 selects ZH; any other value falls
                    // through to CN. For example, 2 gives MessageForUs_URL_CN. The setting is read
                    // again for the second test.
                    if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 0)
                        pageUrl = getResources().getString(R.string.MessageForUs_URL_EN);
                    else if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 1)
                        pageUrl = getResources().getString(R.string.MessageForUs_URL_ZH);
                    else
                        pageUrl = getResources().getString(R.string.MessageForUs_URL_CN);

                    showPage(pageUrl);

                }
            });

            // eServices button
            eServicesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppState.appManager.resetEServicesCounter();

                    updateBadges();

                    // Sends the usage hit only when online; the tab fragment below opens in either
                    // case.
                    if (AppState.appManager.isNetworkAvailable()) {
                        String strUrl = getResources().getString(R.string.OT_INFO_USAGE_COUNT_ESERVICES_URL);

                        HitCountTask hitCountTask = new HitCountTask(getContext());
                        hitCountTask.execute(strUrl);
                    }

                    // AppState.currentInfoPage is set before the fragment is replaced. onCreate resets it
                    // to 0.
                    AppState.currentInfoPage = 1;
                    // This pairs info page number 1 with tab index 0. Each tab button pairs its
                    // own page number with a tab index: 1/0, 2/1, 9/2, 12/3 and 13/4.
                    replaceFragment(AppState.appManager.newTabFragment(0));
                }
            });

            // Status Enquiry button
            statusEnquiryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppState.appManager.resetStatusEnquiryCounter();

                    updateBadges();

                    String pageUrl;

                    if (AppState.appManager.isNetworkAvailable()) {
                        String strUrl = getResources().getString(R.string.OT_INFO_USAGE_COUNT_STATUS_ENQUIRY_URL);

                        HitCountTask hitCountTask = new HitCountTask(getContext());
                        hitCountTask.execute(strUrl);
                    }

                    // The same language rule applies: 0 is EN, 1 is ZH and anything else is CN.
                    if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 0)
                        pageUrl = getResources().getString(R.string.StatusEnquiry_URL_EN);
                    else if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 1)
                        pageUrl = getResources().getString(R.string.StatusEnquiry_URL_ZH);
                    else
                        pageUrl = getResources().getString(R.string.StatusEnquiry_URL_CN);

                    showPage(pageUrl);

                }
            });

            // Opening Hours button
            openingHoursButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppState.appManager.resetOpeningHoursCounter();

                    updateBadges();

                    if (AppState.appManager.isNetworkAvailable()) {
                        // This button sends the hit to the
                        // OT_INFO_USAGE_COUNT_OFFICE_ADDRESSES_URL resource.
                        String strUrl =  getResources().getString(R.string.OT_INFO_USAGE_COUNT_OFFICE_ADDRESSES_URL);

                        HitCountTask hitCountTask = new HitCountTask(getContext());
                        hitCountTask.execute(strUrl);
                    }

                    // The page number is stored in static state before replacing, so the new
                    // fragment can read it when it is created.
                    AppState.currentInfoPage = 2;
                    replaceFragment(AppState.appManager.newTabFragment(1));
                }
            });

            // Visa-free button
            visaFreeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppState.appManager.resetVisaFreeCounter();

                    updateBadges();

                    if (AppState.appManager.isNetworkAvailable()) {
                        String strUrl = getResources().getString(R.string.OT_INFO_USAGE_COUNT_VISA_INFORMATION_URL);

                        HitCountTask hitCountTask = new HitCountTask(getContext());
                        hitCountTask.execute(strUrl);
                    }

                    // The page number 9 and tab index 2 are set together; changing one without the
                    // other mismatches them.
                    AppState.currentInfoPage = 9;
                    replaceFragment(AppState.appManager.newTabFragment(2));
                }
            });

            // 1868 hotline button
            hotline1868Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppState.appManager.resetTel1868Counter();

                    updateBadges();

                    if (AppState.appManager.isNetworkAvailable()) {
                        String strUrl = getResources().getString(R.string.OT_INFO_USAGE_1868_HOTLINE_URL);

                        HitCountTask hitCountTask = new HitCountTask(getContext());
                        hitCountTask.execute(strUrl);
                    }

                    // The page number 12 goes with tab index 3.
                    AppState.currentInfoPage = 12;
                    replaceFragment(AppState.appManager.newTabFragment(3));
                }
            });

            // FAQ button
            faqButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppState.appManager.resetFaqCounter();

                    updateBadges();

                    if (AppState.appManager.isNetworkAvailable()) {
                        String strUrl = getResources().getString(R.string.OT_INFO_USAGE_COUNT_FAQ_URL);

                        HitCountTask hitCountTask = new HitCountTask(getContext());
                        hitCountTask.execute(strUrl);
                    }

                    // The page number 13 goes with tab index 4.
                    AppState.currentInfoPage = 13;
                    replaceFragment(AppState.appManager.newTabFragment(4));
                }
            });

            // Press Release button
            pressReleaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppState.appManager.resetPressReleaseCounter();

                    updateBadges();

                    if (AppState.appManager.isNetworkAvailable()) {
                        // The press release hit uses the OT_INFO_USAGE_COUNT_PRESS_RELEASE
                        // resource, and the page URL is chosen by language below.
                        String strUrl = getResources().getString(R.string.OT_INFO_USAGE_COUNT_PRESS_RELEASE);

                        HitCountTask hitCountTask = new HitCountTask(getContext());
                        hitCountTask.execute(strUrl);
                    }

                    String pageUrl;

                    // Setting 0 gives the EN press release page, 1 gives ZH, and any other value
                    // gives CN.
                    if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 0)
                        pageUrl = getResources().getString(R.string.PRESS_RELEASE_URL_EN);
                    else if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 1)
                        pageUrl = getResources().getString(R.string.PRESS_RELEASE_URL_ZH);
                    else
                        pageUrl = getResources().getString(R.string.PRESS_RELEASE_URL_CN);

                    showPage(pageUrl);
                }
            });

            // Foreign PAR button
            foreignParButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The counter is reset and the badges are refreshed before either branch
                    // below, so the badge clears even when the tap is then ignored.
                    AppState.appManager.resetForeignParCounter();

                    updateBadges();

                    // In the prototype environment the hit request and status check are skipped,
                    // and the disclaimer opens directly.
                    if (AppState.currentEnvironment == AppUtils.Environment.PROTOTYPE) {
                        replaceFragment(AppState.appManager.newParDisclaimerFragment());
                        return;
                    }

                    // While the progress dialog is up, a status check is already in flight, so a
                    // repeated tap sends neither a hit nor a second request.
                    if (!progressDialog.isShowing()) {
                        if (AppState.appManager.isNetworkAvailable()) {
                            String strUrl = getResources().getString(R.string.OT_INFO_USAGE_COUNT_FOREIGN_PAR);

                            HitCountTask hitCountTask = new HitCountTask(getContext());
                            hitCountTask.execute(strUrl);
                        }
                        // Without the same isNetworkAvailable() condition, the request is not made and a
                        // server-unavailable alert is shown instead.
                        if(AppState.appManager.isNetworkAvailable())
                            checkServiceStatus();
                        else
                            AppUtils.showMessageDialog(getActivity(), getResources().getString(R.string.errMsgServerNA));
                    }

                }
            });

            // The Cancel button does not stop the StatusTask. Its reply still reaches onResult or
            // onError, where the cancelled flag suppresses alerts and navigation.
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.txtDownloadCancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancelled = true;
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });

        } catch (Exception e) {
            // Setup errors are only logged; the screen is still returned in whatever state it
            // reached.
            e.printStackTrace();
            AppUtils.logError("InfoSelect", e.getMessage());
        }


        // Returned even when setup threw partway.
        return contentView;
    }

    @Override
    public void onAttach(Context context) {
        // The host activity must implement OnFragmentInteractionListener. Otherwise attaching
        // throws a RuntimeException naming the context.
        super.onAttach(context);

        if (context instanceof OnFragmentInteractionListener){
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments bundle is fetched but not used.
        getArguments();

        // Each new instance starts with page 0; the tab buttons set their own number before
        // replacing this fragment.
        AppState.currentInfoPage = 0;
    }

    /**
     * Has no methods; it serves only as the type that onAttach requires the host to have.
     */
    public interface OnFragmentInteractionListener {

    }

    /**
     * Handles the status reply. A non-OK or missing error-code label gives MA9201, and a uuid that
     * differs from the stored one gives MA9401. Code E1001 with a suspend status shows the urgent,
     * scheduled or MA9999 text. E1001 with a busy status, or code E1002 or E9999, shows the busy
     * text with the code. E1001 with any other status shows nothing. Any other code opens the
     * disclaimer only when the status is normal and no cancel happened. Alerts are suppressed
     * while cancelled is true.
     */
    @Override
    public void onResult(JSONArray data) {
        try

        {
            // The reply object is read from position 1 of the array; position 0 is not used here.
            // A shorter array throws JSONException, which is only logged.
            JSONObject jsonObject = (JSONObject) data.get(1);
            // Starts as the raw reply text; each branch that shows or logs it assigns its own
            // message first.
            String  objStr =  jsonObject.toString();
            // Both the presence of the label and its case-insensitive match with
            // AppState.httpOkStatus are required to go on.
            if(jsonObject.has(AppState.errorCodeLabel) && jsonObject.getString(AppState.errorCodeLabel).equalsIgnoreCase(AppState.httpOkStatus))
            {
                String responseUuid = (String)jsonObject.get(AppState.uuidKey);
                // Rejects replies to an earlier request, because checkServiceStatus overwrites
                // serviceStatusUuid on each check. For example, the user taps at 5000 ms, cancels,
                // then taps again at 9000 ms. The first reply carries "android_5000_5000", which
                // differs from the stored "android_9000_9000", so it gives the MA9401 busy message
                // unless cancelled is set.
                if(!responseUuid.equalsIgnoreCase(AppState.serviceStatusUuid))
                {
                    objStr = AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY, AppUtils.ErrorCode.MA9401);
                    AppUtils.logError("AppInfoSelect", objStr);
                    if (!cancelled)
                        AppUtils.showMessageDialog(getActivity(), objStr);
                }
                else
                {
                    // A missing key throws JSONException, which is logged by the catch below. Only
                    // the dialog dismissal in finally is visible to the user.
                    String errorCode = (String) jsonObject.get(AppState.errorCodeKey);
                    //Checking error code
                    if(errorCode.equalsIgnoreCase(AppState.errorE1001))
                    {
                        String serviceStatusObj = (String) jsonObject.get(AppState.serviceStatusKey);
                        // Both times default to 0 and are replaced only in the scheduled branch.
                        long startTime = 0;
                        long endTime = 0;
                        //Checking system status
                        if(serviceStatusObj.equalsIgnoreCase(AppState.suspendStatus))
                        {
                            // A suspend reply must carry a maintenance-info object with a type;
                            // without them JSONException is thrown and only logged.
                            JSONObject maintenanceInfObj = jsonObject.getJSONObject(AppState.maintenanceInfoKey);
                            String type = (String) maintenanceInfObj.get(AppState.typeKey);
                            String message;
                            //checking maintenance info type
                            if(type.equalsIgnoreCase(AppState.urgentStatus)) {
                                AppUtils.logInfo("AppInfoSelect", getResources().getString(R.string.SERVICE_STATUS_SUSPEND_URGENT));
                                if (!cancelled)
                                    AppUtils.showMessageDialog(getActivity(), getResources().getString(R.string.SERVICE_STATUS_SUSPEND_URGENT));
                            }
                            else if(type.equalsIgnoreCase(AppState.scheduledStatus))
                            {
                                // These casts need the stored values to be Long objects. Any other
                                // type throws ClassCastException, which is caught by the general
                                // handler and only logged.
                                startTime = (long) maintenanceInfObj.get(AppState.startDateTimeKey);
                                endTime = (long) maintenanceInfObj.get(AppState.endDateTimeKey);
                                message = (String) maintenanceInfObj.get(AppState.messageKey);
                                // Only the end time (endTime) goes into the shown message; the start
                                // time and server message are read but not displayed.
                                objStr = AppUtils.formatSuspendTime(getActivity(),AppState.languageCode,endTime,getResources().getString(R.string.SERVICE_STATUS_SUSPEND_SCHEDULED_1),
                                        getResources().getString(R.string.SERVICE_STATUS_SUSPEND_SCHEDULED_2));
                                AppUtils.logInfo("AppInfoSelect", objStr);
                                if (!cancelled)
                                    AppUtils.showMessageDialog(getActivity(), objStr);
                            }
                            else {
                                // A maintenance type that is neither urgent nor scheduled falls
                                // back to the generic MA9999 busy message.
                                objStr = AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY, AppUtils.ErrorCode.MA9999);
                                AppUtils.logError("AppInfoSelect", objStr);
                                if (!cancelled)
                                    AppUtils.showMessageDialog(getActivity(), objStr);
                            }

                        }
                        else if(serviceStatusObj.equalsIgnoreCase(AppState.busyStatus))
                        {
                            // The busy status text is combined with the server's error code by
                            // joinWithParens, and the result is logged as info rather than error.
                            String localizedMsg = AppUtils.getServerErrorMessage( getActivity(),AppUtils.ServerError.SYSTEM_BUSY );
                            objStr = AppUtils.joinWithParens(getActivity(), localizedMsg, errorCode);
                            AppUtils.logInfo("AppInfoSelect", objStr);
                            if (!cancelled)
                                AppUtils.showMessageDialog(getActivity(), objStr);
                        }
                    }
                    else if(errorCode.equalsIgnoreCase(AppState.errorE1002) || errorCode.equalsIgnoreCase(AppState.errorE9999))
                    {
                        // E1002 and E9999 produce the same message form as a busy status, but it
                        // is logged as an error.
                        String localizedMsg = AppUtils.getServerErrorMessage( getActivity(),AppUtils.ServerError.SYSTEM_BUSY );
                        objStr = AppUtils.joinWithParens(getActivity(), localizedMsg, errorCode);
                        AppUtils.logError("AppInfoSelect", objStr);
                        if (!cancelled)
                            AppUtils.showMessageDialog(getActivity(), objStr);
                    }
                    else
                    {
                        if (!cancelled)
                        {
                            // Read only when not cancelled. A status other than normal in this
                            // branch shows nothing, and the dialog is closed in finally.
                            String serviceStatusObj = (String) jsonObject.get(AppState.serviceStatusKey);
                            if(serviceStatusObj.equalsIgnoreCase(AppState.normalStatus))
                            {
                                AppUtils.logInfo("AppInfoSelect","The e-Service status is normal");
                                replaceFragment(AppState.appManager.newParDisclaimerFragment());
                            }
                        }
                    }

                }

            }
            else
            {
                // Reached when the label is absent or not the OK value; the reply is not inspected
                // further.
                objStr = AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY, AppUtils.ErrorCode.MA9201);
                AppUtils.logError("AppInfoSelect", objStr);
                if (!cancelled)
                    AppUtils.showMessageDialog(getActivity(), objStr);
            }

        } catch (JSONException e) {
            // Parsing failures are logged only; no alert is shown.
            e.printStackTrace();
            AppUtils.logError("InfoSelect", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError("LOG", e.getMessage());
        }
        finally{
        // Runs for every outcome, exceptions included, so the progress dialog is closed once any
        // reply has been handled here.
        if(progressDialog.isShowing())
            progressDialog.dismiss();
        }
    }

    @Override
    public void onError(String... error) {
        // A cancelled request shows no alert, matching the cancelled checks in onResult.
        if (!cancelled)
        {
            // Only the first string is used, so callers must pass at least one; an empty call
            // throws ArrayIndexOutOfBoundsException.
            String msg = error[0];
            // The shared builder is reconfigured with an empty title, the error text and an OK
            // button before each show.
            AppState.appManager.setupAlertBuilder(alertBuilder, "", msg, null, getResources().getString(R.string.txtMsgOK));

            // create & show alert
            alertBuilder.show();
        }
    }

    @Override
    public void onStatusCheckStart() {

        // Clearing the flag first makes sure an earlier Cancel does not silence this request.
        // Showing the dialog then makes the Foreign PAR button ignore taps until it is dismissed.
        cancelled = false;
        progressDialog.show();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment no longer holds the host after detaching.
        listener = null;
    }

    @Override
    public void onResume() {
        // Counts are reloaded here because the reset calls and the receiver may have changed them
        // while the screen was not in front.
        super.onResume();

        AppState.appManager.loadCounters();
        updateBadges();

        // The root view must be focusable and focused to receive key events, so the listener below
        // can see the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key release of BACK is consumed and leads to the main control screen.
                // The press event and every other key return false and pass on.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // handle back button
                        replaceFragment(AppState.appManager.newMainControlFragment());
                        return true;
                    }
                }

                return false;
            }
        } );

        // If AppState.languageCode no longer matches AppState.appManager.getDeviceLanguage(), this screen is
        // replaced instead of staying in the old language.
        if (!AppState.languageCode.equalsIgnoreCase(AppState.appManager.getDeviceLanguage()))
        {
            replaceFragment(AppState.appManager.newAppInfoSelectFragment());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the dialog without setting cancelled, so a reply arriving later can still show an
        // alert or open the disclaimer.
        progressDialog.dismiss();
    }

    @Override
    public void onDestroy() {
        // Clears the background on the view held in AppState.currentView, which setupViews
        // assigned.
        super.onDestroy();
        AppState.currentView.setBackgroundDrawable(null);
        // Uses the application context, matching the registration in onCreateView.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(badgeReceiver);
        // Both calls only request a collection; the runtime decides whether one happens.
        System.gc();
        Runtime.getRuntime().gc();
    }

}
