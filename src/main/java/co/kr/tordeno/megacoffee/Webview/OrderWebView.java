/*
 * Embeds the ordering web pages in a WebView and decides, link by link, whether a page loads in
 * place or is handed to the host. init sets up the view: settings, a JavaScript bridge, a chrome
 * client for dialogs and popup windows, and a WebViewClient that sends every navigation through
 * handleUrl. handleUrl reduces each URL to a path with extractPath and compares it with rootPath,
 * both directly and through isSameSection's page groups. It then either loads a rewritten URL here
 * or passes the URL to an OrderCallback method. setCallback and setRootUrl must be called before
 * the first link is followed, because handleUrl reads callback and rootPath without null checks.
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

public class OrderWebView extends WebView {
    /**
     * Set from the constructor's context. It starts the dial and mail activities, and the bridge
     * casts it to Activity for payment, so it must be an Activity whenever a page calls payment.
     */
    public Context hostContext = null;

    public String rootUrl;
    /**
     * Always extractPath(rootUrl). It is the base that handleUrl compares every request path
     * against, and it stays null until setRootUrl runs.
     */
    public String rootPath;

    /**
     * Reset when a page starts loading and on reload, set by main-frame load errors.
     * onPageFinished reads it to decide whether the error view may be hidden.
     */
    public boolean errorOccurred = false;
    public View errorImageView;

    /**
     * Set true on each page finish and never cleared here.
     */
    public boolean pageFinished;
    /**
     * Construction time in milliseconds, used by onPageFinished to decide when the logo overlay
     * may be hidden.
     */
    public long startTime = 0;

    /**
     * Comes from setCallback and turns on the two order-specific branches in handleUrl.
     */
    public boolean orderFlow;

    public OrderCallback callback;
    public RelativeLayout logoLayout;

    /**
     * Bound to the context's main looper, so the delayed hiding of the error view runs on the UI
     * thread.
     */
    public Handler mainHandler;

    public OrderWebView(Context context) {
        super(context);
        init(context);
    }

    public OrderWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public OrderWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public String getRootPath() { return rootPath; }

    /**
     * Uses substring matches on both paths, so a rootPath of "coupon_list" with a request of
     * "stamp_card" returns true through the first rule. A path paired with itself, such as
     * stamp_card to stamp_card, matches none of the first three rules, while the gift and notice
     * groups do include self-pairs. The prepaid rule only matches in one direction, from the
     * charge page to the result page.
     */
    public final boolean isSameSection(String requestPath) {
        if ((rootPath.contains("coupon_") || rootPath.contains("my_info")) && requestPath.contains("stamp_card")) return true;
        if ((rootPath.contains("stamp_card") || rootPath.contains("my_info")) && requestPath.contains("coupon_")) return true;
        if ((rootPath.contains("coupon_") || rootPath.contains("stamp_card")) && requestPath.contains("my_info")) return true;
        if (rootPath.contains("menu.php") && requestPath.contains("gift_history.php")) return true;
        if (rootPath.contains("gift_history.php") && requestPath.contains("menu.php")) return true;
        if ((rootPath.contains("gift_index.php") || rootPath.contains("gift_category.php") || rootPath.contains("gift_box.php"))
                && (requestPath.contains("gift_index.php") || requestPath.contains("gift_category.php") || requestPath.contains("gift_box.php"))) return true;
        if ((rootPath.contains("notice.php") || rootPath.contains("event.php") || rootPath.contains("ranking.php"))
                && (requestPath.contains("notice.php") || requestPath.contains("event.php") || requestPath.contains("ranking.php"))) return true;
        if (rootPath.contains("prepaid_charge_existed_card") && requestPath.contains("prepaid_charge_result")) return true;
        return false;
    }

    /**
     * Returns the URI path with the version segment, "/webui/" and ".php" stripped, and the query
     * string dropped. For example, "/webui/stamp_card.php?x=1" becomes "stamp_card". When the URI
     * has no path, the whole URL is returned unchanged.
     */
    public String extractPath(String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        if (path == null) return url;

        // String.replace removes every occurrence, not only a leading one, so the order of these
        // three removals matters only when the pieces overlap.
        path = path.replace("/"+AppConfig.webuiVersion+"/" , "");
        path = path.replace("/webui/", "");
        path = path.replace(".php", "");
        return path;
    }

    /**
     * Exposed to page scripts. WebView calls these methods on a background thread rather than the
     * UI thread, so callback implementations that touch views must post to the main thread
     * themselves.
     */
    public class JsBridge {

        @JavascriptInterface
        public void payment(String url) {
            // The page supplies the URL, and the payment helper starts from the host Activity.
            NiceCardPayment.startPayment((Activity) hostContext, url);
        }

        @JavascriptInterface
        public void goUrl(String url) {
            // Each bridge method forwards straight to the callback, so a page script calling one
            // before setCallback would dereference a null callback.
            callback.navigate(url);
        }

        @JavascriptInterface
        public void refreshPage(String param) {
            callback.onRefresh();
        }

        @JavascriptInterface
        public void closeView(String param) {
            callback.onClose();
        }

        @JavascriptInterface
        public void easypayResult(String param) {
            callback.onEasypayResult(param);
        }

        @JavascriptInterface
        public void easypayResultFirst(String param) {
            callback.onEasypayResultFirst(param);
        }

        @JavascriptInterface
        public void showContacts(String param) {
            callback.onContactsRequested(param);
        }

        @JavascriptInterface
        public void getLonLat() {
            callback.requestLocation();
        }

        @JavascriptInterface
        public void setBrightness(String strValue) {

        }
    }

    public final void init(Context context) {
        hostContext = context;

        startTime = System.currentTimeMillis();

        // Registers the bridge under "PaperlotBridge", so a page calls, for example,
        // PaperlotBridge.goUrl(url). Script support and multiple windows must be on for
        // window.open to reach onCreateWindow below.
        mainHandler = new Handler(context.getMainLooper());

        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setSupportMultipleWindows(true);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new JsBridge(), "PaperlotBridge");

        getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        getSettings().setAllowFileAccess(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setDatabaseEnabled(true);
        // App cache files go under the app's files directory, in a cache subfolder.
        getSettings().setAppCachePath(context.getFilesDir().getAbsolutePath() + "/cache");
        getSettings().setAppCacheEnabled(true);

        // An explicit database path is set only below KitKat.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            //noinspection deprecation
            getSettings().setDatabasePath("/data/data/" + (getContext().getPackageName()) + "/databases/");
        }

        initWebViewClient();

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
            }

            @Override
            public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // When ServerUtil.isOnline returns false, the error view is shown and true is
                // returned without building a child window.
                if (!ServerUtil.isOnline(context)) {
                    if (errorImageView != null) {
                        errorImageView.setVisibility(VISIBLE);
                    }
                    return true;
                }

                // The child WebView is never attached to the layout. It exists only to catch the
                // popup's first URL: pay_request URLs go to startPayment and all others to
                // openInApp. Both overrides return true, so the child never loads anything itself.
                WebView newWebView = new WebView(view.getContext());

                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        String url = request.getUrl().toString();
                        if (url.contains("pay_request")) {
                            callback.startPayment(url);
                        } else {
                            callback.openInApp(url);
                        }
                        return true;
                    }

                    @SuppressWarnings("deprecation")
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                        if (url.contains("pay_request")) {
                            callback.startPayment(url);
                        } else {
                            callback.openInApp(url);
                        }
                        return true;
                    }
                });

                // The popup protocol requires handing the new view back through the
                // WebViewTransport in resultMsg.obj and then sending the message.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);

                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Returning true tells WebView the app shows the dialog. The dialog cannot be
                // cancelled, so the blocked script always receives exactly one confirm or cancel.
                new AlertDialog.Builder(context)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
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
                // OK maps to confirm (true in the page), Cancel to cancel (false).
                new AlertDialog.Builder(context)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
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
                // The input field is prefilled with the page's defaultValue. OK returns the edited
                // text, and Cancel makes the prompt yield null in the page.
                final EditText input = new EditText(context);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setText(defaultValue);
                new AlertDialog.Builder(context)
                        .setView(input)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm(input.getText().toString());
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }
        });

        // 페이지 스케일 조정
        getSettings().setUseWideViewPort(false);
        getSettings().setLoadWithOverviewMode(true);

        // Zoom is turned off. Built-in controls are enabled with their on-screen buttons hidden,
        // so no zoom buttons appear.
        getSettings().setSupportZoom(false);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            // prevent Zoom in/out button displayed
            getSettings().setBuiltInZoomControls(true);
            getSettings().setDisplayZoomControls(false);
        }

        // Fixing the text zoom at 100 keeps page font sizes independent of the system font-size
        // setting.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // prevent default font size
            getSettings().setTextZoom(100);
        }
    }

    /**
     * Installs the client that tracks load errors, hides the overlays and routes every navigation
     * through handleUrl.
     */
    public final void initWebViewClient() {
        WebViewClient client = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Cleared at each start so that an error on an earlier page does not keep the
                // error view up after a later load succeeds.
                errorOccurred = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                Log.d("test", "OnPageFinished");
                // The error view is hidden 1000 ms after a load that raised no error, and left
                // visible otherwise.
                if (!errorOccurred && errorImageView != null) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            errorImageView.setVisibility(GONE);
                        }
                    }, 1000);
                }

                WebBackForwardList whist = copyBackForwardList();
                if (whist.getSize() > 1 && whist.getCurrentIndex() > 1) {
                    whist.getItemAtIndex(whist.getCurrentIndex() - 1).getUrl();
                }

                pageFinished = true;
                // The logo is hidden only if this finish comes more than 2000 ms after
                // construction. A page finishing at 1500 ms leaves it visible, and only a later
                // page finish can hide it.
                if (System.currentTimeMillis() - startTime > 2000 && logoLayout != null) {
                    if (logoLayout.getVisibility() == View.VISIBLE) logoLayout.setVisibility(View.GONE);
                }

                // Cookies are written to storage after every page, with CookieSyncManager below
                // Lollipop and CookieManager.flush from Lollipop on.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    CookieSyncManager.getInstance().sync();
                else
                    CookieManager.getInstance().flush();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                errorOccurred = true;
                Log.d("test", "page Error+ " + errorCode + " : " + description);

                if (errorImageView != null) {
                    errorImageView.setVisibility(VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Failures of images, scripts and other subresources are ignored, so only a
                // failing main page shows the error view.
                if (!request.isForMainFrame()) {
                    return;
                }
                errorOccurred = true;
                Log.d("test", "page Error + " + error.toString());

                if (errorImageView != null) {
                    errorImageView.setVisibility(VISIBLE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                return handleUrl(url);
            }

            // Android 7.0 미만 지원
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }
        };

        setWebViewClient(client);
    }

    // 공용 URL 처리 로직
    public final boolean handleUrl(String url) {
        String converted;
        String requestPath = extractPath(url);    // url → path
        // True when the URL begins with any of the three configured base URLs.
        boolean appHost = url.startsWith(AppConfig.orderBaseUrl) || url.startsWith(AppConfig.webBaseUrl) || url.startsWith(AppConfig.apiBaseUrl);

        if (url.startsWith("callto:")) {
            // Every "callto" in the URL is replaced with "tel" so the dialer accepts it. The
            // dialer only opens prefilled and does not place the call.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url.replace("callto", "tel")));
            hostContext.startActivity(intent);
            return true;
        } else if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            hostContext.startActivity(intent);
            return true;
        } else if (url.startsWith("mailto:")) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            hostContext.startActivity(intent);
            return true;
        } else if (appHost && url.contains("user_logout.php")) {
            converted = url;
        } else if (url.contains("pay_request")) {
            callback.startPayment(url);
            return true;
        } else if (appHost && isSameSection(requestPath)) {
            converted = callback.rewriteUrl(url);
            setRootUrl(converted);
        } else if (orderFlow && url.startsWith(AppConfig.orderBaseUrl) && rootPath.equalsIgnoreCase(requestPath)) {
            converted = callback.rewriteUrl(url);
            loadUrl(converted);
            return true;
        } else if (orderFlow && url.startsWith(AppConfig.orderBaseUrl) && url.contains("order_result")) {
            converted = callback.rewriteUrl(url);
        } else if (url.startsWith(AppConfig.orderBaseUrl) && url.contains("order_cart")) {
            callback.openOrderCart(url);
            return true;
        } else if (!url.startsWith(AppConfig.orderBaseUrl) && !url.startsWith(AppConfig.webBaseUrl)
                && !url.startsWith(AppConfig.apiBaseUrl)) {
            callback.openExternal(url);
            return true;
        } else if ((url.startsWith(AppConfig.orderBaseUrl) || url.startsWith(AppConfig.webBaseUrl)
                || url.startsWith(AppConfig.apiBaseUrl)) && !requestPath.equalsIgnoreCase(rootPath)) {
            callback.openOrderCart(url);
            return true;
        } else if (url.startsWith(AppConfig.orderBaseUrl) || url.startsWith(AppConfig.webBaseUrl)
                || url.startsWith(AppConfig.apiBaseUrl)) {
            converted = callback.rewriteUrl(url);
        } else {
            callback.openInApp(url);
            return true;
        }

        // The rewritten URL loads in place. Only the same-section branch also moves the root.
        loadUrl(converted);
        return true;
    }

    @Override
    public void reload() {
        // The flag is cleared only after the reload has been started.
        super.reload();
        errorOccurred = false;
    }

    /**
     * The only place rootPath is set. It must run before handleUrl or isSameSection is called.
     */
    public void setRootUrl(String url) {
        rootUrl = url;
        rootPath = extractPath(url);
    }

    /**
     * Sets both the callback and the orderFlow flag that handleUrl checks.
     */
    public final void setCallback(OrderCallback callBack, boolean orderFlow) {
        this.callback = callBack;
        this.orderFlow = orderFlow;
    }

    public void setErrorImageView(View view) {
        errorImageView = view;
    }

    public void setLogoLayout(RelativeLayout logoLayout) {
        this.logoLayout = logoLayout;
    }

    /**
     * Implemented by the host. rewriteUrl must return a loadable URL, because its result is passed
     * straight to loadUrl or setRootUrl.
     */
    public interface OrderCallback {
        String rewriteUrl(String url);
        void openInApp(String url);
        void openOrderCart(String url);
        void openExternal(String url);
        void startPayment(String callUrl);
        void navigate(String url);
        void onRefresh();
        void onClose();
        void onEasypayResult(String param);
        void onEasypayResultFirst(String param);
        void onContactsRequested(String param);
        void requestLocation();
    }
}
