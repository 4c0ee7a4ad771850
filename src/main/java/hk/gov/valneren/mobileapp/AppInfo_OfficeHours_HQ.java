/*
 * Lists the office-hours entries under the HQ group: eleven rows plus a back button, each with its
 * own listener built with this activity. initViews inflates the layout, puts the inherited
 * rootBackground on the root view and sets the back button image through appUtils. It then finds
 * each row by id. onCreate runs initViews before setClickListeners because the listeners are
 * attached to the fields initViews fills. onResume restarts this same screen when the held
 * language differs, ignoring case, from appUtils.getLanguage().
 */
package hk.gov.valneren.mobileapp;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableRow;

public class AppInfo_OfficeHours_HQ extends BaseActivity {
	
	Drawable backDrawable;
	ImageButton backButton;
	
	/**
	 * All eleven fields stay null until initViews runs. A row id missing from the layout would
	 * leave its field null, and setClickListeners would then throw.
	 */
	TableRow coeRow;
	TableRow evvRow;
	TableRow eRow;
	TableRow fdhRow;
	TableRow ialRow;
	TableRow icoRow;
	TableRow ovpRow;
	TableRow qmmrRow;
	TableRow roaRow;
	TableRow tdnRow;
	TableRow tdiRow;
	
	private void initViews() {
		setContentView(R.layout.app_info_officehours_hq);
		setTitle(getString(R.string.app_name));	
		
		// The layout needs a LinearLayout with id RootView for this cast and the background call
		// to succeed.
		rootView = (LinearLayout)findViewById(R.id.RootView);
		rootView.setBackgroundDrawable(rootBackground);
		
		backButton = (ImageButton) findViewById(R.id.appInfoOfficeHours_btnBack);
        backDrawable = appUtils.getDrawable(R.drawable.btn_back);
        backButton.setBackgroundDrawable(backDrawable);
        
        coeRow = (TableRow) findViewById(R.id.appInfoOfficeHours_tblCOE);
        evvRow = (TableRow) findViewById(R.id.appInfoOfficeHours_tblEVV);
        eRow = (TableRow) findViewById(R.id.appInfoOfficeHours_tblE);
        fdhRow = (TableRow) findViewById(R.id.appInfoOfficeHours_tblFDH);
        ialRow = (TableRow) findViewById(R.id.appInfoOfficeHours_tblIAL);
        icoRow = (TableRow) findViewById(R.id.appInfoOfficeHours_tblICO);
        ovpRow = (TableRow) findViewById(R.id.appInfoOfficeHours_tblOVP);
        qmmrRow = (TableRow) findViewById(R.id.appInfoOfficeHours_tblQMMR);
        roaRow = (TableRow) findViewById(R.id.appInfoOfficeHours_tblROA);
        tdnRow = (TableRow) findViewById(R.id.appInfoOfficeHours_tblTDN);
        tdiRow = (TableRow) findViewById(R.id.appInfoOfficeHours_tblTDI);
       
	}
	
	private void setClickListeners() {
		
		// The back button gets its own listener, separate from the row listeners, and it also
		// receives this activity.
		backButton.setOnClickListener(new HqBackListener(this));

    	coeRow.setOnClickListener(new HqCoeListener(this));
    	evvRow.setOnClickListener(new HqEvvListener(this));
    	eRow.setOnClickListener(new HqEListener(this));
    	fdhRow.setOnClickListener(new HqFdhListener(this));
    	ialRow.setOnClickListener(new HqIalListener(this));
    	icoRow.setOnClickListener(new HqIcoListener(this));
    	ovpRow.setOnClickListener(new HqOvpListener(this));
    	qmmrRow.setOnClickListener(new HqQmmrListener(this));
    	roaRow.setOnClickListener(new HqRoaListener(this));
    	tdnRow.setOnClickListener(new HqTdnListener(this));
    	tdiRow.setOnClickListener(new HqTdiListener(this));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		initViews();
		setClickListeners();
	}
	
	/**
	 * The restart intent carries no extras, which is enough because initViews reads nothing from
	 * the intent.
	 */
	@Override
	protected void onResume() {

		super.onResume();
		// reload the screen when the app language has changed
		if (!language.equalsIgnoreCase(appUtils.getLanguage())) {
			redirectTo(new Intent(AppInfo_OfficeHours_HQ.this, AppInfo_OfficeHours_HQ.class));
		}
	}
	

}
