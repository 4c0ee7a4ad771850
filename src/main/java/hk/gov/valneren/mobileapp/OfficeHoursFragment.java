/*
 * Shows a menu of office rows. The CP row opens a page picked by the app's language setting, and
 * each other row writes a distinct AppState.currentInfoPage value and swaps a detail fragment into
 * R.id.flContent. onCreateView inflates the layout, calls initViews to find the rows, and attaches
 * one click listener per row. onCreate resets currentInfoPage to 2, and onAttach requires the host
 * to implement OfficeHoursListener. onResume sends the user to newTabFragment(1) when the app
 * language no longer matches the device language.
 */
package hk.gov.valneren.mobileapp;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;

public class OfficeHoursFragment extends BaseFragment {
    /**
     * Host context, cast in onAttach and cleared in onDetach; OfficeHoursListener declares no
     * methods.
     */
    private OfficeHoursListener listener;
    /**
     * Inflated layout, which initViews searches, so it must be assigned before initViews is
     * called.
     */
    View view;
    TableRow hqRow;
    TableRow cpRow;
    TableRow boRow;
    TableRow poRow;
    TableRow bdrRow;
    TableRow mrRow;
    TableRow roRow;


    public interface OfficeHoursListener {
    }

    private void initViews() {
        // Sets the title and finds the row views only. Unlike the BDR screen, it never assigns
        // AppState.currentView.
        getActivity().setTitle(getString(R.string.activity_title));

        hqRow = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblHQ);
        cpRow = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblCP);
        boRow = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblBO);
        poRow = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblPO);
        bdrRow = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblBDR);
        mrRow = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblMR);
        roRow = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblRO);



    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                          Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view =  inflater.inflate(R.layout.app_info_officehours, container, false);
        // An exception in this block is printed and logged under the tag OfficeHour, and the view
        // is still returned, leaving every row after the failing step without a listener.
        try
        {
            initViews();


            hqRow = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblHQ);
            cpRow = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblCP);
            boRow = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblBO);
            poRow = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblPO);
            bdrRow = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblBDR);
            mrRow = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblMR);
            roRow = (TableRow) view.findViewById(R.id.appInfoOfficeHours_tblRO);

            hqRow.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {


                    // Each row writes its own currentInfoPage value before its fragment is built: HQ 3, BO
                    // 4, PO 5, BDR 6, MR 7, RO 8. Keep the values distinct when adding a row.
                    AppState.currentInfoPage = 3;
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    // popBackStack queues removal of the top back-stack entry before the new
                    // transaction is committed, so the depth stays the same. With one entry: one
                    // is removed and the replace adds one, leaving one. With an empty stack the
                    // pop does nothing and the depth grows to one.
                    fm.popBackStack();

                    android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();

                    // The replace takes this menu out of the container and shows the detail
                    // fragment, and addToBackStack lets the back stack reverse the replace.
                    ft.replace(R.id.flContent, new AppInfoOfficeHoursHqFragment());
                    ft.addToBackStack(null);
                    ft.commit();
                }


            });

            // The CP row leaves currentInfoPage unchanged and opens a page through showPage
            // instead of a fragment. A setting of 0 picks OFFICE_CP_ONE_EN, 2 picks
            // OFFICE_CP_ONE_CN, and any other value picks OFFICE_CP_ONE_ZH.
            cpRow.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    String strURL = "";
                    if(AppUtils.getLanguageSetting(getActivity(),AppState.preferences)==0){

                        strURL = getResources().getString(R.string.OFFICE_CP_ONE_EN);
                    }else if(AppUtils.getLanguageSetting(getActivity(),AppState.preferences)==2){

                        strURL = getResources().getString(R.string.OFFICE_CP_ONE_CN);
                    }else{

                        strURL = getResources().getString(R.string.OFFICE_CP_ONE_ZH);
                    }
                    showPage(strURL);
                }


            });

            boRow.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {


                    AppState.currentInfoPage = 4;
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    fm.popBackStack();

                    android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();

                    ft.replace(R.id.flContent, new AppInfoOfficeHoursBoFragment());
                    ft.addToBackStack(null);
                    ft.commit();
                }


            });

            poRow.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    AppState.currentInfoPage = 5;
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    fm.popBackStack();

                    android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();

                    ft.replace(R.id.flContent, new OfficeHoursPoFragment());
                    ft.addToBackStack(null);
                    ft.commit();
                }


            });
            bdrRow.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    AppState.currentInfoPage = 6;
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    fm.popBackStack();

                    android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();

                    // Opens the BDR screen, whose back button and back key go to newTabFragment(1)
                    // rather than back to this menu.
                    ft.replace(R.id.flContent, new OfficeHoursBdrFragment());
                    ft.addToBackStack(null);
                    ft.commit();
                }


            });

            mrRow.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    AppState.currentInfoPage = 7;
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    fm.popBackStack();

                    android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();

                    ft.replace(R.id.flContent, new OfficeHoursMrFragment());
                    ft.addToBackStack(null);
                    ft.commit();
                }


            });

            roRow.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    AppState.currentInfoPage = 8;
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    fm.popBackStack();

                    android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();

                    ft.replace(R.id.flContent, new OfficeHoursRoFragment());
                    ft.addToBackStack(null);
                    ft.commit();
                }


            });




        }
        catch (Exception ex){ex.printStackTrace();    AppUtils.logError("OfficeHour", ex.getMessage());}
        // Also reached after a caught exception, so the inflated view is returned even when some
        // rows were left without listeners.
        return  view;


    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement OfficeHoursListener throws
        // RuntimeException.
        if (context instanceof OfficeHoursListener) {
            listener = (OfficeHoursListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        // Resets currentInfoPage to 2 each time this runs, so the value left by a row tap is overwritten.
        AppState.currentInfoPage =2;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    public void onResume() {
        super.onResume();
        // Reload the page when the app language has changed
        if(AppState.languageCode.equalsIgnoreCase(AppState.appManager.getDeviceLanguage())==false){
            // On a language change this screen goes to newTabFragment(1), while the BDR screen
            // rebuilds itself. A null AppState.languageCode throws NullPointerException on the
            // comparison above.
            this.replaceFragment(AppState.appManager.newTabFragment(1));
        }
    }

    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This fragment never sets AppState.currentView, so this clears the background of a view
        // assigned by another screen. A null value throws NullPointerException.
        AppState.currentView.setBackgroundDrawable(null);
        System.gc();
        Runtime.getRuntime().gc();
    }



}
