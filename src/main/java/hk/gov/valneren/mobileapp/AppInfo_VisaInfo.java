/*
 * Shows two tappable table rows, visa-free and visa-waiver. initViews inflates the layout and
 * caches both rows, and setListeners then gives each row its own listener built with this
 * activity. Unlike the other screens here, it sets no root background and has no onResume language
 * check.
 */
package hk.gov.valneren.mobileapp;

import android.os.Bundle;
import android.widget.TableRow;

public class AppInfo_VisaInfo extends BaseActivity{

	TableRow visaFreeRow;
	TableRow visaWaiverRow;
		
		private void initViews(){
			
			setContentView(R.layout.app_info_visainfo);
			setTitle(getString(R.string.app_name));	
			
			visaFreeRow = (TableRow) findViewById(R.id.appInfovisainfo_tblVisaFree);
			visaWaiverRow = (TableRow) findViewById(R.id.appInfovisainfo_tblVisaWaiver);
		}
		
		private void setListeners() {
			
			visaFreeRow.setOnClickListener(new VisaInfoVisaFreeListener(this));
			visaWaiverRow.setOnClickListener(new VisaInfoVisaWaiverListener(this));
			
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// Layout Views & Set Listeners
			initViews();
			setListeners();
		}
}
