/*
 * Shows one office on a map with a single marker at its coordinates, under its title, section name
 * and address. initViews reads resource ids from the launching intent's extras and parses the
 * latitude and longitude strings into integer microdegrees for a GeoPoint. It then centres the map
 * on that point at zoom level 19 and adds a MarkerOverlay that holds one item. onResume restarts
 * the screen through mapUtils.createIntent with the same five ids when the language changes.
 */
package hk.gov.valneren.mobileapp;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

public class AppInfo_OfficeHours_Details_Map extends BaseMapActivity {

	/**
	 * These are resource ids from the intent extras. latId and longId name string resources that
	 * hold decimal degrees.
	 */
	int titleId;
	int sectionNameId;
	int addressId;
	int latId;
	int longId;
	
	/**
	 * The double fields hold degrees first, then the same values multiplied by one million.
	 */
	double latitude;
	double longitude;
	int latitudeE6;
	int longitudeE6;
	
	ImageButton backButton;
	
	TextView titleView;
	TextView sectionNameView;
	TextView addressDetailsView;
	
    Drawable backDrawable;
	
	private void initViews() {
		
		Bundle extras = getIntent().getExtras();
		titleId = extras.getInt("OfficeHours_TitleID");
		sectionNameId = extras.getInt("OfficeHours_SectionNameID");
		addressId = extras.getInt("OfficeHours_AddressID");
		latId = extras.getInt("OfficeHours_LatID");
		longId = extras.getInt("OfficeHours_LongID");
		
		// Double.valueOf throws NumberFormatException if the resource text is not a number, and
		// getString throws if the id is 0 because the extra was missing.
		latitude = Double.valueOf(getResources().getString(latId));
		longitude = Double.valueOf(getResources().getString(longId));
		// Scales degrees to microdegrees, the integer form GeoPoint takes. For example, 22.5
		// becomes 22500000.0.
		latitude = latitude * 1000000;
		longitude = longitude * 1000000;
		// intValue truncates toward zero. For example, -1.7 becomes -1 and 22500000.9 becomes
		// 22500000. Values that do not scale to exact doubles can therefore land one microdegree
		// low.
		latitudeE6 = Double.valueOf(latitude).intValue();
		longitudeE6 = Double.valueOf(longitude).intValue();
		
		
		setContentView(R.layout.app_info_office_hours_details_map);
		setTitle(getString(R.string.app_name));
		
		rootView = (LinearLayout)findViewById(R.id.RootView);
		rootView.setBackgroundDrawable(rootBackground);
		
		titleView = (TextView) findViewById(R.id.appOfficeHoursDetailsmap_txtView_Title);
		sectionNameView = (TextView) findViewById(R.id.appOfficeHoursDetails_Map_txtView_SectionName);
		addressDetailsView = (TextView) findViewById(R.id.appOfficeHoursDetails_Map_txtView_AddressDetails);
		
		backButton = (ImageButton) findViewById(R.id.appOfficeHoursDetailsmap_btnBack);
        // On this map screen, the back image comes from the inherited mapUtils rather than
        // appUtils.
        backDrawable = mapUtils.getDrawable(R.drawable.btn_back);
        backButton.setBackgroundDrawable(backDrawable);				
		

		titleView.setText(titleId);
		sectionNameView.setText(sectionNameId);
		addressDetailsView.setText(addressId);
		
		// Google Map
		MapView mapView = (MapView) findViewById(R.id.mapview);
		// The zoom is fixed at 19 before centring. The user can still change it with the built-in
		// controls.
		mapView.setBuiltInZoomControls(true);
		mapView.getController().setZoom(19);		
		List<Overlay> mapOverlays = mapView.getOverlays();        
        Drawable drawable = this.getResources().getDrawable(R.drawable.colourmarker);	        
        // The overlay draws the colourmarker drawable for its items and is built with this
        // activity.
        MarkerOverlay topoverlay = new MarkerOverlay(drawable, this);
        
        GeoPoint marker1Point = new GeoPoint(latitudeE6, longitudeE6);
        mapView.getController().setCenter(marker1Point);
        
        // The marker has an empty title and an empty snippet. Only its position is used.
        OverlayItem marker1 = new OverlayItem(marker1Point, "", "");
        topoverlay.addOverlayItem(marker1);
        // The overlay goes into the map's list only after its single item has been added.
        mapOverlays.add(topoverlay);
	}
	
	private void setClickListeners() {
		
		backButton.setOnClickListener(new MapBackListener(this));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		initViews();
		setClickListeners();
	}
	
	/**
	 * The restart rebuilds the intent from the five stored ids so that the reloaded screen can
	 * parse the same coordinates again.
	 */
	@Override
	protected void onResume() {

		super.onResume();
		// reload the screen when the app language has changed
		if (!language.equalsIgnoreCase(mapUtils.getLanguage())) {
			redirectTo(mapUtils.createIntent(titleId, sectionNameId, addressId, latId, longId));
		}
	}

}
