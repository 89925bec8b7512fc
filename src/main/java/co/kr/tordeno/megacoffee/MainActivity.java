/*
 * Hosts a main WebView and two slide-in WebViews, a left side menu and a right alert panel, and
 * serves as the native bridge for all three through WaldWebView.WebViewCallback. It turns page
 * requests into activity launches, dialogs, permission prompts and JavaScript calls back into the
 * page. Page URLs are built by WaldNDK from AppConfig values and the stored user id, and
 * resolveUrl appends GPS coordinates whenever a GpsInfo exists. Screens launched from here report
 * back through onActivityResult, which reloads, navigates or finishes this screen. finish() in
 * turn hands a result code and an optional URL to whichever screen started this one, based on the
 * hasUpdatedResult, returnWithUrl and resultUrl fields. Shake detection, push-alert callbacks and
 * Kakao session callbacks are attached in onResume and detached in onPause, and most bridge
 * callbacks hop to the UI thread before touching views.
 */
package co.kr.tordeno.megacoffee;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;

import app.config.AppConfig;
import app.login.KakaoSessionCallback;
import app.push.PushRegistrar;
import app.util.NiceCardPayment;
import app.util.PrefsStore;
import app.util.ShakeDetector;
import app.util.TextDateUtils;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.kr.tordeno.megacoffee.Webview.WaldWebView;
import co.kr.tordeno.megacoffee.push.MessagingService;
import co.kr.tordeno.megacoffee.util.GpsInfo;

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

/**
 * Implements the page bridge, the Kakao session listener and the push messaging callback, so all
 * three report into this one activity.
 */
public class MainActivity extends AppCompatActivity implements WaldWebView.WebViewCallback, KakaoSessionCallback.SessionListener, MessagingService.MessagingCallback {
    /**
     * Request codes passed to startActivityForResult and matched against requestCode in
     * onActivityResult, so screens launched with the same code get the same result handling.
     */
    public static int REQUEST_LOGIN = 101;
    public static int REQUEST_STORE_LIST = 104;

    public static int REQUEST_EXTERNAL_WEB = 105;

    /**
     * Used by openExternalApp for OrderMainActivity launches that are neither store-list nor
     * PIN-confirm pages; its returnResultCode and RESULT_OK results have separate branches.
     */
    public static int REQUEST_ORDER_MAIN = 106;

    /**
     * Extra under which a login result carries the new user id; read in the REQUEST_LOGIN branch
     * of onActivityResult.
     */
    public static String UID_EXTRA_KEY = "get_uid";

    /**
     * Extra that carries a URL in both directions: finish() puts resultUrl under it, and
     * onActivityResult reads it from returning screens.
     */
    public static String URL_EXTRA_KEY = "key_url";

    /**
     * Stores the start URL that onCreate reads under main_url; an intent without it makes onCreate
     * build the default main page and show the splash overlay.
     */
    public static void putMainUrl(Intent intent, String url)
    {
        intent.putExtra("main_url", url);
    }

    @BindView(R.id.main_web_view)
    public WaldWebView mainWebView;

    @BindView(R.id.side_menu_layout)
    public RelativeLayout sideMenuLayout;

    @BindView(R.id.side_menu_web_view)
    public WaldWebView sideMenuWebView;

    @BindView(R.id.side_alert_layout)
    public RelativeLayout sideAlertLayout;

    @BindView(R.id.side_alert_web_view)
    public WaldWebView sideAlertWebView;

    @BindView(R.id.animation_layout)
    public RelativeLayout animationLayout;

    @BindView(R.id.mega_logo_image)
    public ImageView megaLogoImageView;

    @BindView(R.id.blow_view)
    public View blowView;

    @BindView(R.id.alert_blow_view)
    public View alertBlowView;

    @BindView(R.id.not_online_image)
    public RelativeLayout notOnlineImageView;

    @BindView(R.id.close_button)
    public ImageButton closeButton;

    /**
     * Shared URL builder for every page of this activity; it only yields correct URLs after
     * onCreate has set its base URLs, folder and API path.
     */
    public WaldNDK waldNdk = new WaldNDK();

    /**
     * User id put into every page URL; onCreate falls back to sampleuser when none is stored, and
     * a login result replaces it and saves it.
     */
    public String userPid;

    /**
     * Non-null only while the update dialog from showUpdateDialog is up. checkUpdate uses it as a
     * guard so that repeated onResume calls don't stack dialogs, and the dialog's confirm button
     * resets it to null.
     */
    public AlertDialog.Builder builder = null;

    /**
     * Main-looper handler created in onCreate; openOtherUrl, openContacts, openExternalApp,
     * showBarcodeScanner and the logout paths post their UI work to it.
     */
    public Handler handler;

    /**
     * On M and later this stays null until fine location is known to be granted; while it is null,
     * resolveUrl and the URL builders add no coordinates.
     */
    public GpsInfo gpsInfo = null;

    public ShakeDetector shakeDetector;
    public Vibrator vibrator;

    // 카카오 결과 처리용
    public KakaoSessionCallback eventReceiver;

    /**
     * Read by finish(): when set and returnWithUrl is not, the caller gets RESULT_OK instead of
     * RESULT_CANCELED.
     */
    public boolean hasUpdatedResult = false;

    /**
     * When set, finish() returns ExternalWebViewActivity.returnResultCode together with resultUrl;
     * this takes priority over hasUpdatedResult.
     */
    public boolean returnWithUrl = false;

    public String resultUrl = null;

    /**
     * Pending WebView file-chooser callbacks. Each one is answered with a single onReceiveValue
     * call and is cleared right after, so a stale callback isn't answered twice.
     */
    public ValueCallback<Uri> singleFilePathCallback;
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Target of the camera's EXTRA_OUTPUT; used as the chooser result when the chooser returns
     * without a data URI.
     */
    public Uri cameraImageUri = null;

    /**
     * Static accessors used by the anonymous runnables and by the package's task classes to reach
     * activity state; each setter returns the value it stores.
     */
    public static AlertDialog.Builder getAlertDialogBuilder(MainActivity activity) {
        return activity.builder;
    }

    public static AlertDialog.Builder setAlertDialogBuilder(MainActivity activity, AlertDialog.Builder dialogBuilder) {
        activity.builder = dialogBuilder;
        return dialogBuilder;
    }

    public static Handler getHandler(MainActivity activity)
    {
        return activity.handler;
    }

    public static ShakeDetector getShakeDetector(MainActivity activity) {
        return activity.shakeDetector;
    }

    public static Vibrator getVibrator(MainActivity activity) {
        return activity.vibrator;
    }

    /**
     * Used by UrlOpenUiAction just before it calls finish(), so that finish() sends the URL back
     * to the caller.
     */
    public static boolean setReturnWithUrl(MainActivity activity, boolean returnWithUrl)
    {
        activity.returnWithUrl = returnWithUrl;
        return returnWithUrl;
    }

    public static String setResultUrl(MainActivity activity, String resultUrl)
    {
        activity.resultUrl = resultUrl;
        return resultUrl;
    }

    public static GpsInfo getGpsInfo(MainActivity activity) { return activity.gpsInfo; }

    /**
     * Run by the hide animations after their layout has been set to GONE; PopupUrlCallback and
     * SideUrlCallback implement it to navigate once the panel is gone.
     */
    public static interface AnimationEndCallback
    {
        void onDone();
    }

    /**
     * Static wrappers that let the task classes and bridge callbacks start the side-panel
     * animations.
     */
    public static void showSideMenu(MainActivity activity, AnimationEndCallback callback)
    {
        activity.animateSideMenuIn(callback);
    }

    public static void showSideAlert(MainActivity activity, AnimationEndCallback callback)
    {
        activity.animateSideAlertIn(callback);
    }

    public static void hideSideMenu(MainActivity activity, AnimationEndCallback callback)
    {
        activity.animateSideMenuOut(callback);
    }

    public static void hideSideAlert(MainActivity activity, AnimationEndCallback callback)
    {
        activity.animateSideAlertOut(callback);
    }

    public static boolean setHasUpdatedResult(MainActivity activity, boolean hasUpdatedResult)
    {
        activity.hasUpdatedResult = hasUpdatedResult;
        return hasUpdatedResult;
    }

    /**
     * Reads the version stored under KEY_ANDROID_VERSION and shows the update dialog only when it
     * compares greater than 1.3.3. Nothing happens if no version is stored or the dialog is
     * already up.
     */
    public final void checkUpdate()
    {
        if (getAlertDialogBuilder(this) != null) return;

        String version = PrefsStore.getPreference(this, PrefsStore.KEY_ANDROID_VERSION);
        if (version != null)
        {
            // For example, a stored 1.3.10 gives 1 (10 > 3 as integers) and opens the dialog,
            // 1.3.3 gives 0, and 1.3 gives -1 because it has the same prefix but fewer parts.
            if (compareVersion(version, "1.3.3") > 0) showUpdateDialog();
        }
    }

    /**
     * Rebuilds and reloads the side menu page for the current userPid and re-registers this
     * activity as its callback; called when a returning screen asks for a refresh.
     */
    public final void loadSideMenu()
    {
        String sideMenuUrl = waldNdk.getUrlFromUrl("side_menu.php?pid=", AppConfig.storeCode, userPid);
        sideMenuWebView.setRootUrl(sideMenuUrl);
        sideMenuWebView.loadUrl(sideMenuUrl);
        sideMenuWebView.setCallback(this, false);
    }

    /**
     * Runs a two-stage splash: the logo animation plays for 500 ms, then a circular reveal shrinks
     * the overlay to nothing, and only after that is showAccess() called on the page.
     */
    public final void playSplashAnimation()
    {
        // LOLLIPOP 미만은 작업하지 않는다.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            animationLayout.setVisibility(View.VISIBLE);

            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.splash_logo_down_to_up);
            anim.setDuration(500);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                // The reveal radius starts at 1.1 times the layout's larger side so the circle
                // covers the whole overlay. On a 1080 by 1920 layout that is 2112 px, centred at x
                // 540, y 50, and it shrinks to 0 over 500 ms.
                @Override
                public void onAnimationEnd(Animation animation) {

                    // 원형 애니메이션
                    float tempRadius = (float) (Math.max(animationLayout.getWidth(), animationLayout.getHeight()) * 1.1);
                    // create the animator for this view (the start radius is value parameter )
                    Animator anim = ViewAnimationUtils.createCircularReveal(animationLayout, animationLayout.getWidth() / 2, 50, tempRadius, 0);

                    anim.setDuration(500);
// make the view invisible when the animation is done
                    anim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {

                            // The page's showAccess() is called only after the overlay is hidden,
                            // so it never runs while the splash still covers the screen.
                            animationLayout.setVisibility(View.INVISIBLE);
                            mainWebView.loadUrl("javascript:showAccess()");
                        }
                    });

                    anim.start();

                    // Switches the navigation bar from the splash colour set in onCreate to black
                    // once the logo animation has ended.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Window window = getWindow();
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        // 내비게이션 바 설정
                        window.setNavigationBarColor(Color.BLACK);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            megaLogoImageView.startAnimation(anim);
        }
        else
        {
            // Below Lollipop there is no circular reveal, so the overlay is hidden and
            // showAccess() is called at once.
            animationLayout.setVisibility(View.INVISIBLE);
            mainWebView.loadUrl("javascript:showAccess()");
        }
    }

    /**
     * Compares dot-separated versions part by part and returns -1, 0 or 1. Parts are compared as
     * text up to the first difference, and only that pair is parsed as integers. A non-numeric
     * part at that position throws NumberFormatException. Leading zeros differ as text but are
     * equal as numbers, so 1.03 against 1.3 gives 0.
     */
    public int compareVersion(String ver1, String ver2)
    {
        int result = 0;
        String[] version1, version2;


        //들어온 버전에 .이 있는 확인
        if(ver1.indexOf(".") != -1) {
            version1 = ver1.split("\\.");
        } else {
            version1 = new String[1];
            version1[0] = ver1;
        }

        if(ver2.indexOf(".") != -1) {
            version2 = ver2.split("\\.");
        } else {
            version2 = new String[1];
            version2[0] = ver2;
        }
        int version1Length = version1.length;
        int version2Length = version2.length;

        int i = 0;

        for(; i < version1Length && i < version2Length && version1[i].equals(version2[i]); i++);

        if(i < version1Length && i < version2Length) {
            result = Integer.valueOf(version1[i]).compareTo(Integer.valueOf(version2[i]));
        } else {
            // When one list of parts is a prefix of the other, the longer one wins: 1.3.3 against
            // 1.3 gives 3 - 2, which signum turns into 1.
            result = version1Length - version2Length;
        }

        return Integer.signum(result);
    }

    /**
     * Calls the page's withdraw() on the UI thread. Reached after a Kakao unlink succeeds or
     * reports not signed up, and directly for non-Kakao members.
     */
    public void runWithdraw() {

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                mainWebView.loadUrl("javascript:withdraw()");
                            }
                        });
                    }
                }
        ).start();
    }

    /**
     * Hands the URL to UrlOpenTask, which ends up reloading the main view, opening a new screen,
     * or finishing this one with the URL as its result.
     */
    @Override
    public void openUrl(String url) {
        new Thread(new UrlOpenTask(this, url)).start();
    }

    /**
     * Appends the current longitude and latitude when location is available and the URL has no
     * lon= yet, using & if a query is already present. For example a.php?pid=1 becomes
     * a.php?pid=1&lon=..&lat=.., and b.php becomes b.php?lon=..&lat=..
     */
    @Override
    public String resolveUrl(String url) {

        if(gpsInfo!=null) {
            if (gpsInfo.isLocationAvailable()) {
                if (!url.contains("lon=")) {
                    String attachLonLat = "";

                    if (url.contains("?"))
                        attachLonLat = "&lon=" + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude();
                    else
                        attachLonLat = "?lon=" + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude();

                    url = url + attachLonLat;
                }
            }
        }

        Log.e("test", "attachLonLat : " + url);
        return url;
    }

    /**
     * Binds the views, configures WaldNDK, loads the side menu, side alert and main pages, then
     * wires up shake detection, push handling and the system-bar colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        handler = new Handler(getMainLooper());

        userPid = PrefsStore.getUserId(this);
        // An empty or missing stored id falls back to sampleuser, so every URL built below carries
        // a pid.
        if (userPid == null || userPid.length() == 0) userPid = "sampleuser";

        // These setters must run before the first getUrlFromUrl or getMainURL call below, because
        // those calls build URLs from them.
        waldNdk.setTitleUrl(AppConfig.webBaseUrl);
        waldNdk.setOrderTitleUrl(AppConfig.orderBaseUrl);
        waldNdk.setFolderName(AppConfig.webuiVersion);
        waldNdk.setVersion(AppConfig.apiPath);

        PushRegistrar.createPushChannel(this);

        // init gps utils
        updateGps();

        String sideMenuUrl = waldNdk.getUrlFromUrl("side_menu.php?pid=", AppConfig.storeCode, userPid);
        sideMenuWebView.setRootUrl(sideMenuUrl);
        sideMenuWebView.loadUrl(sideMenuUrl);
        sideMenuWebView.setCallback(this, false);

        // updateGps has just run, so gpsInfo is set only if location is already permitted; the
        // alert page gets its coordinates appended directly rather than through resolveUrl.
        String sideAlertUrl = waldNdk.getUrlFromUrl("side_alert.php?pid=", AppConfig.storeCode, userPid);

        // 알림 페이지는 위치정보를 넣는다.
        if(gpsInfo!=null) {
            sideAlertUrl = sideAlertUrl + "&lon=" + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude();
        }

        sideAlertWebView.loadUrl(sideAlertUrl);
        sideAlertWebView.setRootUrl(sideAlertUrl);
        sideAlertWebView.setCallback(this, false);

        String mainUrl = getIntent().getStringExtra("main_url");

        // A missing main_url extra means this is the launch instance: it loads the default main
        // page and shows the splash overlay, which onMainPageLoaded later animates away. Instances
        // opened by openOtherUrl pass main_url and skip the splash.
        if(mainUrl == null) {

            mainUrl = waldNdk.getMainURL(AppConfig.storeCode, userPid, "1.3.3");
            animationLayout.setVisibility(View.VISIBLE);
        }

        // The root URL is stored without coordinates, while the loaded URL has them added; the
        // root-path comparisons in handlePushIntent, UrlOpenUiAction and onActivityResult go
        // through getRootPath.
        mainWebView.setCallback(this, false);
        mainWebView.setErrorImageView(notOnlineImageView);
        mainWebView.setRootUrl(mainUrl);

        String finalMainUrl = resolveUrl(mainUrl);

        mainWebView.loadUrl(finalMainUrl);

        shakeDetector = new ShakeDetector(this);
        shakeDetector.setListener(new ShakeDetector.OnShakeListener() {
            @Override
            public void onShake() {
                showBarcodeScanner();
            }
        });

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Must come after setRootUrl, because handlePushIntent reads getRootPath to decide whether
        // this instance shows a main page.
        handlePushIntent();

        try
        {
            // Registers the push token under the current userPid. An IOException is only printed,
            // and a later REQUEST_LOGIN result registers again under the new id.
            PushRegistrar.registerPushToken(this, new ServerUtil.ResultInterface()
            {
                @Override
                public void callbackResult(String result)
                {
                    Log.d("test", "result : " + result);
                }
            }, userPid);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getWindow();

            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The status bar uses the splash colour on main.php pages and white elsewhere. The
            // navigation bar matches the splash only while the overlay is visible, and
            // playSplashAnimation turns it black afterwards.
            window.setStatusBarColor(mainUrl.contains("main.php") ? getResources().getColor(R.color.splash_back) : Color.WHITE);

            if (animationLayout.getVisibility() == View.VISIBLE)
            {
                window.setNavigationBarColor(getResources().getColor(R.color.splash_back));
            }
        }
    }

    /**
     * Undoes what onResume attaches, so shake events, location updates, push alerts and Kakao
     * session results are handled only while this screen is in front.
     */
    @Override
    public void onPause() {
        super.onPause();

        shakeDetector.stopListening();

        // stop gps callback
        if (gpsInfo != null) gpsInfo.stopUsingGps();

        MessagingService.setCallback(null);

        Session.getCurrentSession().clearCallbacks();
    }

    /**
     * Runs on every return to the screen: restarts shake listening (showBarcodeScanner stops it),
     * refreshes GPS, checks for an update, and re-attaches the push and Kakao callbacks.
     */
    @Override
    public void onResume() {
        super.onResume();

        shakeDetector.startListening();

        updateGps();

        // 버전 체크를 진행한다.
        checkUpdate();

        MessagingService.setCallback(this);

        // /////////////////// Kakao Login /////////////////////////
        eventReceiver = new KakaoSessionCallback();
        eventReceiver.setListener(this);

        // A new KakaoSessionCallback is created on each resume, so clearing first leaves exactly
        // one registered session callback.
        Session.getCurrentSession().clearCallbacks();
        Session.getCurrentSession().addCallback(eventReceiver);

    }

    /**
     * Code 200 comes from requestLocationPermission and code 201 from openContacts. A cancelled
     * request yields empty arrays, which both cases treat as not granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 200: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("test", "LOCATION Permission always deny");


                    // Once location is granted, the main view is reloaded with the default main
                    // URL plus coordinates, replacing whatever page it showed.
                    if (gpsInfo == null) gpsInfo = new GpsInfo(this);
                    gpsInfo.updateLocation();

                    String mainUrl = waldNdk.getMainURL(AppConfig.storeCode, userPid, "1.3.3");
                    if(gpsInfo!=null)
                    {
                        mainUrl = mainUrl + "&lon=" + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude();
                    }

                    Log.d("test", "main: " + mainUrl);
                    mainWebView.loadUrl(mainUrl);
                }
                return;
            }
            case 201:
            {
                // A denied contacts permission leads to the settings dialog. A grant does nothing
                // further here; the picker opens on the next openContacts call.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) showContactPermissionDialog();
                return;
            }
        }
    }

    /**
     * Routes a link tapped in a side panel. The open panel is closed first and the URL is handled
     * in the animation's end callback. Taps that arrive while neither panel is visible are
     * ignored.
     */
    @Override
    public void onSideMenuClicked(String url) {

        Thread thread;

        if (sideMenuLayout.getVisibility() == View.VISIBLE)
        {
            thread = new Thread(new PopupUrlTask(this, url));
        }
        else
        {
            if (sideAlertLayout.getVisibility() != View.VISIBLE) return;

            thread = new Thread(new SideUrlTask(this, url));
        }

        thread.start();
    }

    /**
     * Shown when the Kakao unlink reports a closed session. Confirming adds an invisible Kakao
     * LoginButton to the first child of the content root, clicks it programmatically, and removes
     * it again. A profile later delivered to onUserInfo resumes the unlink.
     */
    public void showKakaoRelogin() {
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // 다이얼로그 노출
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle);
                                builder.setMessage("카카오 계정이 로그아웃 상태입니다. 로그인 후 서비스 연결해제를 계속 진행해 주세요");
                                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        new Thread(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {

                                                                // 카카오 로그아웃 케이스 처리
                                                                final LoginButton button = new LoginButton(MainActivity.this);
                                                                ViewGroup vg = (ViewGroup)((ViewGroup)(MainActivity.this.findViewById(android.R.id.content))).getChildAt(0);
                                                                vg.addView(button);
                                                                button.setVisibility(View.INVISIBLE);
                                                                button.callOnClick();
                                                                vg.removeView(button);
                                                            }
                                                        });
                                                    }
                                                }
                                        ).start();

                                    }
                                });
                                builder.show();
                            }
                        });

                    }
                }
        ).start();
    }

    /**
     * Offers to open this app's system settings page, where the contacts permission can be granted
     * by hand; the negative button just cancels.
     */
    public void showContactPermissionDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("연락처 권한 설정");
        builder.setMessage("연락처 접근권한이 없습니다. 접근권한을 허용을 위해 설정창으로 가시겠습니까?");
        builder.setPositiveButton(getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            }
        });
        builder.setNegativeButton(getResources().getString(android.R.string.no), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Builds the update dialog on the UI thread and keeps its builder in the builder field until
     * the user confirms, so checkUpdate won't open a second one.
     */
    public void showUpdateDialog() {
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // 다이얼로그 노출
                                setAlertDialogBuilder(MainActivity.this, new AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle));

                                getAlertDialogBuilder(MainActivity.this).setTitle("업데이트");
                                getAlertDialogBuilder(MainActivity.this).setMessage("새로운 버전이 출시 되었습니다 앱을 업데이트 해 주세요");
                                getAlertDialogBuilder(MainActivity.this).setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // Clearing the builder lets checkUpdate show the dialog
                                        // again on a later resume if the stored version is still
                                        // newer.
                                        setAlertDialogBuilder(MainActivity.this, null);
                                        dialog.dismiss();

                                        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                                        // Tries the store app first and falls back to the store's
                                        // web page when no activity handles the market scheme.
                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                        } catch (ActivityNotFoundException anfe) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                        }
                                    }
                                });
                                // Because the dialog can't be cancelled, the confirm button is the
                                // only way to close it and clear the guard.
                                getAlertDialogBuilder(MainActivity.this).setCancelable(false);
                                getAlertDialogBuilder(MainActivity.this).show();

                            }
                        });
                    }
                }
        ).start();
    }

    /**
     * Asks before leaving; OK goes through the overridden finish(), so the usual result code is
     * still set.
     */
    public final void showExitConfirm()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle);
        builder.setMessage("종료하시겠습니까?");
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Any user profile delivered by the Kakao session callback starts the Kakao unlink; this is
     * how the relogin from showKakaoRelogin continues.
     */
    @Override
    public void onUserInfo(UserProfile response) {
        onMemberUnlink("kakao");
    }

    /**
     * Session errors are only logged; no dialog or retry follows.
     */
    @Override
    public void onSessionError(KakaoException exception) {
        Log.d("test", "loginFailKaKao");
    }

    /**
     * Reached only while MessagingService holds this activity as its callback, between onResume
     * and onPause. The dialog is built on the UI thread and closes only through its button.
     */
    @Override
    public void showPushAlert(String title, String message) {
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle);
                                builder.setTitle(title);
                                builder.setMessage(message);
                                builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.setCancelable(false);
                                builder.show();
                            }
                        });
                    }
                }
        ).start();
    }

    /**
     * The layout is made visible first, so the dim view can fade from 0 to 1 while the web view
     * slides in from the left, both over 500 ms.
     */
    public final void animateSideMenuIn(AnimationEndCallback callback)
    {
        sideMenuLayout.setVisibility(View.VISIBLE);

        AlphaAnimation alphaAnim = new AlphaAnimation(0, 1);
        alphaAnim.setDuration(500);
        alphaAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Translate Animation
        Animation translateAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_left_to_right);
        translateAnim.setDuration(500);

        blowView.startAnimation(alphaAnim);

        sideMenuWebView.startAnimation(translateAnim);
    }

    /**
     * Fades the dim view out and slides the menu away. The layout becomes GONE only when the slide
     * ends and the callback runs after that, so code in the callback already sees the menu as not
     * visible.
     */
    public final void animateSideMenuOut(AnimationEndCallback callback)
    {
        AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);
        alphaAnim.setDuration(500);

        // Translate Animation
        Animation translateAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_right_to_left);
        translateAnim.setDuration(500);

        translateAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                sideMenuLayout.setVisibility(View.GONE);

                if (callback != null)
                {
                    callback.onDone();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        sideMenuWebView.startAnimation(translateAnim);
        blowView.startAnimation(alphaAnim);
    }

    /**
     * Mirrors animateSideMenuIn for the alert panel, which slides in from the right.
     */
    public final void animateSideAlertIn(AnimationEndCallback callback)
    {
        sideAlertLayout.setVisibility(View.VISIBLE);

        AlphaAnimation alphaAnim = new AlphaAnimation(0, 1);
        alphaAnim.setDuration(500);
        alphaAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Translate Animation
        Animation translateAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_right_to_left);
        translateAnim.setDuration(500);

        alertBlowView.startAnimation(alphaAnim);

        sideAlertWebView.startAnimation(translateAnim);
    }

    /**
     * Mirrors animateSideMenuOut: after the 500 ms slide, the alert layout becomes GONE and then
     * the callback runs.
     */
    public final void animateSideAlertOut(AnimationEndCallback callback)
    {
        AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);
        alphaAnim.setDuration(500);

        // Translate Animation
        Animation translateAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_left_to_right);
        translateAnim.setDuration(500);

        translateAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                sideAlertLayout.setVisibility(View.GONE);

                if (callback != null)
                {
                    callback.onDone();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        sideAlertWebView.startAnimation(translateAnim);
        alertBlowView.startAnimation(alphaAnim);
    }

    /**
     * Layout click handler; goes through the overridden finish(), which sets the result for the
     * caller.
     */
    public void clickBack(View view)
    {
        finish();
    }

    /**
     * Closes whichever panel is open, checking the menu before the alert.
     */
    public void clickCloseSideMenu(View view)
    {
        if (sideMenuLayout.getVisibility() == View.VISIBLE)
        {
            animateSideMenuOut(null);
        }
        else if (sideAlertLayout.getVisibility() == View.VISIBLE)
        {
            animateSideAlertOut(null);
        }
    }

    /**
     * Reloads only when ServerUtil reports a connection; otherwise the click does nothing.
     */
    public void clickRefrsh(View view)
    {
        if (ServerUtil.isOnline(getApplicationContext())) mainWebView.reload();
    }

    /**
     * Handles back on key-up while the main view shows a main.php URL under webBaseUrl. An open
     * side menu is closed; URLs containing /main.php or /main_red.php ask before exiting; other
     * matching URLs finish at once. Any other URL gets the default key handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (event.getAction() == KeyEvent.ACTION_UP)
        {
            switch (event.getKeyCode())
            {
                case KeyEvent.KEYCODE_BACK:
                    if (mainWebView.getUrl().contains("main.php") && mainWebView.getUrl().contains(AppConfig.webBaseUrl))
                    {
                        if (sideMenuLayout.getVisibility() == View.VISIBLE)
                        {
                            animateSideMenuOut(null);
                        }
                        else
                        {
                            if (mainWebView.getUrl().contains("/main.php") || mainWebView.getUrl().contains("/main_red.php"))
                            {
                                showExitConfirm();
                            }
                            else
                            {
                                finish();
                            }
                        }
                        // Returning true consumes the event, so the default back handling doesn't
                        // also run.
                        return true;
                    }
                    else
                    {
                        return super.dispatchKeyEvent(event);
                    }
                default:
                    break;
            }

        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Acts on the extras of the launching push notification, but only in an instance whose root
     * path contains main. A NotificationLink of NOTICE or COUPON opens that page with coordinates,
     * and any other link goes to openExternalUrl. Only when no non-null link is present does a
     * NotificationTitle starting with [ open the order history.
     */
    public final void handlePushIntent()
    {
        String rootUrl = mainWebView.getRootPath();


        Log.d("test", "controlPushIntent : " + rootUrl);

        if(!rootUrl.contains("main")) return;

        Bundle extra = getIntent().getExtras();
        if(extra!=null) {
            if(extra.containsKey("NotificationLink")) {

                 String link = extra.getString("NotificationLink");

                 if(link!=null) {

                     String firstUrl = "";
                     if (link.equalsIgnoreCase("NOTICE")) {
                         firstUrl = waldNdk.getUrlFromUrl("notice.php?pid=", AppConfig.storeCode, userPid);

                         // 위치정보 추가
                         if (gpsInfo != null) {
                             firstUrl = firstUrl + "&lon=" + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude();
                         }

                         openOtherUrl(firstUrl);
                     } else
                         if (link.equalsIgnoreCase("COUPON")) {
                            firstUrl = waldNdk.getUrlFromUrl("coupon_book.php?pid=", AppConfig.storeCode, userPid);

                            // 위치정보 추가
                            if (gpsInfo != null) {
                                firstUrl = firstUrl + "&lon=" + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude();
                            }

                            openOtherUrl(firstUrl);
                      } else {
                         // Any other link value is treated as a URL for ACTION_VIEW.
                         openExternalUrl(link);
                     }
                     return;
                }
            }

            if(extra.containsKey("NotificationTitle")) {
                String title = extra.getString("NotificationTitle");
                if (title.startsWith("[")) {
                    openOrderHistory();
                }
            }
        }
    }

    /**
     * Triggered by a shake (see onCreate) and by the page; posting to the main handler lets it be
     * called from any thread.
     */
    @Override
    public void showBarcodeScanner() {

        handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // 스탬프 흔들기 화면에서는 바코드 화면을 띄우지 않는다.
                        if (mainWebView.getUrl().contains("stamp_card_shaking.php")) return;

                        // Shake listening stays off until onResume restarts it when the user comes
                        // back from the scanner, so repeated shakes don't stack scanners; the
                        // device then vibrates for 1000 ms.
                        getShakeDetector(MainActivity.this).stopListening();
                        getVibrator(MainActivity.this).vibrate(1000);

                        Intent intent = new Intent(getApplicationContext(), BarcodeWebViewActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_down_to_up, R.anim.hold);
                    }
                });
    }

    /**
     * Hands the URL to any activity that handles ACTION_VIEW and leaves this screen open.
     */
    @Override
    public void openExternalUrl(String url) {

        Intent openUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(openUrl);
    }

    /**
     * Finishes on the UI thread, through the overridden finish() that sets the result.
     */
    @Override
    public void closeCurrentView() {

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    }
                }
        ).start();
    }

    /**
     * Sets the result before closing. returnWithUrl sends returnResultCode with resultUrl.
     * Otherwise the result is RESULT_CANCELED, unless hasUpdatedResult is set, in which case it is
     * RESULT_OK with resultUrl attached when present. For example, refreshPage on a non-main page
     * followed by closing yields RESULT_OK with no data, and the caller's REQUEST_EXTERNAL_WEB
     * branch answers that by reloading its main page and side menu.
     */
    @Override
    public void finish()
    {
        if (returnWithUrl)
        {
            Intent data = new Intent();
            data.putExtra(URL_EXTRA_KEY, resultUrl);
            setResult(ExternalWebViewActivity.returnResultCode, data);
        }
        else if (!hasUpdatedResult)
        {
            setResult(Activity.RESULT_CANCELED);
        }
        else
        {
            if (resultUrl == null)
            {
                setResult(Activity.RESULT_OK);
            }
            else
            {
                Intent data = new Intent();
                data.putExtra(URL_EXTRA_KEY, resultUrl);
                setResult(Activity.RESULT_OK, data);
            }
        }

        super.finish();

        // The exit transition is applied after super.finish(): screens whose root path contains
        // order_store_list slide down, and all others slide out to the right.
        overridePendingTransition(R.anim.hold,  mainWebView.getRootPath().contains("order_store_list") ? R.anim.slide_out_up_to_down : R.anim.slide_out_left_to_right);
    }

    /**
     * On a main page the view reloads in place. Elsewhere the refresh is deferred to the caller by
     * setting hasUpdatedResult, so that finish() reports RESULT_OK.
     */
    @Override
    public void refreshPage() {

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (mainWebView.getUrl().contains(AppConfig.webuiVersion + "/main"))
                                {
                                    mainWebView.reload();
                                } else {
                                    setHasUpdatedResult(MainActivity.this, true);
                                }
                            }
                        });
                    }
                }
        ).start();
    }

    /**
     * Reads a fresh position and pushes it into the page through setLonLat(lon, lat). On M and
     * later it returns silently if fine location isn't granted, and GpsInfo.showSettingsAlert is
     * called when location is unavailable.
     */
    @Override
    public void requestLocation() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // ask for permission
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)
            {
                return;
            }

            if (gpsInfo == null)
            {
                gpsInfo = new GpsInfo(getApplicationContext());
            }

            if (gpsInfo.isLocationAvailable())
            {
                gpsInfo.updateLocation();
                Log.d("test", "lon : " + gpsInfo.getLongitude() + " lat : " + gpsInfo.getLatitude());
                mainWebView.post(new Runnable() {
                    @Override
                    public void run() {

                        mainWebView.loadUrl("javascript:setLonLat('" + getGpsInfo(MainActivity.this).getLongitude()+ "', '" + getGpsInfo(MainActivity.this).getLatitude() + "')");
                    }
                });
            }
            else
            {
                gpsInfo.showSettingsAlert();
            }
        }
        else
        {
            if (gpsInfo == null)
            {
                gpsInfo = new GpsInfo(getApplicationContext());
            }

            if (gpsInfo.isLocationAvailable())
            {
                gpsInfo.updateLocation();
                Log.d("test", "lon : " + gpsInfo.getLongitude() + " lat : " + gpsInfo.getLatitude());
                mainWebView.post(new Runnable() {
                    @Override
                    public void run() {

                        mainWebView.loadUrl("javascript:setLonLat('" + getGpsInfo(MainActivity.this).getLongitude()+ "', '" + getGpsInfo(MainActivity.this).getLatitude() + "')");
                    }
                });
            }
            else
            {
                gpsInfo.showSettingsAlert();
            }
        }
    }

    /**
     * Creates GpsInfo lazily and refreshes it, but on M and later only when fine location is
     * already granted, leaving gpsInfo null otherwise. Called from onCreate and from every
     * onResume, and undone by stopUsingGps in onPause.
     */
    public final void updateGps()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // ask for permission
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED)
            {
                if (gpsInfo == null)
                {
                    gpsInfo = new GpsInfo(this);
                }

                gpsInfo.updateLocation();
            }
        }
        else
        {
            if (gpsInfo == null)
            {
                gpsInfo = new GpsInfo(this);
            }

            gpsInfo.updateLocation();
        }
    }

    /**
     * Opens the URL in ExternalWebViewActivity, but only while this screen is resumed, so a call
     * that arrives while it is in the background is dropped.
     */
    @Override
    public void openInApp(String url) {
        Log.d("test", "url : " + url);

        if (getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) return;

        Intent intent = new Intent(getApplicationContext(), ExternalWebViewActivity.class);
        ExternalWebViewActivity.putExternalUrlExtras(intent, url, true);
        // order_store_list URLs use REQUEST_STORE_LIST, whose URL result goes to openExternalApp;
        // everything else uses REQUEST_EXTERNAL_WEB.
        startActivityForResult(intent, url.contains("order_store_list") ? REQUEST_STORE_LIST : REQUEST_EXTERNAL_WEB);
        overridePendingTransition(R.anim.slide_in_down_to_up, R.anim.hold);

    }

    /**
     * Starts PayWebViewActivity; its RESULT_OK carries key_pay_result, which onActivityResult
     * passes to the page's pay_result().
     */
    @Override
    public void openPaymentUrl(String url) {
        Intent intent = new Intent(getApplicationContext(), PayWebViewActivity.class);
        PayWebViewActivity.putUrlExtra(intent, url);
        startActivityForResult(intent, AppConfig.requestCodeCard);
        overridePendingTransition(R.anim.slide_in_down_to_up, R.anim.hold);
    }

    /**
     * A position containing left opens the side menu and anything else opens the alert panel; the
     * call is dropped if that panel is already visible.
     */
    @Override
    public void openSideMenu(String position) {

        Thread t = null;

        if (position.contains("left"))
        {
            if (sideMenuLayout.getVisibility() == View.VISIBLE) return;

            t = new Thread(
                    new Runnable() {
                        @Override
                        public void run() {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showSideMenu(MainActivity.this, null);
                                }
                            });
                        }
                    }
            );
        }
        else
        {
            if (sideAlertLayout.getVisibility() == View.VISIBLE) return;

            t = new Thread(
                    new Runnable() {
                        @Override
                        public void run() {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showSideAlert(MainActivity.this, null);
                                }
                            });
                        }
                    }
            );
        }

        t.start();
    }

    /**
     * Confirms a completed withdrawal. OK clears the PrefsStore preferences and starts
     * FirstActivity with NEW_TASK and CLEAR_TASK, which removes every screen of the current task.
     */
    @Override
    public void onMemberUnlinked() {
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle);
                                builder.setMessage("회원탈퇴가 완료되었습니다");
                                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        PrefsStore.clearPreferences(MainActivity.this);
                                        getHandler(MainActivity.this).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent(MainActivity.this, FirstActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(intent);
                                            }
                                        });
                                    }
                                });
                                builder.show();
                            }
                        });
                    }
                }
        ).start();
    }

    /**
     * Closes the open panel on the UI thread, preferring the menu; does nothing if neither panel
     * is visible.
     */
    @Override
    public void hideSideMenu() {
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (sideMenuLayout.getVisibility() == View.VISIBLE)
                                {
                                    hideSideMenu(MainActivity.this, null);
                                }
                                else if (sideAlertLayout.getVisibility() == View.VISIBLE)
                                {
                                    hideSideAlert(MainActivity.this, null);
                                }
                            }
                        });
                    }
                }
        ).start();
    }

    /**
     * Picks the screen for the URL. ppcard pages go to ExternalWebViewActivity and other URLs to a
     * new MainActivity with main_url set. An order_store_list or webuiVersion/menu.php URL then
     * overrides either choice with OrderMainActivity. Coordinates are added through resolveUrl in
     * every case.
     */
    @Override
    public void openOtherUrl(String url) {

        Log.d("test", "url : " + url);

        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent;

                if (url.contains("ppcard"))
                {
                    intent = new Intent(getApplicationContext(), ExternalWebViewActivity.class);
                    ExternalWebViewActivity.putExternalUrlExtras(intent, resolveUrl(url), false);
                }
                else
                {
                    intent = new Intent(getApplicationContext(), MainActivity.class);
                    putMainUrl(intent, resolveUrl(url));
                }

                if (url.contains("order_store_list") || url.contains(AppConfig.webuiVersion + "/menu.php"))
                {
                    intent = new Intent(getApplicationContext(), OrderMainActivity.class);
                    OrderMainActivity.putMainUrl(intent, resolveUrl(url));
                }

                // The request code depends only on store_select, so an order_store_list URL
                // without it is reported back as REQUEST_EXTERNAL_WEB.
                startActivityForResult(intent, url.contains("store_select") ? REQUEST_STORE_LIST : REQUEST_EXTERNAL_WEB);
                // Order store list and PIN confirm screens slide up from the bottom; all others
                // slide in from the right.
                if (url.contains("order_store_list") || url.contains("easypay_pin_confirm")) {
                    overridePendingTransition(R.anim.slide_in_down_to_up, R.anim.hold);
                } else {
                    overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.hold);
                }
            }
        });
    }

    /**
     * Opens a contact picker once READ_CONTACTS is granted. Without it, the method shows the
     * settings dialog if a rationale is due, or requests the permission under code 201, and
     * returns without opening anything.
     */
    @Override
    public void openContacts(String type) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    if (checkSelfPermission(android.Manifest.permission.READ_CONTACTS)
                            != PackageManager.PERMISSION_GRANTED)
                    {
                        if (shouldShowRequestPermissionRationale(android.Manifest.permission.READ_CONTACTS))
                        {
                            showContactPermissionDialog();
                        }
                        else
                        {
                            requestPermissions( new String[] {android.Manifest.permission.READ_CONTACTS}, 201);
                        }

                        return;
                    }
                }


                // 문자 보내기를 호출하는 경우
                if (type.equalsIgnoreCase( "1"))
                {
                    // Type 1 launches a multi-recipient picker through the INTERACTION_TOPMENU
                    // action with at most 10 recipients; the second contact branch of
                    // onActivityResult handles results without a data URI by reading a result
                    // list.
                    intent = new Intent("intent.action.INTERACTION_TOPMENU");
                    intent.putExtra("additional", "phone-multi");
                    intent.putExtra("maxRecipientCount", 10);
                    intent.putExtra("FromMMS", true);
                }
                else
                {
                    // Any other type picks a single phone entry, whose result has a data URI and
                    // is handled by the first contact branch.
                    intent = new Intent(Intent.ACTION_PICK);
                    intent.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                }
                startActivityForResult(intent, AppConfig.requestCodeContactPick);
            }
        });
    }

    /**
     * Returns the field at the given index of a ;-separated string, so A;123 with index 1 gives
     * 123; a missing field throws ArrayIndexOutOfBoundsException.
     */
    public String splitField(String packed, int index) {
        String[] splits = packed.split(";");
        return splits[index];
    }

    // 자바스크립트 문자열 인자로 넣을 값의 역슬래시와 작은따옴표를 이스케이프한다.
    private String escapeJs(String value) {
        // A null value stays null, and concatenating it into the script then writes the text null.
        if (value == null) return null;
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }


    /**
     * Dispatches results by request and result code, first offering each one to the Kakao session.
     * Branch order matters where codes repeat: the contact pick with a data URI must be tested
     * before the one without.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        String returnUrl;
        if (Session.getCurrentSession().handleActivityResult(requestCode, resultCode, data))
        {
            return;
        }
        else if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK)
        {
            // 새로운 pid를 설정하다.
            userPid = data.getExtras().getString(UID_EXTRA_KEY);

            // The new id is saved and the push token re-registered under it before the main page
            // reloads for that user.
            PrefsStore.saveUserId(this, userPid);

            try
            {
                PushRegistrar.registerPushToken(this, new ServerUtil.ResultInterface()
                {
                    @Override
                    public void callbackResult(String result)
                    {
                        Log.d("test", "result : " + result);
                    }
                }, userPid);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            returnUrl = waldNdk.getMainURL(AppConfig.storeCode, userPid, "1.3.3");

            mainWebView.loadUrl(returnUrl);
        }
        else if (requestCode == AppConfig.requestCodeContactPick && resultCode == RESULT_OK && data.getData() != null)
        {
            // 한 명을 고른 경우 (ACTION_PICK)
            Cursor cursor = getContentResolver().query(data.getData(), new String[] { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
            // Column 0 is the display name and column 1 the number, following the projection
            // order; each is escaped before it goes into setContacts.
            if (cursor != null && cursor.moveToFirst())
            {
                mainWebView.loadUrl("javascript:setContacts('" + escapeJs(cursor.getString(0)) + "', '" + escapeJs(cursor.getString(1)) + "')");
            }
            if (cursor != null) cursor.close();
        }
        else if (requestCode == AppConfig.requestCodeContactPick && resultCode == RESULT_OK)
        {
            Bundle contactsBundle = data.getExtras();

            // Each entry is split on ; and field 1 is taken as the phone number; names are then
            // looked up from the contacts provider.
            final ArrayList<String> result = contactsBundle.getStringArrayList("result");
            Log.i("test","launchMultiplePhonePicker bundle.toString()= "+result.toString());

            // 이름과 전화번호를 ";" 로 구분해서 다시 구분자제로 처리해서 보낸다.
            String splitter = String.format("%c", 24);

            String returnName = "";
            String returnPhone = "";

            for (String entry : result)
            {
                String phoneNumber = splitField(entry, 1);

                // 전화번호 기록
                if (returnPhone.length() == 0) returnPhone = phoneNumber;
                else returnPhone = returnPhone + splitter + phoneNumber;

                // A number with no matching contact is still added to the phone list but adds no
                // name, so the two lists can differ in length.
                Cursor cursor = this.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "PHONE_NUMBERS_EQUAL(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ", ?, 0)", new String[] { phoneNumber }, null);

                if (cursor != null && cursor.moveToFirst()
                        && cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0)
                {
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    Log.d("test", "displayName : " + name);
                    // 이름 기록
                    if (returnName.length() == 0) returnName = name;
                    else returnName = returnName + splitter + name;
                }

                cursor.close();
            }

            // Both lists reach the page as two escaped strings. For example, names A and B with
            // numbers 1 and 2 arrive as A and B joined by the separator character, and 1 and 2
            // joined the same way.
            mainWebView.loadUrl("javascript:setContacts('" + escapeJs(returnName) + "', '" +  escapeJs(returnPhone) +  "')");
        }
        else if (requestCode == NiceCardPayment.requestCode && resultCode == RESULT_OK)
        {
            // The payment result goes through NiceCardPayment.handleOtcResult, and a null otc is
            // sent to order_payment as an empty string.
            String resultType = data == null ? null : data.getStringExtra("resultType");
            Log.i("kis", "resultType : " + resultType);
            Log.i("kis", "resultCode : " + resultCode);
            NiceCardPayment.handleOtcResult(data, new NiceCardPayment.PaymentCallback()
            {
                @Override
                public void onPaymentResult(String idCode, String otc) {
                    otc = otc == null ? "" : otc;

                    mainWebView.loadUrl("javascript:order_payment('" + idCode + "', '" + otc + "')");
                }
            });
        }
        else if (requestCode == REQUEST_ORDER_MAIN && resultCode == ExternalWebViewActivity.returnResultCode)
        {
            returnUrl = data.getExtras().getString(URL_EXTRA_KEY);

            // When the returned URL's path equals this screen's root path, the page just reloads
            // instead of opening anything.
            if (mainWebView.getRootPath().equalsIgnoreCase(mainWebView.toPath(returnUrl)))
            {
                // 새로고침
                mainWebView.reload();
            }
            else
            {
                // Only a main page opens the returned URL itself; any other screen finishes and
                // passes the URL up to its own caller through returnWithUrl.
                if (mainWebView.getUrl().contains(AppConfig.webuiVersion + "/main"))
                {
                    // 입력된 URl이 전체 URL이 아닌경우 붙여준다.
                    if (!returnUrl.contains("http"))
                    {
                        // URLs without http are taken as relative to the order site, so menu.php
                        // becomes orderBaseUrl/webuiVersion/menu.php. That URL then contains
                        // orderBaseUrl and goes to openExternalApp; only absolute URLs outside the
                        // order site reach openOtherUrl.
                        returnUrl = AppConfig.orderBaseUrl + "/" + AppConfig.webuiVersion + "/" + returnUrl;
                    }

                    if (returnUrl.contains(AppConfig.orderBaseUrl))
                    {
                        openExternalApp(returnUrl);
                    }
                    else
                    {
                        openOtherUrl(returnUrl);
                    }


                }
                else
                {
                    returnWithUrl = true;
                    resultUrl = returnUrl;
                    finish();
                }
            }
        }
        else if (requestCode == REQUEST_ORDER_MAIN && resultCode == RESULT_OK)
        {
            // 결과값을 지정한다. 새로고침의 경우는 ok, 취소의 경우는 아무것도 안한다.
            setHasUpdatedResult(this, true);

            // Setting the flag passes the refresh on, so this screen also reports RESULT_OK to its
            // own caller when it finishes.
            mainWebView.reload();
        }
        else if (requestCode == REQUEST_STORE_LIST && resultCode == ExternalWebViewActivity.returnResultCode)
        {
            // Store list URL results always go to openExternalApp, which picks the order screen
            // from the URL.
            returnUrl = data.getExtras().getString(URL_EXTRA_KEY);
            // 팝업에서 페이지 정보를 가지고 왔다. 여기서 피드백을 처리해야 한다.
            openExternalApp(returnUrl);
        }
        else if (requestCode == REQUEST_EXTERNAL_WEB && resultCode == RESULT_OK)
        {
            // No data is the refresh signal from a child that finished with hasUpdatedResult set;
            // a URL means the child wants that URL loaded here, with coordinates added.
            if (data == null)
            {
                // 데이터가 없는 경우, 메인화면을 리플래쉬해야 한다.
                setHasUpdatedResult(this, true);
                mainWebView.reload();

                loadSideMenu();
            }
            else
            {
                returnUrl = data.getExtras().getString(URL_EXTRA_KEY);
                mainWebView.loadUrl(resolveUrl(returnUrl));
            }
        }
        else if (requestCode == REQUEST_EXTERNAL_WEB && resultCode == ExternalWebViewActivity.returnResultCode)
        {
            // Same handling as the REQUEST_ORDER_MAIN URL result above: reload on the same root
            // path, open from a main page, otherwise finish and pass the URL up.
            returnUrl = data.getExtras().getString(URL_EXTRA_KEY);

            if (mainWebView.getRootPath().equalsIgnoreCase(mainWebView.toPath(returnUrl)))
            {
                // 새로고침
                mainWebView.reload();
            }
            else
            {
                if (mainWebView.getUrl().contains(AppConfig.webuiVersion + "/main"))
                {
                    // 입력된 URl이 전체 URL이 아닌경우 붙여준다.
                    if (!returnUrl.contains("http"))
                    {
                        returnUrl = AppConfig.orderBaseUrl + "/" + AppConfig.webuiVersion + "/" + returnUrl;
                    }

                    if (returnUrl.contains(AppConfig.orderBaseUrl))
                    {
                        openExternalApp(returnUrl);
                    }
                    else
                    {
                        openOtherUrl(returnUrl);
                    }


                }
                else
                {
                    returnWithUrl = true;
                    resultUrl = returnUrl;
                    finish();
                }
            }
        }
        else if (requestCode == AppConfig.requestCodeCard && resultCode == RESULT_OK)
        {
            // Passes the key_pay_result string from PayWebViewActivity to the page's pay_result().
            returnUrl = data.getExtras().getString("key_pay_result");

            mainWebView.loadUrl("javascript:pay_result('" + returnUrl + "')");
        }
        else if (requestCode == AppConfig.requestCodeFileChooser)
        {
            if (resultCode == RESULT_OK)
            {
                // Without a pending multi-file callback there is nothing to answer, so the result
                // is dropped.
                if (filePathCallback == null)
                {
                    return;
                }

                if (data == null) {
                    data = new Intent();
                }
                // The camera writes to cameraImageUri through EXTRA_OUTPUT and returns no data
                // URI, so that URI is filled in here; a gallery pick keeps its own URI.
                if (data.getData() == null)
                {
                    data.setData(cameraImageUri);
                }

                filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                filePathCallback = null;
            }
            else
            {
                // On cancel, every pending callback gets null, which lets the WebView open a
                // chooser again later.
                if (filePathCallback != null)
                {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }

                if (singleFilePathCallback != null)
                {
                    singleFilePathCallback.onReceiveValue(null);
                    singleFilePathCallback = null;
                }
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Requests a Kakao logout without waiting for it, then starts FirstActivity in a cleared task.
     */
    @Override
    public void onLogOut() {
        UserManagement.getInstance().requestLogout(new LogoutResponseCallback() {
            @Override
            public void onCompleteLogout() {

            }
        });

        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MainActivity.this, FirstActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
    }

    @Override
    public void showPermissionDialog()
    {
        requestLocationPermission();
    }

    /**
     * Kakao members are unlinked from Kakao before the page's withdraw() runs. A closed session
     * asks for relogin first, and a failure is only logged, so the withdrawal doesn't run.
     */
    @Override
    public void onMemberUnlink(String type)
    {
        if (type.contains("kakao"))
        {
            UserManagement.getInstance().requestUnlink(new UnLinkResponseCallback() {
                @Override
                public void onFailure(ErrorResult error) {
                    Logger.e(error.toString());
                }

                @Override
                public void onNotSignedUp() {
                    Log.d("test", "onNotSignedUp");
                    runWithdraw();
                }

                @Override
                public void onSessionClosed(ErrorResult error) {
                    Log.d("test", "onSessionClosed");
                    showKakaoRelogin();
                }

                @Override
                public void onSuccess(Long userId) {
                    runWithdraw();
                }
            });
        }
        else
        {
            runWithdraw();
        }
    }

    /**
     * On M and later, asks for location permission when it is missing, first explaining why if the
     * system says a rationale is due; the answer arrives in onRequestPermissionsResult under code
     * 200. Earlier versions need no runtime request.
     */
    public final void requestLocationPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // ask for permission
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                if (shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
                    builder.setTitle("위치 정보 권한");
                    builder.setMessage("매장정보 확인 시 위치정보가 필요합니다. 위치정보 권한을 허용하시겠습니까?");
                    builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            ActivityCompat.requestPermissions(MainActivity.this, new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION }, 200);
                        }
                    });
                    AlertDialog permissionDialog = builder.create();
                    permissionDialog.show();
                }
                else
                {
                    requestPermissions(new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 200);
                }
            }
        }
    }

    /**
     * Answers a WebView file request with either the camera or a chooser that combines the gallery
     * and the camera. An older pending callback gets null first, because the WebView waits for an
     * answer to each request.
     */
    @Override
    public void showFileChooser(ValueCallback<Uri[]> newFilePathCallback, WebChromeClient.FileChooserParams fileChooserParams)
    {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }

        filePathCallback = newFilePathCallback;


        // Without storage and camera permission, the request is cancelled right away and the
        // permissions are requested; the page has to start the chooser again once they are
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED))
        {
            if (filePathCallback != null)
            {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }

            if (singleFilePathCallback != null)
            {
                singleFilePathCallback.onReceiveValue(null);
                singleFilePathCallback = null;
            }

            if (shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) || shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("권한 요청");
                builder.setMessage("리뷰작성시 카메라 및 파일쓰기 권한이 필요합니다. 권한을 허용하시겠습니까?");
                builder.setPositiveButton(this.getString(android.R.string.ok), new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA}, AppConfig.requestCodeFileChooser);
                    }
                });
                builder.setNegativeButton(this.getString(android.R.string.cancel), new DialogInterface.OnClickListener()
                {


                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                });

                AlertDialog permissionDialog = builder.create();
                permissionDialog.show();
            }
            else
            {
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA}, AppConfig.requestCodeFileChooser);
            }
            return;
        }


        boolean isCapture = fileChooserParams.isCaptureEnabled();
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File takePictureFile = getFilesDir();
        // The photo target is a timestamp-named .png in the app's private files directory.
        File imageFile = new File(takePictureFile, TextDateUtils.currentTimestamp() + ".png");
        // From N on a FileProvider content URI is used, since file URIs can't be handed to another
        // app there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            cameraImageUri = FileProvider.getUriForFile(MainActivity.this,
                    getApplicationContext().getPackageName() + ".fileprovider",
                    imageFile);
        }
        else
        {
            cameraImageUri = Uri.fromFile(imageFile);
        }


        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);


        // Capture requests go straight to the camera; otherwise the chooser offers the gallery
        // picker with the camera intent as an extra option.
        if (!isCapture)
        {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
            intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            Intent chooserIntent = Intent.createChooser(intent, "사진 가져올 방법을 선택하세요.");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ takePictureIntent });

            startActivityForResult(chooserIntent, AppConfig.requestCodeFileChooser);
        }
        else
        {
            startActivityForResult(takePictureIntent, AppConfig.requestCodeFileChooser);
        }
    }

    /**
     * Takes the order list URL, moves it to the order site by replacing webBaseUrl with
     * orderBaseUrl, turns order_list into order_history, and opens the result through
     * openOtherUrl.
     */
    public void openOrderHistory()
    {
        String findAddress = waldNdk.getOrderListUrl(AppConfig.storeCode, userPid);
        String orderUrl = findAddress.replace(AppConfig.webBaseUrl, AppConfig.orderBaseUrl);
        orderUrl = orderUrl.replace("order_list", "order_history");
        openOtherUrl(orderUrl);
    }

    /**
     * The overlay is visible only in the launch instance, so the splash plays once, after the
     * first main page has loaded.
     */
    @Override
    public void onMainPageLoaded() {

        if (animationLayout.getVisibility() == View.VISIBLE) {
            playSplashAnimation();
        }
    }

    /**
     * Returns the URL path with the /webuiVersion/ folder and .php removed; with webuiVersion w, a
     * path of /w/notice.php gives notice. The task callbacks look for this name in the current
     * URL.
     */
    public String extractPageName(String url)
    {
        return Uri.parse(url).getPath().replace("/" + AppConfig.webuiVersion + "/", "").replace(".php", "");
    }

    /**
     * Always opens OrderMainActivity. Store list and PIN confirm URLs use MainActivity.putMainUrl,
     * REQUEST_STORE_LIST and a slide up; other URLs use OrderMainActivity.putMainUrl,
     * REQUEST_ORDER_MAIN and a slide in from the right.
     */
    @Override
    public void openExternalApp(String url) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = null;

                if (url.contains("order_store_list") || url.contains("easypay_pin_confirm"))
                {
                    intent = new Intent(getApplicationContext(), OrderMainActivity.class);
                    MainActivity.putMainUrl(intent, resolveUrl(url));
                    startActivityForResult(intent, REQUEST_STORE_LIST);
                    overridePendingTransition(R.anim.slide_in_down_to_up, R.anim.hold);
                }
                else
                {
                    intent = new Intent(getApplicationContext(), OrderMainActivity.class);
                    OrderMainActivity.putMainUrl(intent, resolveUrl(url));
                    startActivityForResult(intent, REQUEST_ORDER_MAIN);
                    overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.hold);
                }
            }
        });
    }
}
