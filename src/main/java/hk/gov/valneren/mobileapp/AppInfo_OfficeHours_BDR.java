/*
 * Lists the office-hours entries under the BDR group: seven rows plus a back button, each with its
 * own listener built with this activity. initViews inflates the layout, puts the inherited
 * rootBackground on the root view and gives the back button the btn_back drawable.
 * setClickListeners then wires every view. onResume compares the language this instance holds with
 * the one appUtils now reports, and restarts this same screen when they differ.
 */
package hk.gov.valneren.mobileapp;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableRow;

public class AppInfo_OfficeHours_BDR extends BaseActivity {
	
	Drawable backDrawable;
	ImageButton backButton;
	
	TableRow brHkRow;
	TableRow brKlRow;
	TableRow brStRow;
	TableRow brTmRow;
	TableRow drAdmRow;
	TableRow drHkRow;
	TableRow drKlRow;
	
	
	private void initViews() {
		setContentView(R.layout.app_info_officehours_bdr);
		setTitle(getString(R.string.app_name));	
		
		// rootView and rootBackground are inherited fields. The layout must contain an element
		// with id RootView that is a LinearLayout, or this cast fails.
		rootView = (LinearLayout)findViewById(R.id.RootView);
		rootView.setBackgroundDrawable(rootBackground);
		
		backButton = (ImageButton) findViewById(R.id.appInfoOfficeHours_btnBack);
        // The back image is set in code through the inherited appUtils.
        backDrawable = appUtils.getDrawable(R.drawable.btn_back);
        backButton.setBackgroundDrawable(backDrawable);
        
        brHkRow = (TableRow) findViewById(R.id.appInfoOfficeHours_tblBRHK);
        brKlRow = (TableRow) findViewById(R.id.appInfoOfficeHours_tblBRKL);
        brStRow = (TableRow) findViewById(R.id.appInfoOfficeHours_tblBRST);
        brTmRow = (TableRow) findViewById(R.id.appInfoOfficeHours_tblBRTM);
        drAdmRow = (TableRow) findViewById(R.id.appInfoOfficeHours_tblDRADM);
        drHkRow = (TableRow) findViewById(R.id.appInfoOfficeHours_tblDRHK);
        drKlRow = (TableRow) findViewById(R.id.appInfoOfficeHours_tblDRKL);
       
	}
	
	private void setClickListeners() {
		
		// The back button also gets a listener built with this activity, just like the rows.
		backButton.setOnClickListener(new BdrBackListener(this));

    	brHkRow.setOnClickListener(new BdrBrHkListener(this));
    	brKlRow.setOnClickListener(new BdrBrKlListener(this));
    	brStRow.setOnClickListener(new BdrBrStListener(this));
    	brTmRow.setOnClickListener(new BdrBrTmListener(this));
    	drAdmRow.setOnClickListener(new BdrDrAdmListener(this));
    	drHkRow.setOnClickListener(new BdrDrHkListener(this));
    	drKlRow.setOnClickListener(new BdrDrKlListener(this));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		initViews();
		setClickListeners();
	}
	
	/**
	 * The language test ignores case. The restart passes no extras, which suffices here because
	 * initViews reads nothing from the intent.
	 */
	@Override
	protected void onResume() {

		super.onResume();
		// reload the screen when the app language has changed
		if (!language.equalsIgnoreCase(appUtils.getLanguage())) {
			redirectTo(new Intent(AppInfo_OfficeHours_BDR.this, AppInfo_OfficeHours_BDR.class));
		}
	}
	

}
