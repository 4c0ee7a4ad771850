/*
 * Builds the main menu, sizes its logo and four menu buttons from the screen width, keeps an
 * unread badge current, and ends the app through a server check-out after the user confirms Back.
 * onCreateView runs initViews, then resizeViews, wires the buttons, and registers a local
 * broadcast receiver that stores a new AppState.totalBadgeCount and redraws the badge;
 * onDestroyView unregisters it. onResume reloads the counters and installs the Back handler, whose
 * confirm dialog calls checkOut when a token and service URL exist or exits at once. checkOut
 * builds the request and starts CheckOutTask with this fragment as callback, and the task's result
 * arrives in onResult.
 */
package hk.gov.valneren.mobileapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main menu screen. It also receives the check-out result through ParseCallback, and onResult
 * always ends the process.
 */
public class MainControlFragment extends BaseFragment implements ParseCallback<String> {

    Button cpInfoButton;
    Button youtubeButton;
    Button infoButton;
    Button settingButton;

    ImageView logoImage;

    View rootView;
    TextView badgeView;

    Drawable bannerDrawable;
    Drawable backgroundDrawable;
    /**
     * Language preference read in initViews from AppState.preferences.
     */
    int languageIndex;

    private OnFragmentInteractionListener listener;
    /**
     * One instance is created per onCreateView; onDestroyView must unregister that same instance.
     */
    private BroadcastReceiver badgeReceiver;
    private String messagingEventAction = "com.google.firebase.MESSAGING_EVENT";

    public MainControlFragment() {
        // Required empty public constructor
    }

    /**
     * Picks the YouTube button image by language and width. Index 1 or 2 gets the _ch image and
     * any other index gets _en. Widths under 800 px then switch to the narrow variant. This also
     * points AppState.currentView at this root and resets AppState.hitCountPending to false on every view
     * creation.
     */
    private void initViews() {
        getActivity().setTitle(getString(R.string.activity_title));

        // Width in pixels of the default display, used only to choose the banner variant.
        int screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();

        // The wide English banner is the default; e.g. index 2 on a 720 px screen loads the wide
        // _ch image, then the narrow _ch one replaces it.
        backgroundDrawable = AppState.appManager.loadRawDrawable(R.drawable.banner_main_control_youtube_en);
        languageIndex = AppState.appManager.getLanguagePref(AppState.preferences);
        if ((languageIndex == 1) || (languageIndex == 2)) {
            backgroundDrawable = AppState.appManager.loadRawDrawable(R.drawable.banner_main_control_youtube_ch);
        }
        if (screenWidth < 800) {
            if ((languageIndex == 1) || (languageIndex == 2)) {
                backgroundDrawable = AppState.appManager.loadRawDrawable(R.drawable.banner_main_control_youtube_width_less_than_800_ch);
            } else {
                backgroundDrawable = AppState.appManager.loadRawDrawable(R.drawable.banner_main_control_youtube_width_less_than_800_en);
            }
        }

        AppState.currentView = rootView.findViewById(R.id.RootView);
        AppState.defaultDrawable = AppState.appManager.loadRawDrawable(R.drawable.background_page);
        AppState.currentView.setBackgroundDrawable(AppState.defaultDrawable);

        logoImage = (ImageView) rootView.findViewById(R.id.mainCtrl_imgViewLogo);
        bannerDrawable = AppState.appManager.loadRawDrawable(R.drawable.banner_main_control2);
        logoImage.setBackgroundDrawable(bannerDrawable);

        cpInfoButton = (Button) rootView.findViewById(R.id.mainCtrl_btnCPInfo);
        youtubeButton = (Button) rootView.findViewById(R.id.mainCtrl_btnYoutube);
        infoButton = (Button) rootView.findViewById(R.id.mainCtrl_btnInfo);
        settingButton = (Button) rootView.findViewById(R.id.mainCtrl_btnSetting);

        youtubeButton.setBackgroundDrawable(backgroundDrawable);

        logoImage.requestFocus();
        // Part of every view creation, so each return to this screen resets the flag.
        AppState.hitCountPending = false;
    }

    private void resizeViews() {

        // Heights below are derived from this width in pixels.
        int screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();

        logoImage = (ImageView) rootView.findViewById(R.id.mainCtrl_imgViewLogo);
        cpInfoButton = (Button) rootView.findViewById(R.id.mainCtrl_btnCPInfo);
        youtubeButton = (Button) rootView.findViewById(R.id.mainCtrl_btnYoutube);
        infoButton = (Button) rootView.findViewById(R.id.mainCtrl_btnInfo);
        settingButton = (Button) rootView.findViewById(R.id.mainCtrl_btnSetting);
        // Read before any trimming so the length check uses the full label.
        String btnText = youtubeButton.getText().toString();
        int btnTextLength = btnText.length();

        // Below 1080 px the logo gets 690/1080 and each button 180/1080 of the width; e.g. 720 px
        // gives 460 and 120. The integer division runs before Math.round, so the result is already
        // truncated.
        if (screenWidth < 1080) {
            int rltLogoHeight = Math.round(((screenWidth * 690) / 1080));
            int rltMenuHeight = Math.round(((screenWidth * 180) / 1080));

            logoImage.getLayoutParams().height = rltLogoHeight;
            logoImage.requestLayout();

            cpInfoButton.getLayoutParams().height = rltMenuHeight;
            cpInfoButton.requestLayout();

            youtubeButton.getLayoutParams().height = rltMenuHeight;
            youtubeButton.requestLayout();

            infoButton.getLayoutParams().height = rltMenuHeight;
            infoButton.requestLayout();

            settingButton.getLayoutParams().height = rltMenuHeight;
            settingButton.requestLayout();
        }

        // Only a width of exactly 800 px trims the last two characters of the YouTube label; a
        // label of two characters or fewer is left as is.
        if (screenWidth >= 800) {
            if (screenWidth == 800) {
                if (btnTextLength > 2) {
                    btnText = btnText.substring(0, btnTextLength - 2);
                    youtubeButton.setText(btnText);
                }
            }
        }

        // Set for every width and replacing the heights above: logo 400/640 and buttons 100/572 of
        // the width, e.g. 720 px gives 450 and 125 (125.87 truncated by the integer division).
        logoImage.getLayoutParams().height = Math.round((screenWidth * 400) / 640);
        cpInfoButton.getLayoutParams().height = Math.round((screenWidth * 100) / 572);
        youtubeButton.getLayoutParams().height = Math.round((screenWidth * 100) / 572);
        infoButton.getLayoutParams().height = Math.round((screenWidth * 100) / 572);
        settingButton.getLayoutParams().height = Math.round((screenWidth * 100) / 572);
    }

    /**
     * Starts the server check-out. Back-stack errors are ignored so check-out still proceeds. If
     * anything later throws, it is only logged, no task runs and onResult is never reached.
     */
    private void checkOut() {
        try {
            try {
                clearBackStack();
            }
            catch(Exception err){
                // ignored
            }

            AppUtils.prependBaseUrl(getActivity(), "destroyToken.php");
            // DEV posts to destroyToken.php and every other environment to gate/checkout, both
            // joined to the base URL by prependBaseUrl.
            String tokenExpiredUrl = (AppState.currentEnvironment == AppUtils.Environment.DEV) ? AppUtils
                    .prependBaseUrl(getActivity(), "destroyToken.php") : AppUtils
                    .prependBaseUrl(getActivity(), "gate/checkout");

            // Uniqueness of the id rests on the millisecond clock. onResult compares the
            // response against AppState.checkOutUuid.
            long tmpUUID = System.currentTimeMillis();
            AppState.checkOutUuid = "android_" + AppState.uuidTimestamp + "_" + Long.toString(tmpUUID);
            AppUtils.logInfo("CheckOutUUID", AppState.checkOutUuid);

            // Initial JSon Setting
            JSONObject jsonCheckOut = new JSONObject();
            // The session id is stored under the key named by AppState.sessionIdName, and this
            // object is sent as the request headers.
            jsonCheckOut.put(AppState.sessionIdName, AppState.sessionId);
            String uuid = AppUtils.buildJsonPair("uuid", AppState.checkOutUuid).toString();

            // CheckOutTask receives these in this order: URL, request headers, uuid body.
            String[] params = { tokenExpiredUrl, jsonCheckOut.toString(), uuid };
            // Passing this fragment as the callback routes the task's result into onResult.
            CheckOutTask task = new CheckOutTask(getActivity(), this);
            task.execute(params);
        } catch (Exception err) {
            err.printStackTrace();
            AppUtils.logError("LOG", err.getMessage());
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.app_main_control, container,
                false);

        // initViews must run first because it finds the views and loads the drawables that
        // resizeViews and the listeners use; any exception is logged and the partly set-up layout
        // is still returned.
        try {
            initViews();
            resizeViews();

            cpInfoButton = (Button) rootView.findViewById(R.id.mainCtrl_btnCPInfo);
            youtubeButton = (Button) rootView.findViewById(R.id.mainCtrl_btnYoutube);
            infoButton = (Button) rootView.findViewById(R.id.mainCtrl_btnInfo);
            settingButton = (Button) rootView.findViewById(R.id.mainCtrl_btnSetting);
            badgeView = (TextView) rootView.findViewById(R.id.mainCtrl_txtBadge_btnInfo);

            badgeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A missing extra counts as 0, which hides the badge in updateBadge.
                    AppState.totalBadgeCount = intent.getIntExtra("MainCtrl_Info_Noti_Count", 0);
                    updateBadge();
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction("hk.gov.valneren.mobileapp.onMessageReceived");
            // Registered through the application context; onDestroyView unregisters through the
            // same LocalBroadcastManager instance.
            LocalBroadcastManager.getInstance(this.getActivity().getApplicationContext()).registerReceiver(badgeReceiver,
                    filter);

            // Loads stored counts so the badge is correct before any broadcast arrives.
            AppState.appManager.loadCounters();
            updateBadge();

            cpInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A cpInfoOpen of exactly 1 opens CpInfoFragment with the AppState ids.
                    // Otherwise the route depends on showCpReminder.
                    if (AppState.cpInfoOpen == 1) {
                        Fragment fragment = new CpInfoFragment();
                        Bundle args = new Bundle();
                        args.putString("CP_ID", AppState.selectedCpId);
                        args.putInt("CP_ArrDepQueueType", AppState.selectedCpQueueType);
                        args.putInt("Display_ProfileID", AppState.selectedCpProfileId);
                        fragment.setArguments(args);
                        replaceFragment(fragment);
                    } else
                    if (AppState.showCpReminder) {
                        replaceFragment(AppState.appManager.newReminderFragment());
                    } else {
                        replaceFragment(AppState.appManager.newCpArrDepFragment());
                    }
                }
            });

            youtubeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The usage hit is sent only when a network is available; the channel page
                    // opens either way.
                    if (AppState.appManager.isNetworkAvailable()) {
                        // Hit count for this App
                        String hitCountUrl = getResources().getString(R.string.OT_INFO_USAGE_COUNT_YOUTUBE_URL);
                        new HitCountTask(getContext()).execute(hitCountUrl);
                    }

                    String youtubeChannelURL;
                    // Setting 0 picks the EN channel URL, 1 the ZH URL, and any other value the CN
                    // URL.
                    if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 0)
                        youtubeChannelURL = getResources().getString(R.string.YoutubeChannel_URL_EN);
                    else if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 1)
                        youtubeChannelURL = getResources().getString(R.string.YoutubeChannel_URL_ZH);
                    else
                        youtubeChannelURL = getResources().getString(R.string.YoutubeChannel_URL_CN);
                    showPage(youtubeChannelURL);
                }
            });

            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Resets the shared info page index to 0 before opening the info selection
                    // screen.
                    AppState.currentInfoPage = 0;
                    replaceFragment(AppState.appManager.newAppInfoSelectFragment());
                }
            });

            settingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Fragment settingFragment = AppState.appManager.newAppSettingFragment();

                    Bundle settingArgs = new Bundle();
                    // Tells the settings fragment this is not its first initialization.
                    settingArgs.putBoolean("FirstInitialization", false);
                    settingFragment.setArguments(settingArgs);

                    replaceFragment(settingFragment);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError("MainCtrl", e.getMessage());
        }

        return rootView;
    }

    /**
     * Needs badgeView, which is set in onCreateView. The text is set even while hidden. The
     * launcher badge uses AppState.launcherBadgeCount, not totalBadgeCount.
     */
    private void updateBadge() {
        // The badge shows only for a positive count; e.g. 3 shows "3", while 0 or a negative value
        // hides it.
        badgeView.setVisibility(AppState.totalBadgeCount > 0 ? View.VISIBLE : View.GONE);
        badgeView.setText(String.valueOf(AppState.totalBadgeCount));

        ShortcutBadger.applyCount(getActivity(), AppState.launcherBadgeCount);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFragment();
    }

    @Override
    public void onResult(JSONArray jsonResult) {
        String msg = "";
        try {
            // ****************************************
            // Description: Checkout
            // ****************************************
            try {
                // The response object sits at index 1; a shorter array throws JSONException and a
                // non-object element throws ClassCastException, and both are only logged.
                JSONObject jsonResponse = (JSONObject) jsonResult.get(1);
                jsonResponse.toString();

                // The response is checked in three stages: the status label must equal
                // AppState.httpOkStatus, the echoed uuid must match AppState.checkOutUuid, and
                // then the error code picks the outcome.
                if (jsonResponse.has(AppState.errorCodeLabel)
                        && jsonResponse.getString(AppState.errorCodeLabel)
                        .equalsIgnoreCase(AppState.httpOkStatus)) {
                    if (((String) jsonResponse.get(AppState.uuidKey))
                            .equalsIgnoreCase(AppState.checkOutUuid)) {
                        String errorCode = (String) jsonResponse.get(AppState.errorCodeKey);
                        // E1000 and E1003 log the server's message for that code; E1002 and E9999
                        // log a generic system-busy message; any other code with isCheckedOut true
                        // clears tokenId.
                        if (errorCode.equalsIgnoreCase(AppState.errorE1000) || errorCode.equalsIgnoreCase(AppState.errorE1003)) {
                            msg = AppUtils.joinWithParens(getActivity(), AppUtils.getServerErrorByCode(getActivity(), errorCode), errorCode);
                            AppUtils.logError("Checkout", msg);
                        } else if (errorCode.equalsIgnoreCase(AppState.errorE1002) || errorCode.equalsIgnoreCase(AppState.errorE9999)) {
                            msg = AppUtils.joinWithParens(getActivity(), AppUtils.getServerErrorMessage(getActivity(), AppUtils.ServerError.SYSTEM_BUSY), errorCode);
                            AppUtils.logError("Checkout", msg);
                        } else if (jsonResponse.has(AppState.isCheckedOutKey)
                                && jsonResponse.getBoolean(AppState.isCheckedOutKey)) {
                            // Success and finish application.
                            AppState.tokenId = null;
                            AppUtils.logError("MainControl", "The Service is checked out");
                        }
                    } else {
                        // A uuid mismatch means the reply does not belong to the latest check-out
                        // request; MA9409 is logged and also shown in an alert.
                        msg = AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY, AppUtils.ErrorCode.MA9409);
                        AppUtils.logError("Checkout", msg);
                        showAlert(msg);
                        return;
                    }
                } else {
                    // A missing or non-OK status logs MA9209 without any alert.
                    msg = AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY, AppUtils.ErrorCode.MA9209);
                    AppUtils.logError("Checkout", msg);
                }
            } catch (JSONException err) {
                err.printStackTrace();
                AppUtils.logError("LOG", err.getMessage());
            }
        } catch (Exception err) {
            err.printStackTrace();
            AppUtils.logError("LOG", err.getMessage());
        } finally {
            // Runs after the early return too, so the process ends just after that alert is
            // requested.
            System.exit(0);
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Counters are reloaded on each resume so the badge follows counts stored while this
        // screen was away.
        AppState.appManager.loadCounters();
        updateBadge();

        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back asks for confirmation instead of leaving; the cancel button has an empty
                // handler, so the app stays open.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getResources().getString(R.string.txtMsgQuestion));

                    builder.setPositiveButton(getResources().getString(R.string.txtMsgOK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Check-out is only attempted when both tokenId and serviceUrl are
                            // non-blank. Otherwise the process exits at once.
                            if ((AppUtils.isNotBlank(AppState.tokenId)) && (AppUtils.isNotBlankCheck(AppState.serviceUrl)))
                                checkOut();
                            else System.exit(0);
                        }
                    });

                    builder.setNegativeButton(getResources().getString(R.string.txtDownloadCancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                    // getButton returns the dialog's buttons only after show(), so the colours are
                    // set here.
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);

                    return true;
                }
                return false;
            }
        });
        // Unlike the notice screens, this one does not rebuild itself on a language mismatch; it
        // shows an alert.
        if (!AppState.languageCode.equalsIgnoreCase(AppState.appManager.getDeviceLanguage())) {
            showAlert(AppState.appManager.getLanguageChangedMessage());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppState.currentView.setBackgroundDrawable(null);
        // Unregisters the receiver registered in onCreateView, so broadcasts no longer reach
        // updateBadge for a destroyed view.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(badgeReceiver);

        System.gc();

        Runtime.getRuntime().gc();
    }

    /**
     * Confirming this dialog opens another one with getLanguageChangedMessage(), which does the same on its
     * own confirm.
     */
    private void showAlert(String msg) {
        Runnable alertOkYes = new Runnable() {
            public void run() {
                try {
                    showAlert(AppState.appManager.getLanguageChangedMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.logError("ZBar", e.getMessage());
                }
            }
        };
        // The runnable passed here runs when the user confirms the dialog.
        AppUtils.showConfirmDialog(getActivity(), msg, alertOkYes);
    }

    /**
     * onAttach requires the hosting context to implement this empty interface.
     */
    public interface OnFragmentInteractionListener {

    }
}
