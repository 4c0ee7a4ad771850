/*
 * Shows the waiting-time table for border control points in one region, for either the arrival or
 * the departure queue, with labels for either the resident or the visitor profile. onCreate reads
 * the region, queue type and profile from the intent extras, builds the views and dialogs, binds
 * the click listeners, then starts a WaitingTimeLoadTask. populateList turns the parallel
 * control-point arrays into adapter rows, filtering by region and mapping status codes to icons
 * and legend text. onResume either reloads the data or relaunches the screen with the same extras
 * when the language or display setting has changed.
 */
package hk.gov.valneren.mobileapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class CPInfoWaitingTime extends BaseActivity {
	
	TextView txtLegendBusy;
	TextView txtLegendNormal;
	TextView txtLegendVeryBusy;
	TextView txtLegendMaintenance;
	TextView txtLegendNonServiceHour;
	TextView txtLegendNA;
	Button btnArrival;
	Button btnDeparture;
	Button btnProfileResident;
	Button btnProfileVisitor;
	ImageButton btnRefresh;
	ImageButton btnBack;
	Intent intent;
	Drawable backButtonDrawable;
	boolean loadingFlag = false;
	/**
	 * Queue type: 0 is arrival and 1 is departure, per the switches in initViews and
	 * getArrivalDepartureLabel.
	 */
	int arrDepQueueType;
	/**
	 * Region: 0 is air, 1 is land and 2 is sea; populateList shows only control points whose
	 * region ID equals this value.
	 */
	int regionId;
	/**
	 * Profile: 0 is resident and 1 is visitor; applyProfile treats any other value as resident.
	 */
	int profileId;
	String naText;
	String regionName;
	String profileName;
	ProgressDialog progressDialog;
    AlertDialog.Builder alertBuilder;
    // Data of control points
    String[] arrIds;
    /**
     * The arrays with the same prefix are parallel and indexed together, so entry x of the IDs,
     * names, region IDs and statuses describes one control point.
     */
    String[] arrNames;
    int[] arrRegionIds;
    String[] depIds;
    String[] depNames;
    int[] depRegionIds;
    /**
     * The status arrays are sized from the ID arrays and start as all zeros, which populateList
     * shows as Normal until they are filled.
     */
    int[] arrStatuses;
    int[] depStatuses;
    String[] trainIds;
    
    String arrQueueParamName;
    String depQueueParamName;
    String normalLabel;
    String busyLabel;
    String veryBusyLabel;
    String closedLabel; 
    String maintenanceLabel;
    String naLabel;
    String avgWaitUnitLabel;
    int networkTimeout;
    String statusText;
    Boolean isResident;
    
    TextView headerView;
    TextView waitingTimeUnitView;
    TextView lastUpdateView;
    ListView cpListView;
    /**
     * Lets onResume skip the reload on the resume that follows onCreate, because onCreate already
     * starts a load.
     */
    boolean firstResume = true;
    
    private void initViews(){
        
        // Retrieve data
        Bundle extras = getIntent().getExtras();
        
        regionId = extras.getInt("CP_RegionID");
        arrDepQueueType = extras.getInt("CP_ArrDepQueueType");
        profileId = extras.getInt("Display_ProfileID");
        
        networkTimeout = getResources().getInteger(R.integer.NETWORK_TIMEOUT_VALUE);
        
        // Prepare label
        arrQueueParamName = getResources().getString(R.string.JSON_PARA_NAME_ARR_QUEUE);
        depQueueParamName = getResources().getString(R.string.JSON_PARA_NAME_DEP_QUEUE);
        maintenanceLabel = getResources().getString(R.string.txtWaitingTimeMaintenanceSystem);
        closedLabel = getResources().getString(R.string.txtWaitingTimeClosed);
        naLabel = getResources().getString(R.string.txtWaitingTimeNA);
        avgWaitUnitLabel = getResources().getString(R.string.txtAvgWaitingTimeUnit);
        
        // Get control points data
        arrIds = getResources().getStringArray(R.array.CP_Arr_IDs);
        arrNames = getResources().getStringArray(R.array.CP_Arr_Names);
        arrRegionIds = getResources().getIntArray(R.array.CP_Arr_RegionIDs);
        arrStatuses = new int[arrIds.length];        
        
        depIds = getResources().getStringArray(R.array.CP_Dep_IDs);
        depNames = getResources().getStringArray(R.array.CP_Dep_Names);
        depRegionIds = getResources().getIntArray(R.array.CP_Dep_RegionIDs);
        depStatuses = new int[depIds.length];
        
        trainIds = getResources().getStringArray(R.array.CP_IDs_Train);
        
        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.cp_info_waitingtime);        
        rootView = (RelativeLayout)findViewById(R.id.RootView);
        rootView.setBackgroundDrawable(this.backgroundDrawable);
        
        btnDeparture = (Button)findViewById(R.id.cpTbl_btnDeparture);
        btnArrival = (Button)findViewById(R.id.cpTbl_btnArrival);
        btnProfileResident = (Button)findViewById(R.id.cpTbl_btnProfileResident);
        btnProfileVisitor = (Button)findViewById(R.id.cpTbl_btnProfileVisitor);
        cpListView = (ListView)findViewById(R.id.cpTbl_lstCP);
        btnBack = (ImageButton) findViewById(R.id.cpTbl_btnBack);
        backButtonDrawable = AppUtils.loadDrawable(R.drawable.btn_back);
        btnBack.setBackgroundDrawable(backButtonDrawable);
        btnRefresh = (ImageButton)findViewById(R.id.cpTbl_btnRefresh);
        headerView = (TextView)findViewById(R.id.cpTbl_txtViewCP_TblHeader);
        waitingTimeUnitView = (TextView)findViewById(R.id.cpTbl_txtViewCP_WaitingTimeUnit);
        lastUpdateView = (TextView)findViewById(R.id.cpTbl_txtViewLastUpdateTime);
        txtLegendNormal = (TextView)findViewById(R.id.cpTbl_txtViewCP_LegendNormal);
        txtLegendBusy = (TextView)findViewById(R.id.cpTbl_txtViewCP_LegendBusy);
        txtLegendVeryBusy = (TextView)findViewById(R.id.cpTbl_txtViewCP_LegendVeryBusy);
        txtLegendMaintenance = (TextView)findViewById(R.id.cpTbl_txtViewCP_LegendMaintenance);
        txtLegendNonServiceHour = (TextView)findViewById(R.id.cpTbl_txtViewCP_LegendNonServiceHour);
        txtLegendNA = (TextView)findViewById(R.id.cpTbl_txtViewCP_LegendNA);
        
        // Has to run after the profile buttons and legend TextViews are looked up, because it
        // writes to them.
        applyProfile(profileId);
    
        txtLegendMaintenance.setText(getResources().getString(R.string.txtWaitingTimeMaintenanceSystem));
        txtLegendNonServiceHour.setText(getResources().getString(R.string.txtWaitingTimeClosed));
        txtLegendNA.setText(getResources().getString(R.string.txtWaitingTimeNA));
        
        // A region outside 0 to 2 leaves regionName null.
        switch (regionId)
        {
            case 0: // air
                regionName = getResources().getString(R.string.txtCPRegionAir);
                break;
            case 1: // land
                regionName = getResources().getString(R.string.txtCPRegionLand);
                break;
            case 2: // sea
                regionName = getResources().getString(R.string.txtCPRegionSea);
                break;
        }
        // Uses the profileName that applyProfile has just set.
        this.setTitle(getString(R.string.app_name_CPInfoTable) + " - " + this.profileName);
        
        // A queue type other than 0 or 1 leaves both tab buttons with their layout backgrounds.
        switch (this.arrDepQueueType)
        {
            case 0: // arrival
                btnArrival.setBackgroundResource(R.drawable.selector_btn_waiting_time_arrival_active);
                btnDeparture.setBackgroundResource(R.drawable.selector_btn_waiting_time_departure_inactive);
                waitingTimeUnitView.setText(getString(R.string.txtAvgWaitingTimeUnit));
                break;
            case 1: // departure
                btnArrival.setBackgroundResource(R.drawable.selector_btn_waiting_time_arrival_inactive);
                btnDeparture.setBackgroundResource(R.drawable.selector_btn_waiting_time_departure_active);
                waitingTimeUnitView.setText(getString(R.string.txtAvgWaitingTimeUnit));
                break;
        }
        
        // setCancelable(false) stops the back key from closing the dialog; the negative button
        // added in bindListeners is its only cancel path.
        progressDialog = new ProgressDialog( this );
        progressDialog.setMessage(getString(R.string.txtDownloading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        alertBuilder = new AlertDialog.Builder( this );
    }
    
    /**
     * Sets profileName, isResident and the three profile-dependent labels, then highlights the
     * matching profile button and rewrites the Normal, Busy and Very Busy legend texts.
     * getStatusLabel later reads these texts back, so they set what the rows say.
     */
    private void applyProfile(int profileID){
    	switch(profileID){
		case 0: profileName = getResources().getString(R.string.txtProfileResident);
		isResident = true;
		break;
		case 1: profileName = getResources().getString(R.string.txtProfileVisitor);
		isResident = false;
		break;
		default: profileName = getResources().getString(R.string.txtProfileResident);//default to resident
		isResident = true;
    	}
    	
    	if(isResident){
    		normalLabel = getResources().getString(R.string.txtWaitingTimeNormalResident);
    		busyLabel = getResources().getString(R.string.txtWaitingTimeBusyResident);
    		veryBusyLabel = getResources().getString(R.string.txtWaitingTimeVeryBusyResident);
    		
    	}else{//isVisitor
    		normalLabel = getResources().getString(R.string.txtWaitingTimeNormalVisitor);
    		busyLabel = getResources().getString(R.string.txtWaitingTimeBusyVisitor);
    		veryBusyLabel = getResources().getString(R.string.txtWaitingTimeVeryBusyVisitor);
    		
    	}
    	
    	if(isResident){
            btnProfileResident.setBackgroundResource(R.drawable.selector_btn_waiting_time_profile_resident_active);
            btnProfileVisitor.setBackgroundResource(R.drawable.selector_btn_waiting_time_profile_visitor_inactive);
            txtLegendNormal.setText(getResources().getString(R.string.txtWaitingTimeNormalResident));
            txtLegendBusy.setText(getResources().getString(R.string.txtWaitingTimeBusyResident));
            txtLegendVeryBusy.setText(getResources().getString(R.string.txtWaitingTimeVeryBusyResident));
            
            
        }else{
            btnProfileResident.setBackgroundResource(R.drawable.selector_btn_waiting_time_profile_resident_inactive);
            btnProfileVisitor.setBackgroundResource(R.drawable.selector_btn_waiting_time_profile_visitor_active);
            txtLegendNormal.setText(getResources().getString(R.string.txtWaitingTimeNormalVisitor));
            txtLegendBusy.setText(getResources().getString(R.string.txtWaitingTimeBusyVisitor));
            txtLegendVeryBusy.setText(getResources().getString(R.string.txtWaitingTimeVeryBusyVisitor));
        }    	
    }
        
    /**
     * Builds one row map per shown control point and binds it through WaitingTimeAdapter, which
     * also gets the current queue-type and profile button texts. The loop runs over
     * cpNames.length, so the other arrays must be at least that long.
     */
    final void populateList(ListView lv, String[] cpIDs, String[] cpNames, int[] cpRegionIDs, int[] cpStatuses)
    {
        ArrayList<HashMap<String, Object>> cpRows = new ArrayList<HashMap<String, Object>>();
        
        for (int x = 0; x < cpNames.length; ++x)
        {
            // Only display those match with the user selected region and are displayed in the list View
            if ((cpRegionIDs[x] != this.regionId) || (cpIDs[x].equalsIgnoreCase("HHS")))
            {
                continue;
            }
            
            // Add item to ArrayList
            
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("CP_ID", cpIDs[x]);
            map.put("CP_RegionID", cpRegionIDs[x]);
            map.put("CP_WaitingTimeStatus", cpStatuses[x]);
            // Only land points get a CP_Icon: the car icon, replaced by the train icon when the ID
            // matches any entry of trainIds case-insensitively. Air and sea rows carry no CP_Icon
            // key.
            switch (cpRegionIDs[x])
            {
                // Land
                case 1:
                    map.put("CP_Icon", R.drawable.selector_icon_car);
                    
                    // Check if the control point is a train control Point then update the icon
                    for (int y = 0; y < trainIds.length; ++y)
                    {
                        if (cpIDs[x].equalsIgnoreCase(trainIds[y]))
                        {
                            map.put("CP_Icon", R.drawable.selector_icon_train);
                            break;
                        }
                    }
                    break;
            }
            map.put("CP_Name", cpNames[x]);
            
            // Known codes are 0 normal, 1 busy, 2 very busy, 4 maintenance, 99 non-service hour
            // and 999 unavailable; any other code, such as 3, gets the unavailable icon.
            switch (cpStatuses[x])
            {
                case 0:
                    map.put("CP_WaitingTimeStatus_Icon", R.drawable.selector_icon_wait_status_normal);
                    break;
                case 1:
                    map.put("CP_WaitingTimeStatus_Icon", R.drawable.selector_icon_wait_status_busy);
                    break;
                case 2:
                    map.put("CP_WaitingTimeStatus_Icon", R.drawable.selector_icon_wait_status_very_busy);
                    break;
                case 4:
                    map.put("CP_WaitingTimeStatus_Icon", R.drawable.selector_icon_wait_status_maintenance);
                    break;
                case 99:
                    map.put("CP_WaitingTimeStatus_Icon", R.drawable.selector_icon_wait_status_non_service_hour);
                    break;
                case 999:
                    map.put("CP_WaitingTimeStatus_Icon", R.drawable.selector_icon_wait_status_na);
                    break;
                default:
                    map.put("CP_WaitingTimeStatus_Icon", R.drawable.selector_icon_wait_status_na);
                    break;
            }
            // The description comes from the legend TextViews, so an unlisted code such as 3 gets
            // the Normal legend text even though its icon is the unavailable one.
            map.put("CP_WaitingTimeStatusDescription", getStatusLabel(cpStatuses[x])); 
            cpRows.add(map);
            
        }
    
        // Set up mapping in order to display the data on the ListView using an adapter
        String[] listViewCols =
            { "CP_ID", "CP_RegionID", "CP_WaitingTimeStatus", "CP_Icon", "CP_Name", "CP_WaitingTimeStatus_Icon", "CP_WaitingTimeStatusDescription"
                };
        
        // Must list the view IDs in the same order as listViewCols, because the adapter pairs the
        // keys and views by position.
        int[] listViewColValues =
            {
                R.id.cpTbl_ColInvisible_cpID,
                R.id.cpTbl_ColInvisible_cpRegionID,
                R.id.cpTbl_ColInvisible_cpWaitTimeStatus,
                R.id.cpTbl_Icons,
                R.id.cpTbl_Col1_cpName,
                R.id.cpTbl_Col2_cpWaitingTimeStatus_Icons,
                R.id.cpTbl_ColInvisible_cpWaitTimeStatusDescription
            };

        // Both labels are read from the on-screen button texts rather than from string resources.
        String arrDepQueueTypeName = getArrivalDepartureLabel();
        String profileName = getProfileLabel();
        // Pass it to ListView Adapter
        WaitingTimeAdapter listViewAdapter =
            new WaitingTimeAdapter(
                this,
                cpRows,
                R.layout.cp_info_waitingtime_listview_layout,
                listViewCols,
                listViewColValues,
                arrDepQueueTypeName,
                profileName);

        switch (this.arrDepQueueType)
        {
            case 0:
                listViewAdapter.setTextColor(getResources().getColor(R.color.White));
                break;
            case 1:
                listViewAdapter.setTextColor(getResources().getColor(R.color.White));
                break;
        }
        listViewAdapter.setTextColor(AppUtils.loadColorStateList(R.color.selector_color_cp_info_waitingtime_listview));
        listViewAdapter.setVeryBusyTextColor(AppUtils.loadColorStateList(R.color.selector_color_cp_info_waitingtime_listview_very_busy));
        lv.setAdapter(listViewAdapter);
    }
    
    /**
     * Writes 999 into every slot in place and returns the same array; populateList then shows each
     * point with the unavailable icon and the NA legend text.
     */
    private int[] markAllUnavailable(int[] statuses){
    	for(int i = 0; i < statuses.length; i++){
    		statuses[i] = 999;
    	}
    	
    	return statuses;
    }
    
    /**
     * Starts from the Normal legend text and replaces it for codes 1, 2, 4, 99 and 999, so code 0
     * and any unlisted code both give Normal.
     */
    private String getStatusLabel(int statusID){
    	String label = ((TextView) findViewById(R.id.cpTbl_txtViewCP_LegendNormal)).getText().toString();
    	switch (statusID){
    	case 0: label =((TextView) findViewById(R.id.cpTbl_txtViewCP_LegendNormal)).getText().toString();
    	break;
    	case 1: label = ((TextView) findViewById(R.id.cpTbl_txtViewCP_LegendBusy)).getText().toString();
    	break;
    	case 2: label = ((TextView) findViewById(R.id.cpTbl_txtViewCP_LegendVeryBusy)).getText().toString();
    	break;
    	case 4: label = ((TextView) findViewById(R.id.cpTbl_txtViewCP_LegendMaintenance)).getText().toString();
    	break;
    	case 99: label = ((TextView) findViewById(R.id.cpTbl_txtViewCP_LegendNonServiceHour)).getText().toString();
    	break;
    	case 999: label = ((TextView) findViewById(R.id.cpTbl_txtViewCP_LegendNA)).getText().toString();
    	break;
    	}
    	
    	return label;
    }
    
    /**
     * Needs initViews to have run first, since every view and the progress dialog are null before
     * it.
     */
    private void bindListeners()
    {
        btnDeparture.setOnClickListener(new DepartureClickListener(this));
        btnArrival.setOnClickListener(new ArrivalClickListener(this));
        btnProfileResident.setOnClickListener(new ResidentProfileClickListener(this));
        
        btnProfileVisitor.setOnClickListener(new VisitorProfileClickListener(this));
        btnBack.setOnClickListener(new BackClickListener(this));
        cpListView.setOnItemClickListener(new CpItemClickListener(this));
            
        // Adds the only button on the non-cancelable download dialog.
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getResources().getString(R.string.txtDownloadCancel), new DownloadCancelListener(this));
                
        // Bind events to refresh button
        this.btnRefresh.setOnClickListener(new RefreshClickListener(this));
    }
    
    /**
     * Returns the arrival button text for type 0 or any unknown type, and the departure button
     * text for type 1.
     */
    private String getArrivalDepartureLabel(){
    	String label = ((Button) findViewById(R.id.cpTbl_btnArrival)).getText().toString();
    	
    	switch (arrDepQueueType)
    		{
    		case 0:
    			label = ((Button) findViewById(R.id.cpTbl_btnArrival)).getText().toString();
    			break;
    		case 1:
    			label = ((Button) findViewById(R.id.cpTbl_btnDeparture)).getText().toString();
    			break;
    		}
    	return label;
    }
    
    /**
     * Returns the resident button text for profile 0 or any unknown profile, and the visitor
     * button text for profile 1.
     */
    private String getProfileLabel(){
    	String label = ((Button) findViewById(R.id.cpTbl_btnProfileResident)).getText().toString();
    	
    	switch (profileId)
		{
	    	case 0:
	    		label = ((Button) findViewById(R.id.cpTbl_btnProfileResident)).getText().toString();
	    		break;
	    	case 1:
	    		label = ((Button) findViewById(R.id.cpTbl_btnProfileVisitor)).getText().toString();
	    		break;
		}    	    	
    	
    	return label;
    }
   
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Views and listeners are set up before the load task starts, so the task finds the dialog
        // and list in place.
        super.onCreate(savedInstanceState);
        
        initViews();        
        bindListeners();

        // Load data
        new WaitingTimeLoadTask(this).execute();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Closes the download dialog whenever the screen leaves the foreground.
        progressDialog.dismiss();
    }
 
    @Override
    protected void onResume()
    {
    	super.onResume();
    	if(firstResume)
    	{
    		firstResume = false;
    		
    	}else{
	    		// Relaunch when the settings changed since creation, otherwise just reload the data
	    		if(!(this.savedLanguage.equalsIgnoreCase(AppUtils.getLanguage())) || !(this.savedDisplaySetting == AppUtils.getDisplaySetting(this.appContext))){
	    			Intent intent = new Intent(this, CPInfoWaitingTime.class);
			    	
			    	// Passes back the current queue type, region and profile so the relaunched
			    	// screen shows the same table.
			    	intent.putExtra("CP_ArrDepQueueType", arrDepQueueType);
			    	intent.putExtra("CP_RegionID", regionId);
			    	intent.putExtra("Display_ProfileID", profileId);
			    	relaunch(intent);
		    	}else{
			    	new WaitingTimeLoadTask(this).execute();
		    	}
    	}
    }


}
