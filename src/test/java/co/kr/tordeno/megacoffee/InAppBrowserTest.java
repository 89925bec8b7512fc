/*
 * Tests the in-app browser screen and its subclasses, plus the barcode, video and popup screens.
 * Helpers build expected page addresses from AppConfig in the same shape WaldNDK produces. They
 * open ExternalWebViewActivity from an address or from an intent another screen started, and reach
 * its bridge and WebViewClient through Robolectric shadows. Tests drive bridge calls, link loads,
 * new windows, dialogs and activity results directly. They then check the loaded URL, the intents
 * started and the result each screen finishes with. Location cases rely on locationOn storing a
 * fixed last-known position, which shows up as the LON_LAT suffix.
 */
package co.kr.tordeno.megacoffee;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import app.config.AppConfig;
import app.util.PrefsStore;
import app.util.TextDateUtils;

import co.kr.tordeno.megacoffee.Webview.ExternalWebView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVideoView;

/** Jobs 4, 5, 7, 10, 11, 13: in-app browser, payment, barcode, video and popup screens. */
public class InAppBrowserTest extends AppTestCase {

    /**
     * Matches the longitude and latitude that locationOn stores. 127.5 and 37.25 are exact binary
     * fractions, so they print without rounding noise.
     */
    static final String LON_LAT = "&lon=127.5&lat=37.25";

    static String page(String name) {
        // Same shape as WaldNDK.getUrlFromUrl under AppTestCase's settings with pid u1:
        // page("menu") gives webBaseUrl + "/" + webuiVersion + "/menu.php?pid=u1&store=" +
        // storeCode.
        return AppConfig.webBaseUrl + "/" + AppConfig.webuiVersion + "/" + name + ".php?pid=u1&store=" + AppConfig.storeCode;
    }

    static ExternalWebViewActivity open(Intent intent) throws Exception {
        // The class comes from the intent's component, so a payment or barcode subclass is built
        // as itself. asSubclass throws if the intent names some other activity.
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        return (ExternalWebViewActivity) Robolectric.buildActivity(type.asSubclass(ExternalWebViewActivity.class), intent).setup().get();
    }

    static IntentForResult next(ExternalWebViewActivity a) {
        // Removes and returns one pending startActivityForResult call of that activity, or null
        // when none is left.
        return shadowOf(a).getNextStartedActivityForResult();
    }

    ExternalWebViewActivity open(String url, boolean keepLinks) {
        var intent = new Intent(app, ExternalWebViewActivity.class);
        // Fills the extras the screen reads on create. The new-window test sees them as
        // external_url and keep_links.
        ExternalWebViewActivity.putExternalUrlExtras(intent, url, keepLinks);
        return Robolectric.buildActivity(ExternalWebViewActivity.class, intent).setup().get();
    }

    ExternalWebViewActivity played(Consumer<ExternalWebView.WebAppBridge> action) {
        // Every played screen starts on the coupon book page with keepLinks off, so its result
        // depends only on the bridge calls made.
        var a = open(page("coupon_book"), false);
        action.accept(bridge(a));
        // Runs what the bridge posted to the main thread, such as finishing, before the caller
        // looks at the result.
        idle();
        return a;
    }

    static ExternalWebView.WebAppBridge bridge(ExternalWebViewActivity a) {
        // Looked up by the interface name the page's script uses. The cast ties these tests to
        // ExternalWebView.WebAppBridge.
        return (ExternalWebView.WebAppBridge) shadowOf(a.webView).getJavascriptInterface("PaperlotBridge");
    }

    static WebViewClient client(WebView web) {
        return shadowOf(web).getWebViewClient();
    }

    static void assertResult(ExternalWebViewActivity a, int code, String key, String value) {
        // Idles first, because bridge calls may finish the screen from the main thread. A null key
        // compares the whole result intent with value, so (null, null) asserts that no result
        // intent was set.
        idle();
        assertTrue(a.isFinishing());
        assertEquals(code, shadowOf(a).getResultCode());
        assertEquals(value, key == null ? shadowOf(a).getResultIntent() : shadowOf(a).getResultIntent().getStringExtra(key));
    }

    static WebView openWindow(ExternalWebViewActivity a) {
        // The message targets the main looper and carries a WebViewTransport, the way WebView
        // passes it to onCreateWindow. Once the chrome client accepts it, the transport holds the
        // child web view, or null when the screen set none, as in the offline case.
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()));
        msg.obj = a.webView.new WebViewTransport();
        assertTrue(shadowOf(a.webView).getWebChromeClient().onCreateWindow(a.webView, false, true, msg));
        return ((WebView.WebViewTransport) msg.obj).getWebView();
    }

    void locationOn(boolean on) {
        // Fine location is granted in both cases, so on=false tests location services that are
        // switched off, not a missing permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        var lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        // Both providers get the same switch. The fixed GPS position is what LON_LAT expects:
        // longitude 127.5 becomes lon=127.5.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        var here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(127.5);
        here.setLatitude(37.25);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** Job 10: bridge calls end the screen with the results its openers read. */
    @Test
    public void bridgeCallsFinishWithTheResultsTheOpenersRead() {
        var root = page("coupon_book");
        var other = page("menu");
        // goUrl with the screen's own root address reloads the page instead of finishing, which is
        // the one reload counted below.
        var a = played(b -> b.goUrl(root));
        assertEquals(root, a.webView.getUrl());
        assertFalse(a.isFinishing());
        assertEquals(1, shadowOf(a.webView).getReloadInvocations());
        bridge(a).goUrl(other);
        // Any other address ends the screen with returnResultCode and the address under KEY_URL.
        assertResult(a, ExternalWebViewActivity.returnResultCode, OrderMainActivity.KEY_URL, other);

        a = played(b -> b.clickSideMenu(other));
        assertResult(a, RESULT_OK, MainTabActivity.SELECT_BRANCH_URL_KEY, other);
        // clickSideMenu puts the same address under both SELECT_BRANCH_URL_KEY and URL_EXTRA_KEY.
        assertEquals(other, shadowOf(a).getResultIntent().getStringExtra(MainActivity.URL_EXTRA_KEY));
        // refreshPage before closeView turns the close into RESULT_OK, while closeView alone gives
        // RESULT_CANCELED. Neither sets a result intent.
        assertResult(played(b -> { b.refreshPage(""); b.closeView(""); }), RESULT_OK, null, null);
        assertResult(played(b -> b.closeView("")), RESULT_CANCELED, null, null);
        // payFinish passes its argument through unchanged under key_pay_result.
        assertResult(played(b -> b.payFinish("00|order9")), RESULT_OK, "key_pay_result", "00|order9");
        // The easypay results do not travel in the result intent. The screen cancels and leaves
        // them in OrderMainActivity's static pending fields, which AppTestCase resets to empty
        // before each test.
        assertResult(played(b -> b.easypayResult("ep1")), RESULT_CANCELED, null, null);
        assertResult(played(b -> b.easypayResultFirst("pin1")), RESULT_CANCELED, null, null);
        assertEquals("ep1", OrderMainActivity.pendingEasypayResult);
        assertEquals("pin1", OrderMainActivity.pendingPinResult);
        // setCert writes directly to preferences under KEY_CERT.
        played(b -> b.setCert("cert-ok"));
        assertEquals("cert-ok", PrefsStore.getPreference(app, PrefsStore.KEY_CERT));
    }

    /** Jobs 10, 11: new windows open the payment page or another browser; their results come back. */
    @Test
    public void newWindowsOpenChildScreensWhoseResultsComeBack() throws Exception {
        var root = page("gift_index");
        var sub = page("gift_box_view");
        // The payment page is on the order base address and the sub page on the web base address.
        // Each is loaded through a newly created child window.
        var pay = AppConfig.orderBaseUrl + "/" + AppConfig.webuiVersion + "/pay_request.php?order=9";
        var a = open(root, false);
        for (String url : new String[] {pay, sub}) {
            var child = openWindow(a);
            client(child).shouldOverrideUrlLoading(child, url);
        }
        // The sub page's browser was started second but is taken first here.
        var browser = next(a);
        var payment = next(a);
        assertEquals(PayWebViewActivity.class.getName(), payment.intent.getComponent().getClassName());
        assertEquals(AppConfig.requestCodeCard, payment.requestCode);
        assertEquals(ExternalWebViewActivity.class.getName(), browser.intent.getComponent().getClassName());
        assertEquals(sub, browser.intent.getStringExtra("external_url"));
        // A page opened from a new window gets keep_links true even though its opener was opened
        // with false.
        assertTrue(browser.intent.getBooleanExtra("keep_links", false));

        // open builds the class named in the intent, so this screen is a PayWebViewActivity.
        var payScreen = open(payment.intent);
        assertEquals(pay, payScreen.webView.getUrl());
        bridge(payScreen).payFinish("0000|pay9");
        assertResult(payScreen, RESULT_OK, "key_pay_result", "0000|pay9");
        // receiveResult delivers the pay screen's result intent to the opener's onActivityResult
        // under the original request code. The opener passes it on to the page as pay_result.
        shadowOf(a).receiveResult(payment.intent, RESULT_OK, shadowOf(payScreen).getResultIntent());
        assertEquals("javascript:pay_result('0000|pay9')", a.webView.getUrl());
        int code = browser.requestCode;
        a.onActivityResult(code, ExternalWebViewActivity.returnResultCode, new Intent().putExtra("key_url", root + "&tab=2"));
        a.onActivityResult(code, RESULT_OK, null);
        // The two results above, returnResultCode with the opener's own root plus a query and
        // RESULT_OK with no intent, leave two reloads recorded.
        assertEquals(2, shadowOf(a.webView).getReloadInvocations());
        a.onActivityResult(code, RESULT_OK, new Intent().putExtra("key_url", sub));
        // RESULT_OK with another address loads it in the opener, and the opener stays open.
        assertEquals(sub, a.webView.getUrl());
        assertFalse(a.isFinishing());
        a.onActivityResult(code, ExternalWebViewActivity.returnResultCode, new Intent().putExtra("key_url", page("menu")));
        // returnResultCode with an address that is not the opener's root is passed up: the opener
        // finishes with the same code and key_url.
        assertResult(a, ExternalWebViewActivity.returnResultCode, "key_url", page("menu"));
    }

    /** Job 10: contacts, location and permission bridge calls. */
    @Test
    public void contactsAndLocationBridgeCalls() {
        var a = open(page("gift_send"), false);
        // READ_CONTACTS is not granted yet, so the call requests it instead of starting a picker.
        bridge(a).showContacts("1");
        idle();
        assertArrayEquals(new String[] {Manifest.permission.READ_CONTACTS}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        bridge(a).showPermissionAlert("");
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        IntentForResult[] picks = new IntentForResult[2];
        for (int i = 0; i < 2; i++) {
            // Here "1" is the single pick on Phone.CONTENT_URI, and "0" is the multi pick with the
            // "phone-multi" extra.
            bridge(a).showContacts(i == 0 ? "1" : "0");
            idle();
            picks[i] = next(a);
        }
        assertEquals(Intent.ACTION_PICK, picks[0].intent.getAction());
        assertEquals(Phone.CONTENT_URI, picks[0].intent.getData());
        assertEquals(AppConfig.requestCodeContactPick, picks[0].requestCode);
        assertEquals("phone-multi", picks[1].intent.getStringExtra("additional"));
        assertEquals(AppConfig.requestCodeContactMultiPick, picks[1].requestCode);

        var picked = Uri.withAppendedPath(Phone.CONTENT_URI, "3");
        var one = new RoboCursor();
        one.setColumnNames(Arrays.asList(Phone.DISPLAY_NAME, Phone.NUMBER));
        one.setResults(new Object[][] {{"O'Neil", "010-1111-2222"}});
        // The RoboCursor is registered for the exact picked URI, so it answers the screen's
        // lookup. The apostrophe in the name comes back escaped in the javascript: call.
        shadowOf(a.getContentResolver()).setCursor(picked, one);
        shadowOf(a).receiveResult(picks[0].intent, RESULT_OK, new Intent().setData(picked));
        assertEquals("javascript:setContacts('O\\'Neil', '010-1111-2222')", a.webView.getUrl());

        locationOn(false);
        // With services off, getLonLat shows a dialog about location services instead of answering
        // the page.
        bridge(a).getLonLat();
        idle();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("위치 서비스"));
        locationOn(true);
        // Now that services are on, this permission result reloads the current page with LON_LAT
        // appended.
        a.onRequestPermissionsResult(200, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {0});
        assertEquals(page("gift_send") + LON_LAT, a.webView.getUrl());
        bridge(a).getLonLat();
        idle();
        // setLonLat gets longitude first, both values as strings.
        assertEquals("javascript:setLonLat('127.5', '37.25')", a.webView.getUrl());
    }

    /** Job 10: withdrawal, logout and Kakao sign-in. */
    @Test
    public void kakaoWithdrawalLogoutAndSignIn() {
        var a = open(page("my_info"), false);
        PrefsStore.saveUserId(app, "u1");
        // A stored user id and an open session give the first unlink something to clear.
        com.kakao.auth.Session.getCurrentSession().open(5L, "kim");
        bridge(a).memberUnlink("kakao");
        idle();
        // With an open session, unlink calls withdraw() on the page, closes the session and
        // removes the stored user id.
        assertEquals("javascript:withdraw()", a.webView.getUrl());
        assertFalse(com.kakao.auth.Session.getCurrentSession().isOpened());
        assertNull(PrefsStore.getUserId(app));

        // With the session now closed, unlink shows a dialog instead, and its positive button
        // opens the session again.
        bridge(a).memberUnlink("kakao");
        idle();
        var relogin = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(relogin).getMessage().toString().contains("로그아웃"));
        relogin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(com.kakao.auth.Session.getCurrentSession().isOpened());

        // logOut and memberUnlinkFinish end the same way: FirstActivity is started with
        // FLAG_ACTIVITY_CLEAR_TASK, the user id is removed and the session is closed.
        for (boolean logOut : new boolean[] {true, false}) {
            PrefsStore.saveUserId(app, "u1");
            if (logOut) bridge(a).logOut(""); else bridge(a).memberUnlinkFinish("");
            var first = nextStarted();
            assertEquals(FirstActivity.class.getName(), first.getComponent().getClassName());
            assertTrue((first.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            assertNull(PrefsStore.getUserId(app));
            assertFalse(com.kakao.auth.Session.getCurrentSession().isOpened());
        }
    }

    /** Job 10: the file chooser: permissions, capture or chooser, the photo (or null) to the page. */
    @Test
    public void fileChooserHandsThePhotoToThePage() {
        var a = open(page("review_write"), false);
        // "none" marks that the callback was never called, so a null the callback delivers can be
        // told apart from no call at all.
        Object[] got = {"none"};
        // The first capture run has no camera grant, so the screen answers the callback with null
        // and requests permissions. The grant then lets the chooser run and the second capture run
        // start their pickers.
        for (boolean capture : new boolean[] {true, false, true}) {
            got[0] = "none";
            shadowOf(a.webView).getWebChromeClient().onShowFileChooser(a.webView, value -> got[0] = value,
                    params(capture));
            var started = next(a);
            if (got[0] == null) {
                // A null callback value means the screen dropped this request to ask for
                // permissions, so the started intent is the permission request.
                assertEquals(ACTION_REQUEST_PERMISSIONS, started.intent.getAction());
                assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
                shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                continue;
            }
            assertEquals(AppConfig.requestCodeFileChooser, started.requestCode);
            assertEquals(capture ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_CHOOSER, started.intent.getAction());
            if (capture) {
                assertEquals(a.cameraImageUri, started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
                // The photo target is a FileProvider content URI under the package's fileprovider
                // authority. This is why AppTestCase clears FileProvider's cache between tests.
                assertTrue(a.cameraImageUri.toString().startsWith("content://" + app.getPackageName() + ".fileprovider/"));
            }
            // Capture answers RESULT_OK with no intent, so the screen hands back its own
            // cameraImageUri. The chooser is cancelled, so the page gets null.
            shadowOf(a).receiveResult(started.intent, capture ? RESULT_OK : RESULT_CANCELED, null);
            if (capture) assertArrayEquals(new Uri[] {a.cameraImageUri}, (Uri[]) got[0]); else assertNull(got[0]);
        }
    }

    /** Job 7: ExternalWebView.routeUrl by kind of link. */
    @Test
    public void linksAreRoutedByKind() {
        locationOn(true);
        var root = page("coupon_book");
        var a = open(root, false);
        var keep = open(root, true);
        // Links with other schemes or on outside hosts go to other apps: tel and callto dial
        // (callto is rewritten to tel), mailto sends, and outside hosts view. This holds even when
        // their path or query names a local page.
        String[][] sent = {{"tel:0212345678", Intent.ACTION_DIAL, "tel:0212345678"}, {"callto:0299", Intent.ACTION_DIAL, "tel:0299"},
                {"mailto:help@shop.invalid", Intent.ACTION_SENDTO, "mailto:help@shop.invalid"},
                {"https://pay.invalid/checkout", Intent.ACTION_VIEW, "https://pay.invalid/checkout"},
                {"https://pay.invalid/user_logout.php", Intent.ACTION_VIEW, "https://pay.invalid/user_logout.php"},
                {"https://pay.invalid/stamp_card.php", Intent.ACTION_VIEW, "https://pay.invalid/stamp_card.php"},
                {"https://pay.invalid/go?to=" + root, Intent.ACTION_VIEW, "https://pay.invalid/go?to=" + root}};
        for (String[] c : sent) {
            assertTrue(client(a.webView).shouldOverrideUrlLoading(a.webView, c[0]));
            var intent = next(a).intent;
            assertEquals(c[1], intent.getAction());
            assertEquals(c[2], intent.getDataString());
        }
        // Own-site pages load in place. Location is appended to stamp_card and to the root with a
        // tab query, but not to user_logout.
        String[][] loads = {{page("user_logout"), page("user_logout")}, {page("stamp_card"), page("stamp_card") + LON_LAT},
                {root + "&tab=2", root + "&tab=2" + LON_LAT}};
        for (String[] c : loads) {
            client(a.webView).shouldOverrideUrlLoading(a.webView, c[0]);
            assertEquals(c[1], a.webView.getUrl());
            assertNull(next(a));
        }
        // With keep_links on, an own-site root link also loads in place with location appended.
        client(keep.webView).shouldOverrideUrlLoading(keep.webView, root + "&tab=3");
        assertEquals(root + "&tab=3" + LON_LAT, keep.webView.getUrl());

        var cart = AppConfig.orderBaseUrl + "/" + AppConfig.webuiVersion + "/order_cart.php?pid=u1";
        // A cart page on the order base address opens another in-app browser instead of loading
        // here.
        client(a.webView).shouldOverrideUrlLoading(a.webView, cart);
        var browser = next(a);
        assertEquals(ExternalWebViewActivity.class.getName(), browser.intent.getComponent().getClassName());
        assertEquals(cart, browser.intent.getStringExtra("external_url"));
        // notice opens the sub page screen under REQUEST_EXTERNAL_WEB with the location already
        // appended, and that screen loads the address as given.
        client(a.webView).shouldOverrideUrlLoading(a.webView, page("notice"));
        var sub = next(a);
        assertEquals(MainActivity.class.getName(), sub.intent.getComponent().getClassName());
        assertEquals(page("notice") + LON_LAT, sub.intent.getStringExtra("main_url"));
        assertEquals(MainActivity.REQUEST_EXTERNAL_WEB, sub.requestCode);
        var main = Robolectric.buildActivity(MainActivity.class, sub.intent).setup().get();
        assertEquals(page("notice") + LON_LAT, main.mainWebView.getUrl());
    }

    /** Job 7: JS dialogs, the offline view and the refresh button. */
    @Test
    public void dialogsOfflineViewAndRefresh() {
        var a = open(page("event"), false);
        var chrome = shadowOf(a.webView).getWebChromeClient();
        var alert = new JsResult(r -> { });
        var confirm = new JsResult(r -> { });
        var prompt = new JsPromptResult(r -> { });
        chrome.onJsAlert(a.webView, page("event"), "쿠폰 발급", alert);
        var dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("쿠폰 발급", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        chrome.onJsConfirm(a.webView, page("event"), "삭제할까요?", confirm);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        chrome.onJsPrompt(a.webView, page("event"), "이름", "kim", prompt);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        var input = (EditText) shadowOf(dialog).getView();
        assertEquals("kim", input.getText().toString());
        input.setText("lee");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Positive on the alert confirms, negative on the confirm cancels, and the prompt returns
        // the edited text, not the default.
        assertTrue(alert.getResult());
        assertFalse(confirm.getResult());
        assertEquals("lee", prompt.getStringResult());

        var offline = a.notOnlineImageView;
        // The refresh button is the offline view's second child.
        var refresh = ((ViewGroup) offline).getChildAt(1);
        // A main-page error through the older error callback shows the offline view. The page
        // finishing afterwards does not hide it, even 2 s later.
        client(a.webView).onReceivedError(a.webView, -2, "host lookup", page("event"));
        assertEquals(View.VISIBLE, offline.getVisibility());
        client(a.webView).onPageFinished(a.webView, page("event"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, offline.getVisibility());
        // Refresh reloads the page. After that load finishes, the view is still up at 900 ms and
        // gone by 1100 ms, so hiding waits about one second.
        refresh.performClick();
        assertEquals(1, shadowOf(a.webView).getReloadInvocations());
        client(a.webView).onPageFinished(a.webView, page("event"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(View.VISIBLE, offline.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, offline.getVisibility());
        // A failed image request is not the main frame, so it leaves the view hidden.
        failImage(a.webView, page("event"));
        assertEquals(View.GONE, offline.getVisibility());
        // An error followed by a different page starting and finishing leaves the view hidden 1100
        // ms later.
        client(a.webView).onReceivedError(a.webView, -2, "host lookup", page("event"));
        client(a.webView).onPageStarted(a.webView, page("notice"), null);
        client(a.webView).onPageFinished(a.webView, page("notice"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(View.GONE, offline.getVisibility());

        // With no active network, refresh does not reload (the count stays 1), new windows get no
        // web view, and the offline view is shown.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        refresh.performClick();
        assertEquals(1, shadowOf(a.webView).getReloadInvocations());
        assertNull(openWindow(a));
        assertEquals(View.VISIBLE, offline.getVisibility());
    }

    /** Job 13: shake or showBarcode opens the barcode screen, not on stamp_card_shaking. */
    @Test
    public void shakeOpensTheBarcodeScreen() throws Exception {
        // The stored user id becomes pid in the barcode page address.
        PrefsStore.saveUserId(app, "u77");
        var tab = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        assertNotNull(tab.pager);
        var accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Two readings well above gravity are fed in. They start the barcode screen and one 1000
        // ms vibration.
        for (int i = 0; i < 2; i++) {
            tab.shakeDetector.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[] {30f, 5f, 9.8f}).build());
        }
        var barcode = startedScreen(BarcodeWebViewActivity.class);
        assertEquals(1000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        var current = tab.getTopWebView();
        // The tab screen's bridge is not the ExternalWebView class, so showBarcode is reached by
        // reflection.
        var wald = shadowOf(current).getJavascriptInterface("PaperlotBridge");
        var showBarcode = wald.getClass().getDeclaredMethod("showBarcode", String.class);
        showBarcode.setAccessible(true);
        showBarcode.invoke(wald, "");
        assertNotNull(startedScreen(BarcodeWebViewActivity.class));
        // On the stamp_card_shaking page, showBarcode starts nothing.
        current.loadUrl(page("stamp_card_shaking"));
        showBarcode.invoke(wald, "");
        assertNull(startedScreen(BarcodeWebViewActivity.class));

        var screen = open(barcode);
        assertEquals(BarcodeWebViewActivity.class, screen.getClass());
        assertEquals(AppConfig.webBaseUrl + "/" + AppConfig.webuiVersion + "/barcode.php?pid=u77&store=" + AppConfig.storeCode,
                screen.webView.getUrl());
        screen.findViewById(R.id.close_button).performClick();
        assertTrue(screen.isFinishing());
    }

    Intent startedScreen(Class<?> type) {
        idle();
        Intent found = null;
        // Drains every started activity and keeps the last one of the given class, so leftover
        // starts do not carry into the next check.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) found = i;
        }
        return found;
    }

    /** Job 4: the video screen plays the video; close, completion and "not today" end it. */
    @Test
    public void videoScreenPlaysAndEnds() {
        var video = AppConfig.webBaseUrl + "/media/intro.mp4";
        PrefsStore.savePreference(app, PrefsStore.KEY_VIDEO, video);
        // Three ways to end the screen: close, completion and not-today. Only not-today records
        // today's date under KEY_NONE_VIDEO, and it runs last, so the first two still read null.
        for (int way = 0; way < 3; way++) {
            var v = Robolectric.buildActivity(VideoActivity.class).setup().get();
            var shadow = shadowOf(v.videoView);
            assertEquals(video, shadow.getVideoURIString());
            assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
            if (way == 0) v.findViewById(R.id.close_button).performClick();
            // Completion is fired by calling the listener the screen registered, with a null
            // player.
            if (way == 1) shadow.getOnCompletionListener().onCompletion(null);
            if (way == 2) v.findViewById(R.id.none_today_button).performClick();
            assertTrue(v.isFinishing());
            assertEquals(way == 2 ? TextDateUtils.todayDate() : null, PrefsStore.getPreference(app, PrefsStore.KEY_NONE_VIDEO));
        }
    }

    /** Job 5: the popup notice, "not today", and a link returned as key_url. */
    @Test
    public void popupNoticeShowsAndReturnsItsLink() {
        var notice = page("popup_notice");
        PrefsStore.savePreference(app, PrefsStore.KEY_POPUP_NOTI, notice);
        var p = Robolectric.buildActivity(PopupViewActivity.class).setup().get();
        assertEquals(notice, p.popupWebView.getUrl());
        // Not-today records today's date under KEY_NONE_POPUP and closes the popup.
        p.findViewById(R.id.none_today_button).performClick();
        assertTrue(p.isFinishing());
        assertEquals(TextDateUtils.todayDate(), PrefsStore.getPreference(app, PrefsStore.KEY_NONE_POPUP));

        p = Robolectric.buildActivity(PopupViewActivity.class).setup().get();
        var link = page("event_view") + "&event_id=4";
        // A main-frame request with a gesture. The popup takes over the load, finishes with
        // RESULT_OK and passes the link under URL_EXTRA_KEY.
        var request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(link); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        assertTrue(client(p.popupWebView).shouldOverrideUrlLoading(p.popupWebView, request));
        assertTrue(p.isFinishing());
        assertEquals(RESULT_OK, shadowOf(p).getResultCode());
        assertEquals(link, shadowOf(p).getResultIntent().getStringExtra(MainActivity.URL_EXTRA_KEY));
    }
}
