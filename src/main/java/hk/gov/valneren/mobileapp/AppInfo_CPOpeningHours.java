/*
 * Builds a three-group expandable list of CP entries and their opening hours from four parallel
 * resource arrays. The groups are air, land and sea. populateList makes one group map per region
 * holding its label, sorts each entry into its region's child list by region ID, and passes the
 * groups, the child lists and their key-to-view mappings to ExpandableHoursAdapter along with
 * three colours. onResume reloads the activity when the language has changed, and the back button
 * gets its own listener.
 */
package hk.gov.valneren.mobileapp;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class AppInfo_CPOpeningHours extends BaseActivity {
	ImageButton backButton;
	ExpandableListView	expandableList;
	
	Drawable backBanner;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	
	    initViews();
	    bindListeners();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The comparison ignores case, and the reload rebuilds the list with strings in the new
		// language.
		if (!language.equalsIgnoreCase(AppUtils.getCurrentLanguage()) ){
			Intent myIntent = new Intent(this, AppInfo_CPOpeningHours.class);
			reloadActivity(myIntent);
		}
	}
	
	private void initViews() {
		setContentView(R.layout.app_info_cpopeninghours);
		setTitle(getString(R.string.app_name));
		
		rootView = (LinearLayout)findViewById(R.id.RootView);
		rootView.setBackgroundDrawable(rootBackground);
		
		backButton = (ImageButton)findViewById(R.id.appInfoCPOpenHours_btnBack);
		backBanner = AppUtils.loadDrawable(R.drawable.btn_back);
		backButton.setBackgroundDrawable(backBanner);
		
		expandableList = (ExpandableListView)findViewById(R.id.appInfoCPOpenHours_expLstView_CPOpenHours);
		
		// The four arrays are read in one call, so all of them come from the same language's
		// resources.
		populateList(expandableList, getResources().getStringArray(R.array.CP_Arr_IDs), getResources().getStringArray(R.array.CP_Arr_Names), 
					getResources().getIntArray(R.array.CP_Arr_RegionIDs), getResources().getStringArray(R.array.CP_Arr_Opening_Hours));
	}
	
	/**
	 * The arrays are parallel: index i of each describes the same entry. cpNames, cpRegionIDs and
	 * cpOpeningHours must be at least as long as cpIDs, or the loop throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void populateList(ExpandableListView expList, String cpIDs[], String cpNames[], int cpRegionIDs[], String cpOpeningHours[]) {
		ExpandableHoursAdapter expandableListAdapter;
		
		// Both entries name the same key and pair by position with the two group view ids below.
		// Each group map stores only the region label under that key.
		String regionIDs[] = {"CP_RegionID", "CP_RegionID"};
		int regionViews[] = {R.id.cpExpandGroup_cpRegionID, R.id.cpExpandGroup_cpRegionName};
						
		ArrayList<HashMap> groupList = new ArrayList<HashMap>();
		
		// Groups are added in the order air, land, sea, matching the order the child lists go into
		// childList, so the group and child list at each position describe the same region.
		HashMap<String, String> airRegionMap = new HashMap<String, String>();
		airRegionMap.put(regionIDs[0], getResources().getString(R.string.txtCPRegionAir));
		groupList.add(airRegionMap);
		
		HashMap<String, String> landRegionMap = new HashMap<String, String>();
		landRegionMap.put(regionIDs[0], getResources().getString(R.string.txtCPRegionLand));
		groupList.add(landRegionMap);
		
		HashMap<String, String> seaRegionMap = new HashMap<String, String>();
		seaRegionMap.put(regionIDs[0], getResources().getString(R.string.txtCPRegionSea));
		groupList.add(seaRegionMap);
		
		ArrayList<ArrayList<HashMap>> childList = new ArrayList<ArrayList<HashMap>>();
		
		ArrayList<HashMap> stationsAirList = new ArrayList<HashMap>();
		childList.add(stationsAirList);
		ArrayList<HashMap> stationsLandList = new ArrayList<HashMap>();
		childList.add(stationsLandList);
		ArrayList<HashMap> stationsSeaList = new ArrayList<HashMap>();
		childList.add(stationsSeaList);
		
		int numOfStations = cpIDs.length;
		// Example: an entry with region ID 1 goes to stationsLandList, shown under the second
		// group, land. A region ID outside 0 to 2 matches no case, so that entry does not appear
		// anywhere.
		for (int i=0; i<numOfStations; i++) {
			HashMap<String, String> stationMap = new HashMap<String, String>();
			stationMap.put("CP_ID", cpIDs[i]);
			stationMap.put("CP_Name", cpNames[i]);
			stationMap.put("CP_OpeningHours", cpOpeningHours[i]);
			
			// Region IDs: 0 = air, 1 = land, 2 = sea
			switch(cpRegionIDs[i]) {
				case 0:
					stationsAirList.add(stationMap);
					break;
				case 1:
					stationsLandList.add(stationMap);
					break;
				case 2:
					stationsSeaList.add(stationMap);
					break;
			}
		}
	
		// Keys and view ids pair by position: CP_ID goes to cpID, CP_Name to cpName and
		// CP_OpeningHours to cpOpeningHours.
		String cpIDList[] = {"CP_ID", "CP_Name", "CP_OpeningHours"};
		int cpIDListIDs[] = {R.id.cpExpandChild_cpID, R.id.cpExpandChild_cpName, R.id.cpExpandChild_cpOpeningHours};
		
		expandableListAdapter = new ExpandableHoursAdapter(	this,
															groupList,
															R.layout.app_info_cpopeninghours_group,
															regionIDs,
															regionViews,
															childList,
															R.layout.app_info_cpopeninghours_child,
															cpIDList,
															cpIDListIDs );
		// The three colours are passed after construction; how they are applied is decided inside
		// ExpandableHoursAdapter.
		expandableListAdapter.setColors(	getResources().getColor(R.color.ExpandList_LightBlue),
						getResources().getColor(R.color.ExpandList_LightGrey),
						getResources().getColor(R.color.ExpandList_LightGreen) );
		
		expList.setAdapter(expandableListAdapter);
	}
	
	private void bindListeners() {
		backButton.setOnClickListener(new AppInfoCPBackListener(this));
	}
	
}
