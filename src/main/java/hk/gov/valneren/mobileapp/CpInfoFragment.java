/*
 * Shows the queue image, waiting-time status and opening hours for one cpId. It covers the arrival
 * or departure queue (queueType 0 or 1) and the resident or visitor profile (profileType 0 or 1).
 * onCreate reads these from the fragment arguments, onCreateView finds the location in the config
 * arrays, builds the views and starts an ImageLoadTask, and onResume reloads or rebuilds the
 * fragment on later returns. Each ImageLoadTask fetches status JSON through one of two loaders
 * chosen by environment, downloads the queue image unless the status is 999 or 4, and writes the
 * result to the views. Swipes, the refresh button and onResume all start new tasks; the shared
 * cancelled flag and currentTask decide which task may update the screen.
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
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Needs a host that implements InfoListener, and a host that forwards its touch events to
 * onTouchEvent for swipes to work.
 */
public class CpInfoFragment extends BaseFragment implements GestureDetector.OnGestureListener {
	View contentView;
	ImageButton backButton, refreshButton;
	ProgressDialog progressDialog;
	AlertDialog.Builder alertBuilder;
	/**
	 * cancelled is set by the dialog's cancel button and by onDetach, and cleared by each task's
	 * onPreExecute. firstResume stops the first onResume from loading again, since onCreateView
	 * has already started a load. isResident follows profileType through updateProfileLabels.
	 */
	boolean cancelled = false, firstResume = true, isResident = true;
	// The task started last; an earlier one that is still running leaves the screen to it.
	ImageLoadTask currentTask;
	String normalText, busyText, veryBusyText, closedText, naText, openHourText, waitingTimeText;
	String locationName, queueTypeLabel;
	/**
	 * Parallel arrays from AppState.cpConfigJson, filled in initViews for the queue type; one
	 * index names one location in all three, and currentIndex points into them.
	 */
	String[] cpIds, cpNames, cpOpenHours;
	String cpId, lastUpdateTime, maintenanceText; 
	TextView locationView, lastUpdateView, openHourView, waitingTimeLegendView, waitingTimeNoticeView;
	TextView waitingTimeTitleView, openHourTitleView;
	LinearLayout waitingTimeLayout;
	ImageView statusIcon, queueImage;

	int			networkTimeout;
	/**
	 * The waitingStatus codes handled are 0, 1, 2, 4, 99 and 999, where 999 is also the value
	 * before any data arrives. profileType 0 selects the resident texts and URL, 1 the visitor
	 * ones.
	 */
	int 		waitingStatus , currentIndex,  profileType = 0, queueType;
	String 		profileLabel;
	Drawable 	backDrawable;
	/**
	 * Queue keys read from resources; the loaders receive both, and queueType picks which one is
	 * read back.
	 */
	String		arrQueueParam, depQueueParam;

	// Gesture detection
	private GestureDetector gestureDetector = null;
	/**
	 * Set when a swipe toggled the profile and its load has not yet finished; the cancel button
	 * toggles back while either is set, and onPostExecute clears both.
	 */
	boolean swipedNext = false,  swipedPrevious =  false;

	/**
	 * All three branches shrink statusIcon the same way; only the text style differs: setting 0
	 * gives the small style, 2 the big one and any other value the middle one. Must run after
	 * initViews, which looks up the views it changes.
	 */
	private void applyFontSizes(){
		
		int		imgWidth, imgHeight ;
		int originalValue, decreaseValue;
		int fontSize = AppState.appManager.getTextsizeSetting(AppState.preferences); 
		
		imgWidth = statusIcon.getLayoutParams().width;
		imgHeight = statusIcon.getLayoutParams().height;
		
		if ( fontSize == 0){
			originalValue = imgWidth;
			// The icon shrinks by scaleFactor of its current size, for example 100 px with 0.2
			// becomes 100 - 20 = 80. Each call starts from the current layout size, so it runs
			// once for each new view.
			decreaseValue = (int) (imgWidth * AppState.scaleFactor);
			statusIcon.getLayoutParams().width  = Math.round(originalValue - decreaseValue );	
			originalValue = imgHeight;
			decreaseValue = (int) (imgHeight * AppState.scaleFactor);
			statusIcon.getLayoutParams().height = Math.round(originalValue - decreaseValue);
			statusIcon.requestLayout();

			waitingTimeTitleView.setTextAppearance(getContext(), R.style.SmallFontSizeForCPWTReminder);
			waitingTimeLegendView.setTextAppearance(getContext(), R.style.SmallFontSizeForCPWTReminder);
			waitingTimeNoticeView.setTextAppearance(getContext(), R.style.SmallFontSizeForCPWTReminder);
			openHourTitleView.setTextAppearance(getContext(), R.style.SmallFontSizeForCPWTReminder);

			openHourView.setTextAppearance(getContext(), R.style.SmallFontSizeForCPWTReminder);
		}else if (fontSize == 2){
			originalValue = imgWidth;
			decreaseValue = (int) (imgWidth * AppState.scaleFactor);
			statusIcon.getLayoutParams().width  = Math.round(originalValue - decreaseValue );	
			originalValue = imgHeight;
			decreaseValue = (int) (imgHeight * AppState.scaleFactor);
			statusIcon.getLayoutParams().height = Math.round(originalValue - decreaseValue);
			statusIcon.requestLayout();

			waitingTimeTitleView.setTextAppearance(getContext(), R.style.BigFontSizeForCPWTReminder);
			waitingTimeLegendView.setTextAppearance(getContext(), R.style.BigFontSizeForCPWTReminder);
			waitingTimeNoticeView.setTextAppearance(getContext(), R.style.BigFontSizeForCPWTReminder);
			openHourTitleView.setTextAppearance(getContext(), R.style.BigFontSizeForCPWTReminder);
			openHourView.setTextAppearance(getContext(), R.style.BigFontSizeForCPWTReminder);
		}else{
			originalValue = imgWidth;
			decreaseValue = (int) (imgWidth * AppState.scaleFactor);
			statusIcon.getLayoutParams().width  = Math.round(originalValue - decreaseValue );	
			originalValue = imgHeight;
			decreaseValue = (int) (imgHeight * AppState.scaleFactor);
			statusIcon.getLayoutParams().height = Math.round(originalValue - decreaseValue);
			statusIcon.requestLayout();

			waitingTimeTitleView.setTextAppearance(getContext(), R.style.MiddleFontSizeForCPWTReminder);
			waitingTimeLegendView.setTextAppearance(getContext(), R.style.MiddleFontSizeForCPWTReminder);
			waitingTimeNoticeView.setTextAppearance(getContext(), R.style.MiddleFontSizeForCPWTReminder);
			openHourTitleView.setTextAppearance(getContext(), R.style.MiddleFontSizeForCPWTReminder);
			openHourView.setTextAppearance(getContext(), R.style.MiddleFontSizeForCPWTReminder);
		}
	}

	/**
	 * Flips profileType between 0 and 1 (any other value becomes 1) and refreshes the label and
	 * status texts. Nothing on screen changes until a later ImageLoadTask finishes.
	 */
	private void toggleProfile(){
		if ( profileType == 1){
			profileType = 0;
		}else{
			profileType = 1;
		}
		
		updateProfileLabels(profileType); 
	}

	/**
	 * Depends on queueType and cpId from onCreate. Only queueType 0 and 1 fill the three config
	 * arrays.
	 */
	private void initViews() {
		arrQueueParam = getResources().getString(R.string.JSON_PARA_NAME_ARR_QUEUE);
		depQueueParam = getResources().getString(R.string.JSON_PARA_NAME_DEP_QUEUE);

		maintenanceText = getResources().getString(R.string.txtWaitingTimeMaintenanceSystem);
		closedText = getResources().getString(R.string.txtWaitingTimeClosed);
		naText = getResources().getString(R.string.txtWaitingTimeNA);
		networkTimeout = getResources().getInteger(R.integer.NETWORK_TIMEOUT_VALUE);
		switch ( queueType){
		case 0:
			cpIds = AppUtils.getCpDisplayAbbrs(AppState.cpConfigJson);
			cpNames = AppUtils.getCpArrNames(AppState.cpConfigJson);
			cpOpenHours = AppUtils.getCpArrOpeningHours(AppState.cpConfigJson);
			
			queueTypeLabel = getString(R.string.txtArrival);
			break;
		case 1:
			cpIds = AppUtils.getCpDisplayAbbrs(AppState.cpConfigJson);
			cpNames = AppUtils.getCpDepNames(AppState.cpConfigJson);
			cpOpenHours = AppUtils.getCpDepOpeningHours(AppState.cpConfigJson);

			queueTypeLabel = getString(R.string.txtDeparture);
			break;
		}
		
		locationName = "";
		openHourText = "";
		
		// Matches cpId without regard to case, and the last matching index wins. With no match,
		// the name and hours stay empty and currentIndex keeps its old value (0 on a new
		// fragment).
		for (int i = 0; i < cpIds.length; i++){
			if ( cpId.equalsIgnoreCase(cpIds[i]) ){
				currentIndex = i; 
				locationName = cpNames[i]; 
				openHourText = cpOpenHours[i];
			}
		} 
		
		// Runs before the title and locationView text below, which both use profileLabel.
		updateProfileLabels(profileType); 
		
		gestureDetector = new GestureDetector(getActivity(),this);
		
		getActivity().setTitle(getString(R.string.app_name_CPInfoTable) + " - " + profileLabel);
		
		lastUpdateView = (TextView)contentView.findViewById(R.id.cpImg_txtLastUpdateTime);

		// Stored in shared AppState; onDestroy clears the background set here.
		AppState.currentView = contentView.findViewById(R.id.RootView);
		AppState.currentView.setBackgroundDrawable(AppState.defaultDrawable);
		
		locationView = (TextView)contentView.findViewById(R.id.cpImg_txtViewQueueLoc);
		locationView.setText(locationName + "\n" + queueTypeLabel + " - " + profileLabel);
		
		waitingTimeLayout = (LinearLayout)contentView.findViewById(R.id.cpImg_LayoutWaitingTime);
		
		waitingTimeTitleView = (TextView)contentView.findViewById(R.id.cpImg_txtViewQueueLocWaitingTimeTitle);
		waitingTimeTitleView.setText(getResources().getString(R.string.txtWaitingTimeStatus));
		
		openHourView = (TextView)contentView.findViewById(R.id.cpImg_txtViewQueueLocOpenHour);
		
		openHourView.setText(openHourText);
		
		 
		waitingTimeLegendView  = (TextView)contentView.findViewById(R.id.cpImg_txtViewQueueLocWaitingTimeLegend);
		waitingTimeNoticeView  = (TextView)contentView.findViewById(R.id.cpImg_txtViewQueueLocWaitingTimeSPNotification);

		queueImage = (ImageView)contentView.findViewById(R.id.cpImg_imgViewQueue);
		
		statusIcon = (ImageView)contentView.findViewById(R.id.cpImg_cpWaitingTimeStatus_Icons);
		// Stays empty until a finished load sets the status icon.
		statusIcon.setImageDrawable(null);

		backButton = (ImageButton)contentView.findViewById(R.id.cpImg_btnBack);
		backDrawable = AppState.appManager.loadRawDrawable(R.drawable.btn_back);
		backButton.setBackgroundDrawable( backDrawable);

		refreshButton = (ImageButton)contentView.findViewById(R.id.cpImg_btnRefresh);

		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.txtDownloading));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);

		openHourTitleView = (TextView)contentView.findViewById(R.id.cpImg_txtViewQueueLocOpenHourTitle);

		// Both views get the title text joined with the hours, so a screen reader reads the same
		// phrase on either.
		String openHourDescription =  openHourTitleView.getText().toString() + openHourText;
		openHourTitleView.setContentDescription(openHourDescription);
		openHourView.setContentDescription(openHourDescription);

		alertBuilder = new AlertDialog.Builder(getActivity());

		AppState.hitCountPending = false;
	}
	
	/**
	 * Maps 0 to resident and 1 to visitor, treating any other value as resident, then picks the
	 * matching normal, busy and very-busy texts. The next ImageLoadTask passes these texts to the
	 * JSON loader, so a profile change must run this before the task starts.
	 */
	private void updateProfileLabels(int newProfileType){
		switch ( newProfileType){
		case 0:
			profileLabel = getResources().getString(R.string.txtProfileResident);
			isResident = true;
			break;
		case 1:
			profileLabel = getResources().getString(R.string.txtProfileVisitor);
			isResident = false;
			break;
		default:
			profileLabel = getResources().getString(R.string.txtProfileResident);
			isResident = true;
			break;
		}
		
		 
		if ( isResident){
			normalText = getResources().getString(R.string.txtWaitingTimeNormalResident);
			busyText = getResources().getString(R.string.txtWaitingTimeBusyResident);
			veryBusyText = getResources().getString(R.string.txtWaitingTimeVeryBusyResident);
		}else{
			normalText = getResources().getString(R.string.txtWaitingTimeNormalVisitor);
			busyText = getResources().getString(R.string.txtWaitingTimeBusyVisitor);
			veryBusyText = getResources().getString(R.string.txtWaitingTimeVeryBusyVisitor);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.cp_info_image, container, false);
		
		try {
			initViews();
			applyFontSizes();

			backButton
					= (ImageButton) contentView.findViewById(R.id.cpImg_btnBack);

			refreshButton
					= (ImageButton) contentView.findViewById(R.id.cpImg_btnRefresh);

			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getString(R.string.txtDownloading));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);

			alertBuilder = new AlertDialog.Builder(getActivity());

			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					replaceFragment(AppState.appManager.newCpArrDepFragment());
				}
			});

			// The cancel button does not stop the task; the flag makes it skip its alert and its
			// screen update. If a swipe started this load, the profile is toggled back so the
			// labels match the data still shown.
			progressDialog.setButton(
					ProgressDialog.BUTTON_NEGATIVE, 
					getResources().getString(R.string.txtDownloadCancel), 
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {

							cancelled = true;
							if ( (swipedNext) || (swipedPrevious) ){
								toggleProfile();
							}
							swipedNext = false; swipedPrevious = false;
							
							if ( progressDialog.isShowing()) 
								progressDialog.dismiss();
						}
					}
			);
			
			// Reloads the same cpId, queue and profile; each press starts a new task, and
			// currentTask lets only the newest one update the screen.
			refreshButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
						new ImageLoadTask().execute();
				}
			});
				
			new ImageLoadTask().execute();
			
		} catch (Exception e) {
			e.printStackTrace();
			AppUtils.logError("InfoImage", e.getMessage());
		}
		return contentView;
	}

	/* ----------------------------------------------------------------------------------------------
	-- Gesture detection
	-- 
	---------------------------------------------------------------------------------------------- */
	/**
	 * Feeds a touch event of the host activity to the swipe detector.
	 */
	public boolean onTouchEvent(MotionEvent ev) {
		// gestureDetector is created in initViews, so it is null before onCreateView has run.
		return gestureDetector.onTouchEvent(ev);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	
	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {

		boolean result = false;
		
		switch ( AppState.appManager.getSwipeDirection(event1, event2, velocityX, velocityY)){
		case 2:
			toggleProfile();
			swipedNext = true; swipedPrevious = false;
			result = true;
			break;
			
		case 3:
			toggleProfile();
			swipedNext = false; swipedPrevious = true;
			result = true;

			break;
		}
		
		
		
		if (result == true){
			// A swipe does not change currentIndex, so the location stays the same and only the
			// profile, and with it the URL and texts, differs in the new load.
			cpId = cpIds[currentIndex];
			locationName = cpNames[currentIndex];
			openHourText = cpOpenHours[currentIndex];

			new ImageLoadTask().execute();
		return true; 
	}
		
		return false;
	}
	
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
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////

	
	
	public interface InfoListener {
		 
	}

    private InfoListener listener;

	@Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof InfoListener) {
            listener = (InfoListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
		queueType = bundle.getInt("CP_ArrDepQueueType");
		cpId = bundle.getString("CP_ID");
		profileType = bundle.getInt("Display_ProfileID");
	}
    }

    @Override
    public void onDetach() {
        super.onDetach();
 
        listener = null;
        // A load still running when the screen goes away must not touch it.
        cancelled = true;
    }

	@Override
	public void onResume() {
		super.onResume();

		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener( new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if (event.getAction()==KeyEvent.ACTION_UP && keyCode== KeyEvent.KEYCODE_BACK) {    
					replaceFragment(AppState.appManager.newCpArrDepFragment());
					return true;
				}

				return false;
			}
		});

		if ( firstResume){
			firstResume=false;
		}else{
			// A later resume reloads in place when the app language still equals the device
			// language and the saved profile setting is unchanged. Otherwise a fresh
			// CpInfoFragment with the same arguments replaces this one, so every resource string
			// is read again.
			if ((AppState.languageCode.equalsIgnoreCase(AppState.appManager.getDeviceLanguage())) &&
				 (AppState.profileSetting == AppState.appManager.getProfileSetting(AppState.preferences))){
				new ImageLoadTask().execute();
			}else{
				android.support.v4.app.Fragment fragment = new CpInfoFragment();
				// These keys must match the ones read in onCreate.
				Bundle bundle = new Bundle();
				bundle.putInt("CP_ArrDepQueueType", queueType);
				bundle.putString("CP_ID", cpId);
				bundle.putInt("Display_ProfileID", profileType);
				fragment.setArguments(bundle);
				getFragmentManager().beginTransaction().replace(R.id.flContent, fragment).commit();			
			}
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// Dismissed so the dialog does not outlive the paused window. A task still running carries
		// on, and its later dismiss call has no effect on a closed dialog.
		progressDialog.dismiss();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the background set on the shared AppState.currentView in initViews.
		AppState.currentView.setBackgroundDrawable(null);
		System.gc();
		Runtime.getRuntime().gc();
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread.
	 * The worker writes lastUpdateTime, waitingTimeText, waitingStatus and imageLoaded, and
	 * onPostExecute reads them after it returns; onProgressUpdate shows an alert for network
	 * errors.
	 */
	private class ImageLoadTask extends AsyncTask<Void, String, Drawable> {
		/**
		 * True when the returned drawable should be shown. It is false after a failed or non-200
		 * download, a missing JSON body or no network, and the not-available image is shown
		 * instead.
		 */
		Boolean imageLoaded;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			lastUpdateTime = naText;
			// Cancel only sets this flag. The task keeps running, but its alert and its UI update
			// are skipped, so each new task must clear the flag first; a task that a newer one
			// replaced skips its UI update as well.
			cancelled = false;
			currentTask = this;
			progressDialog.show();
		}

		@Override
		protected Drawable doInBackground(Void... params) {
			Drawable drawable = null;
			HttpURLConnection connection = null;
			imageLoaded = false;

			lastUpdateTime = naText;
			waitingTimeText = naText;
			// 999 is the not-available code, so every early return below leaves the screen showing
			// not available.
			waitingStatus = 999;
			String	jsonUrl = "";
			
			if ( AppState.appManager.isNetworkAvailable()){
				
				// The transaction id is appended to every JSON and image URL.
				switch ( profileType){
				case 0:
					jsonUrl = AppUtils.getResidentUrl(getActivity()) + AppState.appManager.buildTransactionId();
					break;
				case 1:
					jsonUrl = AppUtils.getVisitorUrl(getActivity()) + AppState.appManager.buildTransactionId();
					break;
				default:
					jsonUrl = AppUtils.getResidentUrl(getActivity()) + AppState.appManager.buildTransactionId();
					break;
				}
				
				
				
				// Test environments use RemoteJsonLoader, and all others use CpInfoDownloader. The
				// retry and download flow is the same for both.
				if ( (AppState.currentEnvironment == AppUtils.Environment.UAT) ||
					 (AppState.currentEnvironment == AppUtils.Environment.EGIS_TEST) ){
					RemoteJsonLoader jsonLoader = new RemoteJsonLoader(
							jsonUrl, normalText, busyText, veryBusyText, closedText, maintenanceText, naText,
							networkTimeout, arrQueueParam, depQueueParam);
					int	counter = 0;
					
					// counter runs from 0 up to the maximum inclusive, so a maximum of 3 allows up
					// to 4 retries after the first loader, each after a sleep of
					// RETRY_GET_JSON_SLEEP_TIME milliseconds. An interrupted sleep is ignored and
					// the retry goes ahead.
					while ( (jsonLoader.hasNoBody()) && (counter <= getResources().getInteger(R.integer.RETRY_GET_JSON_MAX_TIMES)) ){
						counter ++;
						try {
							Thread.sleep(getResources().getInteger(R.integer.RETRY_GET_JSON_SLEEP_TIME));
						} catch (Resources.NotFoundException | InterruptedException e) {}
						
						jsonLoader = new RemoteJsonLoader(
								jsonUrl, normalText, busyText, veryBusyText, closedText, maintenanceText, naText,
								networkTimeout, arrQueueParam, depQueueParam);
					}
					
					// Returns null with imageLoaded false and no alert, so the screen shows the
					// not-available image and the N/A texts.
					if ( jsonLoader.hasNoBody() )
						return drawable;
					
					// The timestamp replaces N/A only once a body has arrived.
					lastUpdateTime = jsonLoader.getTimestamp();
					
					switch ( queueType){
					case 0:
						waitingTimeText = jsonLoader.getMessage(cpId, arrQueueParam);
						waitingStatus = jsonLoader.getStatusCode(cpId, arrQueueParam);
						break;
					case 1:
						waitingTimeText = jsonLoader.getMessage(cpId, depQueueParam);
						waitingStatus = jsonLoader.getStatusCode(cpId, depQueueParam);
						break;
					}

					// Statuses 999 and 4 use bundled images and skip the download; any other
					// status downloads the queue image.
					if (waitingStatus == 999) {
						drawable = getResources().getDrawable(R.drawable.not_available);
						imageLoaded = true;
					}else if (waitingStatus == 4) {
						drawable = getResources().getDrawable(R.drawable.system_under_maintenance);
						imageLoaded = true;
					} else{
						// The image URL is the base URL, then cpId, then a suffix chosen by queue
						// type and profile, then the transaction id.
						String downloadUrl = AppUtils.getCpImageUrl(getActivity());

						switch ( queueType){
						case 0:
							if ( profileType == 0){
								downloadUrl = downloadUrl.concat(cpId.concat(getResources().getString(R.string.CP_Image_Suffix_Arrival_Resident)));
							}else{
								downloadUrl = downloadUrl.concat(cpId.concat(getResources().getString(R.string.CP_Image_Suffix_Arrival_Visitor)));
							}
							break;
						case 1:
							if ( profileType == 0){
								downloadUrl = downloadUrl.concat(cpId.concat(getResources().getString(R.string.CP_Image_Suffix_Departure_Resident)));
							}else{
								downloadUrl = downloadUrl.concat(cpId.concat(getResources().getString(R.string.CP_Image_Suffix_Departure_Visitor)));
							}
							break;
						}

						downloadUrl += AppState.appManager.buildTransactionId();
						boolean isFail = false;
						try {
							URL url = new URL(downloadUrl);
							// Sets a process-wide property that turns off HTTP connection reuse
							// for HttpURLConnection.
							System.setProperty("http.keepAlive", "false");  
							connection = (HttpURLConnection) url.openConnection(); 

							connection.setConnectTimeout(networkTimeout);		
							connection.setReadTimeout(networkTimeout);
							
							// A non-200 reply leaves drawable null and imageLoaded false without
							// an alert. Only an exception, such as a timeout after networkTimeout
							// milliseconds, publishes the server error.
							if ( connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
								InputStream inputStream = new BufferedInputStream(connection.getInputStream());
								drawable = Drawable.createFromStream(inputStream, "src");
								imageLoaded = true;
							}
						} catch (SocketTimeoutException e) {
							isFail = true;
						} catch (Exception e) {
							isFail = true;
						} finally {
							if (connection != null)
								connection.disconnect();
						}
						if ( isFail)
							publishProgress(getResources().getString(R.string.errMsgServerNA));
					}
				
				}else{
					// Same flow as the branch above, using isResponseMissing, getLastUpdated and
					// getStatus.
					CpInfoDownloader jsonLoader = new CpInfoDownloader(
							jsonUrl, normalText, busyText, veryBusyText, closedText, maintenanceText, naText,
							networkTimeout, arrQueueParam, depQueueParam);
					int	counter = 0;
					
					while ( (jsonLoader.isResponseMissing()) && (counter <= getResources().getInteger(R.integer.RETRY_GET_JSON_MAX_TIMES)) ){
						counter ++;
						try {
							Thread.sleep(getResources().getInteger(R.integer.RETRY_GET_JSON_SLEEP_TIME));
						} catch (Resources.NotFoundException | InterruptedException e) {}
						
						jsonLoader = new CpInfoDownloader(
								jsonUrl, normalText, busyText, veryBusyText, closedText, maintenanceText, naText,
								networkTimeout, arrQueueParam, depQueueParam);
					}
					
					if ( jsonLoader.isResponseMissing() )
						return drawable;
					
					lastUpdateTime = jsonLoader.getLastUpdated();
					
					switch ( queueType){
					case 0:
						waitingTimeText = jsonLoader.getMessage(cpId, arrQueueParam);
						waitingStatus = jsonLoader.getStatus(cpId, arrQueueParam);
						break;
					case 1:
						waitingTimeText = jsonLoader.getMessage(cpId, depQueueParam);
						waitingStatus = jsonLoader.getStatus(cpId, depQueueParam);
						break;
					}

					if (waitingStatus == 999) {
						drawable = getResources().getDrawable(R.drawable.not_available);
						imageLoaded = true;
					} else if (waitingStatus == 4) {
						drawable = getResources().getDrawable(R.drawable.system_under_maintenance);
						imageLoaded = true;
					} else{
						String downloadUrl = AppUtils.getCpImageUrl(getActivity());
						switch ( queueType){
						case 0:
							if ( profileType == 0){
								downloadUrl = downloadUrl.concat(cpId.concat(getResources().getString(R.string.CP_Image_Suffix_Arrival_Resident)));
							}else{
								downloadUrl = downloadUrl.concat(cpId.concat(getResources().getString(R.string.CP_Image_Suffix_Arrival_Visitor)));
							}
							break;
						case 1:
							if ( profileType == 0){
								downloadUrl = downloadUrl.concat(cpId.concat(getResources().getString(R.string.CP_Image_Suffix_Departure_Resident)));
							}else{
								downloadUrl = downloadUrl.concat(cpId.concat(getResources().getString(R.string.CP_Image_Suffix_Departure_Visitor)));
							}
							break;
						}
						
						downloadUrl += AppState.appManager.buildTransactionId();
						
						boolean isFail = false;
						try {
							URL url = new URL(downloadUrl);
							System.setProperty("http.keepAlive", "false");  
							connection = (HttpURLConnection) url.openConnection(); 

							connection.setConnectTimeout(networkTimeout);
							connection.setReadTimeout(networkTimeout);
							
							if ( connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
								InputStream inputStream = new BufferedInputStream(connection.getInputStream());
								drawable = Drawable.createFromStream(inputStream, "src");
								imageLoaded = true;
							}
						} catch (Exception e) {
							isFail = true;
						} finally {
							if (connection != null)
								connection.disconnect();
						}
						if ( isFail)
							publishProgress(getResources().getString(R.string.errMsgServerNA));
					}

				}
				
			} else {
				drawable = null;
				// When offline, no request is made, and the offline message is shown as an alert
				// unless the load was cancelled.
				publishProgress(getResources().getString(R.string.errMsgDeviceNotOnline));
			}

			return drawable;
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			// Reuses the single alertBuilder with an empty title, the published message and an OK
			// button; a cancelled load shows nothing.
			super.onProgressUpdate(values);
			if (!cancelled) {
				
				AppState.appManager.setupAlertBuilder(
					alertBuilder, "", values[0], null, 
					getResources().getString(R.string.txtMsgOK));
				alertBuilder.show();
			}
		}

		@Override
		protected void onPostExecute(Drawable drawable) {
			super.onPostExecute(drawable);
			if (!cancelled && currentTask == this) {
				// The data on screen now matches the profile a swipe chose.
				swipedNext = false; swipedPrevious = false;
				getActivity().setTitle(getString(R.string.app_name_CPInfoTable) + " - " + profileLabel);
				
				locationView.setText(locationName + "\n" + queueTypeLabel + " - " + profileLabel);
				openHourView.setText(openHourText);

				if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 0){
					lastUpdateView.setText(getResources().getString(R.string.txtLastUpdateDateTime) + lastUpdateTime);
				}else{
					lastUpdateView.setText(getResources().getString(R.string.txtLastUpdateDateTime) + lastUpdateTime);
				}
				
				if ( imageLoaded)
					queueImage.setImageDrawable(drawable);
				else
					queueImage.setImageDrawable(getResources().getDrawable(R.drawable.not_available));
				
				waitingTimeLayout.setVisibility(View.VISIBLE);
				statusIcon.setImageDrawable( null);
				waitingTimeLegendView.setText(waitingTimeText);
				((ViewGroup.MarginLayoutParams) waitingTimeNoticeView.getLayoutParams()).setMargins(
						AppState.appManager.getTextsizeSetting(AppState.preferences) == 0 ? 90 : 70, 0, 0, 0);

				waitingTimeNoticeView.setText(getResources().getString(R.string.txtWaitingTimeDataForRefOnly));

				// Codes 0, 1 and 2 show the normal, busy and very busy icons, and 2 also adds the
				// suggestion text above the reference notice. Codes 4 and 99 clear the notice, and
				// 99 also hides the waiting-time layout. Any other code, including 999, shows the
				// not-available icon.
				switch ( waitingStatus){
				case 0:
					statusIcon.setImageDrawable(  getResources().getDrawable(R.drawable.selector_icon_wait_status_normal));
					break;

				case 1:
					statusIcon.setImageDrawable( getResources().getDrawable(R.drawable.selector_icon_wait_status_busy));
					break;
				
				case 2:
					statusIcon.setImageDrawable(  getResources().getDrawable(R.drawable.selector_icon_wait_status_very_busy));
					waitingTimeNoticeView.setText(
						(getResources().getString(R.string.txtWaitingTimeChangeOtherCP) + "\n\n" + 
								getResources().getString(R.string.txtWaitingTimeDataForRefOnly))
					);

					break;
					

				case 4:
					statusIcon.setImageDrawable( getResources().getDrawable(R.drawable.selector_icon_wait_status_maintenance));
					waitingTimeNoticeView.setText( "");
					break;

				case 99:
					waitingTimeLayout.setVisibility(View.GONE);
					
					statusIcon.setImageDrawable(  getResources().getDrawable(R.drawable.selector_icon_wait_status_non_service_hour));
					waitingTimeNoticeView.setText( "");
					break;

				default:	// Not available
					statusIcon.setImageDrawable(  getResources().getDrawable(R.drawable.selector_icon_wait_status_na));
					waitingTimeNoticeView.setText( "");
					break;
				}

			}
			// The dialog is dismissed even after a cancel, which does nothing if it is already
			// closed, but not while a newer task shows it.
			if (currentTask == this)
				progressDialog.dismiss();
		}
	}

}
