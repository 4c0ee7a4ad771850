/*
 * Shows one office's details from resource ids carried in the launching intent's extras: title,
 * section name, address, office hours and coordinates, plus a flag for an important notice.
 * initViews reads the extras, fills the text views and sets combined content descriptions. It then
 * shows or hides the notice. setClickListeners puts touch listeners on the address text and the
 * map button and a click listener on the back button. onResume rebuilds an intent from the same
 * stored ids and flag through appUtils.createIntent, so a screen reloaded after a language change
 * gets the same data.
 */
package hk.gov.valneren.mobileapp;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppInfo_OfficeHours_Details extends BaseActivity {
	
	/**
	 * These are resource ids, not text. getInt returns 0 for a missing key, and setText(0) would
	 * then fail to find a string resource.
	 */
	int titleId;
	int sectionNameId;
	int addressId;
	int officeHoursId;
	/**
	 * The coordinate ids are not used for display here. They are kept only so that onResume can
	 * pass them on.
	 */
	int latId;
	int longId;
	boolean displayImportantNotice;

		
	ImageButton mapButton;
	ImageButton backButton;
	
	TextView titleView;
	TextView sectionNameView;
	TextView addressTitleView;
	TextView addressDetailsView;
	TextView officeHoursTitleView;
	TextView officeHoursDetailsView;
	TextView importantNoticeTitleView;
	TextView importantNoticeView;
	TextView importantNoticeSubTitleView;
	
    Drawable backDrawable;
	
	private void initViews() {
		
		// getExtras returns null when the intent carries no extras, and the next line would then
		// throw. This activity must always be started with these keys present.
		Bundle extras = getIntent().getExtras();
		titleId = extras.getInt("OfficeHours_TitleID");
		sectionNameId = extras.getInt("OfficeHours_SectionNameID");
		addressId = extras.getInt("OfficeHours_AddressID");
		officeHoursId = extras.getInt("OfficeHours_OfficeHoursID");
		latId = extras.getInt("OfficeHours_LatID");
		longId = extras.getInt("OfficeHours_LongID");
		displayImportantNotice = extras.getBoolean("Display_ImportantNotice");
		
		setContentView(R.layout.app_info_office_hours_details);
		setTitle(getString(R.string.app_name));	
		
		rootView = (LinearLayout)findViewById(R.id.RootView);
		rootView.setBackgroundDrawable(rootBackground);
		
		mapButton = (ImageButton) findViewById(R.id.appOfficeHoursDetails_btnAddressMap);
		
		titleView = (TextView) findViewById(R.id.appOfficeHoursDetails_txtView_Title);
		sectionNameView = (TextView) findViewById(R.id.appOfficeHoursDetails_txtView_SectionName);
		addressTitleView = (TextView) findViewById(R.id.appOfficeHoursDetails_txtView_AddressTitle);
		addressDetailsView = (TextView) findViewById(R.id.appOfficeHoursDetails_txtView_AddressDetails);
		officeHoursTitleView = (TextView) findViewById(R.id.appOfficeHoursDetails_txtView_OfficeHoursTitle);
		officeHoursDetailsView = (TextView) findViewById(R.id.appOfficeHoursDetails_txtView_OfficeHoursDetails);
		
		importantNoticeTitleView = (TextView) findViewById(R.id.appOfficeHoursImportantNoticeTitle);
		importantNoticeSubTitleView = (TextView) findViewById(R.id.appOfficeHoursImportantNoticeSubTitle);
		importantNoticeView = (TextView) findViewById(R.id.appInfoOfficeHours_txtImportantNotice);
		// Passing a null typeface with BOLD lets the framework pick a bold default face.
		// setPaintFlags replaces all existing paint flags with the underline flag alone.
		importantNoticeTitleView.setTypeface(null, Typeface.BOLD);
		importantNoticeTitleView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		importantNoticeSubTitleView.setTypeface(null, Typeface.BOLD);
		importantNoticeSubTitleView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		
		backButton = (ImageButton) findViewById(R.id.appOfficeHoursDetails_btnBack);
        backDrawable = appUtils.getDrawable(R.drawable.btn_back);
        backButton.setBackgroundDrawable(backDrawable);
        
        // These setText overloads take resource ids, so the text is resolved in the current locale
        // at this moment.
        titleView.setText(titleId);
		sectionNameView.setText(sectionNameId);
		addressTitleView.setText(getResources().getString(R.string.txtappOfficeHoursAddress));
		addressDetailsView.setText(addressId);
		officeHoursTitleView.setText(getResources().getString(R.string.txtappOfficeHours));
		officeHoursDetailsView.setText(officeHoursId);	
		
		// Content descriptions for the address and office hours sections
		String addressHeaderDesc = getResources().getString(R.string.txtappOfficeHoursAddress) + addressDetailsView.getText().toString();
		String officeHoursDesc = getResources().getString(R.string.txtappOfficeHours) + officeHoursDetailsView.getText().toString();
		addressTitleView.setContentDescription(addressHeaderDesc);
		addressDetailsView.setContentDescription(addressHeaderDesc);
		officeHoursTitleView.setContentDescription(officeHoursDesc);
		officeHoursDetailsView.setContentDescription(officeHoursDesc);
		
		this.getWindowManager().getDefaultDisplay().getWidth();
		
		
		// INVISIBLE hides the notice views but keeps their layout space. GONE would collapse that
		// space.
		if (displayImportantNotice) {
			importantNoticeTitleView.setVisibility(View.VISIBLE);
			importantNoticeSubTitleView.setVisibility(View.VISIBLE);
			importantNoticeView.setVisibility(View.VISIBLE);
		} else {
			importantNoticeTitleView.setVisibility(View.INVISIBLE);
			importantNoticeSubTitleView.setVisibility(View.INVISIBLE);
			importantNoticeView.setVisibility(View.INVISIBLE);
		}
		
	}
	
	private void setClickListeners() {
		
		// The address text and the map button use touch listeners rather than click listeners, so
		// they receive raw touch events.
		addressDetailsView.setOnTouchListener(new DetailsAddressTouchListener(this));
		mapButton.setOnTouchListener(new DetailsMapTouchListener(this));
		backButton.setOnClickListener(new DetailsBackListener(this));
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		initViews();
		setClickListeners();
	}
	
	/**
	 * Unlike the list screens, this restart must carry the ids and the flag. A bare intent would
	 * leave getExtras null in initViews.
	 */
	@Override
	protected void onResume() {

		super.onResume();
		// reload the screen when the app language has changed
		if (!language.equalsIgnoreCase(appUtils.getLanguage())) {
			redirectTo(appUtils.createIntent(titleId, sectionNameId, addressId, officeHoursId, latId, longId, displayImportantNotice));
		}
	}
	
	
}
