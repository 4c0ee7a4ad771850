/*
 * Lists two table rows that lead to the visa-free and visa-waiver screens. onCreateView inflates
 * the layout, finds the rows in setupViews and attaches click listeners. Each listener records the
 * target page in AppState.currentInfoPage (10 or 11), and the target fragment sets the same value
 * again in its own onCreate. onCreate records 9 for this list screen. When resumed after a
 * language change, this screen returns to the newTabFragment(2) screen instead of rebuilding
 * itself.
 */
package hk.gov.valneren.mobileapp;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;

public class VisaInfoFragment extends BaseFragment {
    private VisaInfoListener listener;
    View view;
    TableRow visaFreeRow;
    TableRow visaWaiverRow;

    public interface VisaInfoListener {

    }

    private void setupViews() {
        this.getActivity().setTitle(this.getString(R.string.activity_title));

        visaFreeRow = (TableRow) view.findViewById(R.id.appInfovisainfo_tblVisaFree);
        visaWaiverRow = (TableRow) view.findViewById(R.id.appInfovisainfo_tblVisaWaiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.app_info_visainfo, container, false);

        // If setup throws, the error is logged and the view is still returned, with only the row
        // listeners attached before the failure.
        try {
            this.setupViews();

            visaFreeRow = (TableRow) view.findViewById(R.id.appInfovisainfo_tblVisaFree);
            visaWaiverRow = (TableRow) view.findViewById(R.id.appInfovisainfo_tblVisaWaiver);

            visaFreeRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppState.currentInfoPage = 10;
                    FragmentManager frgManager = getActivity().getSupportFragmentManager();
                    // Pops the top back-stack entry first, so the detail screen takes that entry's
                    // place rather than stacking on top of it. The pop is queued and runs before
                    // the commit below.
                    frgManager.popBackStack();
                    FragmentTransaction ft = frgManager.beginTransaction();
                    ft.replace(R.id.flContent, new VisaFreeFragment());
                    ft.addToBackStack(null);
                    ft.commit();
                }
            });

            visaWaiverRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppState.currentInfoPage = 11;
                    FragmentManager frgManager = getActivity().getSupportFragmentManager();
                    frgManager.popBackStack();
                    FragmentTransaction ft = frgManager.beginTransaction();
                    ft.replace(R.id.flContent, new VisaWaiverFragment());
                    ft.addToBackStack(null);
                    ft.commit();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            AppUtils.logError("VisaInfo", ex.getMessage());
        }
        return view;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement VisaInfoListener; otherwise attaching throws a RuntimeException.
        if (context instanceof VisaInfoListener) {
            this.listener = (VisaInfoListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getArguments();
        AppState.currentInfoPage = 9;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference once the fragment is detached.
        this.listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reload the page when the language has changed
        if (!AppState.languageCode.equalsIgnoreCase(AppState.appManager.getDeviceLanguage())) {
            replaceFragment(AppState.appManager.newTabFragment(2));
        }
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // This class never assigns AppState.currentView, so this clears the background of the view
        // last stored there by another screen, such as either detail fragment.
        AppState.currentView.setBackgroundDrawable(null);
        System.gc();
        Runtime.getRuntime().gc();
    }
}
