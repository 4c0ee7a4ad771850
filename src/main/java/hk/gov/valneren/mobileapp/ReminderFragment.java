/*
 * Shows a reminder screen before the control-point waiting-time screen and loads the control-point
 * configuration that screen needs. Continue sends two hit counts, resets some AppState flags and,
 * outside the prototype environment, either starts a JsonArrayTask with this fragment as its
 * SyncCallback or, when offline, loads stored or bundled JSON at once. The SyncCallback methods
 * showDownloadProgress, onProgress and onResult drive the progress dialog and alert, and onResult
 * stores the chosen JSON in AppState.cpConfigJson and sets AppState.isCpConfigOffline before
 * replacing this fragment with the waiting fragment. Back, Cancel and the back key all return to
 * the main control fragment.
 */
package hk.gov.valneren.mobileapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ReminderFragment.OnReminderInteractionListener} interface.
 */
public class ReminderFragment extends BaseFragment implements SyncCallback<String> {

    /**
     * Set only in onAttach and cleared in onDetach; onAttach rejects a host that does not
     * implement the interface.
     */
    private OnReminderInteractionListener mListener;

    /**
     * Set when the user cancels the download dialog and cleared again in showDownloadProgress.
     * While it is set, onProgress shows no alert. onResult does not check it, so a result that
     * arrives later still navigates.
     */
    boolean downloadCancelled = false;

    // Views
    Button btnContinue;
    Button btnCancel;
    CheckBox reminderCheckBox;
    TextView reminderTextView;
    View contentView;
    ImageButton btnBack;

    Drawable backDrawable;

    // Dialogs
    ProgressDialog progressDialog;
    /**
     * Built once in onCreateView and reused by onProgress, so each alert is a fresh show() of the
     * same builder with its text set again.
     */
    AlertDialog.Builder alertBuilder;

    /**
     * Sets the checkbox from the stored reminder setting.
     * @param checkbox
     */
    private void setReminderChecked(CheckBox checkbox){
        // Setting 0 checks the box; 1 and any other value leave it unchecked. The same value 0
        // also makes onCreateView skip this screen.
        switch(AppState.appManager.getReminderSetting(AppState.preferences)){
            case 0:
                checkbox.setChecked(true);
                break;
            case 1:
            default:
                checkbox.setChecked(false);
                break;
        }
    }

    /**
     * Download File processing.
     */
    private void downloadCPInfo(){
        // Does nothing in the prototype environment; any exception, such as unreadable stored JSON
        // or a missing asset, is only logged and leaves this screen in place.
        try{
            if (AppState.currentEnvironment != AppUtils.Environment.PROTOTYPE) {
                String jsonString = null;
                if (AppState.appManager.isNetworkAvailable()) {
                    // A fresh transaction id is appended to the config URL on each call.
                    String URL_BACK_END = AppUtils.getCpConfigUrl(getActivity()) + AppState.appManager.buildTransactionId();
                    // isCpConfigOffline is false for a live request and true only when the offline data
                    // below is used.
                    AppState.isCpConfigOffline = false;
                    // The task runs asynchronously, so navigation for the online case happens
                    // later in onResult, not here.
                    new JsonArrayTask(getActivity(), this).execute(URL_BACK_END);
                } else {
                    // Offline: use the stored info, or the bundled default
                    jsonString = AppUtils.getStoredString(getActivity(), AppState.cpwtCpInfoJsonTag);
                    // Stored text is used only if it is non-blank and yields at least one display
                    // abbreviation; otherwise the bundled asset replaces it. Non-blank text that
                    // is not valid JSON throws during that check and ends in the catch below
                    // without navigating.
                    if (jsonString == null || jsonString.trim().length() == 0) {
                        jsonString = AppUtils.readAssetFile(getActivity(), "cpwt_cp_info_default.json");
                    }else if (AppUtils.getCpDisplayAbbrs(new JSONObject(jsonString)).length == 0) {
                        jsonString = AppUtils.readAssetFile(getActivity(), "cpwt_cp_info_default.json");
                    }
                    AppState.isCpConfigOffline = true;
                    // The offline path sets both shared values and navigates at once, without
                    // showing the progress dialog.
                    AppState.cpConfigJson = new JSONObject(jsonString);
                    this.replaceFragment(AppState.appManager.newCpWaitingFragment(AppState.preferences));
                }
            }
        }catch(Exception e){
            AppUtils.logError("downloadCPInfo", e.getMessage());
        }
    }

    private void applyFontSize(){
        // Setting 0 gives the small style and 2 the big one; 1 or any other value falls back to
        // the middle style.
        switch(AppState.appManager.getTextsizeSetting(AppState.preferences)){
            case 0:
                reminderTextView.setTextAppearance(getContext(), R.style.SmallFontSizeForCPWTReminder);
                break;

            case 2:
                reminderTextView.setTextAppearance(getContext(), R.style.BigFontSizeForCPWTReminder);
                break;

            case 1:
            default:
                reminderTextView.setTextAppearance(getContext(), R.style.MiddleFontSizeForCPWTReminder);
                break;
        }
    }

    private void initViews(){
        getActivity().setTitle(getString(R.string.activity_title));

        // AppState.currentView is shared state. It is pointed at this fragment's root so the
        // default background shows here, and onDestroy clears it again.
        AppState.currentView = contentView.findViewById(R.id.RootView);
        AppState.currentView.setBackgroundDrawable(AppState.defaultDrawable);

        btnBack = (ImageButton)this.contentView.findViewById(R.id.cpWaitTimeReminder_btnBack);
        backDrawable = AppState.appManager.loadRawDrawable(R.drawable.btn_back);
        btnBack.setBackgroundDrawable(backDrawable);

        this.btnContinue = (Button) this.contentView.findViewById(R.id.cpWaitTimeReminder_btnContinue);
        this.btnCancel = (Button) this.contentView.findViewById(R.id.cpWaitTimeReminder_btnCancel);
        this.reminderCheckBox = (CheckBox) this.contentView.findViewById(R.id.cpWaitTimeReminder_chkBoxReminder);
        this.reminderTextView = (TextView) this.contentView.findViewById(R.id.cpWaitTimeReminder_txtView_Reminder);

        setReminderChecked(this.reminderCheckBox);
        // The checkbox is still set from the stored setting but is then hidden, so the user cannot
        // change it on this screen.
        reminderCheckBox.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // contentView must exist before initViews runs, because every child view is looked up
        // through it.
        this.contentView = inflater.inflate(R.layout.cp_info_waitingtime_reminder, container, false);
        try{
            // initViews reads settings and drawables through AppState.appManager and
            // AppState.preferences, so those must be ready before this view is created.
            initViews();

            this.btnBack = (ImageButton) this.contentView.findViewById(R.id.cpWaitTimeReminder_btnBack);
            this.btnContinue = (Button) this.contentView.findViewById(R.id.cpWaitTimeReminder_btnContinue);
            this.btnCancel = (Button) this.contentView.findViewById(R.id.cpWaitTimeReminder_btnCancel);

            // Declare a progressDialog
            this.progressDialog = new ProgressDialog(getActivity());
            this.progressDialog.setMessage(getString(R.string.txtDownloading));
            this.progressDialog.setIndeterminate(true);
            // Back and outside touches do not dismiss it; the negative button set below is the
            // only way for the user to close it.
            this.progressDialog.setCancelable(false);

            // Declare an alert dialog builder
            this.alertBuilder = new AlertDialog.Builder(getActivity());

            // set up progressdialog cancel
            this.progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getResources().getString(R.string.txtDownloadCancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the flag and the dialog change here; nothing in this handler stops the
                    // request.
                    downloadCancelled = true;
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });

            // Set button onclick event action
            this.btnBack.setOnClickListener(new Button.OnClickListener(){
                @Override
                public void onClick(View view) {
                    replaceFragment(AppState.appManager.newMainControlFragment());
                }
            });

            // Cancel behaves exactly like Back, replacing this screen with a new main control
            // fragment.
            this.btnCancel.setOnClickListener(new Button.OnClickListener(){
                @Override
                public void onClick(View view){
                    replaceFragment(AppState.appManager.newMainControlFragment());
                }
            });

            this.btnContinue.setOnClickListener(new Button.OnClickListener(){
                @Override
                public void onClick(View view){
                    // hit count
                    new HitCountTask(getContext()).execute(getResources().getString(R.string.APP_MAIN_CONTROL_HIT_COUNT_URL));
                    // Two separate HitCountTasks start on every tap, one per count URL, before any
                    // download begins.
                    new HitCountTask(getContext()).execute(getResources().getString(R.string.CP_ENQUIRY_USAGE_COUNT_ARRIVAL_RESIDENT_URL));

                    // reset appState special settings
                    AppState.hitCountPending = false;
                    AppState.showCpReminder = false;
                    // These resets run on every tap, in every environment, even while a download
                    // dialog is already showing.
                    AppState.cpInfoOpen = 0;

                    // Load the control point info
                    if (AppState.currentEnvironment != AppUtils.Environment.PROTOTYPE) {
                        // While the progress dialog is showing, further taps start no second
                        // request; the offline path never shows it.
                        if (!progressDialog.isShowing()) {
                            downloadCPInfo();
                        }
                    } else {
                        replaceFragment(AppState.appManager.newCpWaitingFragment(AppState.preferences));
                    }
                }
            });

            // This runs inside onCreateView, so with setting 0 the fragment is replaced before its
            // own view is returned, and no hit counts or download happen on that path.
            if (AppState.appManager.getReminderSetting(AppState.preferences) == 0){
                // Go straight on when the reminder setting is 0
                this.replaceFragment(AppState.appManager.newCpWaitingFragment(AppState.preferences));
            }

        }catch(Exception e){
            e.printStackTrace();
            AppUtils.logError("LOG", e.getMessage());
        }
        // Returned even when setup threw, so a partly wired view can still be shown.
        return this.contentView;
    }

    @Override
    public void showDownloadProgress(){
        // Clearing the flag here means a cancel from an earlier download does not suppress alerts
        // for this one.
        downloadCancelled = false;
        this.progressDialog.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnReminderInteractionListener) {
            this.mListener = (OnReminderInteractionListener) context;
        } else {
            // Thrown from onAttach, so a host without the interface fails as soon as the fragment
            // attaches.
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
    public void onResult(JSONArray response){
        JSONObject json_obj;
        String json_obj_Str;
        try{
            // The payload is the JSONObject at index 1; a shorter array or a non-object there
            // throws and lands in the catch blocks, which only log, so no navigation happens.
            json_obj = (JSONObject) response.get(1);
            json_obj_Str = json_obj.toString();
            AppUtils.logInfo("RESIZE", "json_obj_Str: " + json_obj_Str);

            String cpInfoJson;
            // A response without the error code label is treated as system busy. It is handled
            // like the offline path, with isCpConfigOffline true.
            if (!json_obj.has(AppState.errorCodeLabel)) {
                AppUtils.logError("CPWTReminder", AppUtils.getInputErrorMessage(getActivity(), AppUtils.InputError.MA_SYSTEM_BUSY, AppUtils.ErrorCode.MA9001));

                cpInfoJson = AppUtils.getStoredString(getActivity(), AppState.cpwtCpInfoJsonTag);
                if (cpInfoJson == null || cpInfoJson.trim().length() == 0) {
                    cpInfoJson = AppUtils.readAssetFile(getActivity(), "cpwt_cp_info_default.json");
                } else if (AppUtils.getCpDisplayAbbrs(new JSONObject(cpInfoJson)).length == 0) {
                    cpInfoJson = AppUtils.readAssetFile(getActivity(), "cpwt_cp_info_default.json");
                }
                AppState.isCpConfigOffline = true;
                AppState.cpConfigJson = new JSONObject(cpInfoJson);
                AppUtils.logInfo("DDD", "1111: " + AppState.cpConfigJson.toString());
                this.replaceFragment(AppState.appManager.newCpWaitingFragment(AppState.preferences));

            } else {
                // The error code is compared case-insensitively with httpOkStatus; on a match the
                // data is live and is also cached under cpwtCpInfoJsonTag, where the offline paths
                // read it.
                if (((String)json_obj.get(AppState.errorCodeLabel)).equalsIgnoreCase(AppState.httpOkStatus)) {
                    AppState.isCpConfigOffline = false;
                    // Parsing the string form again gives cpConfigJson its own object, separate
                    // from json_obj.
                    AppState.cpConfigJson = new JSONObject(json_obj_Str);
                    AppUtils.storeString(getActivity(), AppState.cpwtCpInfoJsonTag, json_obj_Str);
                    this.replaceFragment(AppState.appManager.newCpWaitingFragment(AppState.preferences));
                } else {
                    // Backend error handling
                    cpInfoJson = AppUtils.getStoredString(getActivity(), AppState.cpwtCpInfoJsonTag);
                    // Same stored-or-default choice as the offline path in downloadCPInfo.
                    if (cpInfoJson == null || cpInfoJson.trim().length() == 0) {
                        cpInfoJson = AppUtils.readAssetFile(getActivity(), "cpwt_cp_info_default.json");
                    } else if (AppUtils.getCpDisplayAbbrs(new JSONObject(cpInfoJson)).length == 0) {
                        cpInfoJson = AppUtils.readAssetFile(getActivity(), "cpwt_cp_info_default.json");
                    }

                    // Unlike the missing-label case, a backend error leaves isCpConfigOffline false even
                    // though stored or default data is shown.
                    AppState.isCpConfigOffline = false;
                    AppState.cpConfigJson = new JSONObject(cpInfoJson);
                    this.replaceFragment(AppState.appManager.newCpWaitingFragment(AppState.preferences));
                }
            }
        }catch(JSONException e1){
            e1.printStackTrace();
            AppUtils.logError("InfoSelect", e1.getMessage());

        }catch(Exception e){
            e.printStackTrace();
            AppUtils.logError("LOG", e.getMessage());
        }
        finally {
            // Placed in finally, so the dialog is dismissed after every outcome, including the
            // logged exceptions.
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onProgress(String... message){
        // Only message[0] is displayed, through the shared alertBuilder.
        if (!downloadCancelled){
            AppState.appManager.setupAlertBuilder(this.alertBuilder, "", message[0], null, getResources().getString(R.string.txtMsgOK));
            this.alertBuilder.show();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.mListener = null;
    }

    @Override
    public void onResume(){
        super.onResume();
        applyFontSize();

        // getView is available here because onCreateView has already returned the root view; focus
        // in touch mode lets that view receive the key events handled below.
        View view = this.getView();
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // For back key
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up of BACK is consumed; the down event and all other keys return
                // false and pass on.
                if (event.getAction() == event.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        replaceFragment(AppState.appManager.newMainControlFragment());
                        return true;
                    }
                }
                return false;
            }
        });

        // Update application display view to default
        // if the language has changed
        if (!AppState.languageCode.equalsIgnoreCase(AppState.appManager.getDeviceLanguage())) {
            // When AppState.languageCode no longer matches the device language, this screen is
            // rebuilt as a new ReminderFragment, and the return skips anything after it.
            replaceFragment(AppState.appManager.newReminderFragment());
            return;
        }
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        AppState.currentView.setBackgroundDrawable(null);
        // Both calls only request a garbage collection, which the runtime may ignore.
        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnReminderInteractionListener {
    }
}
