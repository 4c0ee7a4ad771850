/*
 * Serves as the base for the app's fragments. Each fragment creation reloads the shared AppState
 * helpers from the host activity, and the navigation helpers swap a fragment into the
 * R.id.flContent container while pushing a back-stack entry. onCreate must run before showPage or
 * anything else that uses AppState.appManager, because that is where a fresh AppUtils is built.
 * handleBack and clearBackStack unwind what the navigation helpers pushed, and handleBack finishes
 * the activity when no entry is left.
 */
package hk.gov.valneren.mobileapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

// Base fragment that loads the shared app state and handles fragment navigation
public abstract class BaseFragment extends android.support.v4.app.Fragment implements NewsConstants {

    /**
     * Returns 0 here. Subclasses that keep the default onCreateView override this to supply the
     * layout it inflates.
     */
    protected int getLayoutId() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppState.preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A new AppUtils is built from the application context on each fragment creation,
        // replacing the one any earlier fragment made.
        AppState.appManager = new AppUtils(getActivity().getApplicationContext());
        // preferences must be assigned before this call. languageCode and profileSetting are read
        // only after it, so they reflect the loaded settings.
        AppState.appManager.applyStoredLocale(getActivity(), AppState.preferences);
        AppState.languageCode = AppState.appManager.getDeviceLanguage();
        AppState.profileSetting = AppState.appManager.getProfileSetting(AppState.preferences);
        AppState.defaultDrawable = AppState.appManager.loadRawDrawable(R.drawable.background_page);
    }
    
    /**
     * Follows the same steps as replaceFragment, except that the entry is named backStackName, so
     * it can later be popped by that name. commit schedules the change rather than running it at
     * once.
     */
    protected void showFragment(android.support.v4.app.Fragment fragment, String backStackName) {
        android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.flContent, fragment);
        transaction.addToBackStack(backStackName);
        transaction.commit();
    }

    protected void showPage(String tag) {
        // Depends on AppState.appManager as assigned by the most recent onCreate.
        Intent intent = AppState.appManager.newViewIntent(tag);
        startActivity(intent);
    }

    /**
     * When getBackStackEntryCount() reports zero, the host is finished instead of popping.
     */
    protected void handleBack() {
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            getActivity().finish();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    protected void replaceFragment(android.support.v4.app.Fragment fragment) {
        android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.flContent, fragment);
        // With a null name, the entry can be popped only by position or id, not by name.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Subclasses that handle the menu setting item call this in onCreate, so that
     * onOptionsItemSelected reaches them.
     */
    protected void initFragment() {
        setHasOptionsMenu(true);
    }

    public void clearBackStack() {
        android.support.v4.app.FragmentManager fragmentManager = getFragmentManager();
        // The count is read once before popping. Because popBackStack is asynchronous, the entries
        // stay listed while the loop reads them by index.
        int count = fragmentManager.getBackStackEntryCount();
        for (int i = 0; i < count; i++) {
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(i).getId(), android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both calls only request a collection; neither one forces it.
        System.gc();
        Runtime.getRuntime().gc();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return layoutInflater.inflate(getLayoutId(), viewGroup, false);
    }

}
