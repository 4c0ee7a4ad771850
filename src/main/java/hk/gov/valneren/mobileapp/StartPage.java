package hk.gov.valneren.mobileapp;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.LinearLayout;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the Immd Mobile Application startPage View <br/><br/>
 * Control Items:<br/>
 * Logo background {@link LinearLayout}<br/>
 * <br/>
 * Features:<br/>
 * Loads splash- logo image<br/>
 * Parses json for nationality and cert lists<br/>
 * Stores/retrieves json data conditionally<br/>
 * Configures Publish-Subscribe topic per stored language preference<br/>
 * Retrieves system info and stores into static class AppState <br/>
 * Launches and finishes {@link Activity}
 * <br/>
 */
public class StartPage extends Activity implements NewsConstants, JsonCallback<String> {
    /**
     * Configures language preferences, etc
     * <br/>
     */
    private void initConfig() {
        // Preferences and the app manager are assigned first because every later
        // AppState.appManager call in this method takes AppState.preferences.
        AppState.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        AppState.appManager = new AppUtils(getApplicationContext());
        AppState.appManager.applyStoredLocale(this, AppState.preferences);
        // A language preference of 99 leads to initLanguageIfUnset and a counter reset. This check
        // runs after applyStoredLocale, so the value applied above is the one read before
        // initialisation.
        if (AppState.appManager.getLanguagePref(AppState.preferences) == 99) {
            AppState.appManager.initLanguageIfUnset(this, AppState.preferences);
            AppState.appManager.resetCounters();
        }
        // The language captured here is compared with the current device language when
        // AppInfoFragment resumes; a difference rebuilds that fragment.
        AppState.languageCode = AppState.appManager.getDeviceLanguage();
        AppState.profileSetting = AppState.appManager.getProfileSetting(AppState.preferences);
        AppState.backgroundDrawable = AppState.appManager.loadRawDrawable(R.drawable.immd_logo_page);
        AppState.defaultDrawable = AppState.appManager.loadRawDrawable(R.drawable.background_page);
        // RootView must exist in the layout set before initConfig is called. Otherwise
        // setBackgroundDrawable throws, and onCreate's outer catch stops startup.
        AppState.currentView = this.findViewById(R.id.RootView);
        AppState.currentView.setBackgroundDrawable(AppState.backgroundDrawable);
        // These counters start from zero on every launch of this page.
        AppState.currentSettingsPage = 0;
        AppState.cpInfoOpen = 0;
        AppState.currentInfoPage = 0;

    }

    /**
     * Loads given intent and immediately finishes current {@link Activity}
     * <br/>
     * @param targetIntent {@link Intent}
     */
    private void launchAndFinish(Intent targetIntent) {
        startActivity(targetIntent);
        finish();
    }

    /**
     * Parses the nationality and certificate list results, falling back to the stored copies<br/>
     * <br/>
     * @param resultItems {@link JSONArray}
     */
    @Override
    public void onResult(JSONArray resultItems) {
        try {
            // Index 0 is not read. Index 1 must hold the nationality result and index 2 the
            // certificate result. A shorter array throws JSONException, and a non-object element
            // throws ClassCastException; both are caught below.
            JSONObject nationalityResult = (JSONObject) resultItems.get(1);
            JSONObject certResult = (JSONObject) resultItems.get(2);
            // The raw server text is kept before any fallback, so the cache writes below consider
            // only what the server returned and never re-save the stored copy.
            String nationalityListJson = nationalityResult.toString();
            String certificateListJson = certResult.toString();

            // A result with no error-code field, or with a status other than OK, is replaced by
            // the stored copy. If that copy does not parse, the exception skips everything below,
            // including the certificate list.
            if (!nationalityResult.has(AppState.errorCodeLabel)) {
                AppUtils.logError("StartPage", AppUtils.getInputErrorMessage(this, AppUtils.InputError.MA_SYSTEM_BUSY, AppUtils.ErrorCode.MA9999));
                nationalityResult = new JSONObject(AppUtils.getStoredString(this, AppState.natListJsonTag));
            } else if (!((String) nationalityResult.get(AppState.errorCodeLabel)).equalsIgnoreCase(AppState.httpOkStatus)) {
                nationalityResult = new JSONObject(AppUtils.getStoredString(this, AppState.natListJsonTag));
            }
            // Both parNatList and fvNatList come from the nationality result, under the keys PRFN and
            // PRFV.
            AppState.parNatList = AppUtils.getNationalityList(nationalityResult, "PRFN");
            AppState.fvNatList = AppUtils.getNationalityList(nationalityResult, "PRFV");
            AppState.parDisplayType = AppUtils.getNationalityType(nationalityResult, "displayType");
            AppUtils.logInfo("DDD", "parDisplayType: "+ AppState.parDisplayType);
            // Name-to-abbreviation maps are built for en, tc and sc, first over parNatList and then
            // over fvNatList. The abbreviation-to-name maps follow in the same order.
            AppState.parNameToAbbrEn = AppUtils.mapNameToAbbr(AppState.parNatList, "en");
            AppState.parNameToAbbrTc = AppUtils.mapNameToAbbr(AppState.parNatList, "tc");
            AppState.parNameToAbbrSc = AppUtils.mapNameToAbbr(AppState.parNatList, "sc");
            AppState.fvNameToAbbrEn = AppUtils.mapNameToAbbr(AppState.fvNatList, "en");
            AppState.fvNameToAbbrTc = AppUtils.mapNameToAbbr(AppState.fvNatList, "tc");
            AppState.fvNameToAbbrSc = AppUtils.mapNameToAbbr(AppState.fvNatList, "sc");
            AppState.parAbbrToNameEn = AppUtils.mapAbbrToName(AppState.parNatList, "en");
            AppState.parAbbrToNameTc = AppUtils.mapAbbrToName(AppState.parNatList, "tc");
            AppState.parAbbrToNameSc = AppUtils.mapAbbrToName(AppState.parNatList, "sc");
            AppState.fvAbbrToNameEn = AppUtils.mapAbbrToName(AppState.fvNatList, "en");
            AppState.fvAbbrToNameTc = AppUtils.mapAbbrToName(AppState.fvNatList, "tc");
            AppState.fvAbbrToNameSc = AppUtils.mapAbbrToName(AppState.fvNatList, "sc");

            // The cache is overwritten only when the server status is OK and both en maps are
            // non-empty, so a failed or empty reply keeps the last good copy.
            if(new JSONObject(nationalityListJson).has(AppState.errorCodeLabel)){
                if(((String)new JSONObject(nationalityListJson).get(AppState.errorCodeLabel)).equalsIgnoreCase(AppState.httpOkStatus) && AppState.parNameToAbbrEn.size() > 0 && AppState.fvNameToAbbrEn.size() > 0) {
                    AppUtils.storeString(this, AppState.natListJsonTag, nationalityListJson);
                }
            }

            // The certificate result follows the same fallback rule as the nationality result
            // above.
            if (!certResult.has(AppState.errorCodeLabel)) {
                AppUtils.logError("StartPage", AppUtils.getInputErrorMessage(this, AppUtils.InputError.MA_SYSTEM_BUSY, AppUtils.ErrorCode.MA9999));
                certResult = new JSONObject(AppUtils.getStoredString(this, AppState.certListJsonTag));
            } else if (!((String) certResult.get(AppState.errorCodeLabel)).equalsIgnoreCase(AppState.httpOkStatus)) {
                certResult = new JSONObject(AppUtils.getStoredString(this, AppState.certListJsonTag));
            }
            AppState.prfnCertMap = AppUtils.getPrfnCertMap(certResult);
            AppState.prfvCertMap = AppUtils.getPrfvCertMap(certResult);
            // The certificate cache is written under the same rule, using the two certificate
            // maps.
            if(new JSONObject(certificateListJson).has(AppState.errorCodeLabel)){
                if(((String)new JSONObject(certificateListJson).get(AppState.errorCodeLabel)).equalsIgnoreCase(AppState.httpOkStatus) && AppState.prfnCertMap.size() > 0 && AppState.prfvCertMap.size() > 0) {
                    AppUtils.storeString(this, AppState.certListJsonTag, certificateListJson);
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            AppUtils.logError(getLocalClassName(), e.getMessage());
        }
        catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError(getLocalClassName(), e.getMessage());
        }
    }

    /**
     * Initializes settings and media files, loads next {@link Activity} per settings<br/>
     * <br/>
     * @param savedInstanceState {@link Bundle}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        /** call super class method */
        super.onCreate(savedInstanceState);
        /** set current content view */
        setContentView(R.layout.app_start_logo);
        try {
            initConfig();
            // Every notification from this app is cleared on each launch.
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
            // The topic suffix follows the language preference: 1 gives tc, 0 gives en, 2 gives
            // sc, and any other value gives en. The test prefix is used only when newsType is
            // news_test. unsubscribeNewsTopics runs in every branch.
            if (AppState.appManager.getLanguagePref(AppState.preferences) == 1) {
                /** subcribe PubSub topic */
                AppUtils.unsubscribeNewsTopics();
                if(NewsConstants.newsType == AppUtils.NewsTopic.news_test){
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("news_test_tc");
                } else {
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("news_android_tc");
                }
            } else if (AppState.appManager.getLanguagePref(AppState.preferences) == 0) {
                /** subcribe PubSub topic */
                AppUtils.unsubscribeNewsTopics();
                if(NewsConstants.newsType == AppUtils.NewsTopic.news_test){
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("news_test_en");
                } else {
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("news_android_en");
                }
            } else if (AppState.appManager.getLanguagePref(AppState.preferences) == 2) {
                AppUtils.unsubscribeNewsTopics();
                if(NewsConstants.newsType == AppUtils.NewsTopic.news_test){
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("news_test_sc");
                } else {
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("news_android_sc");
                }
            } else {
                /** set default PubSub topic */
                AppUtils.unsubscribeNewsTopics();
                if(NewsConstants.newsType == AppUtils.NewsTopic.news_test){
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("news_test_en");
                } else {
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("news_android_en");
                }
            }
            // Print the reg. token to check
            try {
                // Any exception here is swallowed, so this lookup can never stop startup.
                String token = FirebaseInstanceId.getInstance().getToken();
                AppUtils.logInfo("TokenID: ", token);
            } catch (Exception e) {
                /** exception */
            }

            /** unsupported os-version */
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                startActivity(AppState.appManager.newOsNotSupportIntent());
                finish();
            } else {
                try {
                    // In the PROTOTYPE environment the data comes from loadPublicCertificates and
                    // loadNationalityData instead of the network or the cache.
                    if(AppState.currentEnvironment !=  AppUtils.Environment.PROTOTYPE){
                        if(AppState.appManager.isNetworkAvailable()) {
                            String natListUrl = AppUtils.getNatListUrl(this) + AppState.appManager.buildTransactionId();
                            String certListUrl = AppUtils.getKeyListUrl(this) + AppState.appManager.buildTransactionId();
                            // This activity is passed as both context and callback. onResult
                            // expects nationality data at index 1 and certificates at index 2.
                            new JsonArrayTaskNoProgress(this, this).execute(natListUrl, certListUrl);
                        } else {
                            // Offline, the stored copies are used without any status check. A
                            // missing or unparsable copy throws, and the catch below leaves the
                            // lists unset.
                            String nationalityListJson = AppUtils.getStoredString(this, AppState.natListJsonTag);
                            String certificateListJson = AppUtils.getStoredString(this, AppState.certListJsonTag);

                            JSONObject nationalityResult = new JSONObject(nationalityListJson);
                            JSONObject certResult = new JSONObject(certificateListJson);

                            // This derivation repeats the one in onResult; the two must stay in
                            // step.
                            AppState.parNatList = AppUtils.getNationalityList(nationalityResult, "PRFN");
                            AppState.fvNatList = AppUtils.getNationalityList(nationalityResult, "PRFV");
                            AppState.parDisplayType = AppUtils.getNationalityType(nationalityResult, "displayType");
                            AppUtils.logInfo("DDD", "parDisplayType: "+ AppState.parDisplayType);
                            AppState.parNameToAbbrEn = AppUtils.mapNameToAbbr(AppState.parNatList, "en");
                            AppState.parNameToAbbrTc = AppUtils.mapNameToAbbr(AppState.parNatList, "tc");
                            AppState.parNameToAbbrSc = AppUtils.mapNameToAbbr(AppState.parNatList, "sc");
                            AppState.fvNameToAbbrEn = AppUtils.mapNameToAbbr(AppState.fvNatList, "en");
                            AppState.fvNameToAbbrTc = AppUtils.mapNameToAbbr(AppState.fvNatList, "tc");
                            AppState.fvNameToAbbrSc = AppUtils.mapNameToAbbr(AppState.fvNatList, "sc");
                            AppState.parAbbrToNameEn = AppUtils.mapAbbrToName(AppState.parNatList, "en");
                            AppState.parAbbrToNameTc = AppUtils.mapAbbrToName(AppState.parNatList, "tc");
                            AppState.parAbbrToNameSc = AppUtils.mapAbbrToName(AppState.parNatList, "sc");
                            AppState.fvAbbrToNameEn = AppUtils.mapAbbrToName(AppState.fvNatList, "en");
                            AppState.fvAbbrToNameTc = AppUtils.mapAbbrToName(AppState.fvNatList, "tc");
                            AppState.fvAbbrToNameSc = AppUtils.mapAbbrToName(AppState.fvNatList, "sc");

                            AppState.prfnCertMap = AppUtils.getPrfnCertMap(certResult);
                            AppState.prfvCertMap = AppUtils.getPrfvCertMap(certResult);
                        }
                    } else {
                        AppUtils.loadPublicCertificates();
                        AppUtils.loadNationalityData();
                    }
                }
                catch (Exception e) {
                    // Data-loading errors are only logged. LogoLoadTask still starts, so the next
                    // page opens either way.
                    AppUtils.logError(getLocalClassName(), e.getMessage());
                }
                /** invoke load task */
                new LogoLoadTask().execute();
            }
        }
        catch (Exception e) {
            // An exception before LogoLoadTask starts leaves the activity on the splash page with
            // nothing further launched.
            AppUtils.logError(getLocalClassName(), e.getMessage());
        }
    }

    /**
     * Inner asynctask that keeps the logo shown for a while, then opens the next page<br/>
     * <br/>
     * @see {@link AsyncTask}
     */
    private class LogoLoadTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * @{inheritDoc}
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Sleep for the logo duration, then check the init flag<br/>
         * <br/>
         * @param params {@link Void}
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean loginSuccess = false;
            try {
                /** token lock for logo duration */
                Thread.sleep(getResources().getInteger(R.integer.START_LOGO_PAGE_SLEEP_TIME));
            } catch (InterruptedException e) {
                /** exception */
            }
            // The result is true only when the init flag equals 1.
            if (AppState.appManager.getInitFlag(AppState.preferences) == 1) {
                loginSuccess = true;
            } else {
                loginSuccess = false;
            }
            return loginSuccess;
        }

        /**
         * Go to the main control page<br/>
         * <br/>
         * @param loginSuccess boolean
         */
        @Override
        protected void onPostExecute(Boolean loginSuccess) {
            super.onPostExecute(loginSuccess);
            try {
                /** go to main control page */
                if (loginSuccess) {
                    // Finishing here removes the splash page from the back stack.
                    launchAndFinish(AppState.appManager.newMainControlIntent());
                } else {
                    launchAndFinish(AppState.appManager.newMainControlIntent());
                }
            } catch (Exception e) {
                /** exception */
            }
        }
    }

    /**
     * @{inheritDoc}
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent key) {
        // The back key is consumed so the splash page cannot be left during the wait. Other keys
        // get the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return true;
        }
        return super.onKeyDown(keyCode, key);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing the menu and returning true leaves an empty options menu.
        menu.clear();
        return true;
    }
}
