/*
 * Shows a fixed screen whose only control is an exit button that finishes the activity. initViews
 * sets the layout and title and puts the default background on the view stored in
 * AppState.currentView; setupListeners then wires the button it found, so the two must run in that
 * order. onDestroy removes that background again.
 */
package hk.gov.valneren.mobileapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

public class OSNotSupport extends Activity implements NewsConstants {
	
	Button exitButton;
	
	private void initViews() {
		setContentView(R.layout.app_os_not_support);

        this.setTitle( getString(R.string.activity_title) );

        // Storing the root view in AppState.currentView replaces whatever view another screen put
        // there, so onDestroy clears this screen's background.
        AppState.currentView = findViewById(R.id.RootView);
        AppState.currentView.setBackgroundDrawable(AppState.defaultDrawable);

		// initialize buttons
		exitButton = (Button) findViewById(R.id.appOSNotSupport_btnExit);
	}
	
	private void setupListeners() {
		// set listener for exitButton
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish the activity
				finish();
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initViews();
		setupListeners();

	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // clear the background
        AppState.currentView.setBackgroundDrawable(null);
        System.gc();
        Runtime.getRuntime().gc();
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing the menu leaves no options items; returning true still lets the now empty menu
		// be prepared.
		menu.clear();
		return true;
	}

}
