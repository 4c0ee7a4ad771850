/*
 * Shows the office-hours menu: six rows, each bound to its own click listener that is built with
 * this activity. onCreate inflates the layout and finds the rows in initViews, then wires them in
 * setClickListeners. This screen sets no root background, has no back button and does not reload
 * itself on a language change.
 */
package hk.gov.valneren.mobileapp;

import android.os.Bundle;
import android.widget.TableRow;

public class AppInfo_OfficeHours extends BaseActivity {
	
	TableRow headquartersRow;
	TableRow controlPointRow;
	TableRow boRow;
	TableRow poRow;
	TableRow bdrRow;
	TableRow mrRow;
	
	private void initViews() {
		setContentView(R.layout.app_info_officehours);
		setTitle(getString(R.string.app_name));	
		
		headquartersRow = (TableRow) findViewById(R.id.appInfoOfficeHours_tblHQ);
		controlPointRow = (TableRow) findViewById(R.id.appInfoOfficeHours_tblCP);
		boRow = (TableRow) findViewById(R.id.appInfoOfficeHours_tblBO);
		poRow = (TableRow) findViewById(R.id.appInfoOfficeHours_tblPO);
		bdrRow = (TableRow) findViewById(R.id.appInfoOfficeHours_tblBDR);
		mrRow = (TableRow) findViewById(R.id.appInfoOfficeHours_tblMR);
	}
	
    /**
     * Must run after initViews, because it calls a method on every row field and those fields are
     * null until found.
     */
    private void setClickListeners() {
    	
    	headquartersRow.setOnClickListener(new HeadquartersListener(this));
    	controlPointRow.setOnClickListener(new ControlPointListener(this));
    	boRow.setOnClickListener(new BackOfficeListener(this));
    	poRow.setOnClickListener(new PoListener(this));
    	bdrRow.setOnClickListener(new BdrListener(this));
    	mrRow.setOnClickListener(new MrListener(this));
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		initViews();
		setClickListeners();
	}

}
