/*
 * Shows a privacy-policy screen with a button that opens a language-specific URL and a back
 * control that swaps in the app settings fragment. onCreateView inflates the layout and calls
 * setupViews to fill the fields, the title and the shared AppState.currentView, then attaches
 * click listeners. onResume lets the root view take the hardware back key, and rebuilds this
 * fragment when AppState.languageCode no longer matches the device language. onAttach requires the
 * host to implement the nested listener interface, and onDestroy clears the shared view's
 * background.
 */
package hk.gov.valneren.mobileapp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

public class PrivacyPolicyFragment extends BaseFragment{
	
	
    /**
     * Set in onAttach and cleared in onDetach; only held here, since the interface declares no
     * methods to call.
     */
    private OnFragmentInteractionListener listener;
    Button privacyPolicyButton;
    Drawable backDrawable;
	ImageButton backButton;
    /**
     * Filled by setupViews and read when the policy button is clicked.
     */
    String privacyPolicyUrl;
    View rootView;
    
    private void setupViews() {
    	// Screen Title
    	getActivity().setTitle(getString(R.string.activity_title));
    	// Current View
    	AppState.currentView = rootView.findViewById(R.id.RootView);
    	AppState.currentView.setBackgroundDrawable(AppState.defaultDrawable);
        // Privacy Policy
    	privacyPolicyButton = (Button) rootView.findViewById(R.id.appNotices_btnPrivacypolicy);
        // Back Button
    	backButton = (ImageButton) rootView.findViewById(R.id.appNotices_btnBack);
        backDrawable = AppState.appManager.loadRawDrawable(R.drawable.btn_back);
        backButton.setBackgroundDrawable(backDrawable);
    	// Privacy url
        if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 0) {
        	privacyPolicyUrl = getResources().getString(R.string.Privacypolicy_URL_EN);
        } else if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 1) {
        	privacyPolicyUrl = getResources().getString(R.string.Privacypolicy_URL_ZH);
        } else {
        	privacyPolicyUrl = getResources().getString(R.string.Privacypolicy_URL_CN);
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.app_notices_privacypolicy, container, false);
        // Any exception during setup is printed and logged, then swallowed, so the inflated view
        // is still returned, possibly without listeners.
        try {
			// Set up views
			setupViews();
			privacyPolicyButton = (Button) rootView.findViewById(R.id.appNotices_btnPrivacypolicy);
            backButton = (ImageButton) rootView.findViewById(R.id.appNotices_btnBack);
            // Back Button
		    backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// back to the previous screen
					replaceFragment(AppState.appManager.newAppSettingFragment());
				}
			});
	        // Privacy Policy
			privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The field is read when the click happens, so the URL is whatever setupViews
					// stored last.
					showPage(privacyPolicyUrl);
		        }
		    });
        } catch (Exception e) {
    		e.printStackTrace();
    		AppUtils.logError("Privacy", e.getMessage());
        }
		return rootView;
	}
	
	@Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (activity instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) activity;
        } else {
            // Attaching to a host that lacks the interface fails at once with this exception.
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set menu state
        initFragment();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
	    	case R.id.menuSetting:
	    		replaceFragment(AppState.appManager.newAppSettingFragment());
	    		return true;        
	    	default: // If we got here, the user's action was not recognized.
	    		return super.onOptionsItemSelected(item);
    	}
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

	@Override
    public void onResume() {
    	super.onResume();
    	// The root view must be focusable and focused to receive the key events handled by the
    	// listener below.
    	getView().setFocusableInTouchMode(true);
    	getView().requestFocus();
    	getView().setOnKeyListener( new View.OnKeyListener() { 
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP handles each back press once rather than on both down
                // and up; returning true consumes it, and other keys return false so normal
                // handling continues.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                	// back to the previous screen
                	replaceFragment(AppState.appManager.newAppSettingFragment());
                    return true;
                }
                return false;
            }
        });     
        // Refresh contents after change of language
     	if (!AppState.languageCode.equalsIgnoreCase(AppState.appManager.getDeviceLanguage()) ) {
     		replaceFragment(AppState.appManager.newPrivacyPolicyFragment());
     	}
    }

    @Override
    public void onPause() {
    	super.onPause();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Free Drawable resource
    	AppState.currentView.setBackgroundDrawable(null);
    	// call garbage collection to release resources.
      	System.gc();
    	Runtime.getRuntime().gc();        
    }
    
    
    public interface OnFragmentInteractionListener {
    }

}
