/*
 * Shows a start-up reminder screen that also enforces a minimum app version. Each resume checks
 * the version: online, a background JSON request returns its answer to onResult, which stores it;
 * offline, checkUpdate replays the stored answer. If the installed version fails the
 * isVersionNewer test, a dialog that cannot be cancelled sends the user to a store or web page and
 * then exits the process. The continue button starts LaunchCheckTask, which runs first-time setup
 * if needed and then replaces this screen with the main or settings fragment. State is shared
 * through AppState static fields, and onCreateView must run before onResume because
 * updateReminderFontSize uses reminderText, which initViews sets.
 */
package hk.gov.valneren.mobileapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements JsonCallback so the request started in checkUpdate delivers its results to onResult.
 */
public class StartReminderFragment extends BaseFragment implements JsonCallback<String> {

    View rootView;
    Button continueButton;
    TextView reminderText;

    private OnFragmentInteractionListener listener;


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = layoutInflater.inflate(R.layout.app_start_reminder,viewGroup,false);

        try
        {
            // If this or the listener setup throws, the error is logged and the partly built view
            // is still returned.
            initViews();

            //Set up the click listener for the continue button
            continueButton = (Button) rootView.findViewById(R.id.appStartReminder_btnContinue);
            continueButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AppState.hitCountPending = true;
                    // A new task is created on each click because an AsyncTask instance can be
                    // executed only once.
                    new LaunchCheckTask().execute();
                }
            });
        }
        catch(Exception error)
        {
            error.printStackTrace();
            AppUtils.logError("StartReminder", error.getMessage());
        }

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener interface, or attaching fails with a
        // RuntimeException.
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
        getArguments();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        try
        {
            // Both calls share one try block, so a failure in the font update also skips the
            // version check.
            updateReminderFontSize();

            checkUpdate();
        }
        catch(Exception error)
        {
        	error.printStackTrace();
        }

        // The view must be focusable and focused, or the key listener below never receives
        // back-key events.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Acting only on ACTION_UP makes one back press exit once, on release; returning
                // true consumes it, and every other key returns false.
                if (event.getAction() == KeyEvent.ACTION_UP )
                {
                    if (keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        System.exit(0);
                        return true;
                    }
                }
                return false;
            }
        });

        // Change the language, if different language is needed
        if(!AppState.languageCode.equalsIgnoreCase(AppState.appManager.getDeviceLanguage()))
        {
            replaceFragment(AppState.appManager.newStartReminderFragment());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        continueButton = null;

        // initViews set currentView, so clearing its background here releases the shared drawable
        // from this view.
        AppState.currentView.setBackgroundDrawable(null);

        System.gc();
        Runtime.getRuntime().gc();
    }

    @Override
    public void onResult(JSONArray results)
    {
        try
        {
            // The server object is expected at index 1 of the results array; any other type there
            // throws ClassCastException, which the generic catch logs.
            JSONObject resultsJSON = (JSONObject)results.get(1);
            String serverResultString =  resultsJSON.toString();

            if(resultsJSON != null)
            {
                // Continues only when the error-code field exists and equals httpOkStatus ignoring
                // case; otherwise the response is ignored and not stored.
                if(resultsJSON.has(AppState.errorCodeLabel) && ((String)resultsJSON.get(AppState.errorCodeLabel)).equalsIgnoreCase(AppState.httpOkStatus))
                {
                    String alertMessage = AppUtils.getAlertMessage(resultsJSON);
                    String minVersion = AppUtils.getMinVersion(resultsJSON);
                    String url = AppUtils.getStoreUrl(resultsJSON);
                    AppUtils.getWebpageUrl(resultsJSON);
                    String currentVersion = AppUtils.getAppVersion();
                    // Language setting 1 or 2 selects one of two localized download pages, and any
                    // other value selects the English page.
                    String immdWebsite = hk.gov.valneren.mobileapp.AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 1 ? "https://www.portal.example/hkt/mobile/mobile-app-download.html" : (hk.gov.valneren.mobileapp.AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2 ? "https://www.portal.example/hks/mobile/mobile-app-download.html" : "https://www.portal.example/eng/mobile/mobile-app-download.html");

                    // The raw response is saved before the version comparison so that an offline
                    // resume in checkUpdate can replay it.
                    AppUtils.storeCpString(getActivity(), AppState.forceUpgradeJsonTag, serverResultString);

                    // The blocking dialog appears only when isVersionNewer(current, min) returns
                    // false.
                    if (!AppUtils.isVersionNewer(currentVersion, minVersion)) {
                        showUpdateDialog(alertMessage, url, immdWebsite);
                    }
                }
            }
        }
        catch(JSONException error)
        {
            error.printStackTrace();
            AppUtils.logError("DDD", error.getMessage());
        }
        catch(Exception error)
        {
            error.printStackTrace();
            AppUtils.logError("DDD", error.getMessage());
        }
    }

    public interface OnFragmentInteractionListener {
    }

    /**
     * Decides on a worker thread whether first-time setup has already run, then navigates on the
     * UI thread.
     */
    private class LaunchCheckTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean hasInited = true;
            // A stored flag of 1 means setup is done; any other value runs setup and saves 1, so
            // the next launch takes the first branch and returns true.
            if( AppState.appManager.getInitFlag(AppState.preferences)  == 1) {
                hasInited = true;
            } else {
                // first run
                AppState.appManager.initLanguageIfUnset(StartReminderFragment.this.getActivity(), AppState.preferences);
                AppState.appManager.initProfileIfUnset(AppState.preferences);
                AppState.appManager.saveInitFlag(AppState.preferences, 1);

                hasInited = false;
            }

            return hasInited;
        }

        protected void showNextScreen(Boolean hasInited) {
            super.onPostExecute(hasInited);
            // true goes to the main control screen; false opens settings with FirstInitialization
            // set to true.
            if (hasInited) {
                replaceFragment(AppState.appManager.newMainControlFragment());
            } else {
                android.support.v4.app.Fragment fragment = AppState.appManager.newAppSettingFragment();
                Bundle args = new Bundle();
                args.putBoolean("FirstInitialization", true);
                fragment.setArguments(args);

                replaceFragment(fragment);
            }
        }

        @Override
        protected void onPostExecute(Boolean hasInited) {
            // Runs on the UI thread after doInBackground, so the fragment replacement happens on
            // the main thread.
            showNextScreen(hasInited);
        }
    }

    private void initViews()
    {
        getActivity().setTitle(getString(R.string.activity_title));
        // Publishes the root view through AppState so other code, including onDestroy, can reach
        // it.
        AppState.currentView = rootView.findViewById(R.id.RootView);
        AppState.currentView.setBackgroundDrawable(AppState.backgroundDrawable);
        reminderText = (TextView) rootView.findViewById(R.id.appStartReminder_txtView_Reminder);
    }

    private void updateReminderFontSize()
    {
        // Setting 0 selects the small style, 2 the big one, and any other value, 1 included, the
        // middle one.
        int textSizeSetting = AppState.appManager.getTextsizeSetting(AppState.preferences);

        if (textSizeSetting == 0)
            reminderText.setTextAppearance(getContext(), R.style.SmallFontSizeForCPWTReminder);
        else if (textSizeSetting == 2)
            reminderText.setTextAppearance(getContext(), R.style.BigFontSizeForCPWTReminder);
        else
            reminderText.setTextAppearance(getContext(), R.style.MiddleFontSizeForCPWTReminder);
    }

    private void showUpdateDialog(String alertMessage, final String url, final String websiteUrl) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        // setCancelable(false) means the user must press a button; both buttons try to open their
        // URL and then exit the process even if starting the activity fails.
        alertBuilder.setMessage(alertMessage).setCancelable(false);
        alertBuilder.setPositiveButton(getResources().getString(R.string.txtBtnPlayStore), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    Intent viewIntent = AppState.appManager.newViewIntent(url);
                    startActivity(viewIntent);
                } catch (Exception ex) {

                }
                System.exit(0);
            }
        });
        alertBuilder.setNegativeButton(getResources().getString(R.string.txtBtnWebsite), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    Intent viewIntent = AppState.appManager.newViewIntent(websiteUrl);
                    startActivity(viewIntent);
                } catch (Exception ex) {

                }
                System.exit(0);
            }
        });

        // Button colours are set after show() because getButton returns the buttons only once the
        // dialog has been created.
        AppState.alertDialog = alertBuilder.create();
        AppState.alertDialog.show();
        AppState.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLUE);
        AppState.alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLUE);
    }

    private void checkUpdate() {
        try {
            // Skips the check entirely in the PROTOTYPE environment.
            if( AppState.currentEnvironment != AppUtils.Environment.PROTOTYPE)
            {
                if(AppState.appManager.isNetworkAvailable()){
                    String transactionId = AppState.appManager.buildTransactionId();
                    // The request URL is the force-upgrade base plus a new transaction id, and the
                    // answer arrives later in onResult.
                    String downloadUrl = AppUtils.getForceUpgradeUrl(getActivity()) + transactionId;

                    new JsonArrayTaskNoProgress(getActivity(), this).execute(downloadUrl);
                }else{
                    // Offline: fall back to the last stored server response
                    String responseString = AppUtils.getStoredCpString(getActivity(), AppState.forceUpgradeJsonTag);

                    // Offline, this uses the response saved by onResult; a null, empty or
                    // whitespace-only value skips the check.
                    if(responseString != null && responseString.trim().length() > 0 )
                    {
                        JSONObject responseJSON = new JSONObject(responseString);

                        String alertMessage = AppUtils.getAlertMessage(responseJSON);
                        String minVersion = AppUtils.getMinVersion(responseJSON);
                        String url = AppUtils.getStoreUrl(responseJSON);
                        AppUtils.getWebpageUrl(responseJSON);
                        String currentVersion = AppUtils.getAppVersion();
                        String immdWebsite = hk.gov.valneren.mobileapp.AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 1 ? "https://www.portal.example/hkt/mobile/mobile-app-download.html" : (hk.gov.valneren.mobileapp.AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 2 ? "https://www.portal.example/hks/mobile/mobile-app-download.html" : "https://www.portal.example/eng/mobile/mobile-app-download.html");

                        if(!AppUtils.isVersionNewer(currentVersion, minVersion))
                        {
                            showUpdateDialog(alertMessage, url, immdWebsite);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure here, including malformed stored JSON, is logged and the screen stays
            // usable.
            AppUtils.logError("downloadCPInfo", e.getMessage());
        }
    }
}
