/*
 * Shows the app's web pages in a WebView that is configured once at construction. Every link goes
 * through routeUrl, and page script can call a JavaScript bridge whose calls are passed on to a
 * host-supplied WebViewCallback. Before pages load, the host calls setCallback and setRootUrl, and
 * optionally setErrorImageView and setLogoLayout. routeUrl compares each link's page path with the
 * root page path to decide whether to load the link here, hand it to the host, or send it out of
 * the app. The WebViewClient and WebChromeClient share pageError, pageLoaded, the error image and
 * the logo layout through static accessors: errors show the error image and a clean load hides it.
 */
package co.kr.tordeno.megacoffee.Webview;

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
import android.webkit.WebHistoryItem;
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

@SuppressWarnings({"unused", "deprecation"})
public class ExternalWebView extends WebView {

    // Host-side actions this view delegates to. The bridge and routeUrl call these methods
    // directly, with no null check.
    public interface WebViewCallback {

        void openInWebView(String url);
        void openUrl(String url);
        void openExternalUrl(String url);
        void openIntentUrl(String url);

        void showContacts(String type);
        void showSideMenu(String position);
        void closeSideMenu();
        void clickSideMenu(String rtnPage);
        void showPermissionAlert();
        void payFinish(String payInfo);
        void memberUnlink(String account);
        void refreshPage();
        void closeView();
        void certKakao();
        void getLonLat();
        void logOut();

        void onEasypayResultFirst(String result);
        void onEasypayResult(String result);

        void onMemberUnlinkFinished();

        void openFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);

        void openPaymentRequest(String url);

        /**
         * Gives back the URL to load in place of an app-host link; routeUrl loads whatever this
         * returns.
         */
        String resolveUrl(String url);
    }

    // Static accessors over the instance fields, used by the anonymous client classes through
    // ExternalWebView.this.
    public static boolean isPageError(ExternalWebView view) { return view.pageError; }
    public static boolean setPageError(ExternalWebView view, boolean isPageError) { view.pageError = isPageError; return isPageError; }
    public static View getErrorImageView(ExternalWebView view) { return view.errorImageView; }
    public static boolean overrideUrl(ExternalWebView view, String url) { return view.routeUrl(url); }
    public static Handler getUiHandler(ExternalWebView view) { return view.uiHandler; }
    public static boolean setPageLoaded(ExternalWebView view, boolean pageLoaded) { view.pageLoaded = pageLoaded; return pageLoaded; }
    public static RelativeLayout getLogoLayout(ExternalWebView view) { return view.logoLayout; }
    public static long getCreatedTime(ExternalWebView view) { return view.createdTime; }
    public static  Context getAppContext(ExternalWebView view) { return view.appContext; }

    public Context appContext;
    public RelativeLayout logoLayout;
    public String rootUrlInput;
    // Page path of the root URL as produced by extractPagePath, for example "menu" for a root of
    // /<storeCode>/menu.php. Set only by setRootUrl; routeUrl and isRedirectBlocked dereference
    // it, so setRootUrl must run before any link is routed.
    public String rootPath;
    public boolean pageLoaded;
    // Construction time in milliseconds; onPageFinished hides the logo only once more than 2000 ms
    // have passed since this.
    public long createdTime = 0;

    // Set through setCallback. When true, app-host links to the root page itself, or to
    // order_result pages, are resolved and loaded in this view.
    public boolean keepInternalLinks;
    public View errorImageView;
    // Set by main-frame load errors and cleared by onPageStarted and reload. onPageFinished hides
    // the error image only while this is false.
    public boolean pageError = false;

    public Handler uiHandler;
    public WebViewCallback callback;

    public ExternalWebView(Context context) {
        super(context);
        initWebView(context);
    }

    public ExternalWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView(context);
    }

    public ExternalWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWebView(context);
    }

    // Runs from every constructor. It records the context and creation time, builds a main-looper
    // Handler for delayed UI work, applies the WebView settings, and installs both clients, so no
    // instance exists without them.
    public final void initWebView(Context context) {
        appContext = context;
        createdTime = System.currentTimeMillis();
        // Bound to the main looper, so runnables posted here can touch views no matter which
        // thread posts them.
        uiHandler = new Handler(context.getMainLooper());

        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Needed together with the line above for window.open and target links to reach
        // onCreateWindow instead of loading in place.
        getSettings().setSupportMultipleWindows(true);
        getSettings().setJavaScriptEnabled(true);
        // Every page loaded in this view can call the WebAppBridge methods under the name
        // PaperlotBridge.
        addJavascriptInterface(new WebAppBridge(), "PaperlotBridge");

        getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        getSettings().setAllowFileAccess(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setDatabaseEnabled(true);
        getSettings().setAppCachePath(context.getFilesDir().getAbsolutePath() + "/cache");
        getSettings().setAppCacheEnabled(true);

        int version = Build.VERSION.SDK_INT;

        // Only below KitKat is the database path set by hand, to the app's own databases
        // directory.
        if (version < Build.VERSION_CODES.KITKAT) {
            getSettings().setDatabasePath("/data/data/" + getContext().getPackageName() + "/databases/");
        }

        setupWebViewClient();

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
            }
            @Override
            public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // When online, an off-screen WebView is handed back through the transport message.
                // It is never attached; its only job is to catch the new window's first navigation
                // and route it: URLs containing pay_request go to openPaymentRequest, and all
                // others go to openInWebView. When offline, the error image is shown instead.
                if (ServerUtil.isOnline(context)) {
                    WebView newWebView = new WebView(webView.getContext());
                    newWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                            final String url = request.getUrl().toString();
                            if (url.contains("pay_request")) {
                                callback.openPaymentRequest(url);
                            } else {
                                callback.openInWebView(url);
                            }
                            // Returning true stops the throwaway WebView from loading anything
                            // itself.
                            return true;
                        }
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            if (url.contains("pay_request")) {
                                callback.openPaymentRequest(url);
                            } else {
                                callback.openInWebView(url);
                            }
                            return true;
                        }
                    });
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(newWebView);
                    // The new WebView takes effect only once the message is sent back to WebView's
                    // handler.
                    resultMsg.sendToTarget();
                } else {
                    if (getErrorImageView(ExternalWebView.this) != null){
                        getErrorImageView(ExternalWebView.this).setVisibility(View.VISIBLE);
                    }
                }
                return true;
            }
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Returning true means the app owns the dialog. The JsResult must be confirmed or
                // cancelled, or the page's script stays blocked waiting for it.
                new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok,
                  new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                          result.confirm();
                      }
                  }).create().show();
                return true;
            }
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    }).setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    }).create().show();
                return true;
            }
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                // The EditText starts with the page's default value, and OK returns whatever text
                // it holds; for example, prompt("Name", "abc") confirmed unchanged gives "abc" to
                // the script.
                final EditText input = new EditText(context);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setText(defaultValue);
                new AlertDialog.Builder(context).setView(input).setMessage(message).setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm(input.getText().toString());
                        }
                    }).setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    }).create().show();
                return true;
            }
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                Log.d("test", "***** onShowFileChooser()");
                // The host owns filePathCallback from here and must invoke it, even with null,
                // before another chooser can open.
                callback.openFileChooser(filePathCallback, fileChooserParams);
                return true;
            }
        });
        // Zoom is turned off for pages. The built-in controls are enabled but their on-screen
        // buttons are hidden.
        getSettings().setUseWideViewPort(false);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setSupportZoom(false);

        if (version > Build.VERSION_CODES.HONEYCOMB) {
            getSettings().setBuiltInZoomControls(true);
            getSettings().setDisplayZoomControls(false);
        }

        if (version > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Fixes page text at 100% so the system font-size setting does not rescale the layout.
            getSettings().setTextZoom(100);
        }
    }

    // Installs the main client. Load start clears the error flag, errors show the error image, and
    // load finish hides the error image and the logo and persists cookies. Both
    // shouldOverrideUrlLoading overloads go to routeUrl, which always returns true, so WebView
    // never follows a link on its own.
    public final void setupWebViewClient() {
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Clearing here means an error from an earlier page cannot keep the error image up
                // after the next load finishes.
                setPageError(ExternalWebView.this, false);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The 1000 ms delay keeps the error image up briefly after a recovered load; an
                // error seen before finish skips the hide entirely.
                if (!isPageError(ExternalWebView.this) && getErrorImageView(ExternalWebView.this) != null) {
                    getUiHandler(ExternalWebView.this).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getErrorImageView(ExternalWebView.this).setVisibility(View.GONE);
                        }
                    }, 1000L);
                }

                WebBackForwardList historyList = copyBackForwardList();

                if (historyList.getSize() > 1 && historyList.getCurrentIndex() > 1) {
                    WebHistoryItem previousItem = historyList.getItemAtIndex(historyList.getCurrentIndex() - 1);
                    String previousUrl = previousItem.getUrl();
                }

                setPageLoaded(ExternalWebView.this, true);

                // Example: a page that finishes 1500 ms after construction leaves the logo
                // visible, and only a later finish past 2000 ms hides it.
                if (System.currentTimeMillis() - getCreatedTime(ExternalWebView.this) > 2000L) {
                    if (getLogoLayout(ExternalWebView.this) != null && getLogoLayout(ExternalWebView.this).getVisibility() ==
                            View.VISIBLE) {
                        getLogoLayout(ExternalWebView.this).setVisibility(GONE);
                    }
                }

                // Persists session cookies to storage: CookieSyncManager before Lollipop,
                // CookieManager.flush from Lollipop on.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    CookieSyncManager.getInstance().sync();
                } else {
                    CookieManager.getInstance().flush();
                }
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                setPageError(ExternalWebView.this, true);
                Log.d("test", "page Error+ " + errorCode + " : " + description);
                if (getErrorImageView(ExternalWebView.this) != null){
                    getErrorImageView(ExternalWebView.this).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Failures of sub-resources such as images or scripts are ignored; only a failed
                // main document shows the error image.
                if (!request.isForMainFrame()) {
                    return;
                }
                setPageError(ExternalWebView.this, true);
                Log.d("test", "page Error + " + error.toString());
                if (getErrorImageView(ExternalWebView.this) != null){
                    getErrorImageView(ExternalWebView.this).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                final String url = request.getUrl().toString();
                return overrideUrl(ExternalWebView.this, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return overrideUrl(ExternalWebView.this, url);
            }
        });
    }

    // Methods exposed to page script. Each needs @JavascriptInterface to be callable, and WebView
    // runs them on its own background thread, not the main thread, so callback methods that touch
    // views must post to the UI thread themselves.
    public class WebAppBridge {

        public WebAppBridge() { }

        @JavascriptInterface
        public void showContacts(String type) {
            callback.showContacts(type);
        }

        @JavascriptInterface
        public void showSideMenu(String param) {
            callback.showSideMenu(param);
        }

        @JavascriptInterface
        public void closeSideMenu(String param) {
            callback.closeSideMenu();
        }

        @JavascriptInterface
        public void clickSideMenu(String param) {
            callback.clickSideMenu(param);
        }

        @JavascriptInterface
        public void setBrightness(String brightness) {
        }

        @JavascriptInterface
        public void showPermissionAlert(String param) {
            callback.showPermissionAlert();
        }

        @JavascriptInterface
        public void setCert(String cert) {
            // Stores the page-supplied string under PrefsStore.KEY_CERT in the app's preferences.
            PrefsStore.savePreference(getAppContext(ExternalWebView.this), PrefsStore.KEY_CERT, cert);
        }

        @JavascriptInterface
        public void payment(String paymentInfo) {
            // Casts the stored context to Activity, so this view must be built with an Activity
            // context or the cast throws.
            NiceCardPayment.startPayment((Activity)getAppContext(ExternalWebView.this), paymentInfo);
        }

        @JavascriptInterface
        public void easypayResult(String result) {
            callback.onEasypayResult(result);
        }

        @JavascriptInterface
        public void easypayResultFirst(String result) {
            callback.onEasypayResultFirst(result);
        }

        @JavascriptInterface
        public void goUrl(String url) {
            callback.openUrl(url);
        }

        @JavascriptInterface
        public void refreshPage(String param) {
            callback.refreshPage();
        }

        @JavascriptInterface
        public void closeView(String param) {
            callback.closeView();
        }

        @JavascriptInterface
        public void certKakao(String param) {
            callback.certKakao();
        }

        @JavascriptInterface
        public void getLonLat(){
            callback.getLonLat();
        }

        @JavascriptInterface
        public void memberUnlink(String account) {
            // The stored user id is cleared before the host is told, so it is gone even if the
            // callback throws.
            PrefsStore.clearUserId(getAppContext(ExternalWebView.this));
            callback.memberUnlink(account);
        }

        @JavascriptInterface
        public void memberUnlinkFinish(String param) {
            PrefsStore.clearUserId(getAppContext(ExternalWebView.this));
            callback.onMemberUnlinkFinished();
        }

        @JavascriptInterface
        public void logOut(String param) {
            PrefsStore.clearUserId(getAppContext(ExternalWebView.this));
            callback.logOut();
        }

        @JavascriptInterface
        public void payFinish(String payInfo) {
            callback.payFinish(payInfo);
        }
    }

    // Decides whether a link to pageName, made from the current root page, should be resolved by
    // the host and reloaded here. It uses substring checks on both paths. Example: rootPath
    // "coupon_list" with pageName "stamp_card" matches the first rule and returns true, while the
    // reverse pair, rootPath "stamp_card" with pageName "coupon_list", matches the second rule.
    public final boolean isRedirectBlocked(String pageName) {
        if (rootPath.contains("coupon_") || rootPath.contains("my_info")) {
            if (pageName.contains("stamp_card")) {
                return true;
            }
        }
        if (rootPath.contains("stamp_card") || rootPath.contains("my_info")) {
            if (pageName.contains("coupon_")) {
                return true;
            }
        }
        if (rootPath.contains("coupon_") || rootPath.contains("stamp_card")) {
            if (pageName.contains("my_info")) {
                return true;
            }
        }
        if (rootPath.contains("menu.php")) {
            if (pageName.contains("gift_history.php")) {
                return true;
            }
        }

        if (rootPath.contains("gift_history.php")) {
            if (pageName.contains("menu.php")) {
                return true;
            }
        }

        if (rootPath.contains("notice.php") || rootPath.contains("event.php") || rootPath.contains("ranking.php")) {
            if (pageName.contains("notice.php") || pageName.contains("event.php") || pageName.contains("ranking.php")) {
                return true;
            }
        }

        if (rootPath.contains("gift_index.php") || rootPath.contains("gift_category.php") || rootPath.contains("gift_box.php")) {
            if (pageName.contains("gift_index.php") || pageName.contains("gift_category.php") || pageName.contains("gift_box.php")) {
                return true;
            }
        }

        if (rootPath.contains("prepaid_charge_existed_card")) {
            if (pageName.contains("prepaid_charge_result")) {
                return true;
            }
        }


        return false;
    }

    // Reduces a URL to a page name. It takes the URI path (the query is dropped), removes
    // "/<storeCode>/" and ".php", and returns the rest. Example: .../S/menu.php?id=1 with
    // storeCode S gives "menu". A URI with no path, such as mailto:x, comes back whole.
    public String extractPagePath(String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        if (path == null){
            return url;
        }
        // Only the exact segment "/storeCode/" is removed, so a path under another directory keeps
        // its leading parts, for example "/other/menu".
        path = path.replace("/" + AppConfig.storeCode + "/", "");
        path = path.replace(".php", "");
        return path;
    }

    // Decides where a link goes and always returns true, so WebView itself never navigates. The
    // checks run in order, and the first match wins. Dial and mail schemes start activities; an
    // app-host logout loads here; blocked redirects are resolved and loaded here. Then come the
    // keepInternalLinks cases: app-host order_cart links go to openInWebView, and other hosts go
    // to openIntentUrl. App-host links to a different page than the root go to openExternalUrl.
    // What remains is resolved and loaded here.
    public final boolean routeUrl(String url) {
        String pageName = extractPagePath(url);
        // An app host is any URL starting with the web, API or order base URL from AppConfig; the
        // later branches repeat this test inline.
        boolean appHost = url.startsWith(AppConfig.webBaseUrl) || url.startsWith(AppConfig.apiBaseUrl) || url.startsWith(AppConfig.orderBaseUrl);

        if (url.startsWith("callto:")) {
            Intent dialIntent;
            // Every "callto" is rewritten to "tel", so callto:123 becomes tel:123. ACTION_DIAL
            // only opens the dialer with the number filled in and places no call.
            dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url.replace("callto", "tel")));
            appContext.startActivity(dialIntent);
            return true;
        }
        if (url.startsWith("tel:")) {
            Intent dialIntent;
            dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            appContext.startActivity(dialIntent);
            return true;
        }
        if (url.startsWith("mailto:")) {
            Intent textIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            appContext.startActivity(textIntent);
            return true;
        }

        // Logout is loaded as-is in this view before the redirect rules, so the host never
        // rewrites it.
        if (appHost && url.contains("user_logout.php")) {
            loadUrl(url);
            return true;
        }
        // A blocked cross-section link stays in this view, but at the URL the host resolves in its
        // place.
        if ( appHost && isRedirectBlocked(pageName) ){
            url = callback.resolveUrl(url);
            loadUrl(url);
            return true;
        }

        // Example: with keepInternalLinks true and rootPath "menu", a link to .../menu.php?x=2 has
        // pageName "menu". That matches the root, ignoring case, so the resolved URL loads here.
        if (this.keepInternalLinks && (url.startsWith(AppConfig.webBaseUrl) || url.startsWith(AppConfig.apiBaseUrl) || url.startsWith(AppConfig.orderBaseUrl)) && rootPath.equalsIgnoreCase(pageName)) {
            loadUrl(callback.resolveUrl(url));
            return true;
        } else {
            // An order_result link is only resolved here, then falls through to the shared loadUrl
            // at the end.
            if (this.keepInternalLinks && (url.startsWith(AppConfig.webBaseUrl) || url.startsWith(AppConfig.apiBaseUrl) || url.startsWith(AppConfig.orderBaseUrl)) &&
                    (url.contains("order_result"))){
                url = callback.resolveUrl(url);
            } else {
                if ((url.startsWith(AppConfig.webBaseUrl) || url.startsWith(AppConfig.apiBaseUrl) || url.startsWith(AppConfig.orderBaseUrl)) && (url.contains("order_cart"))) {
                    callback.openInWebView(url);
                    return true;
                } else {
                    // Any URL outside the three base URLs, whatever its scheme, is handed to
                    // openIntentUrl.
                    if (!url.startsWith(AppConfig.webBaseUrl) && !url.startsWith(AppConfig.apiBaseUrl) && !url.startsWith(AppConfig.orderBaseUrl)) {
                        callback.openIntentUrl(url);
                        return true;
                    } else {
                        // Example: rootPath "menu" and a link to .../event.php give pageName
                        // "event", which differs from the root, so openExternalUrl gets the link.
                        if ((url.startsWith(AppConfig.webBaseUrl) || url.startsWith(AppConfig.apiBaseUrl) || url.startsWith(AppConfig.orderBaseUrl)) && !pageName.equalsIgnoreCase(rootPath)) {
                            callback.openExternalUrl(url);
                            return true;
                        } else {
                            if (!url.startsWith(AppConfig.webBaseUrl) && !url.startsWith(AppConfig.apiBaseUrl) && !url.startsWith(AppConfig.orderBaseUrl)) {
                                callback.openInWebView(url);
                                return true;
                            } else {
                                // Reached only for an app-host link to the root page itself when
                                // keepInternalLinks is false; that link is resolved and loaded
                                // here.
                                url = callback.resolveUrl(url);
                            }
                        }
                    }
                }
            }
            loadUrl(url);
            return true;
        }
    }

    @Override
    public void reload() {
        super.reload();
        // The flag is cleared after super.reload returns; a main-frame error during the new load
        // sets it again.
        this.pageError = false;
    }

    // Must be called before any page loads. Nearly every bridge method and routing branch calls
    // callback without a null check.
    public final void setCallback(WebViewCallback callback, boolean keepLinks) {
        this.callback = callback;
        this.keepInternalLinks = keepLinks;
    }

    public void setErrorImageView(View errorImageView) {
        this.errorImageView = errorImageView;
    }
    public void setLogoLayout(RelativeLayout logoLayout) {
        this.logoLayout = logoLayout;
    }

    // Keeps the raw URL and derives rootPath through extractPagePath, so later links are compared
    // by page name rather than by full URL.
    public void setRootUrl(String rootUrl) {
        this.rootUrlInput = rootUrl;
        rootPath = extractPagePath(rootUrl);
        Log.d("test", "rootPath : " + rootPath);
    }

    public String getRootPath() {
        return rootPath;
    }
}
