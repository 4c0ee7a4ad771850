package hk.gov.valneren.mobileapp;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import stubs.server.ReplacementServer;

/** What the job tests share: the replacement server, the DEV environment, the main looper and the screen. */
final class AppTestSupport {
    static ReplacementServer server;

    private AppTestSupport() {
    }

    /** A fresh replacement server on 127.0.0.1:18080, the DEV environment and the app's permissions. */
    static ReplacementServer startServer() throws IOException {
        stopServer();
        server = new ReplacementServer();
        server.start();
        AppState.currentEnvironment = AppUtils.Environment.DEV;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CAMERA);
        return server;
    }

    static void stopServer() {
        if (server != null) server.stop();
    }

    /** Runs the main looper (AsyncTasks work on real threads) until done holds; fails after 15 s. */
    static void idleUntil(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Launches StartPage, lets the splash load its lists and follows its intent into MainControlActivity. */
    static MainControlActivity launchApp() {
        final StartPage splash = Robolectric.buildActivity(StartPage.class).setup().get();
        idleUntil("the splash to start the main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainControlActivity main = Robolectric.buildActivity(MainControlActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    static Fragment currentFragment(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    /** The shown TextView (button, row label ...) under root whose text is text, or null. */
    static TextView findText(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText()))
            return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView found = findText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the view showing text (or its clickable ancestor, as for a drawer row). */
    static void clickText(View root, String text) {
        View v = findText(root, text);
        assertNotNull("no view shows \"" + text + "\"", v);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Ends the animated closeDrawer(START): Robolectric does not draw, so the scroll is driven by hand. */
    static void closeDrawer(Activity activity) {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        for (int i = 0; i < 20 && drawer.isDrawerOpen(GravityCompat.START); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
    }
}
