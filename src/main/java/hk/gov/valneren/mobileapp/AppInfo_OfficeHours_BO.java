/*
 * Lists the office-hours entries under the BO group: six rows plus a back button. initViews
 * inflates the layout, puts the inherited rootBackground on the root view and sets the back button
 * image through appUtils. setClickListeners then gives every view its own listener built with this
 * activity. onResume restarts this screen when the held language no longer matches
 * appUtils.getLanguage().
 */
package hk.gov.valneren.mobileapp;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableRow;

public class AppInfo_OfficeHours_BO extends BaseActivity {
	
	Drawable backDrawable;
	ImageButton backButton;
	
	TableRow boHkRow;
	TableRow boEkRow;
	TableRow boWkRow;
	TableRow boStRow;
	TableRow boFtRow;
	TableRow boYlRow;
	
	private void initViews() {
		setContentView(R.layout.app_info_officehours_bo);
		setTitle(getString(R.string.app_name));	
		
		// The root view must be a LinearLayout with id RootView, or this cast fails.
		rootView = (LinearLayout)findViewById(R.id.RootView);
		rootView.setBackgroundDrawable(rootBackground);
		
		backButton = (ImageButton) findViewById(R.id.appInfoOfficeHours_btnBack);
        backDrawable = appUtils.getDrawable(R.drawable.btn_back);
        backButton.setBackgroundDrawable(backDrawable);
        
        boHkRow = (TableRow) findViewById(R.id.appInfoOfficeHours_tblBOHK);
        boEkRow = (TableRow) findViewById(R.id.appInfoOfficeHours_tblBOEK);
        boWkRow = (TableRow) findViewById(R.id.appInfoOfficeHours_tblBOWK);
        boStRow = (TableRow) findViewById(R.id.appInfoOfficeHours_tblBOST);
        boFtRow = (TableRow) findViewById(R.id.appInfoOfficeHours_tblBOFT);
        boYlRow = (TableRow) findViewById(R.id.appInfoOfficeHours_tblBOYL);
       
	}
	
	private void setClickListeners() {
		
		// The back button is wired in the same way as the rows: a separate listener object that
		// receives this activity.
		backButton.setOnClickListener(new BoBackListener(this));

    	boHkRow.setOnClickListener(new BoHkListener(this));
    	boEkRow.setOnClickListener(new BoEkListener(this));
    	boWkRow.setOnClickListener(new BoWkListener(this));
    	boStRow.setOnClickListener(new BoStListener(this));
    	boFtRow.setOnClickListener(new BoFtListener(this));
    	boYlRow.setOnClickListener(new BoYlListener(this));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		initViews();
		setClickListeners();
	}
	
	/**
	 * A restart without extras is enough here, because initViews reads nothing from the intent.
	 */
	@Override
	protected void onResume() {

		super.onResume();
		// reload the screen when the app language has changed
		if (!language.equalsIgnoreCase(appUtils.getLanguage())) {
			redirectTo(new Intent(AppInfo_OfficeHours_BO.this, AppInfo_OfficeHours_BO.class));
		}
	}
	

}
