/*
 * Shows a table of five office rows plus a back button. initViews inflates the layout, paints the
 * shared root background and back icon, and caches each TableRow. setListeners then gives the back
 * button and every row its own listener, each built with this activity. onResume compares the
 * activity's language with com.getLanguage() and, on a mismatch, calls redirect with an Intent for
 * this same class.
 */
package hk.gov.valneren.mobileapp;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableRow;

	public class AppInfo_OfficeHours_PO extends BaseActivity{
		
		ImageButton backButton;
		
		Drawable backDrawable;
		
		TableRow hkOfficeRow;
		TableRow koOfficeRow;
		TableRow ktOfficeRow;
		TableRow ftOfficeRow;
		TableRow ylOfficeRow;
		
		/**
		 * Must run before setListeners, which dereferences every field assigned here.
		 * setContentView has to come first, or each findViewById would return null.
		 */
		private void initViews(){
		
			setContentView(R.layout.app_info_officehours_po);
			setTitle(getString(R.string.app_name));	
			rootLayout = (LinearLayout) findViewById(R.id.RootView);
			rootLayout.setBackgroundDrawable(rootBackground);
			
			backButton = (ImageButton) findViewById(R.id.appInfoOfficeHours_btnBack);
			backDrawable = com.loadDrawable(R.drawable.btn_back);
			backButton.setBackgroundDrawable(backDrawable);
			
			hkOfficeRow = (TableRow)findViewById(R.id.appInfoOfficeHours_tblPOHK);
			koOfficeRow = (TableRow)findViewById(R.id.appInfoOfficeHours_tblPOKO);
			ktOfficeRow = (TableRow)findViewById(R.id.appInfoOfficeHours_tblPOKT);
			ftOfficeRow = (TableRow)findViewById(R.id.appInfoOfficeHours_tblPOFT);
			ylOfficeRow = (TableRow)findViewById(R.id.appInfoOfficeHours_tblPOYL);
			
		}
		
		private void setListeners() {
	
			backButton.setOnClickListener(new OfficeHoursBackListener(this));
			
			hkOfficeRow.setOnClickListener(new OfficeHoursHkListener(this));
			koOfficeRow.setOnClickListener(new OfficeHoursKoListener(this));
			ktOfficeRow.setOnClickListener(new OfficeHoursKtListener(this));
			ftOfficeRow.setOnClickListener(new OfficeHoursFtListener(this));
			ylOfficeRow.setOnClickListener(new OfficeHoursYlListener(this));
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// Layout Views & Set Listeners
			initViews();
			setListeners();
		}
		
		@Override
		protected void onResume() {
			super.onResume();
			// The check ignores case, so "en" against "EN" causes no redirect; only a real
			// difference does.
			if(!currentLanguage.equalsIgnoreCase(com.getLanguage())){
				redirect(new Intent(this, AppInfo_OfficeHours_PO.class));
			}
		}
}
