/*
 * Drives MainActivity under Robolectric through the page's JavaScript bridge, its WebViewClient
 * and WebChromeClient, and onActivityResult. It then checks what the screen loads, which screens
 * it starts with which request codes, and what result it finishes with. The static helpers do the
 * plumbing: start builds the activity, js calls bridge methods by name through reflection, and
 * link feeds a URL to the client. waitFor, started and dialog poll the main looper, because many
 * of the activity's reactions are posted rather than run at once. Expected URLs come from
 * AppConfig values. Several tests change the shared Kakao session, the connectivity and location
 * shadows, and stored preferences.
 */
package co.kr.tordeno.megacoffee;

import static android.Manifest.permission.*;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.Intent.*;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static app.config.AppConfig.*;
import static app.util.PrefsStore.*;
import static co.kr.tordeno.megacoffee.ExternalWebViewActivity.returnResultCode;
import static co.kr.tordeno.megacoffee.MainActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.*;
import android.widget.EditText;


import java.lang.reflect.*;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 8, 7, 14, 16, 18 and 6 on the sub page screen (MainActivity, WaldWebView). */
public class SubPageTest extends AppTestCase {

    /**
     * For example, page("notice") gives webBaseUrl/webuiVersion/notice.php?pid=sampleuser&store=
     * followed by storeCode, the form most expected URLs below are built from.
     */
    static String page(String name) {
        return webBaseUrl + "/" + webuiVersion + "/" + name + ".php?pid=sampleuser&store=" + storeCode;
    }

    /**
     * extras are key/value pairs read two at a time, so an odd count indexes past the end and
     * throws. A null mainUrl leaves the main_url extra out, which the tests treat as the main
     * page.
     */
    MainActivity start(String mainUrl, String... extras) {
        Intent i = new Intent(app, MainActivity.class);
        if (mainUrl != null) putMainUrl(i, mainUrl);
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        // setup runs create, start and resume, so the web views and their clients exist when the
        // activity is returned.
        return Robolectric.buildActivity(MainActivity.class, i).setup().get();
    }

    static void js(WebView v, String method, String... args) throws Exception {
        // The bridge registered under PaperlotBridge is taken from the shadow WebView. Every
        // public method with a matching name is invoked, so an overload with a different parameter
        // count would make invoke throw.
        Object bridge = shadowOf(v).getJavascriptInterface("PaperlotBridge");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                // The cast passes the strings as the argument array itself; calling js with no
                // strings reaches a no-parameter method.
                m.invoke(bridge, (Object[]) args);
            }
        }
    }

    static void js(MainActivity a, String method, String... args) throws Exception {
        js(a.mainWebView, method, args);
    }

    static boolean link(MainActivity a, String url) {
        return link(a.mainWebView, url);
    }

    static boolean link(WebView v, String url) {
        // The return value says whether the client claimed the URL. The looper is then idled so
        // any navigation or startActivity the client posted has happened before the caller checks.
        boolean handled = shadowOf(v).getWebViewClient().shouldOverrideUrlLoading(v, url);
        idle();
        return handled;
    }

    static void advance(long ms) {
        // Advances the main looper's clock and runs delayed posts that fall due, such as the
        // offline view's delayed hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static boolean waitFor(BooleanSupplier done) {
        // Each poll first advances 200 ms so delayed work makes progress between checks. The
        // result is false if idleUntil gives up.
        return idleUntil(() -> {
            advance(200);
            return done.getAsBoolean();
        });
    }

    static void awaitUrl(WebView v, String url) {
        assertTrue(waitFor(() -> url.equals(v.getUrl())));
    }

    static void await(View v, int visibility) {
        assertTrue(waitFor(() -> v.getVisibility() == visibility));
    }

    static IntentForResult started(Activity a) {
        // The wait's result is ignored: if nothing started, the call returns null and the caller
        // fails on the null.
        waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        return shadowOf(a).getNextStartedActivityForResult();
    }

    static void opened(Activity a, Class<?> screen, int requestCode, String url) {
        IntentForResult next = started(a);
        assertEquals(screen.getName(), next.intent.getComponent().getClassName());
        assertEquals(requestCode, next.requestCode);
        // ExternalWebViewActivity and its subclasses read the page from external_url, while other
        // screens get main_url.
        boolean browser = ExternalWebViewActivity.class.isAssignableFrom(screen);
        assertEquals(url, next.intent.getStringExtra(browser ? "external_url" : "main_url"));
    }

    static void assertResult(Activity a, int code, String url) {
        // The activity's result is read only after it starts finishing. A result with no data
        // intent counts as a null URL.
        assertTrue(waitFor(a::isFinishing));
        assertEquals(code, shadowOf(a).getResultCode());
        Intent data = shadowOf(a).getResultIntent();
        assertEquals(url, data == null ? null : data.getStringExtra(URL_EXTRA_KEY));
    }

    static void assertNone(Activity a) {
        // The looper is idled first so a posted start would already be recorded before asserting
        // that none happened.
        idle();
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    static Intent withUrl(String url) {
        return new Intent().putExtra(URL_EXTRA_KEY, url);
    }

    static int reloads(WebView v) {
        return shadowOf(v).getReloadInvocations();
    }

    static AlertDialog dialog(String text) {
        // The wait matches the newest dialog whose message contains the text, so an older dialog
        // still on record is ignored.
        assertTrue(waitFor(() -> getLatestAlertDialog() != null
                && shadowOf(getLatestAlertDialog()).getMessage().toString().contains(text)));
        return getLatestAlertDialog();
    }

    static void click(AlertDialog d, int button) {
        // Clicking the real button runs the dialog's listener, and idling lets any work that
        // listener posts complete.
        d.getButton(button).performClick();
        idle();
    }

    /** Job 8: main_url, side menu/alert show and close, a click opens or loads the page. */
    @Test
    public void sidePanels() throws Exception {
        MainActivity a = start(page("my_info"));
        assertEquals(page("my_info"), a.mainWebView.getUrl());
        // Before the side menu is shown, a click inside it starts nothing.
        js(a.sideMenuWebView, "clickSideMenu", page("event"));
        assertNone(a);

        js(a, "showSideMenu", "left");
        await(a.sideMenuLayout, VISIBLE);
        js(a.sideMenuWebView, "clickSideMenu", page("event"));
        await(a.sideMenuLayout, GONE);
        // The left side menu opens the clicked page in a new MainActivity for a result, using
        // REQUEST_EXTERNAL_WEB.
        opened(a, MainActivity.class, REQUEST_EXTERNAL_WEB, page("event"));

        js(a, "showSideMenu", "alert");
        await(a.sideAlertLayout, VISIBLE);
        js(a.sideAlertWebView, "closeSideMenu", "");
        await(a.sideAlertLayout, GONE);

        js(a, "showSideMenu", "alert");
        await(a.sideAlertLayout, VISIBLE);
        // The alert panel instead loads the clicked page into the main web view in place and
        // starts nothing.
        js(a.sideAlertWebView, "clickSideMenu", page("my_info") + "&tab=2");
        await(a.sideAlertLayout, GONE);
        assertEquals(page("my_info") + "&tab=2", a.mainWebView.getUrl());
        assertNone(a);
    }

    /** Job 8: goUrl and refreshPage reload or open from the main page; elsewhere closing reports to the caller. */
    @Test
    public void goUrlRefreshAndClose() throws Exception {
        MainActivity main = start(null);
        // On the main page, refreshPage reloads once. A relative goUrl path is prefixed with
        // webBaseUrl and webuiVersion and opened as a new sub page.
        js(main, "refreshPage", "");
        assertTrue(waitFor(() -> reloads(main.mainWebView) == 1));
        js(main, "goUrl", "event.php?id=3");
        opened(main, MainActivity.class, REQUEST_EXTERNAL_WEB, webBaseUrl + "/" + webuiVersion + "/event.php?id=3");

        MainActivity sub = start(page("notice"));
        // On a sub page, a URL for the current page reloads in place. A different page finishes
        // this screen with returnResultCode and that URL for the caller to open.
        js(sub, "goUrl", page("notice") + "&page=2");
        assertTrue(waitFor(() -> reloads(sub.mainWebView) == 1));
        js(sub, "goUrl", page("coupon_book"));
        assertResult(sub, returnResultCode, page("coupon_book"));
        // closeView finishes with RESULT_OK only after a refresh has set hasUpdatedResult,
        // otherwise with RESULT_CANCELED. Neither case reloads the page.
        for (boolean refreshed : new boolean[] {false, true}) {
            MainActivity other = start(page("notice"));
            if (refreshed) {
                js(other, "refreshPage", "");
                assertTrue(waitFor(() -> other.hasUpdatedResult));
            }
            js(other, "closeView", "");
            assertResult(other, refreshed ? RESULT_OK : RESULT_CANCELED, null);
            assertEquals(0, reloads(other.mainWebView));
        }
    }

    /** Job 8: child screen results reload, open the returned page or unwind with it. */
    @Test
    public void childResults() {
        MainActivity main = start(null);
        // On the main page a returnResultCode result is opened: web pages go to a new
        // MainActivity, and the menu under orderBaseUrl goes to OrderMainActivity.
        main.onActivityResult(REQUEST_EXTERNAL_WEB, returnResultCode, withUrl(page("gift_box")));
        opened(main, MainActivity.class, REQUEST_EXTERNAL_WEB, page("gift_box"));
        String menu = orderBaseUrl + "/" + webuiVersion + "/menu.php";
        main.onActivityResult(REQUEST_STORE_LIST, returnResultCode, withUrl(menu));
        opened(main, OrderMainActivity.class, REQUEST_ORDER_MAIN, menu);
        for (int code : new int[] {REQUEST_EXTERNAL_WEB, REQUEST_ORDER_MAIN}) {
            // A relative order_main.php path returned under either request code is made absolute
            // with orderBaseUrl and webuiVersion, then opened in OrderMainActivity.
            main.onActivityResult(code, returnResultCode, withUrl("order_main.php?c=" + code));
            opened(main, OrderMainActivity.class, REQUEST_ORDER_MAIN, orderBaseUrl + "/" + webuiVersion + "/order_main.php?c=" + code);
        }
        // Blanking the side menu first shows that a plain RESULT_OK reloads the main page and also
        // reloads the side menu from its side_menu.php URL.
        main.sideMenuWebView.loadUrl("about:blank");
        main.onActivityResult(REQUEST_EXTERNAL_WEB, RESULT_OK, null);
        assertEquals(1, reloads(main.mainWebView));
        assertTrue(main.sideMenuWebView.getUrl().contains("/side_menu.php?pid=sampleuser"));
        // RESULT_OK carrying a URL loads that URL into the main web view instead of starting a
        // screen.
        main.onActivityResult(REQUEST_EXTERNAL_WEB, RESULT_OK, withUrl(page("gift_box")));
        assertEquals(page("gift_box"), main.mainWebView.getUrl());

        MainActivity sub = start(page("notice"));
        // On a sub page, a data-less RESULT_OK and a returned URL for this same page each only
        // reload, giving two reloads. A different page is passed up with returnResultCode.
        sub.onActivityResult(REQUEST_ORDER_MAIN, RESULT_OK, null);
        sub.onActivityResult(REQUEST_EXTERNAL_WEB, returnResultCode, withUrl(page("notice") + "&id=4"));
        assertEquals(2, reloads(sub.mainWebView));
        sub.onActivityResult(REQUEST_ORDER_MAIN, returnResultCode, withUrl(page("coupon_book")));
        assertResult(sub, returnResultCode, page("coupon_book"));
    }

    /** Job 8: back on the main page closes the side menu, else asks before exiting. */
    @Test
    public void backKeyOnMainPage() throws Exception {
        MainActivity a = start(null);
        // Back is dispatched as ACTION_UP. While the side menu is open, the press only closes it
        // and shows no dialog.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        js(a, "showSideMenu", "left");
        await(a.sideMenuLayout, VISIBLE);
        assertTrue(a.dispatchKeyEvent(back));
        await(a.sideMenuLayout, GONE);
        assertNull(getLatestAlertDialog());

        // With nothing open, back asks for confirmation, and the activity finishes only after the
        // positive button.
        assertTrue(a.dispatchKeyEvent(back));
        AlertDialog exit = dialog("종료하시겠습니까?");
        assertFalse(a.isFinishing());
        click(exit, BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    /** Job 7: WaldWebView.handleUrl routes each kind of link. */
    @Test
    public void linkRouting() {
        MainActivity a = start(page("coupon_book"));
        // Switching the scheme to https gives a URL that no longer starts with webBaseUrl, so it
        // is handled as another host.
        String otherHost = webBaseUrl.replace("http:", "https:") + "/brand";
        // Each row holds the link, the expected intent action and the expected data. callto is
        // rewritten to tel, and off-host links go to an outside viewer even when their path or
        // query names an in-app page or the order host.
        String[][] cases = {
                {"tel:0212345678", ACTION_DIAL, "tel:0212345678"},
                {"callto:0212345678", ACTION_DIAL, "tel:0212345678"},
                {"mailto:cs", ACTION_SENDTO, "mailto:cs"},
                {otherHost, ACTION_VIEW, otherHost},
                {otherHost + "/user_logout.php", ACTION_VIEW, otherHost + "/user_logout.php"},
                {otherHost + "?to=" + orderBaseUrl, ACTION_VIEW, otherHost + "?to=" + orderBaseUrl},
        };
        for (String[] c : cases) {
            assertTrue(link(a, c[0]));
            Intent sent = started(a).intent;
            assertEquals(c[1], sent.getAction());
            assertEquals(Uri.parse(c[2]), sent.getData());
        }
        // Each row holds the URL, the screen and the request code. Order-host pages go to
        // OrderMainActivity, cart and store list go to the in-app browser with different codes,
        // and other pages go to a new MainActivity.
        Object[][] screens = {{orderBaseUrl + "/" + webuiVersion + "/menu.php", OrderMainActivity.class, REQUEST_ORDER_MAIN},
                {page("order_cart"), ExternalWebViewActivity.class, REQUEST_EXTERNAL_WEB},
                {page("order_store_list"), ExternalWebViewActivity.class, REQUEST_STORE_LIST},
                {page("gift_index"), MainActivity.class, REQUEST_EXTERNAL_WEB}};
        for (Object[] c : screens) {
            assertTrue(link(a, (String) c[0]));
            opened(a, (Class<?>) c[1], (Integer) c[2], (String) c[0]);
        }

        // user_logout loads in place and becomes the new root URL without starting a screen.
        assertTrue(link(a, page("user_logout")));
        assertEquals(page("user_logout"), a.mainWebView.getUrl());
        assertEquals(page("user_logout"), a.mainWebView.getRootUrl());
        assertNone(a);
    }

    /** Job 7: a page of the same section loads in place as the new root. */
    @Test
    public void sameSectionLoadsInPlace() {
        // Each pair holds a current page and a linked page that the code treats as the same
        // section.
        String[][] sections = {{"coupon_book", "stamp_card"}};
        for (String[] s : sections) {
            MainActivity a = start(page(s[0]));
            assertTrue(link(a, page(s[1])));
            assertEquals(page(s[1]), a.mainWebView.getUrl());
            assertEquals(page(s[1]), a.mainWebView.getRootUrl());
            assertNone(a);
        }
    }

    static WebView.WebViewTransport newWindow(WebView v) {
        // This mimics a window opened by the page: onCreateWindow gets a message carrying a fresh
        // transport and must return true. Callers then drive the web view it put in the transport,
        // which stays null when the screen refuses one, as offlineView shows.
        WebView.WebViewTransport transport = v.new WebViewTransport();
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()));
        msg.obj = transport;
        assertTrue(shadowOf(v).getWebChromeClient().onCreateWindow(v, false, true, msg));
        idle();
        return transport;
    }

    /** Job 7: new windows open payment or the in-app browser; JS dialogs answer the page. */
    @Test
    public void newWindowsAndJsDialogs() {
        MainActivity a = start(page("order_detail"));
        // pay_request in a new window starts PayWebViewActivity with requestCodeCard, while
        // notice_detail goes to the in-app browser.
        Object[][] windows = {{page("pay_request"), PayWebViewActivity.class, requestCodeCard},
                {page("notice_detail"), ExternalWebViewActivity.class, REQUEST_EXTERNAL_WEB}};
        for (Object[] w : windows) {
            assertTrue(link(newWindow(a.mainWebView).getWebView(), (String) w[0]));
            opened(a, (Class<?>) w[1], (Integer) w[2], (String) w[0]);
        }

        WebView w = a.mainWebView;
        String u = page("order_detail");
        WebChromeClient chrome = shadowOf(w).getWebChromeClient();
        String[] answer = new String[1];
        // Each JsResult's callback records a confirmed answer. For a confirm dialog, the negative
        // button cancels the result, so its callback never runs and answer stays null.
        assertTrue(chrome.onJsAlert(w, u, "주문 완료", new JsResult(r -> answer[0] = "alert")));
        click(dialog("주문 완료"), BUTTON_POSITIVE);
        assertEquals("alert", answer[0]);
        for (int button : new int[] {BUTTON_NEGATIVE, BUTTON_POSITIVE}) {
            answer[0] = null;
            JsResult result = new JsResult(r -> answer[0] = "confirm");
            assertTrue(chrome.onJsConfirm(w, u, "취소할까요?", result));
            click(dialog("취소할까요?"), button);
            assertEquals(button == BUTTON_NEGATIVE, shadowOf(result).wasCancelled());
            assertEquals(button == BUTTON_NEGATIVE ? null : "confirm", answer[0]);
            // The recorded dialogs are reset so the next round's lookup cannot match the previous
            // confirm dialog.
            ShadowAlertDialog.reset();
        }
        // The prompt shows an EditText seeded with the default 1. The text typed there, 3, is what
        // reaches the page.
        assertTrue(chrome.onJsPrompt(w, u, "수량", "1",
                new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult())));
        AlertDialog prompt = dialog("수량");
        ((EditText) shadowOf(prompt).getView()).setText("3");
        click(prompt, BUTTON_POSITIVE);
        assertEquals("3", answer[0]);
    }

    /** Job 7: errors show the offline view; refresh reloads when online; the next page hides it. */
    @Test
    public void offlineView() {
        MainActivity a = start(page("notice"));
        WebView w = a.mainWebView;
        View off = a.notOnlineImageView;
        // The refresh control is taken as the offline view's second child.
        View refresh = ((ViewGroup) off).getChildAt(1);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // An error shows the offline view, and finishing that same page afterwards leaves it
        // shown, even two seconds later.
        shadowOf(w).getWebViewClient().onReceivedError(w, -2, "offline", page("notice"));
        assertEquals(VISIBLE, off.getVisibility());
        shadowOf(w).getWebViewClient().onPageFinished(w, page("notice"));
        advance(2000);
        assertEquals(VISIBLE, off.getVisibility());

        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, refresh does not reload, and the chrome client leaves the new
        // window's web view unset.
        shadowOf(cm).setActiveNetworkInfo(null);
        refresh.performClick();
        assertEquals(0, reloads(w));
        assertNull(newWindow(w).getWebView());

        // Once the network is back, refresh reloads. The following finish hides the view only
        // after a delay between 500 and 1100 ms.
        shadowOf(cm).setActiveNetworkInfo(online);
        refresh.performClick();
        assertEquals(1, reloads(w));
        shadowOf(w).getWebViewClient().onPageFinished(w, page("notice"));
        advance(500);
        assertEquals(VISIBLE, off.getVisibility());
        advance(600);
        assertEquals(GONE, off.getVisibility());
        // An error from failImage does not bring the offline view back.
        failImage(w, page("notice"));
        assertEquals(GONE, off.getVisibility());
        // An error followed by a different page starting and finishing does hide the view.
        shadowOf(w).getWebViewClient().onReceivedError(w, -2, "offline", page("notice"));
        shadowOf(w).getWebViewClient().onPageStarted(w, page("event"), null);
        shadowOf(w).getWebViewClient().onPageFinished(w, page("event"));
        advance(1100);
        assertEquals(GONE, off.getVisibility());
    }

    /** Job 14: permission, reload with lon/lat, setLonLat, settings alert, lon/lat added once. */
    @Test
    public void location() throws Exception {
        MainActivity a = start(null);
        js(a, "showPermissionAlert", "");
        // The permission request uses code 200, the same code fed back to
        // onRequestPermissionsResult below.
        assertEquals(200, shadowOf(a).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        LocationManager lm = a.getSystemService(LocationManager.class);
        // The network provider is off and GPS is on with a known fix, so the position has to come
        // from GPS.
        shadowOf(lm).setProviderEnabled(NETWORK_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, true);
        Location here = new Location(GPS_PROVIDER);
        here.setLatitude(37.5);
        here.setLongitude(127.25);
        shadowOf(lm).setLastKnownLocation(GPS_PROVIDER, here);
        a.onRequestPermissionsResult(200, new String[] {ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Granting reloads the main page with the version and then lon and lat appended, longitude
        // first.
        assertEquals(page("main") + "&v=1.3.3&lon=127.25&lat=37.5", a.mainWebView.getUrl());

        String notice = page("notice") + "&lon=127.25&lat=37.5";
        // resolveUrl adds lon/lat only once: a URL that already carries them comes back unchanged,
        // and a URL without a query gets them after a question mark.
        assertEquals(notice, a.resolveUrl(page("notice")));
        assertEquals(notice, a.resolveUrl(notice));
        assertEquals(webBaseUrl + "/brand?lon=127.25&lat=37.5", a.resolveUrl(webBaseUrl + "/brand"));

        // getLonLat answers by loading a javascript: URL that calls setLonLat with both values as
        // strings.
        js(a, "getLonLat");
        awaitUrl(a.mainWebView, "javascript:setLonLat('127.25', '37.5')");

        // With GPS also disabled, getLonLat offers the location settings, and the positive button
        // starts that settings screen.
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, false);
        js(a, "getLonLat");
        click(dialog("위치 서비스"), BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started(a).intent.getAction());
    }

    /** Job 16: permissions, chooser with a FileProvider camera URI, the result to the page. */
    @Test
    public void photoChooser() throws Exception {
        MainActivity a = start(page("review_write"));
        WebView w = a.mainWebView;
        WebChromeClient chrome = shadowOf(w).getWebChromeClient();
        Object[][] got = new Object[1][];
        ValueCallback<Uri[]> cb = v -> got[0] = new Object[] {v};
        // Without camera permission, the callback gets null at once and the permissions are
        // requested. Any activity started alongside is drained so it cannot confuse the next
        // lookup.
        chrome.onShowFileChooser(w, cb, params(false));
        assertNull(got[0][0]);
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions).contains(CAMERA));
        shadowOf(a).getNextStartedActivityForResult();

        shadowOf(app).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE);
        chrome.onShowFileChooser(w, cb, params(false));
        IntentForResult chooser = started(a);
        assertEquals(requestCodeFileChooser, chooser.requestCode);
        assertEquals(ACTION_CHOOSER, chooser.intent.getAction());
        // The camera capture intent rides in the chooser as its first initial intent.
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Only the directory part is compared, because the file name varies; it shows the capture
        // URI comes from the app's FileProvider.
        assertEquals("content://" + app.getPackageName() + ".fileprovider/files/", photo.toString().replaceAll("[^/]+$", ""));
        // RESULT_OK with no data means the camera photo, so the page receives the capture URI.
        a.onActivityResult(requestCodeFileChooser, RESULT_OK, null);
        assertArrayEquals(new Uri[] {photo}, (Uri[]) got[0][0]);

        // params(true) starts the camera capture directly rather than a chooser. A cancelled
        // result hands null to the page.
        chrome.onShowFileChooser(w, cb, params(true));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started(a).intent.getAction());
        a.onActivityResult(requestCodeFileChooser, RESULT_CANCELED, null);
        assertNull(got[0][0]);
    }

    /** Job 18: memberUnlink("kakao") unlinks (signing in again if closed), then withdraw(). */
    @Test
    public void kakaoUnlink() throws Exception {
        com.kakao.auth.Session.getCurrentSession().open(7L, "user");
        MainActivity a = start(page("my_info"));
        // With the session open, memberUnlink unlinks, closes the session and then loads
        // javascript:withdraw().
        js(a, "memberUnlink", "kakao");
        awaitUrl(a.mainWebView, "javascript:withdraw()");
        assertFalse(com.kakao.auth.Session.getCurrentSession().isOpened());

        a.mainWebView.loadUrl(page("my_info"));
        // With the session now closed, a sign-in dialog appears and the page is left alone until
        // the dialog is confirmed.
        js(a, "memberUnlink", "kakao");
        AlertDialog relogin = dialog("카카오");
        assertEquals(page("my_info"), a.mainWebView.getUrl());
        click(relogin, BUTTON_POSITIVE);
        awaitUrl(a.mainWebView, "javascript:withdraw()");
        assertFalse(com.kakao.auth.Session.getCurrentSession().isOpened());
    }

    static void assertLauncher(Activity a) {
        Intent first = started(a).intent;
        assertEquals(FirstActivity.class.getName(), first.getComponent().getClassName());
        // The launcher is started with FLAG_ACTIVITY_CLEAR_TASK, which drops the existing task's
        // screens.
        assertTrue((first.getFlags() & FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /** Job 18: logOut and memberUnlinkFinish clear the user and return to the launcher. */
    @Test
    public void logOutAndWithdrawalComplete() throws Exception {
        saveUserId(app, "u1");
        com.kakao.auth.Session.getCurrentSession().open(7L, "user");
        MainActivity a = start(page("my_info"));
        // logOut clears the user id, closes the session and starts the launcher without any
        // dialog.
        js(a, "logOut", "");
        assertNull(getUserId(app));
        assertFalse(com.kakao.auth.Session.getCurrentSession().isOpened());
        assertLauncher(a);

        saveUserId(app, "u1");
        // memberUnlinkFinish clears the user id before its dialog is answered. After the dialog's
        // button, the stored menus are gone and the launcher starts.
        js(a, "memberUnlinkFinish", "");
        assertNull(getUserId(app));
        AlertDialog done = dialog("회원탈퇴가 완료되었습니다");
        click(done, BUTTON_POSITIVE);
        assertNull(getPreference(app, KEY_MENUS));
        assertLauncher(a);
    }

    /** Job 6: push extras open their page on a main page only. */
    @Test
    public void pushExtras() {
        // Each row holds the extra key, its value and the page opened. Link codes map to pages,
        // and an order title opens order history on the order host.
        String[][] cases = {{"NotificationLink", "NOTICE", page("notice")}, {"NotificationLink", "COUPON", page("coupon_book")},
                {"NotificationTitle", "[주문] 완료", page("order_history").replace(webBaseUrl, orderBaseUrl)}};
        for (String[] c : cases) {
            opened(start(null, c[0], c[1]), MainActivity.class, REQUEST_EXTERNAL_WEB, c[2]);
        }
        // A link value that is a full URL is handed to an outside viewer instead of an in-app
        // screen.
        String url = webBaseUrl + "/event/12";
        MainActivity a = start(null, "NotificationLink", url);
        Intent view = started(a).intent;
        assertEquals(ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(url), view.getData());

        start(page("notice"), "NotificationLink", "NOTICE", "NotificationTitle", "[주문] 완료");
        assertNone(a);
    }
}
