/*
 * Drives OrderMainActivity under Robolectric through its JavaScript bridge, WebViewClient,
 * WebChromeClient, key events and onActivityResult. Each test checks which screen, request code
 * and URL extra an action starts, which result code and intent a screen finishes with, and what
 * its WebView loads or reloads. The static helpers build the activity with a main_url extra and
 * fetch the bridge registered as PaperlotBridge. They read started intents from the shadow after
 * idling the main looper, since much of the routing is posted. Unwinds are followed by hand: one
 * screen's result is fed into another's onActivityResult.
 */
package co.kr.tordeno.megacoffee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import app.config.AppConfig;
import app.util.NiceCardPayment;
import app.util.PrefsStore;

import co.kr.tordeno.megacoffee.Webview.OrderWebView;
import co.kr.tordeno.megacoffee.push.MessagingService;

import com.google.firebase.messaging.RemoteMessage;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 9, 7 (OrderWebView links) and 12: the order screens, their routing and the card app payment. */
public class OrderScreenTest extends AppTestCase {

    /**
     * Both builders put the webuiVersion segment between base and name, e.g. page("main.php")
     * gives webBaseUrl + "/" + webuiVersion + "/main.php". page uses the web base and orderPage
     * uses the order base, which the routing treats as different sections.
     */
    static String page(String name) {
        return AppConfig.webBaseUrl + "/" + AppConfig.webuiVersion + "/" + name;
    }

    static String orderPage(String name) {
        return AppConfig.orderBaseUrl + "/" + AppConfig.webuiVersion + "/" + name;
    }

    /**
     * setup() runs create, start and resume, so the returned screen is in front. The extras are
     * merged after main_url, so a bundle holding that key would replace it.
     */
    static ActivityController<OrderMainActivity> build(String url, Bundle extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        OrderMainActivity.putMainUrl(intent, url);
        if (extras != null) intent.putExtras(extras);
        return Robolectric.buildActivity(OrderMainActivity.class, intent).setup();
    }

    static OrderMainActivity open(String url) { return build(url, null).get(); }

    /**
     * The shadow records loaded URLs and reload calls, which the tests compare instead of rendered
     * content.
     */
    static ShadowWebView web(OrderMainActivity a) { return shadowOf(a.orderWebView); }

    static OrderWebView.JsBridge bridge(OrderMainActivity a) {
        // The cast holds only while the object registered under PaperlotBridge is an
        // OrderWebView.JsBridge.
        return (OrderWebView.JsBridge) web(a).getJavascriptInterface("PaperlotBridge");
    }

    /**
     * Returns null when nothing was started, which several tests use to assert no navigation.
     * Taking the entry consumes it, so each start can be checked only once.
     */
    static IntentForResult started(Activity a) {
        idle();
        return shadowOf(a).getNextStartedActivityForResult();
    }

    static void assertStarted(Activity a, Class<?> screen, int requestCode, String key, String url) {
        // Waits for the start first, because routing from bridge calls is posted rather than run
        // at once.
        assertTrue(idleUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null));
        IntentForResult next = started(a);
        assertEquals(screen.getName(), next.intent.getComponent().getClassName());
        assertEquals(requestCode, next.requestCode);
        assertEquals(url, next.intent.getStringExtra(key));
    }

    /**
     * Compares the data as a parsed Uri, so the string must match what the screen built exactly.
     */
    static void assertView(Activity a, String action, String data) {
        Intent next = started(a).intent;
        assertEquals(action, next.getAction());
        assertEquals(Uri.parse(data), next.getData());
    }

    /** The card app, as the phone would have it installed. */
    static void installCardApp(android.app.Application app) {
        // Only package and application info are registered, which is enough for the package
        // manager to report the card app as installed.
        PackageInfo card = new PackageInfo();
        card.packageName = "com.nice.appcard";
        card.applicationInfo = new ApplicationInfo();
        card.applicationInfo.packageName = card.packageName;
        shadowOf(app.getPackageManager()).installPackage(card);
    }

    static boolean link(OrderMainActivity a, String url) {
        // A true result means the client handled the URL itself and the WebView won't load it.
        return web(a).getWebViewClient().shouldOverrideUrlLoading(a.orderWebView, url);
    }

    /** Job 9: goUrl reloads the same root, opens the order page from a main page, else unwinds with key_url. */
    @Test
    public void goUrlReloadsOpensFromMainOrUnwinds() {
        OrderMainActivity main = open(page("main.php?pid=u1"));
        assertEquals(page("main.php?pid=u1"), web(main).getLastLoadedUrl());
        // The count is read first because earlier loads may already have reloaded. The check is
        // relative to it.
        int reloads = web(main).getReloadInvocations();
        // Same main.php root with another query, so the page reloads instead of opening a screen.
        bridge(main).goUrl(page("main.php?pid=u1&tab=2"));
        assertTrue(idleUntil(() -> web(main).getReloadInvocations() == reloads + 1));

        // A bare file name is resolved against the web base, giving page("order_main.php") in
        // main_url.
        bridge(main).goUrl("order_main.php");
        assertStarted(main, OrderMainActivity.class, OrderMainActivity.REQUEST_WEB_PAGE, "main_url", page("order_main.php"));
        bridge(main).goUrl(orderPage("order_store_list.php?a=1"));
        assertStarted(main, OrderMainActivity.class, OrderMainActivity.REQUEST_STORE_SELECT, "main_url",
                orderPage("order_store_list.php?a=1"));
        // ppcard_charge goes to the external browser screen, still under the web-page request
        // code.
        bridge(main).goUrl(orderPage("ppcard_charge.php"));
        assertStarted(main, ExternalWebViewActivity.class, OrderMainActivity.REQUEST_WEB_PAGE, "external_url",
                orderPage("ppcard_charge.php"));
        // A store_select page reached from the store list opens MainActivity under the
        // store-select code.
        bridge(main).goUrl(orderPage("store_select.php?from=order_store_list"));
        assertStarted(main, MainActivity.class, OrderMainActivity.REQUEST_STORE_SELECT, "main_url",
                orderPage("store_select.php?from=order_store_list"));

        // On a screen that isn't a main page, goUrl starts nothing. It finishes with
        // returnResultCode and hands the URL to the parent in KEY_URL.
        OrderMainActivity sub = open(orderPage("order_detail.php?no=1"));
        bridge(sub).goUrl(orderPage("order_list.php"));
        assertTrue(idleUntil(sub::isFinishing));
        assertEquals(ExternalWebViewActivity.returnResultCode, shadowOf(sub).getResultCode());
        assertEquals(orderPage("order_list.php"), shadowOf(sub).getResultIntent().getStringExtra(OrderMainActivity.KEY_URL));
    }

    /** Job 9: refreshPage reloads the main page; elsewhere the page closes with RESULT_OK and each parent reloads and passes it on. */
    @Test
    public void refreshClimbsToTheMainPage() {
        OrderMainActivity main = open(page("main.php?pid=u1"));
        int reloads = web(main).getReloadInvocations();
        // On the main page refresh reloads in place, since there is no parent to climb to.
        bridge(main).refreshPage("");
        assertTrue(idleUntil(() -> web(main).getReloadInvocations() == reloads + 1));

        OrderMainActivity plain = open(orderPage("order_detail.php"));
        // Closing without a prior refresh reports RESULT_CANCELED, so the parent won't reload.
        bridge(plain).closeView("");
        assertTrue(idleUntil(plain::isFinishing));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(plain).getResultCode());

        OrderMainActivity sub = open(orderPage("order_detail.php"));
        // On a sub page refresh only marks reloadOnFinish and keeps the screen open. The RESULT_OK
        // comes when closeView finishes it, and no result intent is attached.
        bridge(sub).refreshPage("");
        assertTrue(idleUntil(() -> sub.reloadOnFinish));
        assertFalse(sub.isFinishing());
        bridge(sub).closeView("");
        assertTrue(idleUntil(sub::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(sub).getResultCode());
        assertNull(shadowOf(sub).getResultIntent());

        OrderMainActivity parent = open(orderPage("order_list.php"));
        int before = web(parent).getReloadInvocations();
        // A parent given RESULT_OK reloads once. It then also finishes with RESULT_OK, so each
        // screen up the stack reloads in turn until the main page.
        parent.onActivityResult(OrderMainActivity.REQUEST_WEB_PAGE, Activity.RESULT_OK, null);
        assertEquals(before + 1, web(parent).getReloadInvocations());
        parent.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(parent).getResultCode());
    }

    /** Job 9: back on the cart updates its quantities, on a result page unwinds to order_main (parents pass it on), elsewhere finishes. */
    @Test
    public void backKeyByPage() {
        // Only an ACTION_UP back event is sent; a true return from dispatchKeyEvent means the
        // screen consumed it.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        OrderMainActivity cart = open(orderPage("order_cart.php"));
        assertTrue(cart.dispatchKeyEvent(back));
        idle();
        // On the cart, back runs the page's quantity script instead of leaving. The RESULT_OK on a
        // later finish tells the parent to reload.
        assertEquals("javascript:update_cart_qty()", web(cart).getLastLoadedUrl());
        assertFalse(cart.isFinishing());
        cart.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(cart).getResultCode());

        // A result page unwinds with the bare name order_main.php in KEY_URL, not a full URL.
        OrderMainActivity result = open(orderPage("order_result.php?no=1"));
        assertTrue(result.dispatchKeyEvent(back));
        assertTrue(idleUntil(result::isFinishing));
        assertEquals(ExternalWebViewActivity.returnResultCode, shadowOf(result).getResultCode());
        Intent unwind = shadowOf(result).getResultIntent();
        assertEquals("order_main.php", unwind.getStringExtra(OrderMainActivity.KEY_URL));
        OrderMainActivity list = open(orderPage("order_list.php"));
        // A list page isn't the target, so it finishes with the same code and KEY_URL and passes
        // the unwind up.
        list.onActivityResult(OrderMainActivity.REQUEST_WEB_PAGE, ExternalWebViewActivity.returnResultCode, unwind);
        assertEquals(ExternalWebViewActivity.returnResultCode, shadowOf(list).getResultCode());
        assertEquals("order_main.php", shadowOf(list).getResultIntent().getStringExtra(OrderMainActivity.KEY_URL));
        OrderMainActivity orderMain = open(page("order_main.php"));
        int before = web(orderMain).getReloadInvocations();
        // The order_main page is the target, so it reloads once and stays open, ending the unwind.
        orderMain.onActivityResult(OrderMainActivity.REQUEST_WEB_PAGE, ExternalWebViewActivity.returnResultCode, unwind);
        assertEquals(before + 1, web(orderMain).getReloadInvocations());
        assertFalse(orderMain.isFinishing());

        OrderMainActivity detail = open(orderPage("order_detail.php"));
        // Other pages finish at once with RESULT_CANCELED, so no idle is needed before checking.
        assertTrue(detail.dispatchKeyEvent(back));
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());
    }

    /** Job 9: store select (with or without key_url), login and payment page results load their pages; login stores the user id. */
    @Test
    public void childResultsLoadTheirPages() {
        OrderMainActivity a = open(page("main.php?pid=paperlot"));
        // Both codes load the URL from KEY_URL. RESULT_OK is -1, so that pass loads
        // order_main.php?store=S-1.
        for (int code : new int[] {ExternalWebViewActivity.returnResultCode, Activity.RESULT_OK}) {
            String url = orderPage("order_main.php?store=S" + code);
            a.onActivityResult(OrderMainActivity.REQUEST_STORE_SELECT, code, new Intent().putExtra(OrderMainActivity.KEY_URL, url));
            assertEquals(url, web(a).getLastLoadedUrl());
        }
        // With no intent nothing is loaded, so the last URL stays the one from the RESULT_OK pass.
        a.onActivityResult(OrderMainActivity.REQUEST_STORE_SELECT, Activity.RESULT_OK, null);
        assertEquals(orderPage("order_main.php?store=S" + Activity.RESULT_OK), web(a).getLastLoadedUrl());

        // A login result stores the uid and reloads the main page with pid set to it. The URL
        // continues after pid, hence the startsWith check.
        a.onActivityResult(OrderMainActivity.REQUEST_LOGIN, Activity.RESULT_OK, new Intent().putExtra(OrderMainActivity.KEY_UID, "kim7"));
        assertEquals("kim7", PrefsStore.getUserId(app));
        assertTrue(web(a).getLastLoadedUrl().startsWith(page("main.php?pid=kim7&")));

        a.onActivityResult(AppConfig.requestCodeCard, Activity.RESULT_OK, new Intent().putExtra("key_pay_result", "ok|7 A"));
        assertEquals("javascript:pay_result('ok\\u007c7\\u0020A')", web(a).getLastLoadedUrl());
    }

    /** Job 9: easypay results of a child go to its parent's page once, with a pending card result. */
    @Test
    public void easypayResultsReachTheParentOnce() {
        OrderMainActivity parent = open(orderPage("order_cart.php"));
        String[][] cases = {{"easypayResult", "a=1", "javascript:easypay_result('a\\u003d1')"},
                {"easypayResultFirst", "pin", "javascript:easypay_result('pin')"}};
        for (String[] c : cases) {
            OrderMainActivity child = open(orderPage("easypay_pin_confirm.php"));
            // The child finishes with RESULT_CANCELED itself. The test hands that result to the
            // parent, which runs the script the child stored, so the value outlives the child
            // instance.
            if (c[0].equals("easypayResult")) bridge(child).easypayResult(c[1]); else bridge(child).easypayResultFirst(c[1]);
            assertTrue(child.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(child).getResultCode());
            parent.onActivityResult(OrderMainActivity.REQUEST_WEB_PAGE, Activity.RESULT_CANCELED, null);
            idle();
            assertEquals(c[2], web(parent).getLastLoadedUrl());
        }
        OrderMainActivity.pendingCardResult = "c:1";
        parent.onActivityResult(OrderMainActivity.REQUEST_WEB_PAGE, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("javascript:pay_result('c\\u003a1')", web(parent).getLastLoadedUrl());

        // After both stored values were delivered, another cancelled result loads nothing and the
        // page just loaded stays last, so each is delivered once.
        parent.orderWebView.loadUrl(orderPage("order_cart.php?again=1"));
        parent.onActivityResult(OrderMainActivity.REQUEST_WEB_PAGE, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(orderPage("order_cart.php?again=1"), web(parent).getLastLoadedUrl());
    }

    /** Job 9: a push while the screen is in front shows a dialog and reloads order result and detail pages only. */
    @Test
    public void pushAlertShowsDialogAndReloadsOrderPages() {
        for (String name : new String[] {"order_result.php?no=1", "order_detail.php?no=1", "order_list.php"}) {
            OrderMainActivity a = open(orderPage(name));
            int before = web(a).getReloadInvocations();
            // The service runs in the same process, and the dialog shown on the front screen must
            // carry the message's third argument as its text.
            Robolectric.setupService(MessagingService.class).onMessageReceived(new RemoteMessage(null, "주문", name));
            assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
            assertEquals(name, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // Result and detail pages reload once after the push, while the list page keeps its
            // count.
            assertEquals(before + (name.equals("order_list.php") ? 0 : 1), web(a).getReloadInvocations());
            ShadowAlertDialog.reset();
        }
    }

    /** Job 9: push extras open notice, coupon, an outside link or the order list, on a main page only. */
    @Test
    public void pushExtrasOpenPagesOnMainOnly() {
        // Each row holds the extra key, its value and the page to open. The opened URL always gets
        // pid=paperlot and the store code, e.g. notice.php?pid=paperlot&store= followed by the
        // code, whatever pid the main page had.
        String[][] cases = {{"NotificationLink", "NOTICE", "notice.php?pid="}, {"NotificationLink", "COUPON", "coupon_book.php?pid="},
                {"NotificationTitle", "[주문] 완료", "order_list.php?pid="}};
        for (String[] c : cases) {
            Bundle extras = new Bundle();
            extras.putString(c[0], c[1]);
            assertStarted(build(page("main.php?pid=u1"), extras).get(), OrderMainActivity.class, OrderMainActivity.REQUEST_WEB_PAGE,
                    "main_url", page(c[2] + "paperlot&store=" + AppConfig.storeCode));
        }

        Bundle extras = new Bundle();
        // A full URL in NotificationLink isn't a known keyword, so it leaves the app as
        // ACTION_VIEW.
        extras.putString("NotificationLink", page("event.php?event_id=3"));
        assertView(build(page("main.php?pid=u1"), extras).get(), Intent.ACTION_VIEW, page("event.php?event_id=3"));

        extras.putString("NotificationLink", "NOTICE");
        // The same extras on a sub page are ignored and nothing starts.
        OrderMainActivity sub = build(orderPage("order_detail.php"), extras).get();
        assertNull(started(sub));
    }

    /** Job 7: OrderWebView routes phone, mail, logout, payment, same section, cart, outside and other pages. */
    @Test
    public void orderWebViewRoutesLinks() {
        OrderMainActivity a = open(page("coupon_book.php?pid=u1"));
        // Dial links are handled by the client (true) and open the dialer. callto: is rewritten to
        // a tel: URI with the same number.
        assertTrue(link(a, "tel:0212345678"));
        assertView(a, Intent.ACTION_DIAL, "tel:0212345678");
        link(a, "callto:0212345678");
        assertView(a, Intent.ACTION_DIAL, "tel:0212345678");
        link(a, "mailto:help");
        assertView(a, Intent.ACTION_SENDTO, "mailto:help");
        // The app's own market page is handed to the outside store app.
        String market = "market://details?id=" + app.getPackageName();
        link(a, market);
        assertView(a, Intent.ACTION_VIEW, market);
        // Pages on an outside host go to the browser even when their names or query match in-app
        // pages, so routing depends on the host, not the file name.
        for (String outside : new String[] {"https://pay.invalid/user_logout.php", "https://pay.invalid/stamp_card.php",
                "https://pay.invalid/go?to=" + orderPage("order_detail.php")}) {
            link(a, outside);
            assertView(a, Intent.ACTION_VIEW, outside);
        }

        // Payment requests open PayWebViewActivity under the card request code, whose result later
        // reaches pay_result.
        link(a, orderPage("pay_request.php?no=1"));
        assertStarted(a, PayWebViewActivity.class, AppConfig.requestCodeCard, "external_url", orderPage("pay_request.php?no=1"));
        // Pages in another section, in either base, open a new OrderMainActivity under the
        // web-page request code.
        link(a, orderPage("order_cart.php"));
        assertStarted(a, OrderMainActivity.class, OrderMainActivity.REQUEST_WEB_PAGE, "main_url", orderPage("order_cart.php"));
        link(a, page("menu.php"));
        assertStarted(a, OrderMainActivity.class, OrderMainActivity.REQUEST_WEB_PAGE, "main_url", page("menu.php"));

        // Logout and stamp-card pages in the web base load inside this WebView and start nothing.
        // Each still returns true, meaning the client loaded them itself.
        for (String url : new String[] {page("user_logout.php"), page("stamp_card.php?pid=u1"), page("stamp_card.php?tab=2")}) {
            assertTrue(link(a, url));
            assertEquals(url, web(a).getLastLoadedUrl());
            assertNull(started(a));
        }
        // The root path follows the last in-place load, so it ends on stamp_card.
        assertEquals("stamp_card", a.orderWebView.getRootPath());
    }

    /** Job 7: a new window's link opens the in-app browser only while the screen is resumed. */
    @Test
    public void newWindowOpensInAppOnlyWhenResumed() {
        ActivityController<OrderMainActivity> controller = build(page("main.php?pid=u1"), null);
        OrderMainActivity a = controller.get();
        // Paused before the window exists, so its links are dropped instead of starting the
        // browser.
        controller.pause();
        WebView window = newWindow(a);
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, page("event.php"));
        assertNull(started(a));

        controller.resume();
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, page("event.php"));
        assertStarted(a, ExternalWebViewActivity.class, OrderMainActivity.REQUEST_WEB_PAGE, "external_url", page("event.php"));
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, page("store_select.php"));
        // A store-select page from the window still opens the in-app browser, but under the
        // store-select request code.
        assertStarted(a, ExternalWebViewActivity.class, OrderMainActivity.REQUEST_STORE_SELECT, "external_url", page("store_select.php"));
    }

    static WebView newWindow(OrderMainActivity a) {
        // The transport is WebView's inner class, so it needs an enclosing WebView. onCreateWindow
        // must put the new window's view into it before the message is sent.
        WebView.WebViewTransport transport = a.orderWebView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // The arguments are not-dialog and user-gesture; true means the chrome client accepted the
        // window.
        assertTrue(web(a).getWebChromeClient().onCreateWindow(a.orderWebView, false, true, message));
        return transport.getWebView();
    }

    /** Job 7 on the order screen: a page's load error shows the offline view, the next page hides it. */
    @Test
    public void loadErrorShowsTheOfflineView() {
        OrderMainActivity a = open(orderPage("order_cart.php"));
        // The failure from failImage on the page leaves the offline view hidden; only
        // onReceivedError for the page's own URL shows it.
        failImage(a.orderWebView, orderPage("order_cart.php"));
        assertEquals(View.GONE, a.notOnlineImageView.getVisibility());
        web(a).getWebViewClient().onReceivedError(a.orderWebView, -2, "offline", orderPage("order_cart.php"));
        assertEquals(View.VISIBLE, a.notOnlineImageView.getVisibility());
        web(a).getWebViewClient().onPageStarted(a.orderWebView, orderPage("order_list.php"), null);
        web(a).getWebViewClient().onPageFinished(a.orderWebView, orderPage("order_list.php"));
        // The offline view is hidden by a delayed post after the next page loads, so the clock is
        // moved 1.1 s ahead before checking.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        assertEquals(View.GONE, a.notOnlineImageView.getVisibility());
    }

    /** Job 12: without the card app, payment offers its install on the market. */
    @Test
    public void cardPaymentWithoutTheAppOffersInstall() {
        OrderMainActivity a = open(orderPage("order_cart.php"));
        // The argument holds pipe-separated fields in the order id_cd, partner_cd, partner_id,
        // merchant_cd, van_id and price, as the next test traces.
        bridge(a).payment("ID1|P01|PID9|MCD9|VAN9|1000");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("설치"));
        // With no card app installed, the positive button opens a market search for its package
        // instead.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertView(a, Intent.ACTION_VIEW, "market://search?q=pname:com.nice.appcard");
    }

    /** Job 12: with the card app, payment opens it with encrypted ids and hash, and its OTC goes to order_payment. */
    @Test
    public void cardPaymentLaunchesTheAppAndSendsItsOtc() throws Exception {
        // Must come before payment, which checks whether the package is installed.
        installCardApp(app);

        OrderMainActivity a = open(orderPage("order_cart.php"));
        bridge(a).payment("ID1|P01|PID9|MCD9|VAN9|1000");
        IntentForResult next = started(a);
        assertEquals(NiceCardPayment.requestCode, next.requestCode);
        assertEquals(Intent.ACTION_VIEW, next.intent.getAction());
        Uri uri = next.intent.getData();
        assertEquals("niceappcard", uri.getScheme());
        assertEquals("payment", uri.getHost());
        assertEquals("P01", uri.getQueryParameter("partner_cd"));
        assertEquals("A", uri.getQueryParameter("pay_order"));
        assertEquals("1000", uri.getQueryParameter("payPrice"));
        assertEquals("ID1", uri.getQueryParameter("id_cd"));
        // h is the lowercase hex SHA-256 of partner_cd joined to the plain partner id: "P01" +
        // "PID9".
        byte[] h = MessageDigest.getInstance("SHA-256").digest("P01PID9".getBytes(StandardCharsets.UTF_8));
        assertEquals(HexFormat.of().formatHex(h), uri.getQueryParameter("h"));
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // Each encrypted field is hex AES/ECB/PKCS5 ciphertext under the test's 16-byte key. Its
        // plaintext must be the field value followed by exactly 14 digits, e.g. PID9 and then 14
        // digits.
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec("YOUR_16_BYTE_KEY".getBytes(StandardCharsets.UTF_8), "AES"));
        for (String[] p : new String[][] {{"partner_id", "PID9"}, {"merchant_cd", "MCD9"}, {"van_id", "VAN9"}}) {
            String plain = new String(aes.doFinal(HexFormat.of().parseHex(uri.getQueryParameter(p[0]))), StandardCharsets.UTF_8);
            assertTrue(plain, plain.matches(p[1] + "\\d{14}"));
        }

        Intent result = new Intent().putExtra("resultMsg", "success").putExtra("OTC", "OTC-5");
        a.onActivityResult(NiceCardPayment.requestCode, Activity.RESULT_OK, result);
        idle();
        assertEquals("javascript:order_payment('ID1', 'OTC\\u002d5')", web(a).getLastLoadedUrl());

        // A fresh page is loaded so the checks below can see that no script followed.
        a.orderWebView.loadUrl(orderPage("order_cart.php"));
        // putExtra changes the same intent, so this call carries the old OTC with a failure
        // message. The next lacks resultMsg and the last has no intent; none of them may load
        // anything.
        a.onActivityResult(NiceCardPayment.requestCode, Activity.RESULT_OK, result.putExtra("resultMsg", "fail"));
        a.onActivityResult(NiceCardPayment.requestCode, Activity.RESULT_OK, new Intent().putExtra("OTC", "OTC-6"));
        a.onActivityResult(NiceCardPayment.requestCode, Activity.RESULT_OK, null);
        idle();
        assertEquals(orderPage("order_cart.php"), web(a).getLastLoadedUrl());
    }
}
