/*
 * Drives MainTabActivity under Robolectric through the tab screen's jobs: building and switching
 * tabs, cert gating, side panels, the splash, video, popup and access chain, deep links and push
 * extras, bridge routing, login, update checks, URL resolution and activity results. Each test
 * starts the activity through start(), which waits until the tab web views exist. It then acts by
 * selecting bottom navigation items, calling the page's bridge object by reflection, firing web
 * client callbacks or passing results to onActivityResult. Results are read from the shadow's
 * queue of intents started for result through next(), and from web view URLs, reload counts and
 * view visibility. Expected URLs come from page(), so they follow AppConfig's base URLs, webui
 * version and store code.
 */
package co.kr.tordeno.megacoffee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import app.config.AppConfig;
import app.util.PrefsStore;
import app.util.TextDateUtils;

import co.kr.tordeno.megacoffee.Webview.WaldWebView;
import co.kr.tordeno.megacoffee.util.GpsInfo;

import com.google.firebase.iid.FirebaseInstanceId;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** Jobs 2, 3, 6, 7 (goUrl), 19 and 20 on the tab screen, and the rules they rest on. */
public class TabScreenTest extends AppTestCase {

    /**
     * Builds the URL the app is expected to produce for a page: the base, the webui version, then
     * the name with .php, pid=paperlot and the store code. For main, that ends in
     * /main.php?pid=paperlot&store= followed by AppConfig.storeCode. Tests append their own query
     * parts with &. After login the app uses the user id as pid instead, as
     * loginResultStoresUserRegistersTokenAndReloadsMain expects.
     */
    private static String page(String base, String name) {
        return base + "/" + AppConfig.webuiVersion + "/" + name + ".php?pid=paperlot&store=" + AppConfig.storeCode;
    }

    /**
     * Gives pages on webBaseUrl, while order() gives pages on orderBaseUrl. The tab test expects
     * the prepaid, order and gift roots on the order base, and main and more on this one.
     */
    private static String web(String name) {
        return page(AppConfig.webBaseUrl, name);
    }

    private static String order(String name) {
        return page(AppConfig.orderBaseUrl, name);
    }

    /**
     * setup() runs create, start and resume. The webViews list is filled after that, so this waits
     * with idleUntil and fails the test if the tabs never appear. Tests that must set fields such
     * as tabsJson before onCreate build the controller themselves and pass it here.
     */
    private MainTabActivity start(ActivityController<MainTabActivity> controller) {
        MainTabActivity activity = controller.setup().get();
        assertTrue(idleUntil(() -> !activity.webViews.isEmpty()));
        return activity;
    }

    private MainTabActivity start(Intent intent) {
        return start(Robolectric.buildActivity(MainTabActivity.class, intent));
    }

    private MainTabActivity start() {
        return start(new Intent(app, MainTabActivity.class));
    }

    /**
     * Calls the method of the object registered as PaperlotBridge, the way page JavaScript would,
     * looking it up by name with one String parameter. setAccessible lets invoke work even if the
     * bridge's class is not public. Exceptions thrown by the method arrive wrapped in
     * InvocationTargetException.
     */
    private static void bridge(WaldWebView webView, String method, String arg) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("PaperlotBridge");
        Method m = bridge.getClass().getMethod(method, String.class);
        m.setAccessible(true);
        m.invoke(bridge, arg);
    }

    /**
     * Waits until some screen has been started for result, then takes it off the shadow's queue.
     * Each started intent is therefore checked once, and the next call sees the one after it. If
     * nothing starts, idleUntil's result is ignored and null comes back, which assertOpened
     * reports along with the URL.
     */
    private static IntentForResult next(MainTabActivity activity) {
        idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Checks the next started screen by class name, request code and the URL stored under key. The
     * in-app browser uses external_url and the order screen uses main_url.
     */
    private static void assertOpened(MainTabActivity activity, Class<?> screen, int requestCode, String key, String url) {
        IntentForResult started = next(activity);
        assertNotNull("nothing opened for " + url, started);
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        assertEquals(url, started.intent.getStringExtra(key));
    }

    private static void assertInAppBrowser(MainTabActivity activity, String url) {
        assertOpened(activity, ExternalWebViewActivity.class, MainTabActivity.REQUEST_EXTERNAL_WEB, "external_url", url);
    }

    /**
     * The outside browser shows up as a plain ACTION_VIEW intent whose data is the URL, unchanged.
     */
    private static void assertBrowser(MainTabActivity activity, String url) {
        IntentForResult started = next(activity);
        assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
        assertEquals(Uri.parse(url), started.intent.getData());
    }

    /** Job 2: tabs from tabsJson sorted by num, root URLs, icons, colours, title bar, switching, same-tab reload and back. */
    @Test
    public void tabScreenBuildsSortedTabsAndSwitchesThem() {
        // The controller is built without setup so that tabsJson can be replaced before onCreate
        // reads it. The entries are listed in num order 5, 3, 1, 4, 2, so the menu order below
        // (main, prepaid, order, gift, more) shows that tabs are sorted by num.
        ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class, new Intent(app, MainTabActivity.class));
        controller.get().tabsJson = "[{\"num\":\"5\",\"title\":\"더보기\",\"url\":\"more.php\",\"titlebar\":\"1\"},"
                + "{\"num\":\"3\",\"title\":\"주문\",\"url\":\"order_store_list.php\",\"titlebar\":\"0\"},"
                + "{\"num\":\"1\",\"title\":\"메인\",\"url\":\"main.php\",\"titlebar\":\"0\"},"
                + "{\"num\":\"4\",\"title\":\"선물\",\"url\":\"gift_index.php\",\"titlebar\":\"0\"},"
                + "{\"num\":\"2\",\"title\":\"선불\",\"url\":\"prepaid_index.php\",\"titlebar\":\"0\"}]";
        MainTabActivity a = start(controller);

        String[] titles = {"메인", "선불", "주문", "선물", "더보기"};
        // Main and more stay on webBaseUrl with &v=1.3.3 appended. Prepaid, order and gift go to
        // orderBaseUrl with no v part.
        String[] roots = {web("main") + "&v=1.3.3", order("prepaid_index"), order("order_store_list"), order("gift_index"), web("more") + "&v=1.3.3"};
        Menu menu = a.bottomNavigationView.getMenu();
        assertEquals(5, menu.size());
        for (int i = 0; i < 5; i++) {
            assertEquals(titles[i], menu.getItem(i).getTitle().toString());
            assertNotNull(menu.getItem(i).getIcon());
            assertEquals(roots[i], a.webViews.get(i).getRootUrl());
        }
        assertEquals(roots[0], a.webViews.get(0).getUrl());
        // titlebar 0 hides the top view. More has titlebar 1, so its bar shows in #FFD400 with its
        // title in #222222.
        assertEquals(View.GONE, a.views.get(0).findViewById(R.id.topView).getVisibility());
        View titleBar = a.views.get(4).findViewById(R.id.topView);
        TextView titleText = a.views.get(4).findViewById(R.id.titleTextView);
        assertEquals(View.VISIBLE, titleBar.getVisibility());
        assertEquals(Color.parseColor("#FFD400"), ((ColorDrawable) titleBar.getBackground()).getColor());
        assertEquals("더보기", titleText.getText().toString());
        assertEquals(Color.parseColor("#222222"), titleText.getCurrentTextColor());

        WaldWebView more = a.webViews.get(4);
        // Item ids are the tab indexes, so id 4 selects more. Selecting it a second time while it
        // is current must reload its page exactly once.
        a.bottomNavigationView.setSelectedItemId(4);
        assertEquals(4, a.pager.getCurrentItem());
        assertSame(more, a.currentWebView);
        assertEquals(roots[4], more.getUrl());
        a.bottomNavigationView.setSelectedItemId(4);
        assertEquals(1, shadowOf(more).getReloadInvocations());

        assertEquals(Color.parseColor("#FFFFFF"), ((ColorDrawable) a.bottomNavigationView.getItemBackground()).getColor());

        // Back after going back, with only pages of the same base behind: the page stays, the key goes to the screen.
        a.bottomNavigationView.setSelectedItemId(0);
        for (String n : new String[] {"&n=1", "&n=2", "&n=3"}) shadowOf(a.currentWebView).pushEntryToHistory(roots[0] + n);
        // Pushing n=1, n=2 and n=3 and then calling goBack leaves n=2 current, with n=1 still
        // behind it. The back key that follows is the step under test.
        a.currentWebView.goBack();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(roots[0] + "&n=2", a.currentWebView.getUrl());
    }

    /** Job 2: prepaid and gift tabs open checkplus_home unless the cert values let them through. */
    @Test
    public void prepaidAndGiftTabsAreGatedByCert() {
        MainTabActivity a = start();
        // Each row holds cert, cert_card, cert_gift, the tab to select, and the from value
        // expected on checkplus_home, or null when the tab must open. Traced from the rows: with
        // an empty cert, prepaid (tab 1) is blocked while cert_card is true and opens when it is
        // false, and gift (tab 3) is blocked while cert_gift is true. With cert done, gift opens
        // even with cert_gift true.
        Object[][] cases = {
            {"", "true", "true", 1, "prepaid_index"},
            {"", "false", "true", 3, "gift_index"},
            {"", "false", "true", 1, null},
            {"done", "true", "true", 3, null},
        };
        for (Object[] c : cases) {
            // Going back to tab 0 first makes every row a real switch, and a blocked row shows as
            // the pager staying on 0.
            a.bottomNavigationView.setSelectedItemId(0);
            PrefsStore.savePreference(app, PrefsStore.KEY_CERT, (String) c[0]);
            PrefsStore.savePreference(app, PrefsStore.KEY_CERT_CARD, (String) c[1]);
            PrefsStore.savePreference(app, PrefsStore.KEY_CERT_GIFT, (String) c[2]);
            int tab = (Integer) c[3];
            a.bottomNavigationView.setSelectedItemId(tab);
            if (c[4] == null) {
                assertEquals(tab, a.pager.getCurrentItem());
                assertNull(shadowOf(a).getNextStartedActivityForResult());
            } else {
                assertEquals(0, a.pager.getCurrentItem());
                assertInAppBrowser(a, web("checkplus_home") + "&from=" + c[4]);
            }
        }
    }

    /** Job 2: the bridge's showSideMenu opens the side menu ("left") or side alert panel; closeSideMenu hides it; an item click hides it and opens its page. */
    @Test
    public void sidePanelsOpenAndCloseFromTheBridge() throws Exception {
        MainTabActivity a = start();
        WaldWebView main = a.webViews.get(0);
        // Index i picks a panel and its side string, and the other panel must stay hidden while
        // this one is shown.
        View[] panels = {a.sideMenuLayout, a.sideAlertLayout};
        String[] sides = {"left", "right"};
        for (int i = 0; i < 2; i++) {
            View panel = panels[i];
            // Each panel is opened twice, once closed by closeSideMenu and once by clickSideMenu,
            // each given a URL.
            for (String close : new String[] {"closeSideMenu", "clickSideMenu"}) {
                bridge(main, "showSideMenu", sides[i]);
                assertTrue(idleUntil(() -> panel.getVisibility() == View.VISIBLE));
                assertEquals(View.GONE, panels[1 - i].getVisibility());
                bridge(main, close, web("event_view") + "&side=" + i);
                // The panel does not hide at once, so every poll advances the main looper by one
                // second before checking.
                assertTrue(idleUntil(() -> {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                    return panel.getVisibility() == View.GONE;
                }));
            }
            // The page from clickSideMenu is checked after both closes of this panel, and the
            // queue hands back the earliest started intent first.
            assertInAppBrowser(a, web("event_view") + "&side=" + i);
        }
    }

    /** Job 3: main page loaded -> splash -> video -> popup (its link opens) -> showAccess; access result -> location asked, hideAccess. */
    @Test
    public void afterTheSplashVideoThenPopupThenAccess() {
        // Storing a video name and a popup name puts the video and popup screens into the chain.
        PrefsStore.savePreference(app, PrefsStore.KEY_VIDEO, "intro.mp4");
        PrefsStore.savePreference(app, PrefsStore.KEY_POPUP_NOTI, "notice.png");
        MainTabActivity a = start();
        WaldWebView main = a.webViews.get(0);
        assertEquals(View.VISIBLE, a.animationLayout.getVisibility());

        // Firing onPageFinished on main's page starts the chain. Two seconds of looper time then
        // let the splash hide and the video screen start.
        shadowOf(main).getWebViewClient().onPageFinished(main, main.getUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, a.animationLayout.getVisibility());
        IntentForResult video = next(a);
        assertEquals(VideoActivity.class.getName(), video.intent.getComponent().getClassName());
        assertEquals(MainTabActivity.REQUEST_VIDEO, video.requestCode);

        // Finishing the video with RESULT_OK leads on to the popup screen.
        shadowOf(a).receiveResult(video.intent, Activity.RESULT_OK, null);
        IntentForResult popup = next(a);
        assertEquals(PopupViewActivity.class.getName(), popup.intent.getComponent().getClassName());
        assertEquals(MainTabActivity.REQUEST_POPUP, popup.requestCode);

        String link = web("event_view") + "&event_id=3";
        // A popup result carrying a URL opens that link in the in-app browser, and showAccess then
        // runs in main's page.
        shadowOf(a).receiveResult(popup.intent, Activity.RESULT_OK, new Intent().putExtra(MainActivity.URL_EXTRA_KEY, link));
        assertInAppBrowser(a, link);
        assertEquals("javascript:showAccess()", main.getUrl());

        // With today stored as the none date for both video and popup, reloading main skips both
        // screens and goes straight to showAccess, starting nothing.
        PrefsStore.savePreference(app, PrefsStore.KEY_NONE_VIDEO, TextDateUtils.todayDate());
        PrefsStore.savePreference(app, PrefsStore.KEY_NONE_POPUP, TextDateUtils.todayDate());
        main.loadUrl(main.getRootUrl());
        a.checkRedirect();
        assertEquals("javascript:showAccess()", main.getUrl());
        idle();
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        // The access result asks for fine location and then runs hideAccess in main's page.
        a.onActivityResult(MainTabActivity.REQUEST_ACCESS, Activity.RESULT_OK, new Intent());
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertEquals("javascript:hideAccess()", main.getUrl());
    }

    /** Job 6: ACTION_VIEW links: notice_id / event_id / app hosts open in the app, other hosts in the browser. */
    @Test
    public void deepLinksOpenTheirPages() {
        // Each row holds the link given to the screen and the in-app URL expected, or null when
        // the link must go to the outside browser. notice and event links map to notice_view and
        // event_view with their id. Links on the app's hosts keep their page name and query but
        // are rebuilt on webBaseUrl or orderBaseUrl, with pid and store added.
        String[][] cases = {
            {"appscheme://notice?notice_id=7", web("notice_view") + "&notice_id=7"},
            {"appscheme://event?event_id=9", web("event_view") + "&event_id=9"},
            {"https://cafe-web.example/" + AppConfig.webuiVersion + "/coupon_book.php?c=1", web("coupon_book") + "&c=1"},
            {"https://cafe-shop.example/" + AppConfig.webuiVersion + "/order_history.php?o=2", order("order_history") + "&o=2"},
            {"https://partner.invalid/promo?x=1", null},
        };
        for (String[] c : cases) {
            // A fresh activity is started for each row, because the link is read from the starting
            // intent.
            MainTabActivity a = start(new Intent(Intent.ACTION_VIEW, Uri.parse(c[0])));
            if (c[1] != null) assertInAppBrowser(a, c[1]);
            else assertBrowser(a, c[0]);
        }
    }

    /** Job 6: push extras NotificationLink, NotificationAction and NotificationTitle open their pages. */
    @Test
    public void pushExtrasOpenTheirPages() {
        // A cert of done lets the gift tab through the gate, so the gift push can land on tab 3
        // rather than on checkplus_home.
        PrefsStore.savePreference(app, PrefsStore.KEY_CERT, "done");
        // The third column holds the in-app URL, a one-character tab index when the push lands on
        // a tab, or null for the outside browser. For example, NOTICE opens notice, coupon opens
        // coupon_book, and a title starting with [주문] opens order_history on the order base.
        String[][] cases = {
            {"NotificationLink", "NOTICE", web("notice")},
            {"NotificationLink", "coupon", web("coupon_book")},
            {"NotificationLink", "notice_id=4", web("notice_view") + "&notice_id=4"},
            {"NotificationLink", "event_id=5", web("event_view") + "&event_id=5"},
            {"NotificationLink", "https://partner.invalid/p?q=1", null},
            {"NotificationAction", "appscheme://stamp_card_detail.php?s=1", web("stamp_card_detail") + "&s=1"},
            {"NotificationAction", "more://?tab=1", "4"},
            {"NotificationTitle", "[주문] 주문이 접수되었습니다", order("order_history")},
            {"NotificationTitle", "스탬프가 적립되었습니다", web("stamp_card_detail")},
            {"NotificationTitle", "선물이 도착했습니다", "3"},
        };
        for (String[] c : cases) {
            MainTabActivity a = start(new Intent(app, MainTabActivity.class).putExtra(c[0], c[1]));
            // Opening the screen from a push skips the splash.
            assertEquals(View.GONE, a.animationLayout.getVisibility());
            if (c[2] == null) {
                assertBrowser(a, c[1]);
            } else if (c[2].length() == 1) {
                int tab = Integer.parseInt(c[2]);
                assertEquals(tab, a.pager.getCurrentItem());
                String expected = tab == 4 ? web("more") + "&tab=1" : order("gift_box");
                assertEquals(expected, a.webViews.get(tab).getUrl());
            } else {
                assertInAppBrowser(a, c[2]);
            }
        }
    }

    /** Job 7: bridge goUrl: same root reloads, an order URL opens the order screen, from main another page opens. */
    @Test
    public void goUrlRoutesFromTheMainTab() throws Exception {
        MainTabActivity a = start();
        WaldWebView main = a.webViews.get(0);
        // goUrl with the tab's own root reloads it. The reload happens after the bridge call
        // returns, which is why the test waits for the count.
        bridge(main, "goUrl", main.getRootUrl());
        assertTrue(idleUntil(() -> shadowOf(main).getReloadInvocations() == 1));

        // URLs on orderBaseUrl open OrderMainActivity, with the URL passed under main_url.
        String orderUrl = order("order_detail") + "&o=1";
        bridge(main, "goUrl", orderUrl);
        assertOpened(a, OrderMainActivity.class, MainTabActivity.REQUEST_ORDER_MAIN, "main_url", orderUrl);

        // A bare page name is resolved against webBaseUrl and the webui version, keeping its query
        // as given, with no pid or store added.
        bridge(main, "goUrl", "notice.php?n=1");
        assertInAppBrowser(a, AppConfig.webBaseUrl + "/" + AppConfig.webuiVersion + "/notice.php?n=1");
    }

    /** Job 19: login result stores the user id, registers the token and reloads the main page. */
    @Test
    public void loginResultStoresUserRegistersTokenAndReloadsMain() {
        MainTabActivity a = start();
        // Waits for the register_token.php post made at start, so that the check after login finds
        // a form to read.
        assertTrue(idleUntil(() -> server.lastForm("register_token.php") != null));

        // After login, main's URL carries pid=u77 where paperlot stood before, keeps the store
        // code, and ends with &v=1.3.3.
        a.onActivityResult(MainTabActivity.REQUEST_LOGIN, Activity.RESULT_OK, new Intent().putExtra(MainTabActivity.UID_EXTRA_KEY, "u77"));
        assertEquals("u77", PrefsStore.getUserId(app));
        assertEquals(AppConfig.webBaseUrl + "/" + AppConfig.webuiVersion + "/main.php?pid=u77&store=" + AppConfig.storeCode + "&v=1.3.3",
                a.webViews.get(0).getUrl());
        // The form is polled until gcc_id is u77, which marks the post made after login. That post
        // sends the store code as email.
        assertTrue(idleUntil(() -> "u77".equals(server.lastForm("register_token.php").get("gcc_id"))));
        Map<String, String> form = server.lastForm("register_token.php");
        assertEquals(AppConfig.storeCode, form.get("email"));
        // pushTokens holds the tokens of both posts. getToken returns the same token on every call
        // within a process, so both entries equal it.
        assertEquals(Arrays.asList(FirebaseInstanceId.getInstance().getToken(), FirebaseInstanceId.getInstance().getToken()), server.pushTokens());
    }

    /** Job 20: a newer stored aos_app_ver shows the update dialog, whose button opens the store page. */
    @Test
    public void newerVersionShowsUpdateDialogThatOpensTheStore() {
        // The dialog appears only if the stored aos_app_ver 1.3.10 compares newer than the app's
        // own version, part by part as numbers.
        PrefsStore.savePreference(app, PrefsStore.KEY_ANDROID_VERSION, "1.3.10");
        MainTabActivity a = start();
        assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        IntentForResult store = next(a);
        assertEquals(Intent.ACTION_VIEW, store.intent.getAction());
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), store.intent.getData());
    }

    /** Rule (job 20): compareVersion is numeric per part, equal is 0, a longer version is newer. */
    @Test
    public void compareVersionComparesNumericParts() {
        // get() without setup creates the activity object without running onCreate.
        MainTabActivity a = Robolectric.buildActivity(MainTabActivity.class).get();
        String[][] cases = {{"1.3.3", "1.3.3"}, {"1.3.3.1", "1.3.3"}, {"1.3", "1.3.3"}, {"1.10.0", "1.9.9"}, {"1.3.2", "1.3.10"}};
        int[] expected = {0, 1, -1, 1, -1};
        int[] actual = new int[cases.length];
        for (int i = 0; i < cases.length; i++) actual[i] = a.compareVersion(cases[i][0], cases[i][1]);
        assertArrayEquals(expected, actual);
    }

    /** Rule (job 14 on the tab screen): resolveUrl adds lon/lat once, and only while location is on. */
    @Test
    public void resolveUrlAddsLonLatOnce() {
        MainTabActivity a = start();
        // A GpsInfo with fixed coordinates replaces the activity's own, so the values appended are
        // known in advance.
        a.gpsInfo = new GpsInfo(a);
        a.gpsInfo.longitude = 127.5;
        a.gpsInfo.latitude = 37.25;
        String notice = web("notice");
        ShadowLocationManager location = shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE));
        // With both the GPS and network providers off, the URL comes back unchanged. Turning on
        // GPS alone is then enough for lon and lat to be added.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals(notice, a.resolveUrl(notice));
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        String withLonLat = notice + "&lon=127.5&lat=37.25";
        assertEquals(withLonLat, a.resolveUrl(notice));
        // A URL that already has lon and lat comes back as is, not with a second pair.
        assertEquals(withLonLat, a.resolveUrl(withLonLat));
        // A URL with no query gets ? as the separator before lon instead of &.
        assertEquals(AppConfig.webBaseUrl + "/?lon=127.5&lat=37.25", a.resolveUrl(AppConfig.webBaseUrl + "/"));
    }

    /** Rule (jobs 2, 10): results of the in-app browser and the store select screen. */
    @Test
    public void externalWebAndStoreSelectResults() {
        MainTabActivity a = start();
        a.bottomNavigationView.setSelectedItemId(4);
        // A plain OK from the in-app browser reloads the current tab (4) and main (0), once each.
        a.onActivityResult(MainTabActivity.REQUEST_EXTERNAL_WEB, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(a.webViews.get(4)).getReloadInvocations());
        assertEquals(1, shadowOf(a.webViews.get(0)).getReloadInvocations());

        String link = web("event") + "&e=2";
        // returnResultCode with a URL opens that URL in a new in-app browser.
        a.onActivityResult(MainTabActivity.REQUEST_EXTERNAL_WEB, ExternalWebViewActivity.returnResultCode,
                new Intent().putExtra(MainActivity.URL_EXTRA_KEY, link));
        assertInAppBrowser(a, link);

        String branch = web("main") + "&branch=12";
        // A store select OK with no data must not throw. One with a branch URL switches to main
        // and loads that URL there.
        a.onActivityResult(MainTabActivity.REQUEST_STORE_SELECT, Activity.RESULT_OK, null);
        a.onActivityResult(MainTabActivity.REQUEST_STORE_SELECT, Activity.RESULT_OK,
                new Intent().putExtra(MainTabActivity.SELECT_BRANCH_URL_KEY, branch));
        assertEquals(0, a.pager.getCurrentItem());
        assertEquals(branch, a.webViews.get(0).getUrl());
    }

    /** Jobs 11 and 12 on the tab screen: the payment page's and the card app's results reach the current tab's page. */
    @Test
    public void paymentResultsReachTheCurrentTab() throws Exception {
        // The card app is installed first so that the payment bridge call has an app to launch.
        OrderScreenTest.installCardApp(app);
        MainTabActivity a = start();
        a.bottomNavigationView.setSelectedItemId(4);
        WaldWebView tab = a.webViews.get(4);

        // A pay_request link opened from a new window on tab 4 starts PayWebViewActivity. Its
        // key_pay_result value is passed, quoted, to pay_result in the tab's page.
        assertTrue(SubPageTest.link(SubPageTest.newWindow(tab).getWebView(), web("pay_request")));
        IntentForResult pay = next(a);
        assertEquals(PayWebViewActivity.class.getName(), pay.intent.getComponent().getClassName());
        shadowOf(a).receiveResult(pay.intent, Activity.RESULT_OK, new Intent().putExtra("key_pay_result", "ok"));
        assertEquals("javascript:pay_result('ok')", tab.getUrl());

        // The argument is split on |. Its first field, ID1, returns as order_payment's first
        // argument, and the card app's OTC extra becomes the second. The card app is reached
        // through an intent whose URI has the niceappcard scheme.
        bridge(tab, "payment", "ID1|P01|PID9|MCD9|VAN9|1000");
        IntentForResult cardApp = next(a);
        assertEquals("niceappcard", cardApp.intent.getData().getScheme());
        shadowOf(a).receiveResult(cardApp.intent, Activity.RESULT_OK, new Intent().putExtra("resultMsg", "success").putExtra("OTC", "OTC-5"));
        assertTrue(idleUntil(() -> "javascript:order_payment('ID1', 'OTC-5')".equals(tab.getUrl())));
    }

    /** Job 16 on the tab screen: the camera photo reaches the page, not the access page's result. */
    @Test
    public void photoChooserResultReachesThePage() {
        MainTabActivity a = start();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A one-element array holds the chooser's result, because the lambda cannot assign to a
        // local variable.
        Object[] got = {null};
        // With camera and storage granted, this chooser request starts ACTION_IMAGE_CAPTURE.
        shadowOf(a.currentWebView).getWebChromeClient().onShowFileChooser(a.currentWebView, value -> got[0] = value, params(true));

        IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera result carries no data, yet the page must get cameraImageUri. Main must still
        // show an http page, not a javascript: call such as hideAccess.
        a.onActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {a.cameraImageUri}, (Uri[]) got[0]);
        assertTrue(a.webViews.get(0).getUrl().startsWith("http"));
    }
}
