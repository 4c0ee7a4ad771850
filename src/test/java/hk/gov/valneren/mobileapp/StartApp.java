/*
 * Runs the app once against the replacement server and prints what its first screen shows. The
 * test starts the server, launches through AppTestSupport into MainControlActivity and prints how
 * many lists the splash left in AppState. It then reads the toolbar title, the drawer's item
 * titles and the texts of the fragment in flContent. The @After method stops the server after
 * every run, whether the test passed or failed.
 */
package hk.gov.valneren.mobileapp;

import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.server.ReplacementServer;

/**
 * The README's start command, `mvn -B test -Dtest=StartApp`: starts the replacement server, launches StartPage
 * under Robolectric (DEV environment), follows it into MainControlActivity and prints the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * JUnit runs this after start even when start throws, so the server started there is always
     * stopped before the next test class.
     */
    @After
    public void stopServer() {
        AppTestSupport.stopServer();
    }

    @Test
    public void start() throws Exception {
        AppTestSupport.startServer();
        System.out.println("Replacement server on " + ReplacementServer.BASE_URL + ", environment "
                + AppState.currentEnvironment);
        MainControlActivity main = AppTestSupport.launchApp();
        // The lists are read from AppState after launchApp has returned; these counts are only
        // printed, and the one assertion is the fragment type at the end.
        System.out.println("Splash loaded " + AppState.parNatList.length() + " PAR and " + AppState.fvNatList.length()
                + " FV nationalities, " + AppState.prfnCertMap.size() + " PRFN and " + AppState.prfvCertMap.size()
                + " PRFV keys (stored for offline starts)");

        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        List<String> items = new ArrayList<String>();
        // Menu.getItem walks the top-level items only, so items nested in a submenu are not
        // listed.
        for (int i = 0; i < drawer.size(); i++) items.add(drawer.getItem(i).getTitle().toString());
        Fragment fragment = AppTestSupport.currentFragment(main);
        List<String> texts = new ArrayList<String>();
        // Collects the texts in depth-first order, which is the order they are printed in below.
        visibleTexts(fragment.getView(), texts);

        System.out.println("Main screen: " + main.getClass().getSimpleName());
        System.out.println("  toolbar title: " + toolbar.getTitle());
        System.out.println("  drawer items:  " + items);
        System.out.println("  flContent:     " + fragment.getClass().getSimpleName());
        for (String t : texts) System.out.println("    | " + t);

        // The run's one check is that a start with the server up shows StartReminderFragment in
        // flContent.
        assertTrue(fragment instanceof StartReminderFragment);
    }

    /**
     * Walks the tree depth-first: a TextView adds its text when isShown (it and every ancestor
     * visible) and the text is not empty, and a ViewGroup then recurses into its children in index
     * order. Buttons extend TextView, so their labels are collected too. A null root adds nothing,
     * because instanceof is false for null.
     */
    private static void visibleTexts(View v, List<String> out) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) visibleTexts(((ViewGroup) v).getChildAt(i), out);
    }
}
