/*
 * Hosts the app's web pages and decides, for every link, whether to load it in this view or pass
 * it to the host screen through a WebViewCallback. All three constructors run initSettings, which
 * turns on JavaScript, storage and caching, registers JsBridge as "PaperlotBridge", and installs a
 * page client and a chrome client. rootUrl and rootPath hold the page this view owns, and
 * handleUrl compares each link's path with rootPath to choose its route. hasError, errorImageView
 * and logoLayout show or hide the error overlay and splash logo as pages load. setCallback and
 * setRootUrl must run before any in-site navigation, because callback and rootPath are used
 * without null checks.
 */
package co.kr.tordeno.megacoffee.Webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.mimerex.stamp.util.ServerUtil;

import app.config.AppConfig;
import app.util.NiceCardPayment;
import app.util.PrefsStore;

public class WaldWebView extends WebView {

    // 멤버 변수

    private Context     context;

    /**
     * Bound to the main looper, so the delayed task that hides the error overlay runs on the UI
     * thread.
     */
    private Handler     uiHandler;

    /**
     * Optional overlay supplied by the host. It is shown on a main-frame load error or an offline
     * popup attempt, and hidden one second after a load that finishes without error.
     */
    private View errorImageView = null;
    /**
     * Optional splash supplied by the host. It is hidden on the first page finish that comes more
     * than 2000 ms after initSettings.
     */
    private RelativeLayout logoLayout = null;

    /**
     * Full URL of the page this view owns. It is replaced whenever handleUrl loads a link here.
     */
    private String      rootUrl;
    /**
     * toPath form of rootUrl, compared against each link's path in isSameSection and handleUrl.
     */
    private String      rootPath;

    /**
     * Set only through setCallback. When true, a link to the root path or to an order_result page
     * is loaded here instead of being handed off.
     */
    private boolean     orderResultMode;
    /**
     * Cleared on page start and reload, set by a main-frame error. It keeps onPageFinished from
     * hiding the error overlay.
     */
    private boolean     hasError = false;

    /**
     * Set true when a page finishes and never cleared in this class.
     */
    private boolean pageLoaded;

    /**
     * Construction time in milliseconds; the baseline for the 2000 ms splash delay.
     */
    private long startTime = 0;

    private WebViewCallback callback;


    /**
     * Operations the host screen performs. This view only chooses which one to call, and it calls
     * them from both the page client and the JsBridge thread.
     */
    public interface WebViewCallback {
        void openOtherUrl(String url);
        void openExternalUrl(String url);
        void openInApp(String url);
        void openUrl(String url);
        /**
         * Applied to a URL just before handleUrl loads it in this view and makes it the new root.
         */
        String resolveUrl(String url);
        void hideSideMenu();
        void openSideMenu(final String value);

        void closeCurrentView();

        void refreshPage();
        void onMainPageLoaded();
        void showBarcodeScanner();
        void onSideMenuClicked(String value);

        void onLogOut();

        void onMemberUnlink(final String type);
        void onMemberUnlinked();

        void showPermissionDialog();

        void openPaymentUrl(String url);

        void openContacts(final String type);
        void requestLocation();

        /**
         * Receives the WebView's own file-chooser callback. onShowFileChooser returns true, so the
         * host now owns filePathCallback and must deliver a result to it.
         */
        void showFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);
        void openExternalApp(String url);
    }

    // 프로퍼티

    public String getRootPath() {
        return rootPath;
    }
    public String getRootUrl() {
        return rootUrl;
    }


    // 내부 함수

    private boolean isSameSection(String path) {

        // Pages grouped here count as one section, so moving between them loads in place. Example:
        // rootPath "coupon_list" with path "stamp_card" returns true. A path equal to the root is
        // not covered by itself: rootPath "stamp_card" with path "stamp_card" passes no check and
        // returns false, and handleUrl treats equal paths separately.
        if ((rootPath.contains("coupon_") || rootPath.contains("my_info")) &&
                path.contains("stamp_card")) {
            return true;
        }

        if ((rootPath.contains("stamp_card") || rootPath.contains("my_info")) &&
                path.contains("coupon_")) {
            return true;
        }

        if ((rootPath.contains("coupon_") || rootPath.contains("stamp_card"))
                && path.contains("my_info")) {
            return true;
        }

        if (rootPath.contains("menu.php") && path.contains("gift_history.php")) {
            return true;
        }
        if (rootPath.contains("gift_history.php") && path.contains("menu.php")) {
            return true;
        }

        if ((rootPath.contains("gift_index.php") || rootPath.contains("gift_category.php") || rootPath.contains("gift_box.php"))
                && (path.contains("gift_index.php") || path.contains("gift_category.php") || path.contains("gift_box.php"))) {
            return true;
        }

        if ((rootPath.contains("notice.php") || rootPath.contains("event.php") || rootPath.contains("ranking.php"))
                && (path.contains("notice.php") || path.contains("event.php") || path.contains("ranking.php"))
                ) {
            return true;
        }

        // One-way rule: the charge-result page joins the charge page's section, but not the other
        // way round.
        if (rootPath.contains("prepaid_charge_existed_card") && (path.contains("prepaid_charge_result"))) {
            return true;
        }

        return false;
    }

    public String toPath(String url) {

        Uri uri = Uri.parse(url);

        String path = uri.getPath();

        if (path == null) {
            return url;
        }

        String rootParent = "/" + AppConfig.storeCode + "/";

        return path.replace(rootParent, "").replace(".php", "");
    }

    // 초기화

    private void initSettings(Context context) {

        this.context = context;
        // Starting point of the 2000 ms splash timer checked in onPageFinished.
        this.startTime = System.currentTimeMillis();

        uiHandler = new Handler(context.getMainLooper());

        // 웹뷰

        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // With multiple windows on, window.open and target links go to onCreateWindow instead of
        // replacing the current page.
        getSettings().setSupportMultipleWindows(true);
        getSettings().setJavaScriptEnabled(true);

        // 전용 브릿지 추가
        addJavascriptInterface(new JsBridge(), "PaperlotBridge");

        // 캐시
        getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // File URL 허용
        getSettings().setAllowFileAccess(true);

        // Web Storage 사용
        getSettings().setDomStorageEnabled(true);

        // DB 사용
        getSettings().setDatabaseEnabled(true);

        // 캐시
        getSettings().setAppCachePath(context.getFilesDir() .getAbsolutePath() + "/cache");
        // The app cache lives in a "cache" folder under the app's files directory.
        getSettings().setAppCacheEnabled(true);

        // (API <= 18) Only for api < 19
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // The database path is set only below KitKat.
            getSettings().setDatabasePath(
                    "/data/data/" + getContext().getPackageName() + "/databases/");
        }

        // WebViewClient

        setupWebViewClient();

        // Replaces the page's JavaScript dialogs with native dialogs. Each dialog cannot be
        // cancelled, so the page's script stays blocked until a button confirms or cancels the
        // JsResult.
        setWebChromeClient(new WebChromeClient() {

            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {

                // When offline, no window is created and resultMsg is never sent. The error
                // overlay is shown and the request is reported as handled.
                if (!ServerUtil.isOnline(context)) {
                    if (errorImageView != null) {
                        errorImageView.setVisibility(VISIBLE);
                    }

                    return true;
                }

                // The popup WebView is never added to a layout. Its client only catches the
                // popup's first navigation and hands that URL to the callback.
                WebView newWebView = new WebView(view.getContext());

                newWebView.setWebViewClient(new WebViewClient() {

                    @TargetApi(Build.VERSION_CODES.N)
                    @Override
                    public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {

                        final String url = request.getUrl().toString();

                        // Any URL containing "pay_request" goes to the payment handler, and
                        // everything else opens in-app. Returning true keeps the popup from
                        // loading anything.
                        if (url.contains("pay_request")) {
                            callback.openPaymentUrl(url);
                        }
                        else {
                            callback.openInApp(url);
                        }

                        return true;
                    }

                    // Same routing for API levels that use the String overload.
                    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                        if (url.contains("pay_request")) {
                            callback.openPaymentUrl(url);
                        }
                        else {
                            callback.openInApp(url);
                        }

                        return true;
                    }

                });

                // The platform hands the new view back through this transport. Setting it and
                // sending the message completes the window.open request.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

                // Single OK button. Confirming releases the page's alert() call.
                new AlertDialog.Builder(context)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // OK confirms and Cancel cancels, so the page's confirm() returns true or false to
                // match.
                new AlertDialog.Builder(context)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {

                // Pre-filled with the page's default value. OK passes the edited text back as
                // prompt()'s return value, and Cancel makes it return null.
                final EditText input = new EditText(context);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setText(defaultValue);

                new AlertDialog.Builder(context)
                        .setView(input)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm(input.getText().toString());
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }

            // For Android 5.0+
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {

                Log.d("test", "***** onShowFileChooser()");

                // The host gets the request and its result callback. Returning true tells the
                // WebView not to show its own chooser.
                callback.showFileChooser(filePathCallback, fileChooserParams);
                return true;
            }
        });

        // Zoom is disabled and the page's own viewport width is ignored, so pages lay out at the
        // device width.
        getSettings().setUseWideViewPort(false);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setSupportZoom(false);
        // Built-in zoom is enabled but its on-screen buttons are hidden.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            getSettings().setBuiltInZoomControls(true);
            getSettings().setDisplayZoomControls(false);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Fixes text scaling at 100% so the system font size does not change page layout.
            getSettings().setTextZoom(100);
        }
    }

    private void setupWebViewClient() {

        setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Cleared at every load so an earlier error cannot keep the overlay visible after
                // a later successful load.
                hasError = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);

                // Hides the overlay one second after a finish that had no error recorded.
                if (!hasError && errorImageView != null) {
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            errorImageView.setVisibility(GONE);
                        }
                    }, 1000);
                }

                WebBackForwardList history = copyBackForwardList();
                if( history.getSize() > 1 && history.getCurrentIndex() > 1 ) {
                    history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl();
                }

                pageLoaded = true;

                long nowTime = System.currentTimeMillis();

                // Example: a finish at 1500 ms after construction leaves the logo showing, and the
                // next finish after 2000 ms hides it.
                if (nowTime - startTime > 2000) {
                    if (logoLayout != null && logoLayout.getVisibility() == View.VISIBLE) {
                        logoLayout.setVisibility(View.GONE);
                    }
                }

                // Persists cookies after every page, with CookieSyncManager below Lollipop and
                // CookieManager.flush from Lollipop on.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    CookieSyncManager.getInstance().sync();
                } else {
                    CookieManager.getInstance().flush();
                }

                // Any URL whose path includes "/main.php" notifies the host that the main page is
                // ready.
                if (url.contains("/main.php")) {
                    callback.onMainPageLoaded();
                }
            }

            // Legacy error callback, where every error it reports shows the overlay.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                hasError = true;

                Log.d("test", "page Error+ " + errorCode + " : " + description);

                if (errorImageView != null) {
                    errorImageView.setVisibility(VISIBLE);
                }
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                super.onReceivedError(view, req, rerr);

                // Sub-resource failures such as images or scripts are ignored; only a failed main
                // document counts as a page error.
                if (!req.isForMainFrame()) {
                    return;
                }

                hasError = true;

                Log.d("test", "page Error + " + rerr.toString());

                if (errorImageView != null) {
                    errorImageView.setVisibility(VISIBLE);
                }
            }

            // Both overrides send the URL to handleUrl, whose result is always true, so the
            // WebView never navigates by itself.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {

                final String url = request.getUrl().toString();

                return handleUrl(url);
            }

            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                return handleUrl(url);
            }
        });
    }

    /**
     * Routes a link and always returns true, so anything that stays in this view is loaded
     * explicitly through loadUrl. The order is: dial and mail schemes, logout, foreign hosts, then
     * in-site links, which are split by section, orderResultMode and the current rootPath.
     */
    private boolean handleUrl(String url) {

        // Computed before the scheme checks. Dial and mail URLs return before path is used.
        String path = toPath(url);

        if(url.startsWith("callto:")) {
            // "callto" is rewritten to "tel". ACTION_DIAL only opens the dialer with the number
            // filled in; it does not place a call.
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url.replace("callto", "tel")));
            context.startActivity(callIntent);
            return true;
        }

        if( url.startsWith("tel:") ) {
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            context.startActivity(callIntent);
            return true;
        }

        if(url.startsWith("mailto:")) {
            Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            context.startActivity(mailIntent);
            return true;
        }

        // The logout URL is loaded here directly and becomes the new root, skipping resolveUrl and
        // the section rules.
        if( (url.startsWith(AppConfig.webBaseUrl) || url.startsWith(AppConfig.apiBaseUrl)) && url.contains("user_logout.php") ) {
            setRootUrl(url);
            loadUrl(url);
            return true;
        }

        // Links outside the web and API hosts never load here. The order host opens in an external
        // app, and any other host goes to openExternalUrl.
        if (!url.startsWith(AppConfig.webBaseUrl) &&
                !url.startsWith(AppConfig.apiBaseUrl)) {
            if (url.startsWith(AppConfig.orderBaseUrl)) {
                // 외부앱
                callback.openExternalApp(url);
                return true;
            }
            // 외부 보여주기
            callback.openExternalUrl(url);
            return true;
        }

        boolean sameSection = isSameSection(path);

        if (!sameSection) {
            // Uses contains rather than startsWith, so an in-site URL that embeds the order host
            // also goes to the external app.
            if (url.contains(AppConfig.orderBaseUrl)) {
                // 외부앱
                callback.openExternalApp(url);
                return true;
            }

            // In orderResultMode, a link back to the current root path is resolved and reloaded in
            // place.
            if (orderResultMode &&
                    (url.startsWith(AppConfig.webBaseUrl) ||
                            url.startsWith(AppConfig.apiBaseUrl)) &&
                    (rootPath.equalsIgnoreCase(path))) {

                url = callback.resolveUrl(url);

                setRootUrl(url);
                loadUrl(url);
                return true;
            }

            // 주문 결과 모드의 order_result 페이지는 이 화면에서 그대로 연다
            if (!(orderResultMode &&
                    (url.startsWith(AppConfig.webBaseUrl) ||
                            url.startsWith(AppConfig.apiBaseUrl)) &&
                    url.contains("order_result"))) {

                // Cart and store-list pages always open through openInApp, whatever the current
                // root.
                if ((url.startsWith(AppConfig.webBaseUrl) || url.startsWith(AppConfig.apiBaseUrl)) &&
                        (url.contains("order_cart") || url.contains("order_store_list"))) {
                    callback.openInApp(url);
                    return true;
                }

                // Example: rootPath "menu" and a link whose path is "notice" are not in the same
                // section, so the host opens the notice page elsewhere.
                if ((url.startsWith(AppConfig.webBaseUrl) || url.startsWith(AppConfig.apiBaseUrl)) &&
                     !path.equalsIgnoreCase(rootPath)) {
                    callback.openOtherUrl(url);
                    return true;
                }

                if (!url.startsWith(AppConfig.webBaseUrl) && !url.startsWith(AppConfig.apiBaseUrl)) {
                    callback.openInApp(url);
                    return true;
                }
            }
        }

        // Reached for links in the same section, links to the current root path, and order_result
        // links in orderResultMode. The resolved URL becomes the new root before it is loaded.
        url = callback.resolveUrl(url);

        setRootUrl(url);
        loadUrl(url);
        return true;
    }

    @Override
    public void reload() {
        super.reload();

        // Cleared after the reload starts, so the overlay can hide once the reloaded page
        // finishes.
        hasError = false;
    }

    /**
     * Both values are set together and must be set before a page can navigate or call the bridge.
     */
    public void setCallback(WebViewCallback callback, boolean orderResultMode) {
        this.callback = callback;
        this.orderResultMode = orderResultMode;
    }

    public void setErrorImageView(View view) {
        errorImageView = view;
    }

    public void setLogoLayout(RelativeLayout view) {
        logoLayout = view;
    }

    /**
     * Also recalculates rootPath, the value every later handleUrl decision is compared against.
     */
    public void setRootUrl(String rootUrl) {
        this.rootUrl = rootUrl;
        this.rootPath = toPath(rootUrl);

        Log.d("test", "rootPath : " + rootPath);
    }

    /**
     * Exposed to page scripts as PaperlotBridge. The WebView calls these methods on its own
     * background thread, not the UI thread, so callback implementations that touch views must
     * switch threads. Most string arguments are ignored.
     */
    class JsBridge {

        public JsBridge() {

        }

        @JavascriptInterface
        public void showBarcode(String query) {
            callback.showBarcodeScanner();
        }

        @JavascriptInterface
        public void clickSideMenu(final String url) {
            callback.onSideMenuClicked(url);
        }

        @JavascriptInterface
        public void goUrl(final String url) {
            callback.openUrl(url);
        }

        @JavascriptInterface
        public void closeSideMenu(String param) {
            callback.hideSideMenu();
        }

        @JavascriptInterface
        public void closeView(String param) {
            callback.closeCurrentView();
        }

        @JavascriptInterface
        public void refreshPage(String url) {
            callback.refreshPage();
        }

        @JavascriptInterface
        public void showSideMenu(final String position) {
            callback.openSideMenu(position);
        }

        @JavascriptInterface
        public void logOut(String param) {

            // Clears the stored user id before notifying the host, so the host sees a logged-out
            // state.
            PrefsStore.clearUserId(context);

            callback.onLogOut();
        }

        @JavascriptInterface
        public void memberUnlink(final String account) {
            callback.onMemberUnlink(account);
        }

        @JavascriptInterface
        public void memberUnlinkFinish(String param) {
            // Clears the stored user id before telling the host that unlinking has finished, as
            // logOut does.
            PrefsStore.clearUserId(context);

            callback.onMemberUnlinked();
        }

        @JavascriptInterface
        public void showPermissionAlert(String param) {
            callback.showPermissionDialog();
        }

        @JavascriptInterface
        public void payment(final String paymentInfo) {
            // Casts context to Activity, so a view that receives payment calls must be built with
            // an Activity context.
            NiceCardPayment.startPayment((Activity)context, paymentInfo);
        }

        @JavascriptInterface
        public void setBrightness(String brightness) {
        }

        @JavascriptInterface
        public void getLonLat() {
            // Takes no arguments. The location is obtained and delivered by the host.
            callback.requestLocation();
        }

        @JavascriptInterface
        public void showContacts(final String type) {
            callback.openContacts(type);
        }
    }

    /**
     * Every constructor runs initSettings, so views created in code and views inflated from XML
     * get the same settings and clients.
     */
    public WaldWebView(Context context) {
        super(context);
        initSettings(context);
    }

    public WaldWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSettings(context);
    }

    public WaldWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSettings(context);
    }

}
