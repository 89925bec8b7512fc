/*
 * Shared setup for the app's Robolectric tests. Before each test it starts a local server, points
 * the static AppConfig base addresses at its port and copies them into WaldNDK's static settings.
 * It then saves a fixed fetched config into preferences and resets static state in the push,
 * payment and order classes, the login session and FileProvider's root cache. After each test it
 * stops the server. Tests also call its helpers: a file-chooser request, a failed sub-resource
 * load, and waits that drive the main looper.
 */
package co.kr.tordeno.megacoffee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import app.config.AppConfig;
import app.util.NiceCardPayment;
import app.util.PrefsStore;

import co.kr.tordeno.megacoffee.push.MessagingService;

import com.mimerex.stamp.WaldNDK;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stub.server.AppServerStub;

/**
 * Base of the app's tests: the server stand-in on 127.0.0.1 with AppConfig pointed at it (web and
 * API on 127.0.0.1, order pages on localhost so the two stay apart), the stored config of a
 * fetched app, WaldNDK configured as the launcher does, and the static state that screens share
 * cleared.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestCase.ParseResult.class)
public abstract class AppTestCase {

    /** The platform's FileChooserParams.parseResult, a WebView provider call Robolectric lacks. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ParseResult {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Gives a one-element array only for RESULT_OK with a non-null intent that carries
            // data. A cancel, a null intent or an intent without data all give null.
            return resultCode != Activity.RESULT_OK || data == null || data.getData() == null ? null : new Uri[] {data.getData()};
        }
    }

    /** What the page asks of the photo chooser: an image, taken with the camera when capture is on. */
    public static WebChromeClient.FileChooserParams params(boolean capture) {
        // MODE_OPEN with one image type. createIntent gives null, so a screen using these params
        // has to build its own picker intent.
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    /** A page's image that fails to load: an error for a request that is not the main frame's. */
    public static void failImage(WebView view, String page) {
        // Calls the WebViewClient's resource-level onReceivedError directly, because no page
        // actually loads here. The URL adds an image query to the page, so it differs from the
        // page itself, and isForMainFrame false marks it as a sub-resource.
        shadowOf(view).getWebViewClient().onReceivedError(view, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(page + "&img=logo.png"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return null; }
        }, new WebResourceError() {
            public int getErrorCode() { return android.webkit.WebViewClient.ERROR_FILE_NOT_FOUND; }
            public CharSequence getDescription() { return "not found"; }
        });
    }

    /**
     * Saved as the fetched config before every test: result 200, colours, app version 1.3.3, empty
     * cert, popup and video entries, and an empty menu list. Screens that read the stored config
     * start from these values.
     */
    public static final String CONFIG = "{\"result\":\"200\",\"main_color\":\"#FFD400\",\"tab_background\":\"#FFFFFF\","
            + "\"tab_menu_off\":\"#C9CDD1\",\"tab_menu_on\":\"#0D0F11\",\"header_color\":\"#222222\",\"join_type\":\"0\","
            + "\"aos_app_ver\":\"1.3.3\",\"cert\":\"\",\"cert_card\":\"true\",\"cert_gift\":\"true\",\"popup_noti\":\"\","
            + "\"video\":\"\",\"menus\":[]}";

    public AppServerStub server;
    public Application app;

    @Before
    public void startServer() throws Exception {
        server = AppServerStub.start(0);
        // Reassigned on every test because the AppConfig fields are static and each server may
        // report a different port.
        AppConfig.webBaseUrl = AppConfig.apiBaseUrl = "http://127.0.0.1:" + server.getPort();
        AppConfig.orderBaseUrl = "http://localhost:" + server.getPort();
        AppConfig.pushTokenUrl = AppConfig.webBaseUrl + "/push/v2.0/appkeys/" + AppConfig.appKey + "/tokens";

        // As the launcher does first, before any server call.
        WaldNDK ndk = new WaldNDK();
        // WaldNDK keeps its settings in static fields, so this one instance configures every
        // WaldNDK the app creates later.
        ndk.setTitleUrl(AppConfig.webBaseUrl);
        ndk.setOrderTitleUrl(AppConfig.orderBaseUrl);
        ndk.setFolderName(AppConfig.webuiVersion);
        ndk.setVersion(AppConfig.apiPath);

        app = RuntimeEnvironment.getApplication();
        PrefsStore.saveMainConfig(app, CONFIG);

        // These static fields outlive a single test. Resetting them stops one test's callbacks,
        // pending results, payment values or session from reaching the next test.
        MessagingService.setCallback(null);
        com.kakao.auth.Session.getCurrentSession().clearCallbacks();
        com.kakao.auth.Session.getCurrentSession().close();
        NiceCardPayment.currentActivity = null;
        NiceCardPayment.idCode = NiceCardPayment.otc = NiceCardPayment.payPrice = null;
        OrderMainActivity.pendingEasypayResult = OrderMainActivity.pendingPinResult = OrderMainActivity.pendingCardResult = "";

        // FileProvider keeps each authority's roots from the first test's data folder.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static map, so it is reached by reflection. Clearing it makes
        // FileProvider rebuild its roots from the current test's folders, so content URIs made in
        // this test resolve.
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stopServer() {
        // JUnit runs this even when the test fails, so every test's server is stopped.
        server.stop();
    }

    /** Runs the main looper until done, giving the app's worker threads up to 10 s. */
    public static boolean idleUntil(BooleanSupplier done) {
        // 200 rounds with a 50 ms sleep after each failed check make the 10 s. It returns false
        // instead of throwing, so the caller's assertTrue reports the timeout, and an interrupt
        // during the sleep ends the wait with IllegalStateException.
        for (int i = 0; i < 200; i++) {
            idle();
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return false;
    }

    public static void idle() {
        // Runs the tasks queued on the main looper that are due now. Delayed tasks stay queued
        // until a test advances the clock, for example with idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen the app started (and takes it off the list), after the looper ran. */
    public Intent nextStarted() {
        // Idling first lets activity starts posted to the looper run before the list is read.
        idle();
        return shadowOf(app).getNextStartedActivity();
    }
}
