/*
 * Shows the waiting-time details of one control point queue for a resident or visitor profile.
 * onCreate reads the queue type, control point ID, region and display profile from the intent
 * extras. It picks the matching resource arrays, finds the control point's position in them, fills
 * the labels and starts a CPInfoLoadTask. Later loads start on resume when the language and stored
 * profile are unchanged, and on a horizontal fling that toggles the profile. A change in either
 * setting instead reopens the screen with the same extras.
 */
package hk.gov.valneren.mobileapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CPInfoImage extends BaseActivity implements GestureDetector.OnGestureListener {

	ImageButton backButton;
	ImageButton refreshButton;
	TextView queueLocText;
	TextView openHourText;
	TextView waitingTimeTitle;
	TextView waitingTimeLegend;
	TextView spNotificationText;
	ImageView queueImage;
	ImageView waitingStatusIcon;
	Drawable backDrawable;
	LinearLayout waitingTimeLayout;
	ProgressDialog progressDialog;
	TextView lastUpdateText;

	/**
	 * Parallel arrays taken from resources for the chosen queue type: position i in each array
	 * describes the same control point, and cpIndex points into them.
	 */
	String[] ids, names, openingHours;
	int[] regionIds;

	// User Profile
	String profileName; // For main page display.
	/**
	 * isResident and the three wait texts below are always set together by applyProfileType.
	 */
	boolean isResident = true;
	String normalWaitText;
	String busyWaitText;
	String veryBusyWaitText;
	// Not applicable:
	String closedText;
	String maintenanceText;
	String naText;

	// JSON parameter names
	String arrQueueParam;
	String depQueueParam;

	String queueTypeName;
	String regionName;
	String cpId;
	String cpName; // To support multiple languages.
	String openHours; // To support multiple languages.
	int cpIndex;
	int queueType;
	int regionId;
	int profileId;
	String statusText;
	String extraText;

	boolean isLoading = false;
	
	int timeoutMs;
	AlertDialog.Builder cancelDialog;
	int displayIndex;

	/**
	 * onCreate already starts a load task, so without this flag the first onResume would start a
	 * second, duplicate load.
	 */
	boolean skipNextResume = true; // Skips the first onResume after onCreate.

	private void initViews() {
		arrQueueParam = getResources().getString(
				R.string.JSON_PARA_NAME_ARR_QUEUE);
		depQueueParam = getResources().getString(
				R.string.JSON_PARA_NAME_DEP_QUEUE);

		maintenanceText = getResources().getString(
				R.string.txtWaitingTimeMaintenanceSystem);
		closedText = getResources().getString(R.string.txtWaitingTimeClosed);
		naText = getResources().getString(R.string.txtWaitingTimeNA);

		timeoutMs = getResources().getInteger(R.integer.NETWORK_TIMEOUT_VALUE);

		// Get Port Information from Intent.
		Bundle extras = getIntent().getExtras();
		queueType = extras.getInt("CP_ArrDepQueueType");
		cpId = extras.getString("CP_ID");
		regionId = extras.getInt("CP_RegionID");

		// Region 0, 1 and 2 map to the air, land and sea names; any other value falls back to the
		// land name.
		switch (regionId) {
		case 0:
			// Airport
			regionName = getResources().getString(R.string.txtCPRegionAir);
			break;
		case 1:
			// Land
			regionName = getResources().getString(R.string.txtCPRegionLand);
			break;
		case 2:
			// Sea
			regionName = getResources().getString(R.string.txtCPRegionSea);
			break;
		default:
			regionName = getResources().getString(R.string.txtCPRegionLand);
			break;
		}

		// Value 0 represents ARR queue, and 1 represents DEP queue.
		switch (queueType) {
		case 0:
			// Arrival Queue Type
			ids = getResources().getStringArray(R.array.CP_Arr_IDs);
			names = getResources().getStringArray(R.array.CP_Arr_Names);
			regionIds = getResources().getIntArray(R.array.CP_Arr_RegionIDs);
			openingHours = getResources().getStringArray(
					R.array.CP_Arr_Opening_Hours);
			queueTypeName = getString(R.string.txtArrival);
			break;
		case 1:
			// Departure Queue Type
			ids = getResources().getStringArray(R.array.CP_Dep_IDs);
			names = getResources().getStringArray(R.array.CP_Dep_Names);
			regionIds = getResources().getIntArray(R.array.CP_Dep_RegionIDs);
			openingHours = getResources().getStringArray(
					R.array.CP_Dep_Opening_Hours);
			queueTypeName = getString(R.string.txtDeparture);
			break;
		default:
			break;
		}

		// To support multi-language rendering.
		cpName = "";
		openHours = "";

		// The loop has no break, so with duplicate IDs the last match wins. If nothing matches,
		// cpName and openHours stay empty and cpIndex keeps 0, its default.
		for (int i = 0; i < ids.length; i++) {
			if (cpId.equalsIgnoreCase(ids[i])) {
				cpIndex = i;
				cpName = names[i];
				openHours = openingHours[i];
			}
		}

		// Bundle.getInt returns 0 when the key is absent, which applyProfileType treats as the
		// resident profile.
		displayIndex = extras.getInt("Display_ProfileID");
		applyProfileType(displayIndex);

		/* Gesture detection - swipe detection */
		gestureDetector = new GestureDetector(this, this);

		setContentView(R.layout.cp_info_image);
		// The title uses profileName, so applyProfileType must have run before this line.
		setTitle(getString(R.string.app_name_CPInfoTable) + " - " + profileName);
		lastUpdateText = (TextView) findViewById(R.id.cpImg_txtLastUpdateTime);

		rootView = (RelativeLayout) findViewById(R.id.RootView);
		rootView.setBackgroundDrawable(backgroundDrawable);

		queueLocText = (TextView) findViewById(R.id.cpImg_txtViewQueueLoc);
		queueLocText.setText(cpName + "\n" + queueTypeName + " - "
				+ profileName);

		// Main Content
		waitingTimeLayout = (LinearLayout) findViewById(R.id.cpImg_LayoutWaitingTime);
		waitingTimeTitle = (TextView) findViewById(R.id.cpImg_txtViewQueueLocWaitingTimeTitle);
		waitingTimeTitle.setText(getResources().getString(R.string.txtWaitingTimeStatus));

		openHourText = (TextView) findViewById(R.id.cpImg_txtViewQueueLocOpenHour);
		openHourText.setText(openHours);

		waitingTimeLegend = (TextView) findViewById(R.id.cpImg_txtViewQueueLocWaitingTimeLegend);
		spNotificationText = (TextView) findViewById(R.id.cpImg_txtViewQueueLocWaitingTimeSPNotification);
		queueImage = (ImageView) findViewById(R.id.cpImg_imgViewQueue);
		waitingStatusIcon = (ImageView) findViewById(R.id.cpImg_cpWaitingTimeStatus_Icons);
		waitingStatusIcon.setImageDrawable(null);

		// Menu
		backButton = (ImageButton) findViewById(R.id.cpImg_btnBack);
		backDrawable = AppUtils.loadDrawable(R.drawable.btn_back);
		backButton.setBackgroundDrawable(backDrawable);
		refreshButton = (ImageButton) findViewById(R.id.cpImg_btnRefresh);

		// Progress Dialog
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.txtDownloading));
		progressDialog.setIndeterminate(true);
		// Because the dialog can't be dismissed with the back key, the negative button added in
		// setListeners is the only way to close it from the user side.
		progressDialog.setCancelable(false); // Must cancelled by canceling
												// button.

		// Accessibility text for the opening hours.
		TextView staticOpenHoursText = (TextView) findViewById(R.id.cpImg_txtViewQueueLocOpenHourTitle);
		// Both the title view and the hours view get the title text followed by the hours, so a
		// screen reader reads the label and value together from either view.
		String staticOpenHoursTextString = staticOpenHoursText.getText()
				.toString();
		String staticOpenHoursTextStringNew = staticOpenHoursTextString
				+ openHours;
		staticOpenHoursText
				.setContentDescription(staticOpenHoursTextStringNew);
		openHourText.setContentDescription(staticOpenHoursTextStringNew);

		cancelDialog = new AlertDialog.Builder(this);
		
		AppState.pending = false;
	}

	/**
	 * Index 1 selects the visitor profile; 0 and any other value select the resident profile. For
	 * example, 2 gives the resident name and resident wait texts.
	 */
	private void applyProfileType(int displayIndex) {
		switch (displayIndex) {
		case 0:
			isResident = true;
			profileName = getResources().getString(R.string.txtProfileResident);
			break;
		case 1:
			isResident = false;
			profileName = getResources().getString(R.string.txtProfileVisitor);
			break;
		default:
			isResident = true;
			profileName = getResources().getString(R.string.txtProfileResident);
			break;
		}

		if (isResident) {
			// Residents
			normalWaitText = getResources().getString(
					R.string.txtWaitingTimeNormalResident);
			busyWaitText = getResources().getString(
					R.string.txtWaitingTimeBusyResident);
			veryBusyWaitText = getResources().getString(
					R.string.txtWaitingTimeVeryBusyResident);
		} else {
			// Visitor
			normalWaitText = getResources().getString(
					R.string.txtWaitingTimeNormalVisitor);
			busyWaitText = getResources().getString(
					R.string.txtWaitingTimeBusyVisitor);
			veryBusyWaitText = getResources().getString(
					R.string.txtWaitingTimeVeryBusyVisitor);
		}
	}

	private void setListeners() {
		backButton.setOnClickListener(new CPInfoBackClick(this));
		// The cancel action is attached as the dialog's negative button, since
		// setCancelable(false) blocks other ways to close it.
		progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources()
				.getString(R.string.txtDownloadCancel), new CPInfoCancelClick(
				this));
		refreshButton.setOnClickListener(new CPInfoRefreshClick(this));
	}

	// Activity Event
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initViews();
		setListeners();

		// This starts the first load; skipNextResume stops the following onResume from starting
		// another.
		new CPInfoLoadTask(this).execute();
	}

	// Progress Dialog
	@Override
	protected void onPause() {
		super.onPause();
		// Dismissing here keeps the progress dialog from staying on screen while the activity is
		// not in the foreground.
		progressDialog.dismiss();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (skipNextResume) {
			skipNextResume = false;
		} else {
			// Check for the language and profile update.
			if (currentLangCode.equalsIgnoreCase(AppUtils
					.getCurrentLangCode())
					&& (savedProfileType == AppUtils.getProfileType(context))) {
				// The language and stored profile are unchanged, so only the data is loaded again.
				new CPInfoLoadTask(this).execute();
			} else {
				// Once an update is detected,
				// re-open this page.
				Intent intent = new Intent(this, CPInfoImage.class);
				// The current displayIndex is passed on, so a profile chosen by swiping is kept
				// after the screen is reopened.
				intent.putExtra("CP_ArrDepQueueType", queueType);
				intent.putExtra("CP_ID", cpId);
				intent.putExtra("CP_RegionID", regionId);
				intent.putExtra("Display_ProfileID", displayIndex);
				openIntent(intent);
			}
		}
	}


	/* Gesture detection - swipe detection */
	private GestureDetector gestureDetector = null;
	boolean swipeNext = false;
	boolean swipePrevious = false;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The event goes through normal view dispatch first, then to the gesture detector. The
		// detector's result is returned and super's result is ignored.
		super.dispatchTouchEvent(ev);
		return gestureDetector.onTouchEvent(ev);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean fling = false;
		// Only swipe results 2 and 3 are handled, and both toggle the profile; they differ only in
		// the swipeNext and swipePrevious flags. Any other result changes nothing and returns
		// false.
		int swipe = AppUtils.getSwipeDirection(e1, e2, velocityX, velocityY);
		switch (swipe) {
		case 2:
			toggleProfile();
			swipeNext = true;
			swipePrevious = false;
			fling = true;
			break;
		case 3:
			toggleProfile();
			swipeNext = false;
			swipePrevious = true;
			fling = true;
			break;
		}

		if (fling) {
			// To support multi-language rendering.
			cpId = ids[cpIndex];
			cpName = names[cpIndex];
			openHours = openingHours[cpIndex];
			new CPInfoLoadTask(this).execute();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * This is a two-way toggle: 1 becomes 0, and 0 or any other value becomes 1. The wait texts
	 * and profile name are then reloaded to match.
	 */
	final void toggleProfile() {
		// Switch the display profile.
		if (displayIndex == 1) {
			displayIndex = 0;
		} else {
			displayIndex = 1;
		}

		applyProfileType(displayIndex);
	}

	/**
	 * The remaining gesture callbacks do nothing; the boolean ones return false, so only onFling
	 * reports a handled gesture.
	 */
	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
