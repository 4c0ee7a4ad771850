/*
 * Lists the office-hours entries under the MR group: six rows plus a back button. initViews
 * inflates the layout, puts the inherited rootBackground on the root view and sets the back button
 * image through appUtils. setClickListeners gives every view its own listener built with this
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

public class AppInfo_OfficeHours_MR extends BaseActivity {
	
	Drawable backDrawable;
	ImageButton backButton;
	
	TableRow admRow;
	TableRow ctrRow;
	TableRow cotRow;
	TableRow tstRow;
	TableRow stRow;
	TableRow tmRow;
	
	private void initViews() {
		setContentView(R.layout.app_info_officehours_mr);
		setTitle(getString(R.string.app_name));	
		
		// The root view must be a LinearLayout with id RootView, or this cast fails.
		rootView = (LinearLayout)findViewById(R.id.RootView);
		rootView.setBackgroundDrawable(rootBackground);
		
		backButton = (ImageButton) findViewById(R.id.appInfoOfficeHours_btnBack);
        backDrawable = appUtils.getDrawable(R.drawable.btn_back);
        backButton.setBackgroundDrawable(backDrawable);
		
        admRow = (TableRow) findViewById(R.id.appInfoOfficeHours_tblMRADM);
        ctrRow = (TableRow) findViewById(R.id.appInfoOfficeHours_tblMRCTR);
        cotRow = (TableRow) findViewById(R.id.appInfoOfficeHours_tblMRCOT);
        tstRow = (TableRow) findViewById(R.id.appInfoOfficeHours_tblMRTST);
        stRow = (TableRow) findViewById(R.id.appInfoOfficeHours_tblMRST);
        tmRow = (TableRow) findViewById(R.id.appInfoOfficeHours_tblMRTM);
       
	}
	
	private void setClickListeners() {
		
		// The back button is wired like the rows, with a separate listener built with this
		// activity.
		backButton.setOnClickListener(new MrBackListener(this));

    	admRow.setOnClickListener(new MrAdmListener(this));
    	ctrRow.setOnClickListener(new MrCtrListener(this));
    	cotRow.setOnClickListener(new MrCotListener(this));
    	tstRow.setOnClickListener(new MrTstListener(this));
    	stRow.setOnClickListener(new MrStListener(this));
    	tmRow.setOnClickListener(new MrTmListener(this));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		initViews();
		setClickListeners();
	}
	
	/**
	 * No extras are needed for the restart, since initViews reads nothing from the intent.
	 */
	@Override
	protected void onResume() {

		super.onResume();
		// reload the screen when the app language has changed
		if (!language.equalsIgnoreCase(appUtils.getLanguage())) {
			redirectTo(new Intent(AppInfo_OfficeHours_MR.this, AppInfo_OfficeHours_MR.class));
		}
	}

}
