package hk.gov.valneren.mobileapp;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

// Base fragment that loads the shared app state and handles fragment navigation
public abstract class BaseFragment extends android.support.v4.app.i implements NewsConstants {

    /**
     * Subclasses return the layout resource that the view-creating override below inflates.
     */
    protected int getLayoutId() {
        return 0;
    }

    /**
     * This runs on every fragment creation and rebuilds the shared AppState fields, so whichever
     * fragment was created last decides their values.
     */
    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        AppState.preferences = PreferenceManager.getDefaultSharedPreferences(l());
        AppState.appManager = new AppUtils(l().getApplicationContext());
        // preferences must be assigned before this call. languageCode and storedCount are read
        // only after it, so they reflect the loaded settings.
        AppState.appManager.loadSettings(l(), AppState.preferences);
        AppState.languageCode = AppState.appManager.getLanguageCode();
        AppState.storedCount = AppState.appManager.getStoredCount(AppState.preferences);
        AppState.defaultDrawable = AppState.appManager.getDrawable(R.drawable.background_page);
    }
    
    protected void showFragment(android.support.v4.app.i fragment, String str) {
        android.support.v4.app.s transaction = n().a();
        transaction.a(R.id.flContent, fragment);
        transaction.a(str);
        transaction.c();
    }

    protected void showPage(String tag) {
        android.support.v4.app.i fragment = AppState.appManager.getFragment(tag);
        a(fragment);
    }

    /**
     * When e() reports zero, the host is finished instead of popping.
     */
    protected void handleBack() {
        if (n().e() == 0) {
            l().finish();
        } else {
            n().c();
        }
    }

    /**
     * This matches showFragment, but the entry is recorded under a null name.
     */
    protected void replaceFragment(android.support.v4.app.i fragment) {
        android.support.v4.app.s transaction = n().a();
        transaction.a(R.id.flContent, fragment);
        transaction.a((String) null);
        transaction.c();
    }

    public void clearBackStack() {
        android.support.v4.app.n fragmentManager = n();
        int count = fragmentManager.e();
        for (int i = 0; i < count; i++) {
            fragmentManager.a(fragmentManager.a(i).a(), 1);
        }
    }

    @Override
    public void a(Context context) {
        super.a(context);
    }

    @Override
    public void c() {
        super.c();
    }

    @Override
    public void v() {
        super.v();
        System.gc();
        Runtime.getRuntime().gc();
    }

    @Override
    public View a(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(getLayoutId(), viewGroup, false);
    }

}
