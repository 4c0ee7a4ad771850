/*
 * Shows a screen of office rows, each of which opens a page chosen by the app's language setting,
 * and returns to newTabFragment(1) from both the back button and the hardware back key.
 * onCreateView inflates the layout and calls initViews, which binds the rows and registers the
 * root as the shared AppState.currentView. It then attaches one click listener per row, and each
 * listener passes a string resource to showPage. onAttach requires the host to implement
 * OfficeHoursBdrListener. onResume wires the key listener and rebuilds this screen when
 * AppState.languageCode no longer matches the device language, and onDestroy clears the shared
 * view's background.
 */
package hk.gov.valneren.mobileapp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TableRow;

public class OfficeHoursBdrFragment extends BaseFragment {
    /**
     * Host context, cast in onAttach and dropped in onDetach; the interface it is cast to declares
     * no methods.
     */
    private OfficeHoursBdrListener listener;
    /**
     * Inflated layout, set in onCreateView before initViews runs, because every lookup in
     * initViews searches this view.
     */
    View contentView;
    ImageButton backButton;
    TableRow hkBranchRow;
    TableRow klBranchRow;
    TableRow stBranchRow;
    TableRow tmBranchRow;
    TableRow admDrRow;
    TableRow hkDrRow;
    TableRow klDrRow;
    /**
     * Back button image, loaded through AppState.appManager in initViews and set as the button
     * background.
     */
    Drawable backDrawable;

    public interface OfficeHoursBdrListener {
    }

    /**
     * Makes this layout's RootView the shared AppState.currentView and gives it the default
     * background.
     */
    private void initViews() {
        // Must run after contentView is inflated. If an id below is not found, findViewById
        // returns null and the next call on that result throws, which lands in the catch in
        // onCreateView.
        getActivity().setTitle(getString(R.string.activity_title));
        AppState.currentView =contentView.findViewById(R.id.RootView);
        AppState.currentView.setBackgroundDrawable(AppState.defaultDrawable);

        backButton = (ImageButton) contentView.findViewById(R.id.appInfoOfficeHours_btnBack);
        backDrawable = AppState.appManager.loadRawDrawable(R.drawable.btn_back);
        backButton.setBackgroundDrawable(backDrawable);

        hkBranchRow = (TableRow) contentView.findViewById(R.id.appInfoOfficeHours_tblBRHK);
        klBranchRow = (TableRow) contentView.findViewById(R.id.appInfoOfficeHours_tblBRKL);
        stBranchRow = (TableRow) contentView.findViewById(R.id.appInfoOfficeHours_tblBRST);
        tmBranchRow = (TableRow) contentView.findViewById(R.id.appInfoOfficeHours_tblBRTM);
        admDrRow = (TableRow) contentView.findViewById(R.id.appInfoOfficeHours_tblDRADM);
        hkDrRow = (TableRow) contentView.findViewById(R.id.appInfoOfficeHours_tblDRHK);
        klDrRow = (TableRow) contentView.findViewById(R.id.appInfoOfficeHours_tblDRKL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                          Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        contentView= inflater.inflate(R.layout.app_info_officehours_bdr, container, false);
        // An exception anywhere in this block is printed and logged under the tag InfoBDR, and
        // contentView is still returned, so every listener after the failing step stays unset.
        try
        {
            // Sets the title, the shared AppState.currentView and the back button image before any
            // listener below is attached.
            initViews();
            backButton = (ImageButton) contentView.findViewById(R.id.appInfoOfficeHours_btnBack);

            hkBranchRow = (TableRow) contentView.findViewById(R.id.appInfoOfficeHours_tblBRHK);
            klBranchRow = (TableRow) contentView.findViewById(R.id.appInfoOfficeHours_tblBRKL);
            stBranchRow = (TableRow) contentView.findViewById(R.id.appInfoOfficeHours_tblBRST);
            tmBranchRow = (TableRow) contentView.findViewById(R.id.appInfoOfficeHours_tblBRTM);
            admDrRow = (TableRow) contentView.findViewById(R.id.appInfoOfficeHours_tblDRADM);
            hkDrRow = (TableRow) contentView.findViewById(R.id.appInfoOfficeHours_tblDRHK);
            klDrRow = (TableRow) contentView.findViewById(R.id.appInfoOfficeHours_tblDRKL);

            // The back button and the hardware back key both go to newTabFragment(1). Change both
            // together so they keep the same target.
            backButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    replaceFragment(AppState.appManager.newTabFragment(1));
                }


            });

            // Each row listener reads the language setting at tap time, not when the listener is
            // created. A setting of 0 picks the _EN string, 2 picks the _CN string, and any other
            // value picks the _ZH string. For example, a setting of 1 fails both tests and uses
            // OFFICE_BDR_GR_ZH, which is then passed to showPage. When the first test fails, the
            // setting is read a second time.
            hkBranchRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v){
                    String strURL = "";
                    if(AppUtils.getLanguageSetting(getActivity(),AppState.preferences)==0){

                        strURL = getResources().getString(R.string.OFFICE_BDR_GR_EN);
                    }else if(AppUtils.getLanguageSetting(getActivity(),AppState.preferences)==2){

                        strURL = getResources().getString(R.string.OFFICE_BDR_GR_CN);
                    }else{

                        strURL = getResources().getString(R.string.OFFICE_BDR_GR_ZH);
                    }
                    showPage(strURL);
                }
            });

            // Same language choice as the row above, using the OFFICE_BDR_KBR strings; the rows
            // below follow the same pattern with their own resource names.
            klBranchRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v){
                    String strURL = "";
                    if(AppUtils.getLanguageSetting(getActivity(),AppState.preferences)==0){

                        strURL = getResources().getString(R.string.OFFICE_BDR_KBR_EN);
                    }else if(AppUtils.getLanguageSetting(getActivity(),AppState.preferences)==2){

                        strURL = getResources().getString(R.string.OFFICE_BDR_KBR_CN);
                    }else{

                        strURL = getResources().getString(R.string.OFFICE_BDR_KBR_ZH);
                    }
                    showPage(strURL);
                }
            });

            stBranchRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v){
                    String strURL = "";
                    if(AppUtils.getLanguageSetting(getActivity(),AppState.preferences)==0){

                        strURL = getResources().getString(R.string.OFFICE_BDR_STBR_EN);
                    }else if(AppUtils.getLanguageSetting(getActivity(),AppState.preferences)==2){

                        strURL = getResources().getString(R.string.OFFICE_BDR_STBR_CN);
                    }else{

                        strURL = getResources().getString(R.string.OFFICE_BDR_STBR_ZH);
                    }
                    showPage(strURL);
                }

            });

            tmBranchRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v){
                    String strURL = "";
                    if(AppUtils.getLanguageSetting(getActivity(),AppState.preferences)==0){

                        strURL = getResources().getString(R.string.OFFICE_BDR_TMR_EN);
                    }else if(AppUtils.getLanguageSetting(getActivity(),AppState.preferences)==2){

                        strURL = getResources().getString(R.string.OFFICE_BDR_TMR_CN);
                    }else{

                        strURL = getResources().getString(R.string.OFFICE_BDR_TMR_ZH);
                    }
                    showPage(strURL);
                }

            });

            // The three rows from here use the same 0 / 2 / other choice, each with its own
            // OFFICE_BDR resource set.
            admDrRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v){
                    String strURL = "";
                    if(AppUtils.getLanguageSetting(getActivity(),AppState.preferences)==0){

                        strURL = getResources().getString(R.string.OFFICE_BDR_GRO_EN);
                    }else if(AppUtils.getLanguageSetting(getActivity(),AppState.preferences)==2){

                        strURL = getResources().getString(R.string.OFFICE_BDR_GRO_CN);
                    }else{

                        strURL = getResources().getString(R.string.OFFICE_BDR_GRO_ZH);
                    }
                    showPage(strURL);
                }

            });

            hkDrRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v){
                    String strURL = "";
                    if(AppUtils.getLanguageSetting(getActivity(),AppState.preferences)==0){

                        strURL = getResources().getString(R.string.OFFICE_BDR_HKDR_EN);
                    }else if(AppUtils.getLanguageSetting(getActivity(),AppState.preferences)==2){

                        strURL = getResources().getString(R.string.OFFICE_BDR_HKDR_CN);
                    }else{

                        strURL = getResources().getString(R.string.OFFICE_BDR_HKDR_ZH);
                    }
                    showPage(strURL);
                }

            });

            klDrRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v){
                    String strURL = "";
                    if(AppUtils.getLanguageSetting(getActivity(),AppState.preferences)==0){

                        strURL = getResources().getString(R.string.OFFICE_BDR_KDR_EN);
                    }else if(AppUtils.getLanguageSetting(getActivity(),AppState.preferences)==2){

                        strURL = getResources().getString(R.string.OFFICE_BDR_KDR_CN);
                    }else{

                        strURL = getResources().getString(R.string.OFFICE_BDR_KDR_ZH);
                    }
                    showPage(strURL);
                }

            });
        }
        catch (Exception ex){ex.printStackTrace();    AppUtils.logError("InfoBDR", ex.getMessage());}
        // Reached after a caught exception too, so the fragment still gets its inflated view,
        // though rows after the failing step are left without listeners.
        return  contentView;
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement OfficeHoursBdrListener throws
        // RuntimeException, so the hosting activity must implement the interface.
        if (context instanceof OfficeHoursBdrListener) {
            listener = (OfficeHoursBdrListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the host after it is detached.
        listener = null;
    }

    public void onResume() {
        super.onResume();

        // Hardware back key returns to the previous page
        getView().setFocusableInTouchMode(true);
        // The root needs focus so that its OnKeyListener receives key events. Making it focusable
        // in touch mode lets it take focus even after touch input.
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key release is handled. The back key's ACTION_DOWN and every other key
                // return false, so one back press triggers at most one replacement.
                if (event.getAction() == KeyEvent.ACTION_UP){
                    if (keyCode==KeyEvent.KEYCODE_BACK) {
                        replaceFragment(AppState.appManager.newTabFragment(1));
                        return true;
                    }
                }
                return false;
            }
        } );

        // Reload the page when the app language has changed
        if(AppState.languageCode.equalsIgnoreCase(AppState.appManager.getDeviceLanguage())==false){
            // The comparison ignores case. A null languageCode throws NullPointerException here,
            // and a null getDeviceLanguage() result triggers the reload.
            this.replaceFragment(AppState.appManager.newOfficeHoursBdrFragment());
        }

    }

    public void onPause()
    {
        super.onPause();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the background of whatever view AppState.currentView holds when this runs.
        // Because the field is shared, another screen may have replaced it since initViews set it.
        // A null value throws NullPointerException here.
        AppState.currentView.setBackgroundDrawable(null);
        // Both calls request garbage collection after the background reference is dropped; each is
        // only a hint to the runtime.
        System.gc();
        Runtime.getRuntime().gc();
    }

}
