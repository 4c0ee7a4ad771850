/*
 * Shows a list of control points with their waiting-time status for one queue and one profile.
 * queueType 0 is arrival and 1 is departure; profileId 0 is resident and 1 is visitor. onCreate
 * reads both from the arguments, onCreateView builds the screen through initViews and starts a
 * WaitingTimeTask, and each queue, profile or refresh button starts another task. Each task
 * fetches JSON in the background and fills the shared status arrays and availableCpIds, and
 * onPostExecute passes them to populateList to build the rows. The fields cancelled and
 * currentTask decide whether a finished task may still change the screen, and skipNextResume stops
 * the first onResume from starting a second load.
 */
package hk.gov.valneren.mobileapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The host context must implement OnFragmentInteractionListener, or onAttach throws before any
 * view is built.
 */
public class CpWaitingTimeFragment extends BaseFragment {

    /**
     * Read from NETWORK_TIMEOUT_VALUE in initViews and passed to every loader built in
     * doInBackground.
     */
    int networkTimeout;
    /**
     * 0 selects the arrival arrays and parameter name, and 1 the departure ones. Any other value
     * still runs a fetch but changes no status and draws no list.
     */
    int queueType;
    /**
     * 0 is resident and 1 visitor. Any other value is treated as resident for the URL, title,
     * legend texts and column label.
     */
    int profileId;

    /**
     * Set by setProfile and appended to the activity title after " - ".
     */
    String profileTitle;
    /**
     * The first three texts depend on the profile and are set by setProfile; the rest are fixed
     * and set in initViews. All of them are passed to each loader.
     */
    String normalWaitText;
    String busyWaitText;
    String veryBusyWaitText;
    String closedText;
    String maintenanceText;
    String naText;

    /**
     * Holds the server timestamp after a successful fetch; onPostExecute shows it after the
     * last-update label.
     */
    String lastUpdateTime;
    String avgWaitingUnit;
    Drawable backDrawable;
    /**
     * Keys of the last fetched JSON object. populateList lists only the configured ids found here,
     * and a failed fetch leaves the previous keys in place.
     */
    ArrayList<String> availableCpIds = new ArrayList<String>();

    /**
     * Parallel arrays filled from cpConfigJson in initViews: index i of the ids, names, region ids
     * and statuses all describe the same control point.
     */
    String[] arrivalCpIds;
    String[] arrivalCpNames;
    int[] arrivalRegionIds;
    /**
     * Written by the background task and read by populateList on the UI thread once onPostExecute
     * runs; 999 marks N/A.
     */
    int[] arrivalWaitStatuses;

    String[] departureCpIds;
    String[] departureCpNames;
    int[] departureRegionIds;
    int[] departureWaitStatuses;

    /**
     * Mirrors profileId after setProfile: true for 0 and for any value other than 1.
     */
    Boolean isResident;
    /**
     * JSON parameter names from resources that pick each control point's arrival or departure
     * status out of the fetched JSON.
     */
    String arrivalQueueParamName;
    String departureQueueParamName;
    /**
     * The id read from the clicked row, passed on in the bundle and in AppState.
     */
    String selectedCpId;
    /**
     * One flag for all tasks: once set, no task updates the screen until a newly started task
     * clears it in onPreExecute.
     */
    boolean cancelled = false;
    // The task started last; an earlier one that is still running leaves the screen to it.
    WaitingTimeTask currentTask;

    /**
     * True for each new instance, so the onResume that follows onCreateView does not start a
     * second load next to the one onCreateView already started.
     */
    boolean skipNextResume = true;

    /**
     * onAttach requires the host to implement this interface and keeps it in listener; the
     * interface declares no methods.
     */
    public interface OnFragmentInteractionListener {
    }

    /**
     * The String result is not read, and the only progress value is an error message. The fetched
     * data reaches the screen through the fragment's fields.
     */
    private class WaitingTimeTask extends AsyncTask<Void, String, String> {
        /**
         * On success it fills the current queue's status array and returns early. Every failure
         * falls through to publishing one error message and resetting both status arrays to 999.
         */
        protected String doInBackground(Void... nothing) {
            String[] publishValue = null;
            // Check if the device is online before the transactions
            if (AppState.appManager.isNetworkAvailable()) {
                AppUtils.logError(CpWaitingTimeFragment.class.toString(), "Server for JSON is Connected!");
                StringBuilder urlBuilder;
                String baseURL;
                String url;
                // The base URL depends on the profile (0 resident, 1 visitor, any other value
                // resident), and the transaction id from appManager is appended directly after it.
                switch (profileId) {
                    case 0:
                        urlBuilder = new StringBuilder();
                        baseURL = AppUtils.getResidentUrl(getActivity());
                        url = urlBuilder.append(baseURL).append(AppState.appManager.buildTransactionId()).toString();

                        break;
                    case 1:
                        urlBuilder = new StringBuilder();
                        baseURL = AppUtils.getVisitorUrl(getActivity());
                        url = urlBuilder.append(baseURL).append(AppState.appManager.buildTransactionId()).toString();

                        break;

                    default:
                        urlBuilder = new StringBuilder();
                        baseURL = AppUtils.getResidentUrl(getActivity());
                        url = urlBuilder.append(baseURL).append(AppState.appManager.buildTransactionId()).toString();

                        break;
                }

                AppUtils.logInfo("RESIZE", "strURL :" + url);

                // Only the UAT and EGIS_TEST environments use RemoteJsonLoader; every other
                // environment uses CpInfoDownloader. Both branches take the same arguments and
                // follow the same retry and status steps.
                if (AppState.currentEnvironment == AppUtils.Environment.UAT || AppState.currentEnvironment == AppUtils.Environment.EGIS_TEST) {
                    RemoteJsonLoader loader = new RemoteJsonLoader(url,
                            normalWaitText,
                            busyWaitText,
                            veryBusyWaitText,
                            closedText,
                            maintenanceText,
                            naText,
                            networkTimeout,
                            arrivalQueueParamName,
                            departureQueueParamName
                    );

                    // Retries continue while retryCount is at most RETRY_GET_JSON_MAX_TIMES. With
                    // a limit of 3 there can be four retries after the first attempt, five loaders
                    // in all, each retry preceded by a sleep of RETRY_GET_JSON_SLEEP_TIME
                    // milliseconds.
                    int retryCount = 0;
                    while ( loader.hasNoBody() && retryCount <= getResources().getInteger(R.integer.RETRY_GET_JSON_MAX_TIMES)) {
                        retryCount++;

                        // An interrupted sleep or a missing sleep resource is ignored, and the
                        // retry goes ahead at once.
                        try {
                            Thread.sleep(getResources().getInteger(R.integer.RETRY_GET_JSON_SLEEP_TIME));
                        } catch (Resources.NotFoundException e) {
                        } catch (InterruptedException e) {
                        }

                        // A fresh loader with the same arguments is built for each retry; the loop
                        // ends as soon as one has a body or the count is used up.
                        loader = new RemoteJsonLoader(
                                url,
                                normalWaitText,
                                busyWaitText,
                                veryBusyWaitText,
                                closedText,
                                maintenanceText,
                                naText,
                                networkTimeout,
                                arrivalQueueParamName,
                                departureQueueParamName
                        );
                    }

                    // Check if the downloaded JSON is empty
                    if (!loader.hasNoBody()) {
                        // Replaces the naText that onPreExecute placed in lastUpdateTime.
                        lastUpdateTime = loader.getTimestamp();
                        JSONObject json = loader.getJson();
                        // availableCpIds becomes the keys of this response, so a control point
                        // missing from it drops out of the list.
                        availableCpIds = AppUtils.getJsonKeys(json);
                        // Only the current queue's array is refreshed; the other queue keeps its
                        // earlier values. Returning here skips the publishProgress and reset at
                        // the end of the method.
                        switch (queueType) {
                            case 0:
                                for (int i = 0; i < arrivalCpIds.length; i++) {
                                    // Each status code is later turned into an icon by
                                    // populateList and a description by getLegendText.
                                    arrivalWaitStatuses[i] = loader.getStatusCode(arrivalCpIds[i], arrivalQueueParamName);
                                }
                                return "I don't count the HIT...";
                            case 1:
                                for (int i = 0; i < departureCpIds.length; i++) {
                                    // The lookup uses the arrival id at the same index; initViews
                                    // fills that from the same source as the departure ids.
                                    departureWaitStatuses[i] = loader.getStatusCode(arrivalCpIds[i], departureQueueParamName);
                                }
                                return "I don't count the HIT...";
                            default:
                                return "I don't count the HIT...";
                        }
                    } else {
                        // If failed to get the JSON file
                        publishValue = new String[]{
                                getResources().getString(R.string.errMsgServerNA)
                        };
                    }
                } else {
                    // Same flow as the RemoteJsonLoader branch, with isResponseMissing,
                    // getLastUpdated and getStatus in place of hasNoBody, getTimestamp and
                    // getStatusCode.
                    CpInfoDownloader downloader = new CpInfoDownloader(url,
                            normalWaitText,
                            busyWaitText,
                            veryBusyWaitText,
                            closedText,
                            maintenanceText,
                            naText,
                            networkTimeout,
                            arrivalQueueParamName,
                            departureQueueParamName
                    );

                    // Same bound as the branch above: at most RETRY_GET_JSON_MAX_TIMES + 1 retries
                    // after the first attempt.
                    int retryCount = 0;
                    while ( downloader.isResponseMissing() && retryCount <= getResources().getInteger(R.integer.RETRY_GET_JSON_MAX_TIMES)) {
                        retryCount++;

                        try {
                            Thread.sleep(getResources().getInteger(R.integer.RETRY_GET_JSON_SLEEP_TIME));
                        } catch (Resources.NotFoundException e) {
                        } catch (InterruptedException e) {
                        }

                        downloader = new CpInfoDownloader(
                                url,
                                normalWaitText,
                                busyWaitText,
                                veryBusyWaitText,
                                closedText,
                                maintenanceText,
                                naText,
                                networkTimeout,
                                arrivalQueueParamName,
                                departureQueueParamName
                        );
                    }

                    // Check if the downloaded JSON is empty
                    if (!downloader.isResponseMissing()) {
                        lastUpdateTime = downloader.getLastUpdated();
                        JSONObject json = downloader.getJson();
                        // As in the other branch, the response's keys decide which configured
                        // control points get rows.
                        availableCpIds = AppUtils.getJsonKeys(json);

                        switch (queueType) {
                            case 0:
                                for (int i = 0; i < arrivalCpIds.length; i++) {
                                    arrivalWaitStatuses[i] = downloader.getStatus(arrivalCpIds[i], arrivalQueueParamName);
                                }
                                return "I don't count the HIT...";
                            case 1:
                                for (int i = 0; i < departureCpIds.length; i++) {
                                    departureWaitStatuses[i] = downloader.getStatus(arrivalCpIds[i], departureQueueParamName);
                                }
                                return "I don't count the HIT...";
                            default:
                                return "I don't count the HIT...";
                        }
                    } else {
                        // If failed to get the JSON file
                        publishValue = new String[]{
                                getResources().getString(R.string.errMsgServerNA)
                        };
                    }
                }
            } else {
                AppUtils.logError(CpWaitingTimeFragment.class.toString(), "Mobile Not Online");

                // Mobile Not Online
                publishValue = new String[]{
                        getResources().getString(R.string.errMsgDeviceNotOnline)
                };
            }

            // Reached only on failure, when there is no network or still no body after the
            // retries. onProgressUpdate shows the message on the UI thread.
            publishProgress(publishValue);
            // With every status at 999, populateList shows N/A for the ids still in availableCpIds
            // from the last successful fetch. On a first run that list is empty, so no rows appear
            // unless isCpConfigOffline is set.
            arrivalWaitStatuses = resetStatuses(arrivalWaitStatuses);
            departureWaitStatuses = resetStatuses(departureWaitStatuses);
            return "I don't count the HIT...";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Until a fetch succeeds, the timestamp is the N/A text, so a failed load shows N/A
            // after the last-update label.
            lastUpdateTime = naText;

            // Cleared for each run. The dialog's cancel button and onDetach set it, which suppresses
            // the alert and the list update but does not stop the background request.
            cancelled = false;
            // Claims the screen for this run. An older run that finishes later fails the
            // currentTask == this test and neither updates the list nor dismisses the dialog.
            currentTask = this;
            // The dialog is not cancelable by back or an outside touch. Only its cancel button,
            // onPause or the newest task's onPostExecute close it.
            progressDialog.show();
            // Only the arrival, departure, resident and visitor buttons set hitCountPending, and it is
            // cleared as soon as HitCountTask starts. So each of those clicks sends one hit, while
            // the refresh button and later resumes send none.
            if (AppState.hitCountPending) {
                // Arrival-resident is the fallback when no case matches. For example, tapping
                // visitor while on the departure queue gives queueType 1 and profileId 1, which
                // selects the departure-visitor URL.
                String strUrl =  getResources().getString(R.string.CP_ENQUIRY_USAGE_COUNT_ARRIVAL_RESIDENT_URL);
                if (queueType == 0 && profileId == 0) {
                    strUrl = getResources().getString(R.string.CP_ENQUIRY_USAGE_COUNT_ARRIVAL_RESIDENT_URL);
                } else if (queueType == 0 && profileId == 1) {
                    strUrl = getResources().getString(R.string.CP_ENQUIRY_USAGE_COUNT_ARRIVAL_VISITOR_URL);
                } else if (queueType == 1 && profileId == 0) {
                    strUrl = getResources().getString(R.string.CP_ENQUIRY_USAGE_COUNT_DEPARTURE_RESIDENT_URL);
                } else if (queueType == 1 && profileId == 1) {
                    strUrl = getResources().getString(R.string.CP_ENQUIRY_USAGE_COUNT_DEPARTURE_VISITOR_URL);
                }

                // The hit request is started with the chosen URL and is not waited for; the fetch
                // below goes ahead regardless.
                new HitCountTask(getContext()).execute(strUrl);
                AppState.hitCountPending = false;
            }
        }

        @Override
        protected void onProgressUpdate(String... notification) {
            super.onProgressUpdate(notification);
            if (!cancelled) {
                AppState.appManager.setupAlertBuilder(alertBuilder, "", notification[0], null, getResources().getString(R.string.txtMsgOK));
                alertBuilder.show();
            }
        }

        @Override
        protected void onPostExecute(String unused) {
            super.onPostExecute(unused);

            // A cancelled or replaced run leaves the title, timestamp and list as they were. The
            // dialog is still dismissed below, unless a newer run shows it.
            if (!cancelled && currentTask == this) {


                // profileTitle is a shared field, so the title reflects the profile at the moment
                // this task finishes.
                getActivity().setTitle(getString(R.string.app_name_CPInfoTable) + " - " + profileTitle);
                // Both language settings get the same label-plus-time text.
                if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 0) {
                    lastUpdateView.setText(new StringBuilder().append(getResources().getString(R.string.txtLastUpdateDateTime)).append(lastUpdateTime).toString());
                } else {
                    lastUpdateView.setText(new StringBuilder().append(getResources().getString(R.string.txtLastUpdateDateTime)).append(lastUpdateTime).toString());
                }

                // populateList reads availableCpIds and the status array that doInBackground
                // wrote. Other queueType values leave the list as it was.
                switch (queueType) {
                    case 0:
                        waitingTimeUnitView.setText(getString(R.string.txtAvgWaitingTimeUnit));
                        populateList(cpListView, arrivalCpIds, arrivalCpNames, arrivalRegionIds, arrivalWaitStatuses);
                        break;
                    case 1:
                        waitingTimeUnitView.setText(getString(R.string.txtAvgWaitingTimeUnit));
                        populateList(cpListView, departureCpIds, departureCpNames, departureRegionIds, departureWaitStatuses);
                        break;
                    default:
                        break;
                }
            }

            // An older task never dismisses the dialog, so it stays up until the newest task
            // finishes, the cancel button is pressed or the fragment pauses.
            if (progressDialog.isShowing() && currentTask == this) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Builds one row map for each configured control point whose id is in availableCpIds, in
     * config order, and binds the rows to cpList through ColorSimpleAdapter. The loop is bounded
     * by cpNames, so cpIds, cpRegionIds and cpStatuses must be at least as long.
     */
    private void populateList(ListView cpList, String[] cpIds, String[] cpNames, int[] cpRegionIds, int[] cpStatuses) {
        ArrayList<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();

        for (int index = 0; index < cpNames.length; index++) {
            // While AppState.isCpConfigOffline is set, every configured id is listed and every status is
            // forced to 999 (N/A), whatever the fetch returned.
            if (AppState.isCpConfigOffline) {
                // The forced 999 values are written into the shared status array itself, so they
                // stay there until the next successful fetch overwrites them.
                for (int i = 0; i < cpIds.length; i++) {
                    availableCpIds.add(cpIds[i]);
                    cpStatuses[i] = 999;
                }
            }

            // Rows appear only for ids the last fetch returned, or for all ids in offline mode;
            // other ids are skipped with no placeholder row.
            if (availableCpIds.contains(cpIds[index])) {
                HashMap<String, Object> listItem = new HashMap<String, Object>();
                listItem.put("CP_ID", cpIds[index]);
                int cpRegionID = cpRegionIds[index];
                listItem.put("CP_RegionID", cpRegionID);

                int cpStatus = cpStatuses[index];
                listItem.put("CP_WaitingTimeStatus", cpStatus);

                // Regions outside 0..3 get no icon
                int iconResId = R.drawable.selector_icon_car;
                // Region 1 gets the train icon, and regions 0, 2 and 3 the car icon. For any other
                // region, CP_Icon is absent from the map.
                switch (cpRegionID) {
                    case 1:
                        iconResId = R.drawable.selector_icon_train;
                        listItem.put("CP_Icon", iconResId);
                        break;
                    case 0:
                    case 2:
                    case 3:
                        listItem.put("CP_Icon", iconResId);
                        break;
                    default:
                        break;
                }

                listItem.put("CP_Name", cpNames[index]);
                Integer statusResId;
                // Codes 0, 1, 2, 4 and 99 have their own icons. 999 and every other code, such as
                // 3, get the N/A icon.
                switch (cpStatus) {
                    case 0:
                        statusResId = R.drawable.selector_icon_wait_status_normal;
                        break;
                    case 1:
                        statusResId = R.drawable.selector_icon_wait_status_busy;
                        break;
                    case 2:
                        statusResId = R.drawable.selector_icon_wait_status_very_busy;
                        break;
                    case 4:
                        statusResId = R.drawable.selector_icon_wait_status_maintenance;
                        break;
                    case 99:
                        statusResId = R.drawable.selector_icon_wait_status_non_service_hour;
                        break;
                    case 999:
                        statusResId = R.drawable.selector_icon_wait_status_na;
                        break;
                    default:
                        statusResId =  R.drawable.selector_icon_wait_status_na;
                        break;
                }

                listItem.put("CP_WaitingTimeStatus_Icon", statusResId);
                // getLegendText reads the text currently in the legend views, so the description
                // follows what setProfile put there. For example, status 1 under the visitor
                // profile gives the txtWaitingTimeBusyVisitor text.
                listItem.put("CP_WaitingTimeStatusDescription", getLegendText(cpStatuses[index]));
                listItems.add(listItem);
            }
        }

        // Column labels come from the text of the current queue and profile buttons.
        String columnCP = getQueueLabel();
        String columnStatus = getProfileLabel();

        // The key array and the view id array pair by position. CP_ID is bound to the view that
        // the item click reads back to find the selected control point.
        ColorSimpleAdapter listAdapter = new ColorSimpleAdapter(
                getActivity(),
                listItems,
                R.layout.cp_info_waitingtime_listview_layout,
                new String[] {"CP_ID", "CP_WaitingTimeStatus", "CP_Icon", "CP_Name", "CP_WaitingTimeStatus_Icon", "CP_WaitingTimeStatusDescription"},
                new int[]{
                       R.id.cpTbl_ColInvisible_cpID,
                       R.id.cpTbl_ColInvisible_cpWaitTimeStatus,
                       R.id.cpTbl_Icons,
                       R.id.cpTbl_Col1_cpName,
                       R.id.cpTbl_Col2_cpWaitingTimeStatus_Icons,
                       R.id.cpTbl_ColInvisible_cpWaitTimeStatusDescription
               },
                columnCP,
                columnStatus
        );

        // Rows for queue 0 and 1 get a white background; other values keep the adapter's default.
        switch (queueType) {
            case 0:
            case 1:
                listAdapter.setRowBackgroundColor(getResources().getColor(R.color.White));
                break;
            default:
                break;
        }

        listAdapter.setNormalTextColor(AppState.appManager.getColorStateList(R.color.selector_color_cp_info_waitingtime_listview));
        listAdapter.setHighlightTextColor(AppState.appManager.getColorStateList(R.color.selector_color_cp_info_waitingtime_listview_very_busy));
        cpList.setAdapter(listAdapter);
    }

    /**
     * Sets every entry to 999 in place and returns the same array, so the caller's assignment
     * leaves the field pointing at that array.
     */
    private int[] resetStatuses(int[] cpStatuses) {
        for (int i = 0; i < cpStatuses.length; i++) {
            cpStatuses[i] = 999;
        }

        return cpStatuses;
    }

    /**
     * Returns the departure button's text for queueType 1, and the arrival button's text for 0 or
     * any other value.
     */
    private String getQueueLabel() {
        TextView targetQueueText;
        String arrivalQueueLabel = ((Button) rootView.findViewById(R.id.cpTbl_btnArrival)).getText().toString();

        String targetQueueLabel = arrivalQueueLabel;
        switch (queueType) {
            case 0:
                targetQueueText = (Button) rootView.findViewById(R.id.cpTbl_btnArrival);
                targetQueueLabel = targetQueueText.getText().toString();
                break;
            case 1:
                targetQueueText = (Button) rootView.findViewById(R.id.cpTbl_btnDeparture);
                targetQueueLabel = targetQueueText.getText().toString();
                break;
            default:
                break;
        }

        return targetQueueLabel;
    }

    /**
     * Returns the visitor button's text for profileId 1, and the resident button's text for 0 or
     * any other value.
     */
    private String getProfileLabel() {
        TextView targetProfileText;
        String residentProfileLabel = ((Button) rootView.findViewById(R.id.cpTbl_btnProfileResident)).getText().toString();

        String targetProfileLabel = residentProfileLabel;
        switch (profileId) {
            case 0:
                targetProfileText = (Button) rootView.findViewById(R.id.cpTbl_btnProfileResident);
                targetProfileLabel = targetProfileText.getText().toString();
                break;
            case 1:
                targetProfileText = (Button) rootView.findViewById(R.id.cpTbl_btnProfileVisitor);
                targetProfileLabel = targetProfileText.getText().toString();
                break;
            default:
                break;
        }

        return targetProfileLabel;
    }

    /**
     * Must run before the first WaitingTimeTask, which reads the texts, parameter names, control
     * point arrays and dialog set here. The control point arrays are rebuilt from
     * AppState.cpConfigJson on each call.
     */
    private void initViews() {
        networkTimeout = getResources().getInteger(R.integer.NETWORK_TIMEOUT_VALUE);
        arrivalQueueParamName = getResources().getString(R.string.JSON_PARA_NAME_ARR_QUEUE);
        departureQueueParamName = getResources().getString(R.string.JSON_PARA_NAME_DEP_QUEUE);

        maintenanceText = getResources().getString(R.string.txtWaitingTimeMaintenanceSystem);
        closedText = getResources().getString(R.string.txtWaitingTimeClosed);
        naText = getResources().getString(R.string.txtWaitingTimeNA);
        avgWaitingUnit = getResources().getString(R.string.txtAvgWaitingTimeUnit);

        // Arrival and departure take the same ids and type codes from cpConfigJson, and only the
        // names differ. This keeps each queue's arrays the same length.
        arrivalCpIds = AppUtils.getCpDisplayAbbrs(AppState.cpConfigJson);
        arrivalCpNames = AppUtils.getCpArrNames(AppState.cpConfigJson);
        arrivalRegionIds = AppUtils.getCpTypeCodes(AppState.cpConfigJson);
        // Each status array is sized to its id array so the index loops in doInBackground and
        // populateList stay in range.
        arrivalWaitStatuses = new int[arrivalCpIds.length];

        departureCpIds = AppUtils.getCpDisplayAbbrs(AppState.cpConfigJson);
        departureCpNames = AppUtils.getCpDepNames(AppState.cpConfigJson);
        departureRegionIds = AppUtils.getCpTypeCodes(AppState.cpConfigJson);
        departureWaitStatuses = new int[departureCpIds.length];

        // View
        AppState.currentView = rootView.findViewById(R.id.RootView);
        AppState.currentView.setBackgroundDrawable(AppState.defaultDrawable);

        departureButton = (Button) rootView.findViewById(R.id.cpTbl_btnDeparture);
        arrivalButton = (Button) rootView.findViewById(R.id.cpTbl_btnArrival);
        residentButton = (Button) rootView.findViewById(R.id.cpTbl_btnProfileResident);
        visitorButton = (Button) rootView.findViewById(R.id.cpTbl_btnProfileVisitor);
        cpListView = (ListView) rootView.findViewById(R.id.cpTbl_lstCP);
        backButton = (ImageButton) rootView.findViewById(R.id.cpTbl_btnBack);
        backDrawable = AppState.appManager.loadRawDrawable(R.drawable.btn_back);
        backButton.setBackgroundDrawable(backDrawable);

        refreshButton = (ImageButton)rootView.findViewById(R.id.cpTbl_btnRefresh);

        tblHeaderView = (TextView) rootView.findViewById(R.id.cpTbl_txtViewCP_TblHeader);
        waitingTimeUnitView = (TextView) rootView.findViewById(R.id.cpTbl_txtViewCP_WaitingTimeUnit);
        lastUpdateView = (TextView) rootView.findViewById(R.id.cpTbl_txtViewLastUpdateTime);
        legendNormalView = (TextView) rootView.findViewById(R.id.cpTbl_txtViewCP_LegendNormal);
        legendBusyView = (TextView) rootView.findViewById(R.id.cpTbl_txtViewCP_LegendBusy);
        legendVeryBusyView = (TextView) rootView.findViewById(R.id.cpTbl_txtViewCP_LegendVeryBusy);
        legendMaintenanceView = (TextView) rootView.findViewById(R.id.cpTbl_txtViewCP_LegendMaintenance);
        legendNonServiceView = (TextView) rootView.findViewById(R.id.cpTbl_txtViewCP_LegendNonServiceHour);
        legendNaView = (TextView) rootView.findViewById(R.id.cpTbl_txtViewCP_LegendNA);

        // setProfile needs the profile buttons and legend views found above. It also fills
        // normalWaitText, busyWaitText and veryBusyWaitText before any task passes them to a
        // loader.
        setProfile(profileId);

        // These three legend texts are the same for both profiles, so they are set once here;
        // setProfile sets the other three.
        legendMaintenanceView.setText(getResources().getString(R.string.txtWaitingTimeMaintenanceSystem));
        legendNonServiceView.setText(getResources().getString(R.string.txtWaitingTimeClosed));
        legendNaView.setText(getResources().getString(R.string.txtWaitingTimeNA));

        getActivity().setTitle(getString(R.string.app_name_CPInfoTable) + " - "  + profileTitle);

        // Highlights the button of the queue given in the arguments; any other value leaves both
        // buttons as laid out.
        switch (queueType) {
            case 0:
                arrivalButton.setBackgroundResource(R.drawable.selector_btn_waiting_time_arrival_active); // Active
                departureButton.setBackgroundResource(R.drawable.selector_btn_waiting_time_departure_inactive); // Inactive
                waitingTimeUnitView.setText(getString(R.string.txtAvgWaitingTimeUnit));
                break;
            case 1:
                arrivalButton.setBackgroundResource(R.drawable.selector_btn_waiting_time_arrival_inactive); // Inactive
                departureButton.setBackgroundResource(R.drawable.selector_btn_waiting_time_departure_active); // Active
                waitingTimeUnitView.setText(getString(R.string.txtAvgWaitingTimeUnit));
                break;
            default:
                break;
        }

        // onCreateView builds a new dialog and builder right after initViews returns; that later
        // dialog is the one the tasks show.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.txtDownloading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        alertBuilder = new AlertDialog.Builder(getActivity());
    }

    /**
     * Sets the title, the three profile-specific wait texts, the look of the profile buttons and
     * three legend texts. The parameter shadows the field, so callers assign profileId before
     * calling.
     */
    private void setProfile(int profileId) {
        Boolean resident;
        switch (profileId) {
            case 0:
                profileTitle = getResources().getString(R.string.txtProfileResident);
                resident = true;
                break;
            case 1:
                profileTitle = getResources().getString(R.string.txtProfileVisitor);
                resident = false;
                break;
            default:
                profileTitle = getResources().getString(R.string.txtProfileResident);
                resident = true;
                break;
        }

        // Profile 0 and any value other than 1 count as resident from here on.
        isResident = resident;

        // Set waiting time description for legend
        normalWaitText = isResident ? getResources().getString(R.string.txtWaitingTimeNormalResident) : getResources().getString(R.string.txtWaitingTimeNormalVisitor);
        busyWaitText = isResident ? getResources().getString(R.string.txtWaitingTimeBusyResident) : getResources().getString(R.string.txtWaitingTimeBusyVisitor);
        veryBusyWaitText = isResident ? getResources().getString(R.string.txtWaitingTimeVeryBusyResident) : getResources().getString(R.string.txtWaitingTimeVeryBusyVisitor);

        if (isResident) {
            residentButton.setBackgroundResource(R.drawable.selector_btn_waiting_time_profile_resident_active); // Active
            visitorButton.setBackgroundResource(R.drawable.selector_btn_waiting_time_profile_visitor_inactive); // Inactive
            legendNormalView.setText(getResources().getString(R.string.txtWaitingTimeNormalResident));
            legendBusyView.setText(getResources().getString(R.string.txtWaitingTimeBusyResident));
            legendVeryBusyView.setText(getResources().getString(R.string.txtWaitingTimeVeryBusyResident));
        } else {
            residentButton.setBackgroundResource(R.drawable.selector_btn_waiting_time_profile_resident_inactive); // Inactive
            visitorButton.setBackgroundResource(R.drawable.selector_btn_waiting_time_profile_visitor_active); // Active
            legendNormalView.setText(getResources().getString(R.string.txtWaitingTimeNormalVisitor));
            legendBusyView.setText(getResources().getString(R.string.txtWaitingTimeBusyVisitor));
            legendVeryBusyView.setText(getResources().getString(R.string.txtWaitingTimeVeryBusyVisitor));
        }
    }

    /**
     * Returns the text now shown in the legend view for the code, so it follows the current
     * profile. For example, 999 gives the text initViews put in the N/A legend, and a code with no
     * case, such as 3, keeps the normal legend text read first.
     */
    private String getLegendText(int statusCode) {
        TextView legendText = (TextView) rootView.findViewById(R.id.cpTbl_txtViewCP_LegendNormal);
        String fullDescription = legendText.getText().toString();
        switch (statusCode) {
            case 0:
                legendText = (TextView) rootView.findViewById(R.id.cpTbl_txtViewCP_LegendNormal);
                fullDescription = legendText.getText().toString();
                break;
            case 1:
                legendText = (TextView) rootView.findViewById(R.id.cpTbl_txtViewCP_LegendBusy);
                fullDescription = legendText.getText().toString();
                break;
            case 2:
                legendText = (TextView) rootView.findViewById(R.id.cpTbl_txtViewCP_LegendVeryBusy);
                fullDescription = legendText.getText().toString();
                break;
            case 4:
                legendText = (TextView) rootView.findViewById(R.id.cpTbl_txtViewCP_LegendMaintenance);
                fullDescription = legendText.getText().toString();
                break;
            case 99:
                legendText = (TextView) rootView.findViewById(R.id.cpTbl_txtViewCP_LegendNonServiceHour);
                fullDescription = legendText.getText().toString();
                break;
            case 999:
                legendText = (TextView) rootView.findViewById(R.id.cpTbl_txtViewCP_LegendNA);
                fullDescription = legendText.getText().toString();
                break;
            default:
                break;
        }

        return fullDescription;
    }

    ////////////  Views ////////////
    View rootView;
    Button visitorButton;
    TextView tblHeaderView;
    TextView waitingTimeUnitView;
    TextView legendNormalView;
    TextView legendBusyView;
    TextView legendVeryBusyView;
    TextView legendMaintenanceView;
    TextView legendNonServiceView;
    TextView legendNaView;
    TextView lastUpdateView;
    Button arrivalButton;
    Button departureButton;
    Button residentButton;
    ListView cpListView;
    ImageButton backButton;
    ImageButton refreshButton;
    /**
     * Set in onAttach and cleared in onDetach; no member of this class calls it.
     */
    private OnFragmentInteractionListener listener;
    AlertDialog.Builder alertBuilder;
    /**
     * Shared by all tasks: shown in onPreExecute and dismissed by the newest task, the cancel
     * button or onPause.
     */
    ProgressDialog progressDialog;
    ////////////  Views ////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.cp_info_waitingtime, container, false);

        // Any exception during setup, including from initViews, is printed and logged, and the
        // view is still returned.
        try {
            initViews();

            ////////////  Views ////////////
            departureButton = (Button) rootView.findViewById(R.id.cpTbl_btnDeparture);
            // These lookups and the dialog below replace the objects initViews just created. The
            // cancel button set further down belongs to this second dialog.
            arrivalButton = (Button) rootView.findViewById(R.id.cpTbl_btnArrival);
            residentButton = (Button) rootView.findViewById(R.id.cpTbl_btnProfileResident);
            visitorButton = (Button) rootView.findViewById(R.id.cpTbl_btnProfileVisitor);
            cpListView = (ListView) rootView.findViewById(R.id.cpTbl_lstCP);
            backButton = (ImageButton) rootView.findViewById(R.id.cpTbl_btnBack);

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.txtDownloading));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);

            alertBuilder = new AlertDialog.Builder(getActivity());
            ////////////  Views ////////////

            refreshButton = (ImageButton)rootView.findViewById(R.id.cpTbl_btnRefresh);

            ////////////  Listeners ////////////////
            backButton.setOnClickListener(new View.OnClickListener() {
                // Sets showCpReminder before leaving for the main control screen; the hardware
                // back key handled in onResume does the same.
                public void onClick(View v) {
                    AppState.showCpReminder = Boolean.valueOf(true);
                    android.support.v4.app.Fragment currentFragment = AppState.appManager.newMainControlFragment();
                    CpWaitingTimeFragment.this.replaceFragment(currentFragment);
                }
            });

            departureButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // queueType is set before execute, so onPreExecute picks the hit URL and
                    // doInBackground the queue for the new choice. AppState.waitingTimeQueueType
                    // keeps the choice outside this fragment.
                    queueType = 1;

                    AppState.hitCountPending = true;
                    AppState.waitingTimeQueueType = 1;
                    arrivalButton.setBackgroundResource(R.drawable.selector_btn_waiting_time_arrival_inactive); // Inactive
                    departureButton.setBackgroundResource(R.drawable.selector_btn_waiting_time_departure_active); // Active
                    new WaitingTimeTask().execute();
                }
            });

            arrivalButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Mirror of the departure button for queue 0.
                    queueType = 0;
                    AppState.hitCountPending = true;
                    AppState.waitingTimeQueueType = 0;
                    arrivalButton.setBackgroundResource(R.drawable.selector_btn_waiting_time_arrival_active); // Active
                    departureButton.setBackgroundResource(R.drawable.selector_btn_waiting_time_departure_inactive); // Inactive
                    new WaitingTimeTask().execute();
                }
            });

            residentButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    profileId = 0;
                    AppState.hitCountPending = true;
                    AppState.waitingTimeProfileId = 0;
                    // setProfile runs before the task so the new profile's texts reach both the
                    // legend and the loader.
                    setProfile(profileId);
                    new WaitingTimeTask().execute();
                }
            });

            visitorButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    profileId = 1;
                    AppState.hitCountPending = true;
                    AppState.waitingTimeProfileId = 1;
                    setProfile(profileId);
                    new WaitingTimeTask().execute();
                }
            });

            cpListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    int queueIndex = 0;
                    android.support.v4.app.Fragment currentFragment = new CpInfoFragment();
                    Bundle bundle = new Bundle();

                    // The id comes from the row's CP_ID view, bound in populateList, not from the
                    // position.
                    TextView targetView = (TextView) v.findViewById(R.id.cpTbl_ColInvisible_cpID);
                    selectedCpId = targetView.getText().toString();
                    // These keys match the ones this fragment reads back in onCreate.
                    bundle.putString("CP_ID", selectedCpId);

                    // For a queueType other than 0 or 1, the bundle gets no queue type and
                    // queueIndex stays 0.
                    switch (queueType) {
                        case 0:
                            bundle.putInt("CP_ArrDepQueueType", 0);
                            queueIndex = 0;
                            break;
                        case 1:
                            bundle.putInt("CP_ArrDepQueueType", 1);
                            queueIndex = 1;
                            break;
                        default:
                            break;
                    }

                    bundle.putInt("Display_ProfileID", profileId);
                    currentFragment.setArguments(bundle);

                    // Clearing the flag here means the next WaitingTimeTask to start sends no hit.
                    AppState.hitCountPending = false;
                    AppState.cpInfoOpen = 1;
                    AppState.selectedCpId = selectedCpId;
                    AppState.selectedCpQueueType = queueIndex;
                    AppState.selectedCpProfileId = profileId;

                    CpWaitingTimeFragment.this.replaceFragment(currentFragment);
                }
            });
            ////////////  Listeners ////////////////
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.txtDownloadCancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The running request continues; only its screen updates are skipped.
                    cancelled = true;

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                }
            });

            refreshButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A refresh reloads the same queue and profile without sending a hit.
                    AppState.hitCountPending = false;
                    WaitingTimeTask task = new WaitingTimeTask();
                    task.execute();
                }
            });

            // The first load for this screen; skipNextResume keeps the onResume that follows from
            // starting another.
            new WaitingTimeTask().execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            AppUtils.logError("WaitingTime", ex.getMessage());
        }

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Without this interface the attach fails with a RuntimeException that names the context.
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
        // Without arguments both fields stay 0, arrival and resident; a bundle missing a key also
        // gives 0.
        if (getArguments() != null) {
            Bundle args = getArguments();
            queueType = args.getInt("CP_ArrDepQueueType");
            profileId = args.getInt("Display_ProfileID");
        }

        // Each time this screen is created, the selected control point state that the item click
        // sets is reset to fixed defaults.
        AppState.cpInfoOpen = 0;
        AppState.selectedCpId = "LWS";
        AppState.selectedCpQueueType = 0;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // A load still running when the screen goes away must not touch it.
        cancelled = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the background that initViews set on AppState.currentView, then asks the runtime
        // for garbage collection twice.
        AppState.currentView.setBackgroundDrawable(null);
        System.gc();
        Runtime.getRuntime().gc();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A task that finishes after the pause finds the dialog not showing and skips the dismiss,
        // but it still updates the list unless cancelled is set.
        progressDialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus is taken so that the key listener below receives the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts on key release only. Returning true for back stops further handling, and
                // other keys pass through.
                if(event.getAction() == KeyEvent.ACTION_UP ) {
                    if ( keyCode == KeyEvent.KEYCODE_BACK ) {
                        AppState.showCpReminder = Boolean.valueOf(true);
                        android.support.v4.app.Fragment currentFragment = AppState.appManager.newMainControlFragment();
                        replaceFragment(currentFragment);
                        return true;
                    }
                }
                return false;
            }
        });

        // The key listener above is installed on every resume, including the skipped first one.
        if (skipNextResume) {
            skipNextResume = false;
            return;
        }

        // If the device language or the stored profile setting no longer matches AppState, the
        // fragment is replaced by a new one with the same queue and profile, which starts its own
        // load. Otherwise the list is reloaded here.
        if ( !AppState.languageCode.equalsIgnoreCase( AppState.appManager.getDeviceLanguage() ) ||
                AppState.profileSetting != AppState.appManager.getProfileSetting(AppState.preferences) ) {
            android.support.v4.app.Fragment currentFragment = new CpWaitingTimeFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("CP_ArrDepQueueType", queueType);
            bundle.putInt("Display_ProfileID", profileId);
            currentFragment.setArguments(bundle);
            replaceFragment(currentFragment);
        } else {
            new WaitingTimeTask().execute();
        }
    }

}
