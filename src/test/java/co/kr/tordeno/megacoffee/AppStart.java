/*
 * Runs the app once from its launcher under Robolectric against a local server and prints what
 * happened instead of asserting. It starts the server, can stop it again so the path with no
 * server can be watched, and points the AppConfig base addresses at its port. It then builds the
 * launcher activity found through the package manager. It polls the main looper until the launcher
 * starts another screen or a dialog shows. A dialog with no started screen ends the run; otherwise
 * the stored config is printed, MainTabActivity is built from the started intent, and its tabs are
 * listed.
 */
package co.kr.tordeno.megacoffee;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.config.AppConfig;
import app.util.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.AppServerStub;

/**
 * The README's start command: does the host's part. Starts the server stand-in on 127.0.0.1 (or
 * leaves it stopped with -Dserver=off), points AppConfig at it, starts the launcher from its
 * MAIN/LAUNCHER intent and prints what the app did. Not run by the test command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Every base address below is built from getPort, so they all follow whatever port this
        // server reports.
        AppServerStub server = AppServerStub.start(0);
        // The addresses are still built from getPort after the stop, so the app is pointed at a
        // port where nothing answers.
        if ("off".equals(System.getProperty("server"))) server.stop();

        AppConfig.webBaseUrl = AppConfig.apiBaseUrl = "http://127.0.0.1:" + server.getPort();
        // localhost names the same server under a different host, so order pages can be told apart
        // from web and API addresses.
        AppConfig.orderBaseUrl = "http://localhost:" + server.getPort();
        AppConfig.pushTokenUrl = AppConfig.webBaseUrl + "/push/v2.0/appkeys/" + AppConfig.appKey + "/tokens";

        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> launcherClass = Class.forName(launcher.getComponent().getClassName());
        System.out.println("launcher: " + launcherClass.getSimpleName() + " " + launcher);
        Robolectric.buildActivity(launcherClass.asSubclass(android.app.Activity.class), launcher).setup();

        // peek leaves the intent on the list, so getNextStartedActivity further down can still
        // take it to build MainTabActivity.
        Intent next = waitFor(() -> shadowOf(app).peekNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // null here means either about 10 s passed with no started screen, or a dialog appeared
        // first.
        if (next == null) {
            System.out.println("no tab screen; dialog: " + (dialog == null ? null : shadowOf(dialog).getMessage()));
            return;
        }
        System.out.println("stored config: main_color=" + PrefsStore.getPreference(app, PrefsStore.KEY_MAIN_COLOR)
                + " aos_app_ver=" + PrefsStore.getPreference(app, PrefsStore.KEY_ANDROID_VERSION)
                + " menus=" + PrefsStore.getPreference(app, PrefsStore.KEY_MENUS));

        MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Waits until the tab screen has built at least one web view. The returned value is
        // ignored, and a dialog also ends the wait.
        waitFor(() -> tabs.webViews.isEmpty() ? null : tabs);
        System.out.println("screen: " + tabs.getClass().getSimpleName() + ", " + tabs.bottomNavigationView.getMenu().size() + " tabs");
        for (int i = 0; i < tabs.webViews.size(); i++) {
            System.out.println("  tab " + i + " " + tabs.tabTitles.get(i) + ": " + tabs.webViews.get(i).getRootUrl());
        }
        server.stop();
    }

    /**
     * Idles the main looper, then runs the check: up to 100 tries 100 ms apart, about 10 s in all.
     * Any dialog ends the wait even when the check still gives null, so callers look at the dialog
     * themselves.
     */
    private static <T> T waitFor(java.util.function.Supplier<T> check) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = check.get();
            if (value != null || ShadowAlertDialog.getLatestAlertDialog() != null) return value;
            Thread.sleep(100);
        }
        return null;
    }
}
