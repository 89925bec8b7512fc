/*
 * Runs the tabbed main screen: a bottom navigation bar drives a pager whose pages each hold a
 * WaldWebView, with a side menu and a side alert panel over them. onCreate sets up the ndk URL
 * builder, and applyNavTheme later runs setupTabs and handleIntent on the UI thread. Web pages
 * call back through the WebViewCallback methods, which either select a tab, load into the current
 * one, or start another activity. onActivityResult sends results back into the top web view as
 * javascript: URLs. currentView, currentWebView and currentIndex describe the selected tab, and
 * most methods read them.
 */
package co.kr.tordeno.megacoffee;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import app.config.AppConfig;
import app.login.KakaoSessionCallback;
import app.push.PushRegistrar;
import app.util.NiceCardPayment;
import app.util.PrefsStore;
import app.util.ShakeDetector;
import app.util.TextDateUtils;

import co.kr.tordeno.megacoffee.CustomView.CustomViewPager;
import co.kr.tordeno.megacoffee.Webview.WaldWebView;
import co.kr.tordeno.megacoffee.push.MessagingService;
import co.kr.tordeno.megacoffee.util.GpsInfo;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.kakao.usermgmt.LoginButton;
import com.mimerex.stamp.WaldNDK;
import com.mimerex.stamp.util.ServerUtil;

import com.kakao.auth.Session;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.kakao.usermgmt.callback.UnLinkResponseCallback;
import com.kakao.usermgmt.response.model.UserProfile;
import com.kakao.util.exception.KakaoException;
import com.kakao.util.helper.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives web view, Kakao session and push callbacks; MessagingService is pointed at this
 * instance only between onResume and onPause.
 */
public class MainTabActivity extends AppCompatActivity implements WaldWebView.WebViewCallback, KakaoSessionCallback.SessionListener, MessagingService.MessagingCallback {

    /**
     * Request codes for startActivityForResult, matched by the if-chain in onActivityResult; a
     * code equal to an AppConfig or NiceCardPayment code would be handled by whichever branch is
     * tested first.
     */
    public static int REQUEST_LOGIN = 101;
    public static int REQUEST_STORE_SELECT = 104;
    public static int REQUEST_EXTERNAL_WEB = 105;
    public static int REQUEST_ORDER_MAIN = 106;
    public static int REQUEST_ACCESS = 107;
    public static int REQUEST_VIDEO = 108;
    public static int REQUEST_POPUP = 109;
    /**
     * Extra keys read from result intents: the login result carries the new user id, and the
     * store-select result carries the URL that goToMain loads.
     */
    public static String UID_EXTRA_KEY = "get_uid";
    public static String SELECT_BRANCH_URL_KEY = "key_select_branch_url";

    /**
     * These fields are filled by ButterKnife.bind in onCreate and are null before that call.
     */
    @BindView(R.id.sideMenuLayout)
    public RelativeLayout sideMenuLayout;
    @BindView(R.id.sideAlertLayout)
    public RelativeLayout sideAlertLayout;
    @BindView(R.id.sideMenuWebView)
    public WaldWebView sideMenuWebView;
    @BindView(R.id.sideAlertWebView)
    public WaldWebView sideAlertWebView;
    @BindView(R.id.bottomNavigationView)
    public BottomNavigationView bottomNavigationView;
    @BindView(R.id.pager)
    public CustomViewPager pager;
    @BindView(R.id.blowView)
    public View blowView;
    @BindView(R.id.alertBlowView)
    public View alertBlowView;
    @BindView(R.id.notOnlineImageView)
    public RelativeLayout notOnlineImageView;
    @BindView(R.id.animationLayout)
    public RelativeLayout animationLayout;
    @BindView(R.id.megaLogoImageView)
    public ImageView megaLogoImageView;

    /**
     * Pager position of the selected tab. The navigation listener compares it with the tapped menu
     * item id, so menu ids must equal pager positions.
     */
    public int currentIndex;

    /**
     * Builds every server URL. onCreate sets its base URLs, folder and API path before setupTabs
     * or any open* method builds a URL with it.
     */
    public WaldNDK ndk = new WaldNDK();
    public KakaoSessionCallback kakaoHelper;
    public LayoutInflater inflater;
    /**
     * Parallel lists indexed by pager position: views[i] is the inflated page and webViews[i] its
     * web view. Each page's tag holds an ArrayList of child views stacked over it, newest last.
     */
    public ArrayList<View> views = new ArrayList<>();
    public ArrayList<WaldWebView> webViews = new ArrayList<>();
    public View currentView;
    public WaldWebView currentWebView;
    /**
     * Created lazily, only once location is allowed (in onResume, onRequestPermissionsResult or
     * requestLocation). While it is null, no lon and lat parameters are added to URLs.
     */
    public GpsInfo gpsInfo = null;
    /**
     * tabUrls holds each tab's page name without ".php", for example "main". openOtherUrl,
     * openExternalApp, handleAction and goToMain look tabs up by this key, so its order must match
     * the pager positions.
     */
    public ArrayList<String> tabUrls = new ArrayList<>();
    public ArrayList<String> tabTitles = new ArrayList<>();
    public ArrayList<Boolean> tabTitleBarFlags = new ArrayList<>();
    /**
     * Non-null from the moment the update dialog is built until OK is pressed. checkAppVersion
     * returns early while it is set, so onResume never stacks a second dialog.
     */
    public AlertDialog.Builder updateDialog = null;
    /**
     * Default tab set parsed by setupTabs. num orders the entries and 0 hides one. url names the
     * page and its tab_<name> drawable. A titlebar value above 0 shows the page's own title bar.
     */
    public String tabsJson = "[{\"num\":\"1\",\"title\":\"메인\",\"url\":\"main.php\",\"titlebar\":\"0\"},{\"num\":\"2\",\"title\":\"메가선불카드\",\"url\":\"prepaid_index.php\",\"titlebar\":\"0\"},{\"num\":\"3\",\"title\":\"메가오더\",\"url\":\"order_store_list.php\",\"titlebar\":\"0\"},{\"num\":\"4\",\"title\":\"선물하기\",\"url\":\"gift_index.php\",\"titlebar\":\"0\"},{\"num\":\"5\",\"title\":\"더보기\",\"url\":\"more.php\",\"titlebar\":\"0\"}]";
    /**
     * Bound to the main looper and used to run callbacks on the UI thread.
     */
    public Handler handler;
    public String userId;
    /**
     * Listens only between onResume and onPause; a shake calls showBarcodeScanner.
     */
    public ShakeDetector shakeDetector;
    public Vibrator vibrator;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // ButterKnife.bind must run right after setContentView, because every bound field used
        // below is null before it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_main);
        ButterKnife.bind(this);

        // When no id is stored, "paperlot" is used instead, so the URL builders always get a
        // non-empty id.
        userId = PrefsStore.getUserId(this);
        if (userId == null || userId.length() == 0)
            userId = "paperlot";

        // The ndk must be configured here, before applyNavTheme, because setupTabs in that path
        // builds every tab URL from it.
        ndk.setTitleUrl(AppConfig.webBaseUrl);
        ndk.setOrderTitleUrl(AppConfig.orderBaseUrl);
        ndk.setFolderName(AppConfig.webuiVersion);
        ndk.setVersion(AppConfig.apiPath);

        // Only starts a thread that posts the theming, setupTabs and handleIntent to the UI
        // thread. They therefore run after onCreate returns, once inflater and the side web views
        // below are set up.
        applyNavTheme();

        inflater = LayoutInflater.from(this);
        handler = new Handler(MainTabActivity.this.getMainLooper());

        // The notification channel is created before push registration, so pushes that arrive
        // early have a channel to post to.
        PushRegistrar.createPushChannel(this);

        // Only join type "1" registers the Kakao session callback. clearCallbacks runs first, so
        // this activity's callback is the only one registered.
        String kakao = PrefsStore.getPreference(this, PrefsStore.KEY_JOIN_TYPE);
        if (kakao.equalsIgnoreCase("1")) {
            Log.d("test", "소셜 로그인");

            kakaoHelper = new KakaoSessionCallback();
            kakaoHelper.setListener(this);

            Session.getCurrentSession().clearCallbacks();
            Session.getCurrentSession().addCallback(kakaoHelper);
        }

        // A shake opens the barcode screen through showBarcodeScanner, which then stops detection
        // until the next onResume.
        shakeDetector = new ShakeDetector(this);
        shakeDetector.setListener(new ShakeDetector.OnShakeListener() {
            @Override
            public void onShake() {
                showBarcodeScanner();
            }
        });

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // An IOException during token registration is only printed, and startup continues.
        try {
            PushRegistrar.registerPushToken(this, new ServerUtil.ResultInterface() {
                @Override
                public void callbackResult(String str) {
                    Log.d("test", "result : " + str);
                }
            }, userId);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Shows the splash overlay. onMainPageLoaded plays its exit animation once the main page
        // reports it has loaded, and that animation leads on to checkRedirect.
        animationLayout.setVisibility(View.VISIBLE);
        setStatusBar(getResources().getColor(R.color.splash_back));

        // The side menu keeps the built URL as its root, so its root-path comparisons match this
        // first page.
        String side_menu = ndk.getUrlFromUrl("side_menu.php?pid=", AppConfig.storeCode, userId);
        sideMenuWebView.setRootUrl(side_menu);
        sideMenuWebView.loadUrl(side_menu);
        sideMenuWebView.setCallback(this, false);
        String side_alert = ndk.getUrlFromUrl("side_alert.php?pid=", AppConfig.storeCode, userId);
        // On a fresh create gpsInfo has not been made yet (onResume does that), so the alert URL
        // normally starts without coordinates.
        if (gpsInfo != null) {
            side_alert = side_alert + "&lon=" + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude();
        }
        sideAlertWebView.loadUrl(side_alert);
        sideAlertWebView.setRootUrl(side_alert);
        sideAlertWebView.setCallback(this, false);
    }

    /**
     * Decides what follows the splash. If the stored no-video date equals today, it goes straight
     * to checkAccess. Otherwise a non-empty video value opens VideoActivity, whose REQUEST_VIDEO
     * result then calls checkAccess. Example: KEY_NONE_VIDEO equal to todayDate() skips the video
     * even when KEY_VIDEO is set.
     */
    public final void checkRedirect() {
        String video = PrefsStore.getPreference(this, PrefsStore.KEY_VIDEO);
        String none_video = PrefsStore.getPreference(this, PrefsStore.KEY_NONE_VIDEO);
        if (none_video != null && none_video.equalsIgnoreCase(TextDateUtils.todayDate())) {
            checkAccess();
        } else {
            if (video != null && !video.isEmpty()) {
                Intent accessIntent = new Intent(getApplicationContext(), VideoActivity.class);
                startActivityForResult(accessIntent, REQUEST_VIDEO);
                overridePendingTransition(R.anim.slide_in_down_to_up, R.anim.hold);
            } else {
                checkAccess();
            }
        }
    }

    /**
     * Acts only on API 23+ and only while fine location is not granted. When a rationale is due it
     * shows an explanatory dialog first; otherwise it asks at once. Both paths use request code
     * 200, which onRequestPermissionsResult checks.
     */
    public final void requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    new AlertDialog.Builder(this)
                            .setTitle("위치 정보 권한")
                            .setMessage("모바일 주문 시 위치정보가 필요합니다. 위치정보 권한을 허용하시겠습니까?")
                            .setPositiveButton(getString(android.R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ActivityCompat.requestPermissions(MainTabActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                                    Manifest.permission.ACCESS_COARSE_LOCATION}, 200);
                                        }
                                    }).create().show();
                } else
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION}, 200);
            }
        }
    }

    /**
     * Acts only on code 200 and only when the first listed permission, fine location, was granted.
     * Code 201, used by the contacts and file-chooser requests, is not handled here, so those
     * pages must call again after a grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 200 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d("test", "LOCATION Permission always deny");

            // The current fix is refreshed before the tab URLs below are rebuilt with it.
            if (gpsInfo == null)
                gpsInfo = new GpsInfo(this);
            gpsInfo.updateLocation();

            // Re-roots and reloads every tab with coordinates attached. resolveUrl skips URLs that
            // already contain lon=, so repeated grants do not append the parameters twice. The
            // side menu and side alert views are not in this list.
            for (WaldWebView wwv : webViews) {
                String rootUrl = wwv.getRootUrl();
                String rootUrlWithLocation = resolveUrl(rootUrl);
                wwv.setRootUrl(rootUrlWithLocation);
                wwv.loadUrl(rootUrlWithLocation);
            }
        }
    }

    /**
     * Routes the launching intent. A VIEW intent with data becomes an in-app or external URL;
     * otherwise notification extras choose a page. It runs after setupTabs, because openOtherUrl
     * needs tabUrls and currentWebView.
     */
    public final void handleIntent() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String action = intent.getAction();
        Uri data = intent.getData();

        Log.e("test", "action : " + ((action == null) ? "null" : action) + " : " + ((data != null) ? data.toString() : "null"));

        if (action == Intent.ACTION_VIEW && data != null) {
            Log.e("test", "link : " + data.getQueryParameter("notice") + " : " + data.getQuery() + " : " + data.getAuthority());

            // resolveLink rewrites links on known hosts into app URLs. isAppHostUrl then keeps the
            // result inside the app only when its host equals a configured base host.
            String url = resolveLink(data.toString());
            if (!isAppHostUrl(url))
                openExternalUrl(url);
            else
                openOtherUrl(url);
        } else if (extras != null) {
            // Launches from a notification hide the splash at once, so onMainPageLoaded does not
            // play the exit animation and checkRedirect is not reached for them.
            animationLayout.setVisibility(View.GONE);

            if (extras.containsKey("NotificationLink")) {
                String link = extras.getString("NotificationLink");
                if (link != null) {
                    Log.d("test", "link : " + link);

                    // NOTICE and COUPON return here, so the NotificationAction and
                    // NotificationTitle extras are ignored for them. The notice_id, event_id and
                    // generic branches fall through and are checked against those extras too.
                    if (link.equalsIgnoreCase("NOTICE")) {
                        Log.d("test", "link : notice");
                        openNotice();
                        return;
                    } else if (link.equalsIgnoreCase("COUPON")) {
                        Log.d("test", "link : coupon");
                        openCoupon();
                        return;
                    } else if (link.contains("notice_id=")) {
                        // The link holds query parameters such as "notice_id=…", so it is joined
                        // to the built page URL with "&".
                        String url = ndk.getUrlFromUrl("notice_view.php" + "?pid=", AppConfig.storeCode, userId);
                        url = url + "&" + link;
                        openOtherUrl(url);
                    } else if (link.contains("event_id=")) {
                        String url = ndk.getUrlFromUrl("event_view.php" + "?pid=", AppConfig.storeCode, userId);
                        url = url + "&" + link;
                        openOtherUrl(url);
                    } else {
                        String url = resolveLink(link);
                        if (!isAppHostUrl(url))
                            openExternalUrl(url);
                        else
                            openOtherUrl(url);
                    }
                }
            }
            // NotificationAction takes precedence, and NotificationTitle is only examined when no
            // action extra is present.
            if (extras.containsKey("NotificationAction")) {
                String action_link = extras.getString("NotificationAction");
                Log.d("test", "action : " + action_link);

                handleAction(action_link);
            } else if (extras.containsKey("NotificationTitle")) {
                String action_title = extras.getString("NotificationTitle");
                Log.d("test", "action : " + action_title);

                // The title text picks the page: a leading "[" opens order history; a title with
                // both the Korean words for stamp and earn opens the stamp card; one with both
                // gift and arrive opens the gift box. Any other title opens nothing.
                if (action_title.startsWith("[")) {
                    openOrderList();
                } else if (action_title.contains("스탬프") && action_title.contains("적립")) {
                    openStampCard();
                } else if (action_title.contains("선물") && action_title.contains("도착")) {
                    openGiftBox();
                }
            }
        }
    }

    /**
     * True when the URL's host equals the host of the web, API or order base URL.
     */
    private static boolean isAppHostUrl(String url) {
        return hasBaseHost(url, AppConfig.webBaseUrl)
                || hasBaseHost(url, AppConfig.apiBaseUrl)
                || hasBaseHost(url, AppConfig.orderBaseUrl);
    }

    /**
     * Compares authorities only. The URL must be http or https and must have an authority. The
     * base is reduced to its host by dropping any scheme prefix and everything from the first
     * slash on. A null or empty base never matches.
     */
    private static boolean hasBaseHost(String url, String base) {
        if (url == null || base == null || base.length() == 0)
            return false;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String authority = uri.getAuthority();
        if (authority == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)))
            return false;
        int schemeEnd = base.indexOf("://");
        if (schemeEnd >= 0)
            base = base.substring(schemeEnd + 3);
        int slash = base.indexOf('/');
        if (slash >= 0)
            base = base.substring(0, slash);
        return base.length() > 0 && authority.equalsIgnoreCase(base);
    }

    /**
     * A session error is only logged, and no dialog or retry follows.
     */
    @Override
    public void onSessionError(final KakaoException errorResult) {
        Log.d("test", "loginFailKaKao");
    }


    /**
     * A successful Kakao profile lookup goes straight on to unlinking the account through
     * onMemberUnlink("kakao").
     */
    @Override
    public void onUserInfo(UserProfile result) {
        onMemberUnlink("kakao");
    }

    @Override
    public void showPermissionDialog() {
        requestLocationPermission();
    }

    /**
     * Returns a new array ordered by each entry's "num" compared as strings, so "10" sorts before
     * "2". Collections.sort is stable, so equal nums keep their input order. An entry with no num
     * is logged and compares equal to every other entry.
     */
    public static JSONArray sortTabsByNum(JSONArray jaTabs) throws JSONException {
        List<JSONObject> jsonValues = new ArrayList<JSONObject>();
        for (int i = 0; i < jaTabs.length(); i++) {
            jsonValues.add(jaTabs.getJSONObject(i));
        }
        Collections.sort(jsonValues, new Comparator<JSONObject>() {
            private static final String KEY_NAME = "num";

            @Override
            public int compare(JSONObject a, JSONObject b) {
                try {
                    String valA = a.getString(KEY_NAME);
                    String valB = b.getString(KEY_NAME);
                    return valA.compareTo(valB);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return 0;
                }
            }
        });

        return new JSONArray(jsonValues);
    }

    /**
     * Builds one pager page and one menu item for each visible tab. JSON errors are only printed,
     * which leaves whatever tabs were built before the error.
     */
    public final void setupTabs() {
        try {
            Menu menu = bottomNavigationView.getMenu();

            JSONObject jTab = null;
            JSONArray jaTabs = sortTabsByNum(new JSONArray(tabsJson));
            // hideCount shifts menu ids so they equal pager positions. Example: nums "0","1","2"
            // sort with "0" first, which is skipped, so the entries at indexes 1 and 2 get ids 0
            // and 1.
            int hideCount = 0;
            for (int i = 0, size = jaTabs.length(); i < size; i++) {
                jTab = (JSONObject) jaTabs.get(i);
                // getInt also accepts numeric strings such as "1", which is the form tabsJson
                // uses.
                if (jTab.getInt("num") == 0) {
                    hideCount++;
                    continue;
                }

                String url = jTab.getString("url");
                // "main.php" becomes "main". This string is the tab key in tabUrls and the web
                // view's tag.
                String tag = url.replace(".php", "");
                String title = jTab.getString("title");
                // Resolved later with getIdentifier, which gives 0 when no drawable named
                // tab_<page> exists.
                String icon_title = "tab_" + url.replace(".php", "");
                tabTitles.add(title);

                boolean is_show = false;
                if (jTab.getInt("titlebar") > 0)
                    is_show = true;
                tabTitleBarFlags.add(is_show);

                // Pages and menu items are added only when userId is not "-1" (compared ignoring
                // case), while tabTitles and tabTitleBarFlags above are filled for every visible
                // entry.
                if (userId != null && !userId.equalsIgnoreCase("-1")) {
                    View view = inflater.inflate(R.layout.fragment_webview, null);
                    // Every page starts with an empty child-view stack. getTopWebView,
                    // closeCurrentView, onPageSelected and the Back handling all read this tag.
                    view.setTag(new ArrayList<>());
                    views.add(view);
                    WaldWebView wwv = view.findViewById(R.id.fragmentWebView);
                    wwv.setTag(tag);
                    webViews.add(wwv);

                    wwv.setCallback(this, false);
                    // All tabs share the single offline image view.
                    wwv.setErrorImageView(notOnlineImageView);

                    tabUrls.add(tag);

                    RelativeLayout tabTitleBar = view.findViewById(R.id.topView);
                    TextView titleText = view.findViewById(R.id.titleTextView);
                    if (is_show) {
                        tabTitleBar.setVisibility(View.VISIBLE);
                        titleText.setText(title);
                        // The stored colors must be strings Color.parseColor accepts, such as
                        // "#RRGGBB"; otherwise it throws IllegalArgumentException.
                        tabTitleBar.setBackgroundColor(Color.parseColor(PrefsStore.getPreference(getApplicationContext(), PrefsStore.KEY_MAIN_COLOR)));
                        titleText.setTextColor(Color.parseColor(PrefsStore.getPreference(getApplicationContext(), PrefsStore.KEY_HEADER_COLOR)));
                    } else {
                        tabTitleBar.setVisibility(View.GONE);
                    }

                    Log.d("test", "icon _title : " + icon_title);
                    int icon_id = getResources().getIdentifier(icon_title, "drawable", getPackageName());

                    MenuItem menuItem;
                    // Only the main tab loads now. Order, prepaid and gift tabs get a root URL on
                    // the order host, and the other tabs get a root URL with a v= parameter.
                    if (url.contains("main.php")) {

                        String loadUrl = ndk.getMainURL(AppConfig.storeCode, userId, "1.3.3");
                        if (gpsInfo != null)
                            loadUrl = loadUrl + "&lon=" + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude();

                        Log.e("test", "attachLonLat : " + loadUrl);

                        // The pages below only set a root URL; they stay blank until
                        // onPageSelected finds getUrl() null and loads that root.
                        wwv.loadUrl(loadUrl);
                        wwv.setRootUrl(loadUrl);

                        menuItem = menu.add(0, i - hideCount, 0, title);
                    } else if (url.contains("order_store_list.php") || url.contains("prepaid_index.php") || url.contains("gift_index.php")) {

                        String loadUrl = ndk.getUrlFromUrl(url + "?pid=", AppConfig.storeCode, userId);
                        if (gpsInfo != null)
                            loadUrl = loadUrl + "&lon=" + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude();

                        // These pages are served from the order host, so the web base prefix is
                        // replaced with the order base.
                        loadUrl = loadUrl.replace(AppConfig.webBaseUrl, AppConfig.orderBaseUrl);

                        Log.e("test", "attachLonLat : " + loadUrl);

                        wwv.setRootUrl(loadUrl);

                        menuItem = menu.add(0, i - hideCount, 0, title);
                    } else {
                        String loadUrl = ndk.getUrlFromUrl(url + "?pid=", AppConfig.storeCode, userId);
                        if (gpsInfo != null)
                            loadUrl = loadUrl + "&lon=" + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude();
                        // Only these remaining tabs carry the hard-coded "1.3.3" as v=.
                        loadUrl = loadUrl + "&v=" + "1.3.3";
                        Log.e("test", "attachLonLat : " + loadUrl);
                        wwv.setRootUrl(loadUrl);

                        menuItem = menu.add(0, i - hideCount, 0, title);
                    }
                    menuItem.setIcon(icon_id);

                }
            }

            // The adapter hands out the prebuilt views, so its count is the number of pages
            // created above.
            TabPagerAdapter adapter = new TabPagerAdapter(views.size());
            pager.setAdapter(adapter);
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    // The current-tab fields are updated first, because the reload logic below and
                    // every callback go through them.
                    currentWebView = webViews.get(position);
                    currentView = views.get(position);
                    currentIndex = position;

                    // The newest stacked child of the page is asked to lay out again, together
                    // with the tab's web view, because it may have been detached while the page
                    // was off screen.
                    ArrayList childViews = (ArrayList) currentView.getTag();
                    if (childViews != null && childViews.size() > 0) {
                        View lastView = (View) childViews.get(childViews.size() - 1);
                        lastView.requestLayout();
                    }

                    currentWebView.requestLayout();
                    currentView.requestLayout();

                    // Returning to a tab reloads it in three cases. A URL with coupon_issue=1 or
                    // card_issue=1 is reloaded with that flag set to 0, so the issue step does not
                    // repeat. A URL containing link_item goes back to the root. A page that never
                    // loaded (null URL) loads its root.
                    String uri = currentWebView.getUrl();
                    if (uri != null) {
                        if (uri.contains("coupon_issue=1") || uri.contains("card_issue=1")) {
                            uri = uri.replace("coupon_issue=1", "coupon_issue=0").replace("card_issue=1", "card_issue=0");
                            currentWebView.loadUrl(uri);
                        } else if (currentWebView.getUrl().contains("link_item")) {
                            currentWebView.loadUrl(currentWebView.getRootUrl());
                        }
                    } else {
                        currentWebView.loadUrl(currentWebView.getRootUrl());
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int position) {
                }
            });
            // Swiping is turned off, so tabs change only through the bottom bar or setCurrentItem
            // calls.
            pager.setPagingEnabled(false);
            // Returning true marks the tapped item as selected; returning false keeps the previous
            // selection, as the certification check below does.
            bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    int index = item.getItemId();

                    // Tapping the tab that is already selected reloads it instead of switching.
                    if (index == currentIndex) {
                        currentWebView.reload();
                    } else {
                        String url = tabUrls.get(index);
                        // Prepaid and gift tabs are gated on certification. The checkplus page
                        // opens only when KEY_CERT is empty or "null" and the tab's own flag is
                        // empty or "true". In every other case the tab is shown with a white
                        // status bar.
                        if (url.contains("prepaid_index") || url.contains("gift_index")) {
                            String cert = PrefsStore.getPreference(getApplicationContext(), PrefsStore.KEY_CERT);
                            String from = "";
                            String cert_prepaid = "";
                            if (url.contains("prepaid_index")) {
                                from = "prepaid_index";
                                cert_prepaid = PrefsStore.getPreference(getApplicationContext(), PrefsStore.KEY_CERT_CARD);
                            } else if (url.contains("gift_index")) {
                                from = "gift_index";
                                cert_prepaid = PrefsStore.getPreference(getApplicationContext(), PrefsStore.KEY_CERT_GIFT);
                            }

                            // Example: KEY_CERT "null" with KEY_CERT_CARD "false" still shows the
                            // prepaid tab. With KEY_CERT_CARD "true" it opens checkplus_home with
                            // from=prepaid_index.
                            if (cert == null || cert.length() <= 0 || cert.equalsIgnoreCase("null")) {
                                if (cert_prepaid == null || cert_prepaid.length() <= 0 || cert_prepaid.equalsIgnoreCase("true")) {
                                    String url_checkplus = ndk.getUrlFromUrl("checkplus_home.php" + "?pid=", AppConfig.storeCode, userId);
                                    url_checkplus = url_checkplus + "&from=" + from;

                                    Log.e("test", "set_url : " + url_checkplus);

                                    openOtherUrl(url_checkplus);
                                    return false;
                                } else {
                                    pager.setCurrentItem(index, false);
                                    setStatusBar(Color.WHITE);
                                    return true;
                                }
                            } else {
                                pager.setCurrentItem(index, false);
                                setStatusBar(Color.WHITE);
                                return true;
                            }
                        }

                        // Tab 0 keeps the splash colour behind the status bar, and every other tab
                        // uses white.
                        if (index == 0)
                            setStatusBar(getResources().getColor(R.color.splash_back));
                        else
                            setStatusBar(Color.WHITE);

                        pager.setCurrentItem(index, false);
                    }
                    return true;
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Defaults the current tab to the first page. This runs even when JSON parsing failed, and
        // it needs at least one page, because get(0) on an empty list throws.
        currentWebView = webViews.get(0);
        currentView = views.get(0);
        currentIndex = 0;

    }

    /**
     * Serves the prebuilt views list. Pages are never inflated again: destroyItem only detaches a
     * view and instantiateItem re-attaches the same one, so each web view keeps its state.
     */
    public class TabPagerAdapter extends PagerAdapter {

        public int count;

        public TabPagerAdapter(int count) {
            this.count = count;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Pages are their own keys, so the object returned by instantiateItem is the view
            // itself.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position));

            return views.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view is only removed from the container, so its web view and child stack survive
            // for the next instantiateItem.
            container.removeView(views.get(position));
        }
    }

    /**
     * Stops the location updates and shake detection while the activity is not visible.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (gpsInfo != null)
            gpsInfo.stopUsingGps();

        shakeDetector.stopListening();
        // After this, MessagingService no longer calls this activity until onResume sets it again.
        MessagingService.setCallback(null);
    }

    /**
     * Restarts shake detection, refreshes the location fix when it is allowed, and checks for an
     * app update.
     */
    @Override
    public void onResume() {
        super.onResume();

        shakeDetector.startListening();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                if (gpsInfo == null)
                    gpsInfo = new GpsInfo(MainTabActivity.this);
                gpsInfo.updateLocation();
            }
        } else {
            // Before API 23 permissions are granted at install time, so GpsInfo is created without
            // a runtime check.
            if (gpsInfo == null)
                gpsInfo = new GpsInfo(MainTabActivity.this);
            gpsInfo.updateLocation();
        }

        // Runs on every resume. The updateDialog guard prevents duplicate dialogs.
        checkAppVersion();

        MessagingService.setCallback(this);
    }

    /**
     * Reloads the current tab only when ServerUtil reports a network connection; offline taps do
     * nothing.
     */
    public void clickRefrsh(View view) {
        if (ServerUtil.isOnline(getApplicationContext())) {
            currentWebView.reload();
        }
    }

    /**
     * The side menu is checked first, so only one panel closes per tap.
     */
    public void clickCloseSideMenu(View view) {
        if (sideMenuLayout.getVisibility() == View.VISIBLE) {
            hideSideMenuAnimated(null);
        } else if (sideAlertLayout.getVisibility() == View.VISIBLE) {
            hideSideAlertAnimated(null);
        }
    }

    /**
     * Opens the URL only after the visible side panel has finished closing, through the callback
     * given to the hide animation. If neither panel is visible, nothing opens.
     */
    @Override
    public void onSideMenuClicked(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.AnimationEndCallback open = new MainActivity.AnimationEndCallback() {
                    @Override
                    public void onDone() {
                        openOtherUrl(url);
                    }
                };
                if (sideMenuLayout.getVisibility() == View.VISIBLE) {
                    hideSideMenuAnimated(open);
                } else if (sideAlertLayout.getVisibility() == View.VISIBLE) {
                    hideSideAlertAnimated(open);
                }
            }
        });
    }

    /**
     * Coupon book page for this store and user, routed through openOtherUrl.
     */
    public void openCoupon() {
        String url = "coupon_book.php?pid=";
        String loadUrl = ndk.getUrlFromUrl(url, AppConfig.storeCode, userId);
        openOtherUrl(loadUrl);
    }

    /**
     * The gift box lives on the order host. openOtherUrl maps its gift_box page onto tab 3.
     */
    public void openGiftBox() {
        String url = "gift_box.php?pid=";
        String loadUrl = ndk.getUrlFromUrl(url, AppConfig.storeCode, userId);
        loadUrl = loadUrl.replace(AppConfig.webBaseUrl, AppConfig.orderBaseUrl);
        openOtherUrl(loadUrl);
    }

    /**
     * The order list URL is moved to the order host and renamed to the order_history page.
     */
    public void openOrderList() {
        String loadUrl = ndk.getOrderListUrl(AppConfig.storeCode, userId);
        loadUrl = loadUrl.replace(AppConfig.webBaseUrl, AppConfig.orderBaseUrl).replace("order_list", "order_history");
        openOtherUrl(loadUrl);
    }

    /**
     * Adds coordinates when gpsInfo exists, even if it has no fix yet, unlike resolveUrl.
     */
    public void openNotice() {
        String loadUrl = ndk.getUrlFromUrl("notice.php?pid=", AppConfig.storeCode, userId);
        if (gpsInfo != null)
            loadUrl = loadUrl + "&lon=" + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude();
        openOtherUrl(loadUrl);
    }

    /**
     * Stamp card detail page for this store and user, routed through openOtherUrl.
     */
    public void openStampCard() {
        String url = "stamp_card_detail.php?pid=";
        String loadUrl = ndk.getUrlFromUrl(url, AppConfig.storeCode, userId);
        openOtherUrl(loadUrl);
    }

    /**
     * Maps the URL's page name onto a tab. A matching tab is reloaded if already shown and
     * otherwise selected. Other URLs open OrderMainActivity for store_detail pages and
     * ExternalWebViewActivity for everything else. Example: ".../<webuiVersion>/main.php?pid=…"
     * gives page "main", the main tab's key.
     */
    @Override
    public void openOtherUrl(String url) {
        String pagePath = extractPagePath(url);

        int pos = tabUrls.indexOf(pagePath);
        // Gift category and gift box pages belong to position 3, which is the gift tab in the
        // default tabsJson ordering.
        if (pagePath.contains("gift_category") || pagePath.contains("gift_box")) {
            pos = 3;
        }
        if (pos != -1) {
            if (pager.getCurrentItem() == pos) {
                currentWebView.reload();
            } else {
                // Selecting the item runs the navigation listener, which moves the pager and
                // updates currentWebView before the load below. A selection refused by the
                // certification check leaves currentWebView unchanged.
                bottomNavigationView.setSelectedItemId(pos);

                // URLs carrying pid= are loaded with coordinates added; anything else just reloads
                // the newly selected tab.
                if (url.contains("pid="))
                    currentWebView.loadUrl(resolveUrl(url));
                else
                    currentWebView.reload();
            }
        } else {
            if (url.contains("store_detail")) {
                Intent intent = new Intent(getApplicationContext(), OrderMainActivity.class);
                OrderMainActivity.putMainUrl(intent, resolveUrl(url));
                startActivityForResult(intent, REQUEST_ORDER_MAIN);
                overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.hold);
            } else {
                Intent intent = new Intent(getApplicationContext(), ExternalWebViewActivity.class);
                // checkplus URLs are flagged for the external view and slide up from the bottom;
                // the rest slide in from the right.
                ExternalWebViewActivity.putExternalUrlExtras(intent, url, url.contains("checkplus"));
                // store_select pages report back under REQUEST_STORE_SELECT, whose result calls
                // goToMain. Every other page uses REQUEST_EXTERNAL_WEB.
                startActivityForResult(intent, url.contains("store_select") ? REQUEST_STORE_SELECT : REQUEST_EXTERNAL_WEB);

                if (url.contains("checkplus"))
                    overridePendingTransition(R.anim.slide_in_down_to_up, R.anim.hold);
                else
                    overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.hold);
            }
        }
    }

    /**
     * Always flags the external view and slides it up. access.php results come back under
     * REQUEST_ACCESS, which asks for location and then calls hideAccess() on the main tab.
     */
    @Override
    public void openInApp(String url) {
        Intent intent = new Intent(getApplicationContext(), ExternalWebViewActivity.class);
        ExternalWebViewActivity.putExternalUrlExtras(intent, url, true);
        startActivityForResult(intent, url.contains("store_select") ? REQUEST_STORE_SELECT : url.contains("access.php") ? REQUEST_ACCESS : REQUEST_EXTERNAL_WEB);
        overridePendingTransition(R.anim.slide_in_down_to_up, R.anim.hold);
    }

    /**
     * The payment screen's result arrives under AppConfig.requestCodeCard, and onActivityResult
     * then passes it to the page's pay_result().
     */
    @Override
    public void openPaymentUrl(String url) {
        Intent intent = new Intent(getApplicationContext(), PayWebViewActivity.class);
        PayWebViewActivity.putUrlExtra(intent, url);
        startActivityForResult(intent, AppConfig.requestCodeCard);
        overridePendingTransition(R.anim.slide_in_down_to_up, R.anim.hold);
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW for it, outside this activity's result
     * flow.
     */
    @Override
    public void openExternalUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Runs on the main handler. Like openOtherUrl it tries a tab first, but loads the URL into the
     * already shown tab instead of reloading it. Non-tab URLs open OrderMainActivity.
     */
    @Override
    public void openExternalApp(String url) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String pagePath = extractPagePath(url);
                int pos = tabUrls.indexOf(pagePath);
                if (pagePath.contains("gift_category") || pagePath.contains("gift_box")) {
                    pos = 3;
                }
                if (pos != -1) {
                    if (pager.getCurrentItem() == pos)
                        currentWebView.loadUrl(resolveUrl(url));
                    else
                        bottomNavigationView.setSelectedItemId(pos);
                    return;
                }

                // Store lists and easypay PIN pages open under REQUEST_STORE_SELECT with a
                // slide-up and with the URL put by MainActivity.putMainUrl. All other pages use
                // REQUEST_ORDER_MAIN and OrderMainActivity.putMainUrl.
                if (!url.contains("order_store_list") && !url.contains("easypay_pin_confirm")) {
                    Intent intent = new Intent(getApplicationContext(), OrderMainActivity.class);
                    OrderMainActivity.putMainUrl(intent, resolveUrl(url));
                    startActivityForResult(intent, REQUEST_ORDER_MAIN);
                    overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.hold);
                } else {
                    Intent intent = new Intent(getApplicationContext(), OrderMainActivity.class);
                    MainActivity.putMainUrl(intent, resolveUrl(url));
                    startActivityForResult(intent, REQUEST_STORE_SELECT);
                    overridePendingTransition(R.anim.slide_in_down_to_up, R.anim.hold);
                }
            }
        });
    }

    /**
     * A position containing "left" opens the menu panel; anything else opens the alert panel. A
     * panel that is already visible is left alone. The thread only hands the animation back to the
     * UI thread.
     */
    @Override
    public void openSideMenu(String position) {
        Thread thread;
        if (position.contains("left")) {
            if (sideMenuLayout.getVisibility() == View.VISIBLE)
                return;
            thread = new Thread("SideMenuStart") {
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showSideMenuAnimated(null);
                        }
                    });
                }
            };
        } else {
            if (sideAlertLayout.getVisibility() == View.VISIBLE)
                return;
            thread = new Thread("SideMenuStart") {
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showSideAlertAnimated(null);
                        }
                    });
                }
            };
        }
        thread.start();
    }

    /**
     * Closes whichever panel is visible, checking the side menu first, on the UI thread.
     */
    @Override
    public void hideSideMenu() {
        Thread thread = new Thread("SideMenuStart") {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (sideMenuLayout.getVisibility() == View.VISIBLE) {
                            hideSideMenuAnimated(null);
                        } else if (sideAlertLayout.getVisibility() == View.VISIBLE) {
                            hideSideAlertAnimated(null);
                        }
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * Reloads the top web view, so a stacked child page refreshes instead of the tab's own view.
     */
    @Override
    public void refreshPage() {
        Thread thread = new Thread("SideAlertClick") {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getTopWebView().reload();
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * The Kakao logout request is not waited for. The restart below runs at once.
     */
    @Override
    public void onLogOut() {
        UserManagement.getInstance().requestLogout(new LogoutResponseCallback() {
            @Override
            public void onCompleteLogout() {
            }
        });
        // NEW_TASK with CLEAR_TASK starts FirstActivity in a fresh task and removes this activity
        // from the back stack.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MainTabActivity.this, FirstActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
    }

    /**
     * Selects the tab keyed "main" and loads url in that tab's web view directly, not through
     * currentWebView. A tab with that key must exist, because indexOf gives -1 otherwise and
     * webViews.get(-1) throws.
     */
    public final void goToMain(String url) {
        int pos = tabUrls.indexOf("main");
        bottomNavigationView.setSelectedItemId(pos);
        pager.setCurrentItem(pos, false);

        Log.d("test", "goToMain : " + url);

        WaldWebView webViewToLoad = webViews.get(pos);
        webViewToLoad.loadUrl(url);
    }

    /**
     * On API 23+ without READ_CONTACTS it only asks, either through the settings dialog or with
     * code 201, and returns. The page has to call again after access is granted.
     */
    @Override
    public void openContacts(String type) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.READ_CONTACTS)
                            != PackageManager.PERMISSION_GRANTED) {
                        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS))
                            showContactPermissionDialog();
                        else
                            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 201);
                        return;
                    }
                }

                Intent intent;
                // Type "1" picks a single phone entry. Its result is read in onActivityResult
                // under requestCodeContactPick.
                if (type.equalsIgnoreCase("1")) {
                    intent = new Intent(Intent.ACTION_PICK);
                    intent.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                    startActivityForResult(intent, AppConfig.requestCodeContactPick);
                } else {
                    // Any other type starts a custom multi-recipient picker action with a limit of
                    // 10. Its result list is handled under requestCodeContactMultiPick.
                    intent = new Intent("intent.action.INTERACTION_TOPMENU");
                    intent.putExtra("additional", "phone-multi");
                    intent.putExtra("maxRecipientCount", 10);
                    intent.putExtra("FromMMS", true);
                    startActivityForResult(intent, AppConfig.requestCodeContactMultiPick);
                }
            }
        });
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private static String escapeJsString(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Kakao session results are consumed first. Branches that set wv and url fall through to the
     * single loadUrl at the end; every other branch returns on its own. Unmatched codes go to
     * super.
     */
    @SuppressLint("Range")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Session.getCurrentSession().handleActivityResult(requestCode, resultCode, data)) {
            return;
        }

        WebView wv;
        String url;
        // After login the new id is stored, the push token is registered again for it, and the
        // main tab reloads the main URL for that user.
        if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {            // request code for login(need acitivty result).
            Bundle extra = data.getExtras();
            userId = extra.getString(UID_EXTRA_KEY);
            PrefsStore.saveUserId(this, userId);
            try {
                PushRegistrar.registerPushToken(this, new ServerUtil.ResultInterface() {
                    @Override
                    public void callbackResult(String str) {
                        Log.d("test", "result : " + str);
                    }
                }, userId);
            } catch (IOException e) {
                e.printStackTrace();
            }

            wv = webViews.get(0);
            url = ndk.getMainURL(AppConfig.storeCode, userId, "1.3.3");
        } else if (requestCode == REQUEST_ACCESS) {
            requestLocationPermission();
            wv = webViews.get(0);
            url = "javascript:hideAccess()";
        } else if (requestCode == AppConfig.requestCodeContactPick && resultCode == Activity.RESULT_OK) {
            // Reads the display name and number of the picked phone row. A missing row sends
            // nothing to the page.
            Uri contactEntry = data.getData();

            String contName;
            String contPhone;

            Cursor cursor = getContentResolver().query(contactEntry,
                    new String[]{ContactsContract.Contacts.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                contName = cursor.getString(0);
                contPhone = cursor.getString(1);
                // Both values go through escapeJsString before being placed inside the quoted
                // javascript: arguments.
                getTopWebView().loadUrl("javascript:setContacts('" + escapeJsString(contName) + "', '" + escapeJsString(contPhone) + "')");
            }
            if (cursor != null) cursor.close();
            return;
        } else if (requestCode == AppConfig.requestCodeContactMultiPick && resultCode == Activity.RESULT_OK) {
            // Each result entry is split on ";" and field 1 is taken as the phone. Phones and
            // matched names are each joined with the character code 24 as separator.
            Bundle bundle = data.getExtras();
            ArrayList<String> vResults = bundle.getStringArrayList("result");
            Log.i("test", "launchMultiplePhonePicker bundle.toString()= " + vResults.toString());

            // Example: two picked numbers give phones "p1" + char 24 + "p2".
            String delims = String.format("%c", 24);
            String names = "";
            String phones = "";
            for (String vResult : vResults) {
                String phone = splitField(vResult, 1);
                if (phones.length() == 0)
                    phones = phone;
                else
                    phones = phones + delims + phone;

                // The number is passed as a bound selection argument, and PHONE_NUMBERS_EQUAL
                // matches it against stored numbers regardless of formatting.
                String[] selectionArgs = {phone};

                Cursor cursor = getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,                   // content uri
                        null,                    // colums
                        "PHONE_NUMBERS_EQUAL(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ", ?, 0)",                   // where clause
                        selectionArgs,                    // where argumets
                        null                     // order by clause
                );
                if (cursor != null && cursor.moveToFirst()) { //연락처에서 찾음
                    if (cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER)) > 0)//연락처에 전화번호가 있으면
                    {
                        String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        Log.d("test", "displayName : " + displayName);
                        // A name is added only for a number found in the contacts with a phone, so
                        // names can hold fewer entries than phones.
                        if (names.length() == 0)
                            names = displayName;
                        else
                            names = names + delims + displayName;

                    }
                }
                cursor.close();
            }
            getTopWebView().loadUrl("javascript:setContacts('" + escapeJsString(names) + "', '" + escapeJsString(phones) + "')");
            return;
        } else if (requestCode == REQUEST_STORE_SELECT && resultCode == Activity.RESULT_OK && data != null) {
            Bundle bundle = data.getExtras();
            String url_result = bundle.getString(SELECT_BRANCH_URL_KEY);
            goToMain(url_result);
            return;
        } else if (requestCode == REQUEST_ORDER_MAIN && resultCode == Activity.RESULT_OK) {
            getTopWebView().reload();
            return;
        } else if (requestCode == REQUEST_ORDER_MAIN && resultCode == ExternalWebViewActivity.returnResultCode) {
            Bundle bundle = data.getExtras();
            url = bundle.getString(MainActivity.URL_EXTRA_KEY);
            if (url != null && url.length() > 0) {
                openOtherUrl(url);
            }
            return;
        } else if (requestCode == REQUEST_EXTERNAL_WEB && resultCode == Activity.RESULT_OK) {
            getTopWebView().reload();
            if (currentWebView != webViews.get(0))
                webViews.get(0).reload();
            return;
        } else if (requestCode == REQUEST_EXTERNAL_WEB && resultCode == ExternalWebViewActivity.returnResultCode) {
            Bundle bundle = data.getExtras();
            url = bundle.getString(MainActivity.URL_EXTRA_KEY);
            if (url != null && url.length() > 0) {
                openOtherUrl(url);
            }
            return;
        } else if (requestCode == AppConfig.requestCodeFileChooser) {
            if (resultCode == RESULT_OK) {
                if (filePathCallback == null) {
                    return;
                }

                // The camera app returns no data URI, so the photo's location is taken from
                // cameraImageUri, where showFileChooser told the camera to write it.
                if (data == null)
                    data = new Intent();
                if (data.getData() == null) {
                    data.setData(cameraImageUri);
                }

                filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                filePathCallback = null;
            } else {
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }
            }

            return;
        } else if (requestCode == AppConfig.requestCodeCard && resultCode == RESULT_OK) {
            wv = getTopWebView();
            url = "javascript:pay_result('" + data.getExtras().getString("key_pay_result") + "')";
        } else if (requestCode == NiceCardPayment.requestCode && resultCode == RESULT_OK) {
            NiceCardPayment.handleOtcResult(data, new NiceCardPayment.PaymentCallback() {
                @Override
                public void onPaymentResult(String idCode, String otc) {
                    otc = otc == null ? "" : otc;
                    getTopWebView().loadUrl("javascript:order_payment('" + idCode + "', '" + otc + "')");
                }
            });
            return;
        } else if (requestCode == REQUEST_VIDEO) {
            checkAccess();
            return;
        } else if (requestCode == REQUEST_POPUP) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                url = bundle.getString(MainActivity.URL_EXTRA_KEY);
                if (url != null && url.length() > 0) {
                    openOtherUrl(url);
                }
            }
            wv = getTopWebView();
            url = "javascript:showAccess()";
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // Shared end for the login, access, card and popup branches, which load their javascript:
        // or page URL here.
        wv.loadUrl(url);
    }

    /**
     * Returns the field at index after splitting on ";". A source with fewer fields throws
     * ArrayIndexOutOfBoundsException.
     */
    public String splitField(String source, int index) {
        String[] fields = source.split(";");
        return fields[index];
    }

    /**
     * Pops the newest child off the current tab's stack, then slides out its parent container over
     * 500 ms. When the slide ends, that container is removed and the web view now on top reloads.
     */
    @Override
    public void closeCurrentView() {
        if (currentView.getTag() != null) {
            ArrayList childViews = (ArrayList) currentView.getTag();
            if (childViews != null && childViews.size() > 0) {
                View childView = (View) childViews.get(childViews.size() - 1);
                ViewGroup grandParentView = (ViewGroup) childView.getParent();
                // The child is popped before the animation, so getTopWebView already skips it
                // while the slide runs.
                childViews.remove(childView);

                Animation animSlideOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_left_to_right);
                animSlideOut.setDuration(500);
                animSlideOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ViewGroup parentView = (ViewGroup) grandParentView.getParent();
                        parentView.removeView(grandParentView);

                        reloadCurrent();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                grandParentView.startAnimation(animSlideOut);
            }
        }
    }

    public final String resolveLink(String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        String query = uri.getQuery();

        String resolvedUrl = url;

        // Example: "...?notice_id=7" becomes notice_view.php?pid=… followed by "&notice_id=7".
        if (query != null && query.contains("notice_id=")) {
            resolvedUrl = ndk.getUrlFromUrl("notice_view.php" + "?pid=", AppConfig.storeCode, userId);
            resolvedUrl = resolvedUrl + "&" + uri.getQuery();
        } else if (query != null && query.contains("event_id=")) {
            resolvedUrl = ndk.getUrlFromUrl("event_view.php" + "?pid=", AppConfig.storeCode, userId);
            resolvedUrl = resolvedUrl + "&" + uri.getQuery();
        } else if (uri.getHost().contains("cafe-web.example")) {
            // Example: path "/<webuiVersion>/menu.php" becomes "menu.php", which is then built
            // with ?pid= for this store and user.
            path = path.replace("/" + AppConfig.webuiVersion + "/", "");
            resolvedUrl = ndk.getUrlFromUrl(path + "?pid=", AppConfig.storeCode, userId);
            if (query != null) {
                resolvedUrl = resolvedUrl + "&" + uri.getQuery();
            }
        } else if (uri.getHost().contains("cafe-shop.example")) {
            path = path.replace("/" + AppConfig.webuiVersion + "/", "");
            resolvedUrl = ndk.getUrlFromUrl(path + "?pid=", AppConfig.storeCode, userId);
            // The second host serves order pages, so the built URL is moved onto the order base.
            resolvedUrl = resolvedUrl.replace(AppConfig.webBaseUrl, AppConfig.orderBaseUrl);
            if (query != null) {
                resolvedUrl = resolvedUrl + "&" + uri.getQuery();
            }
        } else {
            resolvedUrl = resolvedUrl.replace("appscheme://", "");
            // The link gets "&enc=" with the user id Base64-encoded. NO_WRAP keeps the value on
            // one line, and the link is expected to already carry a query, because "&" is used.
            if (url.contains("partner-site.example")) {
                String encoded = Base64.encodeToString(userId.getBytes(), Base64.NO_WRAP);
                resolvedUrl = resolvedUrl + "&enc=" + encoded;
            }
        }

        Log.e("test", "url : " + resolvedUrl);

        return resolvedUrl;
    }

    /**
     * Strips the "/<webuiVersion>/" folder and ".php" from the path to get the tab-key form.
     * Example: "/<webuiVersion>/gift_index.php" gives "gift_index". A path outside that folder
     * keeps its leading slash and matches no tab.
     */
    public String extractPagePath(String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        path = path.replace("/" + AppConfig.webuiVersion + "/", "");
        path = path.replace(".php", "");
        return path;
    }

    /**
     * Interprets a notification action URI, either page by authority or tab by scheme.
     */
    public void handleAction(String action) {
        Uri uri = Uri.parse(action);
        String scheme = uri.getScheme();
        String server = uri.getAuthority();
        String query = uri.getQuery();

        Log.d("test", "action : " + action + " scheme: " + scheme + " server : " + server + " query : " + query);
        String url;
        if (server != null && server.length() > 0) {
            url = String.format("%s?pid=", server);
            url = ndk.getUrlFromUrl(url, AppConfig.storeCode, userId);
            if (query != null)
                url = url + "&" + query;

            if (gpsInfo != null) {
                url = url + "&lon=" + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude();
            }
            WebView wwv = getTopWebView();
            if (wwv.getUrl() != null && wwv.getUrl().contains(server))
                wwv.reload();
            else
                openOtherUrl(url);
        } else {
            // Without an authority, the scheme is read as a tab key. A known tab is selected and
            // loaded with its page URL plus the query and coordinates; an unknown key does
            // nothing.
            int index = tabUrls.indexOf(scheme);
            if (scheme.contains("gift_category") || scheme.contains("gift_box")) {
                index = 3;
            }
            if (index != -1) {
                bottomNavigationView.setSelectedItemId(index);
                pager.setCurrentItem(index, false);

                url = String.format("%s.php?pid=", scheme);
                url = ndk.getUrlFromUrl(url, AppConfig.storeCode, userId);
                url = url + "&" + query;

                if (gpsInfo != null) {
                    url = url + "&lon=" + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude();
                }

                currentWebView.loadUrl(url);
            }
        }
    }

    /**
     * "Yes" opens this app's system settings page, where contacts access can be granted by hand;
     * "No" only closes the dialog.
     */
    public void showContactPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("연락처 권한 설정");
        builder.setMessage("연락처 접근권한이 없습니다. 접근권한을 허용을 위해 설정창으로 가시겠습니까?");
        builder.setPositiveButton(getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                appSettingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(appSettingsIntent);
            }
        });
        builder.setNegativeButton(getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Shows the push title and body on the UI thread. OK requests location with code 200, which
     * onRequestPermissionsResult handles.
     */
    @Override
    public void showPushAlert(final String title, final String body) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        new AlertDialog.Builder(MainTabActivity.this)
                                .setTitle(title)
                                .setMessage(body)
                                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActivityCompat.requestPermissions(MainTabActivity.this,
                                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                                        Manifest.permission.ACCESS_COARSE_LOCATION}, 200);
                                    }
                                }).create().show();
                    }
                });
            }
        }).start();
    }

    /**
     * Asks the top page to run its withdraw() step.
     */
    public void withdrawKakao() {
        getTopWebView().loadUrl("javascript:withdraw()");
    }

    /**
     * For kakao types the Kakao link is removed first. withdraw() runs on success or when the user
     * is not signed up. A closed session asks for a new login, and a failure is only logged. Other
     * types go straight to withdraw().
     */
    @Override
    public void onMemberUnlink(String type) {
        if (type.contains("kakao")) {
            UserManagement.getInstance().requestUnlink(new UnLinkResponseCallback() {
                @Override
                public void onSuccess(Long userId) {
                    withdrawKakao();
                }

                @Override
                public void onNotSignedUp() {
                    Log.d("test", "onNotSignedUp");
                    withdrawKakao();
                }

                @Override
                public void onSessionClosed(ErrorResult exception) {
                    Log.d("test", "onSessionClosed");
                    showKakaoLogout();
                }

                @Override
                public void onFailure(ErrorResult exception) {
                    Logger.e(exception.toString());
                }
            });
        } else
            withdrawKakao();
    }

    /**
     * Tells the user the Kakao session is logged out, and on OK starts a Kakao login.
     */
    public void showKakaoLogout() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainTabActivity.this);
                        builder.setMessage("카카오 계정이 로그아웃 상태입니다. 로그인 후 서비스 연결해제를 계속 진행해 주세요");
                        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                // A hidden Kakao LoginButton is added to the root
                                                // layout, clicked from code to start the login, and
                                                // removed again at once.
                                                LoginButton loginButton = new LoginButton(MainTabActivity.this);

                                                ViewGroup layout = findViewById(android.R.id.content);
                                                ((ViewGroup) layout.getChildAt(0)).addView(loginButton);
                                                loginButton.setVisibility(View.INVISIBLE);
                                                loginButton.callOnClick();
                                                ((ViewGroup) layout.getChildAt(0)).removeView(loginButton);
                                            }
                                        });
                                    }
                                }).start();
                            }
                        });
                        builder.show();
                    }
                });
            }
        }).start();
    }

    /**
     * Clears the stored user id, then restarts at FirstActivity in a fresh task.
     */
    @Override
    public void onMemberUnlinked() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The id is cleared before FirstActivity starts, so the new screen no
                        // longer finds the old user.
                        PrefsStore.clearUserId(MainTabActivity.this);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(MainTabActivity.this, FirstActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        });
                    }
                });
            }
        }).start();
    }

    /**
     * The thread only posts a GoUrlUiTask to the UI thread, which does the routing.
     */
    @Override
    public void openUrl(String url) {
        Log.d("test", "goUrl : " + url);

        Thread th = new Thread(new GoUrlTask(this, url));
        th.start();
    }

    /**
     * Shows a dialog that cannot be cancelled. OK clears updateDialog so a later check can show it
     * again, then opens the store page.
     */
    public void showUpdateDialog() {
        new Thread(new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        updateDialog = new AlertDialog.Builder(MainTabActivity.this);
                        updateDialog.setTitle("업데이트");
                        updateDialog.setMessage("새로운 버전이 출시 되었습니다 앱을 업데이트 해 주세요");
                        updateDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                updateDialog = null;
                                dialog.dismiss();
                                String appPackageName = getPackageName();
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                            }
                        });
                        // Without cancel, the dialog can only be left through OK and the store
                        // page.
                        updateDialog.setCancelable(false);
                        updateDialog.show();
                    }
                });
            }
        }).start();
    }

    /**
     * Returns -1, 0 or 1 when latest is below, equal to or above current. Parts must be numeric,
     * because Integer.valueOf throws NumberFormatException otherwise.
     */
    public int compareVersion(String latest, String current) {
        String[] latestParts = latest.split("\\.");
        String[] currentParts = current.split("\\.");
        int i = 0;
        // set index to first non-equal ordinal or length of shortest version string
        while (i < latestParts.length && i < currentParts.length && latestParts[i].equals(currentParts[i])) {
            i++;
        }
        // compare first non-equal ordinal number
        if (i < latestParts.length && i < currentParts.length) {
            // Example: "1.3.10" against "1.3.3" stops at index 2 and compares 10 with 3 as
            // numbers, giving 1, where a string comparison would give -1.
            int diff = Integer.valueOf(latestParts[i]).compareTo(Integer.valueOf(currentParts[i]));
            return Integer.signum(diff);
        } else {
            // the strings are equal or one string is a substring of the other
            // e.g. "1.2.3" = "1.2.3" or "1.2.3" < "1.2.3.4"
            return Integer.signum(latestParts.length - currentParts.length);
        }
    }

    /**
     * Compares the stored Android version with the hard-coded "1.3.3". Only a strictly newer
     * stored version shows the update dialog, and a missing value shows nothing.
     */
    public final void checkAppVersion() {
        if (updateDialog != null)
            return;

        String version = PrefsStore.getPreference(this, PrefsStore.KEY_ANDROID_VERSION);
        if (version != null) {
            int comp = compareVersion(version, "1.3.3");
            if (comp > 0)
                showUpdateDialog();
        }
    }

    /**
     * Adds coordinates only when location is available and the URL has no lon= yet, using "?" or
     * "&" depending on whether a query already exists. Example: "a.php" becomes
     * "a.php?lon=<lon>&lat=<lat>", while "a.php?lon=1" comes back unchanged.
     */
    @Override
    public String resolveUrl(String url) {
        if (gpsInfo != null && gpsInfo.isLocationAvailable() && !url.contains("lon=")) {
            url = url + (url.contains("?") ? "&" : "?") + "lon=" + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude();
        }

        Log.e("test", "attachLonLat : " + url);
        return url;
    }

    /**
     * Single-URI upload callback. Whenever a chooser is refused or cancelled, it is answered with
     * null and cleared.
     */
    public ValueCallback<Uri> uploadMessage;

    /**
     * Opens a picker for the page's file input, using the camera or the gallery.
     */
    @Override
    public void showFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

        // A request still waiting is answered with null first, so each page request gets exactly
        // one reply.
        if (this.filePathCallback != null) {
            this.filePathCallback.onReceiveValue(null);
            this.filePathCallback = null;
        }

        this.filePathCallback = filePathCallback;

        // On API 23+ missing storage or camera permission answers the page with null and asks for
        // those permissions with code 201. The page has to ask again after they are granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //카메라 or 파일쓰기 권한요구
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                if (this.filePathCallback != null) {
                    this.filePathCallback.onReceiveValue(null);
                    this.filePathCallback = null;
                }
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }

                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        || shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    new AlertDialog.Builder(this)
                            .setTitle("권한 요청")
                            .setMessage("리뷰작성시 카메라 및 파일쓰기 권한이 필요합니다. 권한을 허용하시겠습니까?")
                            .setPositiveButton(getString(android.R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ActivityCompat.requestPermissions(MainTabActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                                    Manifest.permission.CAMERA}, 201);
                                        }
                                    })
                            .setNegativeButton(getString(android.R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                            .create()
                            .show();
                } else
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA}, 201);
                return;
            }
        }

        // A capture request opens the camera alone. Otherwise a gallery picker is offered with the
        // camera as an extra choice.
        boolean bCamera = fileChooserParams.isCaptureEnabled();

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The photo target lives in app-private storage and is named by timestamp, so each chooser
        // gets a new file.
        File intermediateFile = new File(getFilesDir(), TextDateUtils.currentTimestamp() + ".png");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cameraImageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", intermediateFile);
        } else {
            cameraImageUri = Uri.fromFile(intermediateFile);
        }

        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

        // The chooser wraps the gallery pick and lists the camera intent as an extra initial
        // choice, so either can answer requestCodeFileChooser.
        if (!bCamera) {
            Intent contentSelectionIntent = new Intent(Intent.ACTION_PICK);
            contentSelectionIntent.setType("vnd.android.cursor.dir/image");
            contentSelectionIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            Intent[] intentArray = new Intent[]{takePictureIntent};
            String chooserTitle = "사진 가져올 방법을 선택하세요.";

            Intent chooserIntent = Intent.createChooser(contentSelectionIntent, chooserTitle);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            startActivityForResult(chooserIntent, AppConfig.requestCodeFileChooser);
        } else {
            startActivityForResult(takePictureIntent, AppConfig.requestCodeFileChooser);
        }

    }

    /**
     * The page's pending multi-URI reply. showFileChooser sets it and onActivityResult clears it
     * once answered.
     */
    public ValueCallback<Uri[]> filePathCallback;

    /**
     * Where the last camera intent was told to save its photo. It is used as the result when the
     * picker returns no data URI.
     */
    public Uri cameraImageUri = null;

    /**
     * Sends a fresh fix to the top page as setLonLat(lon, lat). The target web view is captured
     * when the call is made, so a tab change before the posted load does not redirect it.
     */
    @Override
    public void requestLocation() {
        final WebView wv = getTopWebView();
        Runnable runnable;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check Permissions Now
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            if (gpsInfo == null)
                gpsInfo = new GpsInfo(getApplicationContext());

            // Without an available location, it shows the settings alert and sends nothing to the
            // page.
            if (!gpsInfo.isLocationAvailable()) {
                gpsInfo.showSettingsAlert();
                return;
            }

            gpsInfo.updateLocation();
            Log.d("test", "lon : " + gpsInfo.getLongitude() + " lat : " + gpsInfo.getLatitude());
            runnable = new Runnable() {
                @Override
                public void run() {
                    wv.loadUrl("javascript:setLonLat(" + "'" + gpsInfo.getLongitude() + "'" + ", '" + gpsInfo.getLatitude() + "')");
                }
            };
            wv.post(runnable);
        } else {
            if (gpsInfo == null)
                gpsInfo = new GpsInfo(getApplicationContext());

            if (!gpsInfo.isLocationAvailable()) {
                gpsInfo.showSettingsAlert();
                return;
            }

            gpsInfo.updateLocation();
            Log.d("test", "lon : " + gpsInfo.getLongitude() + " lat : " + gpsInfo.getLatitude());
            runnable = new Runnable() {
                @Override
                public void run() {
                    wv.loadUrl("javascript:setLonLat(" + "'" + gpsInfo.getLongitude() + "'" + ", '" + gpsInfo.getLatitude() + "')");
                }
            };
            wv.post(runnable);
        }
    }

    /**
     * Reloads the top web view, meaning the newest stacked child if there is one and otherwise the
     * tab's own view.
     */
    public void reloadCurrent() {
        WebView webView = getTopWebView();
        webView.reload();
    }

    /**
     * Returns the newest stacked child of the current tab, cast to WebView, and falls back to the
     * tab's own web view when the stack is empty. Anything pushed onto a stack must therefore be a
     * WebView.
     */
    public WebView getTopWebView() {
        ArrayList childViews = (ArrayList) currentView.getTag();
        if (childViews != null && childViews.size() > 0) {
            return (WebView) childViews.get(childViews.size() - 1);
        }

        return currentWebView;
    }

    /**
     * Switches the status bar to dark icons and the given colour; nothing changes below API 21.
     */
    public final void setStatusBar(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    /**
     * Handles Back on key release only. A visible side menu closes first, then the newest stacked
     * child slides out, then the tab's history goes back. When none of these applies, default
     * handling runs, which can close the activity.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (currentView.getTag() != null) {
                    final ArrayList childViews = (ArrayList) currentView.getTag();
                    if (sideMenuLayout.getVisibility() == View.VISIBLE) {
                        hideSideMenuAnimated(null);
                    } else if (childViews != null && childViews.size() > 0) {
                        final View childView = (View) childViews.get(childViews.size() - 1);
                        final ViewGroup grandParentView = (ViewGroup) childView.getParent();
                        childViews.remove(childView);

                        Animation animSlideOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_left_to_right);
                        animSlideOut.setDuration(500);
                        animSlideOut.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                ViewGroup parentView = (ViewGroup) grandParentView.getParent();
                                parentView.removeView(grandParentView);
                                reloadCurrent();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        grandParentView.startAnimation(animSlideOut);
                        return true;
                    } else {
                        // Walks back through history entries whose text before the first "php"
                        // matches the current one. Repeated loads of the same page are skipped in
                        // one Back, and the walk stops at a different page or a uid: entry.
                        // Example: history A.php, B.php?x=1, B.php?x=2 stops at i=2 and goes back
                        // two steps, to A.
                        if (currentWebView.canGoBack()) {
                            final WebBackForwardList bfl = currentWebView.copyBackForwardList();
                            String curUrl = currentWebView.getUrl();
                            String[] bases = curUrl.split("php");
                            String curBaseUrl = bases[0];

                            int i = 1;
                            for (; i <= bfl.getCurrentIndex(); i++) {
                                String backUrl = bfl.getItemAtIndex(bfl.getCurrentIndex() - i).getUrl();

                                bases = backUrl.split("php");
                                String backBaseUrl = bases[0];

                                if (!curBaseUrl.equalsIgnoreCase(backBaseUrl) || backBaseUrl.startsWith("uid:")) {
                                    break;
                                }
                                curBaseUrl = backBaseUrl;
                            }

                            // When every earlier entry is the same page, Back goes to the default
                            // handling instead of moving within the web view.
                            if (i > bfl.getCurrentIndex()) {
                                return super.dispatchKeyEvent(event);
                            }

                            if (i != 1)
                                currentWebView.goBackOrForward(-i);
                            else
                                currentWebView.goBack();
                            return true;
                        }
                    }
                } else if (sideMenuLayout.getVisibility() == View.VISIBLE) {
                    hideSideMenuAnimated(null);
                } else if (currentWebView.canGoBack()) {

                    // Same history walk as above, used when the current page has no child-stack
                    // tag.
                    final WebBackForwardList bfl = currentWebView.copyBackForwardList();
                    String curUrl = currentWebView.getUrl();
                    String[] bases = curUrl.split("php");
                    String curBaseUrl = bases[0];

                    int i = 1;
                    for (; i <= bfl.getCurrentIndex(); i++) {
                        String backUrl = bfl.getItemAtIndex(bfl.getCurrentIndex() - i).getUrl();

                        bases = backUrl.split("php");
                        String backBaseUrl = bases[0];

                        if (!curBaseUrl.equalsIgnoreCase(backBaseUrl) || backBaseUrl.startsWith("uid:")) {
                            break;
                        }
                        curBaseUrl = backBaseUrl;
                    }

                    if (i > bfl.getCurrentIndex()) {
                        return super.dispatchKeyEvent(event);
                    }

                    if (i != 1)
                        currentWebView.goBackOrForward(-i);
                    else
                        currentWebView.goBack();
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Plays the splash exit, after which the overlay is hidden and checkRedirect runs.
     */
    public final void playSplashAnimation() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            animationLayout.setVisibility(View.VISIBLE);
            // 애니메이션 설정
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.splash_logo_down_to_up);
            animation.setDuration(500);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The circle starts at 1.1 times the larger side so it covers the corners.
                    // Example: a 1080×1920 overlay starts at radius 2112 and shrinks to 0.
                    float endRadius = (float) (Math.max(animationLayout.getWidth(), animationLayout.getHeight()) * 1.1);
                    // The reveal is centred horizontally, 50 px from the top.
                    Animator anim = ViewAnimationUtils.createCircularReveal(animationLayout, animationLayout.getWidth() / 2, 50, endRadius, 0f);
                    anim.setDuration(500);

                    anim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            animationLayout.setVisibility(View.GONE);

                            checkRedirect();
                        }
                    });
                    anim.start();

                    // The navigation bar turns black as the splash leaves.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Window window = getWindow();
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        window.setNavigationBarColor(Color.BLACK);
                    }
                }
            });

            megaLogoImageView.startAnimation(animation);
        } else {
            // Below API 21 there is no circular reveal. The overlay is just hidden and
            // showAccess() is called, which skips the video and popup checks.
            animationLayout.setVisibility(View.GONE);
            getTopWebView().loadUrl("javascript:showAccess()");
        }
    }

    /**
     * Runs on the main handler.
     */
    @Override
    public void showBarcodeScanner() {
        handler.post(new Runnable() {
            @Override
            public void run() {

                String pageUrl = getTopWebView().getUrl();
                // Nothing happens while the top page is the stamp shaking page. Otherwise
                // detection stops until the next onResume, the device vibrates for 1000 ms and the
                // barcode screen opens.
                if (pageUrl == null || !pageUrl.contains("stamp_card_shaking.php")) {
                    shakeDetector.stopListening();

                    vibrator.vibrate(1000);

                    Intent intent = new Intent(getApplicationContext(), BarcodeWebViewActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_down_to_up, R.anim.hold);
                }
            }
        });
    }

    /**
     * Last step of the startup sequence, which ends with the page's showAccess(), directly or
     * after a popup.
     */
    public final void checkAccess() {
        String access_noti = PrefsStore.getPreference(this, PrefsStore.KEY_POPUP_NOTI);

        String none_popup = PrefsStore.getPreference(this, PrefsStore.KEY_NONE_POPUP);
        // A hidden-for-today date wins over a stored popup notice. Otherwise a non-empty notice
        // opens PopupViewActivity, whose REQUEST_POPUP result also ends in showAccess().
        if (none_popup != null && none_popup.equalsIgnoreCase(TextDateUtils.todayDate())) {
            getTopWebView().loadUrl("javascript:showAccess()");
        } else if (access_noti != null && !access_noti.isEmpty()) {
            Intent accessIntent = new Intent(getApplicationContext(), PopupViewActivity.class);
            startActivityForResult(accessIntent, REQUEST_POPUP);
            overridePendingTransition(R.anim.slide_in_down_to_up, R.anim.hold);
        } else {
            getTopWebView().loadUrl("javascript:showAccess()");
        }
    }

    /**
     * Runs on the UI thread after onCreate returns. It themes the bar, then builds the tabs, then
     * handles the intent, so intent routing sees the finished tabs.
     */
    public final void applyNavTheme() {
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The tab background comes from preferences and must be a string
                        // Color.parseColor accepts.
                        int bgColor = Color.parseColor(PrefsStore.getPreference(getApplicationContext(), PrefsStore.KEY_TAB_BACKGROUND_COLOR));
                        ColorDrawable colorDrawable = new ColorDrawable(bgColor);
                        bottomNavigationView.setItemBackground(colorDrawable);

                        // A ColorStateList uses the first entry that matches, so the empty state
                        // set last acts as the fallback.
                        int[][] states = new int[][]{
                                new int[]{-android.R.attr.state_checked}, // unchecked
                                new int[]{android.R.attr.state_checked},  // checked
                                new int[]{}
                        };

                        // Unchecked items are light gray and the checked item near-black, for both
                        // icon and label.
                        int sfColor = Color.parseColor("#C9CDD1");
                        int primaryColor = Color.parseColor("#0D0F11");
                        int[] colors = new int[]{
                                sfColor,
                                primaryColor,
                                sfColor
                        };

                        ColorStateList colorList = new ColorStateList(states, colors);

                        bottomNavigationView.setItemIconTintList(colorList);
                        bottomNavigationView.setItemTextColor(colorList);

                        setupTabs();

                        handleIntent();
                    }
                });
            }
        });

        th.start();
    }

    /**
     * The exit animation plays only while the splash is still showing, so later main-page loads do
     * not replay it.
     */
    @Override
    public void onMainPageLoaded() {
        if (animationLayout.getVisibility() == View.VISIBLE) {
            playSplashAnimation();
        }
    }

    /**
     * Shows the panel, fades the dim backdrop in and slides the menu web view in from the left,
     * each over 500 ms.
     */
    public final void showSideMenuAnimated(final MainActivity.AnimationEndCallback callback) {
        // 애니메이션 설정
        sideMenuLayout.setVisibility(View.VISIBLE);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(500);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });

        Animation animSlideIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_left_to_right);
        animSlideIn.setDuration(500);

        blowView.startAnimation(alphaAnimation);
        sideMenuWebView.startAnimation(animSlideIn);
    }

    /**
     * Slides the menu out to the left and fades the backdrop over 500 ms.
     */
    public final void hideSideMenuAnimated(final MainActivity.AnimationEndCallback callback) {
        // 애니메이션 설정

        AlphaAnimation alphaDisappearAni = new AlphaAnimation(1, 0);
        alphaDisappearAni.setDuration(500);

        Animation animSlideOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_right_to_left);
        animSlideOut.setDuration(500);
        animSlideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The panel becomes GONE only when the slide ends, and the callback runs after
                // that, so a URL chosen in the menu opens once the panel has closed.
                sideMenuLayout.setVisibility(View.GONE);
                if (callback != null)
                    callback.onDone();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        sideMenuWebView.startAnimation(animSlideOut);
        blowView.startAnimation(alphaDisappearAni);
    }

    /**
     * Mirror of showSideMenuAnimated for the alert panel, which slides in from the right.
     */
    public final void showSideAlertAnimated(final MainActivity.AnimationEndCallback callback) {
        // 애니메이션 설정
        sideAlertLayout.setVisibility(View.VISIBLE);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(500);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });

        Animation animSlideIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_right_to_left);
        animSlideIn.setDuration(500);

        alertBlowView.startAnimation(alphaAnimation);
        sideAlertWebView.startAnimation(animSlideIn);
    }

    /**
     * Mirror of hideSideMenuAnimated. The alert panel slides out to the right and becomes GONE
     * before the callback runs.
     */
    public final void hideSideAlertAnimated(final MainActivity.AnimationEndCallback callback) {
        // 애니메이션 설정

        AlphaAnimation alphaDisappearAni = new AlphaAnimation(1, 0);
        alphaDisappearAni.setDuration(500);

        Animation animSlideOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_left_to_right);
        animSlideOut.setDuration(500);
        animSlideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                sideAlertLayout.setVisibility(View.GONE);
                if (callback != null)
                    callback.onDone();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        sideAlertWebView.startAnimation(animSlideOut);
        alertBlowView.startAnimation(alphaDisappearAni);
    }
}
