/*
 * Hosts the ordering web view and acts as its native bridge: page callbacks for cart, store
 * select, contacts, payment, location and close become child activities started for result, and
 * onActivityResult feeds their outcomes back into the page through javascript: URLs or a reload.
 * Most pages opened through openOrderCart start a new instance of this activity, so instances form
 * a chain, and finish() reports to the parent with RESULT_OK, RESULT_CANCELED or
 * ExternalWebViewActivity.returnResultCode plus a KEY_URL extra, driven by reloadOnFinish,
 * returnToUrl and resultUrl. Static pending payment strings carry results across instances, and
 * rewriteUrl appends coordinates to outgoing URLs when a location is available.
 */
package co.kr.tordeno.megacoffee;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.kr.tordeno.megacoffee.Webview.OrderWebView;
import co.kr.tordeno.megacoffee.push.MessagingService;
import co.kr.tordeno.megacoffee.util.GpsInfo;

import com.mimerex.stamp.WaldNDK;
import com.mimerex.stamp.util.ServerUtil;

import app.config.AppConfig;
import app.push.PushRegistrar;
import app.util.NiceCardPayment;
import app.util.PrefsStore;

import com.kakao.auth.Session;

import java.io.IOException;
import java.util.ArrayList;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public class OrderMainActivity extends AppCompatActivity implements
        OrderWebView.OrderCallback,
        MessagingService.MessagingCallback {
    @BindView(R.id.webview)
    public OrderWebView orderWebView;

    @BindView(R.id.not_online_re)
    public RelativeLayout notOnlineImageView;

    /**
     * When true and returnToUrl is false, finish() returns RESULT_OK, with resultUrl as KEY_URL if
     * it is set, which makes a parent instance reload or load that URL in its REQUEST_WEB_PAGE
     * branch.
     */
    public boolean reloadOnFinish = false;
    /**
     * URL handed back to the parent under KEY_URL by finish(); set together with returnToUrl by
     * UrlRouteRunnable and by the external return branch of onActivityResult.
     */
    public String resultUrl = null;
    /**
     * Takes precedence over reloadOnFinish in finish(): the result becomes
     * ExternalWebViewActivity.returnResultCode with resultUrl, and the exit animation becomes
     * hold.
     */
    public boolean returnToUrl = false;

    /**
     * Request codes matched in onActivityResult; REQUEST_LOGIN results carry the user id under
     * KEY_UID, and the other two may carry a URL under KEY_URL.
     */
    public static int REQUEST_LOGIN = 101;
    public static int REQUEST_STORE_SELECT = 104;
    public static int REQUEST_WEB_PAGE = 105;

    public static String KEY_UID = "get_uid";
    public static String KEY_URL = "key_url";

    /**
     * Builds every page URL used here; onCreate sets its base URLs, folder and version before the
     * first URL is requested.
     */
    public WaldNDK waldNdk = new WaldNDK();
    /**
     * Read from PrefsStore in onCreate with "paperlot" as fallback, and replaced after a
     * successful REQUEST_LOGIN result.
     */
    public String userId;
    /**
     * Stays null until fine location is granted on M and later, so callers either check for null
     * or create it first.
     */
    public GpsInfo gpsInfo = null;

    /**
     * Main-looper handler created in onCreate; web callbacks post onto it so intents and activity
     * transitions run on the main thread.
     */
    public Handler uiHandler;

    /**
     * Static so a value outlives the instance that stored it: a child records a result and
     * finishes, and the parent receiving RESULT_CANCELED on REQUEST_WEB_PAGE sends each non-empty
     * value to its page, then resets it to empty.
     */
    public static String pendingEasypayResult = "";
    public static String pendingPinResult = "";
    public static String pendingCardResult = "";

    /**
     * Static setters used by UrlRouteRunnable; each writes the field on the given instance and
     * returns the value written.
     */
    public static boolean setReloadOnFinish(OrderMainActivity activity, boolean reloadOnFinish) {
        activity.reloadOnFinish = reloadOnFinish;
        return reloadOnFinish;
    }

    public static GpsInfo getGpsInfo(OrderMainActivity activity) {
        return activity.gpsInfo;
    }

    public static boolean setReturnToUrl(OrderMainActivity activity, boolean returnToUrl) {
        activity.returnToUrl = returnToUrl;
        return returnToUrl;
    }

    public static String setResultUrl(OrderMainActivity activity, String resultUrl) {
        activity.resultUrl = resultUrl;
        return resultUrl;
    }

    /**
     * onCreate reads this "main_url" extra as the start URL; when it is absent, onCreate builds
     * the default main URL instead.
     */
    public static void putMainUrl(Intent intent, String url) {
        intent.putExtra("main_url", url);
    }

    /**
     * On M and later, returns without creating anything when fine location is not granted;
     * otherwise creates GpsInfo once and refreshes its location. Runs on each onResume and is
     * paired with stopUsingGps in onPause.
     */
    public final void initGpsInfo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PERMISSION_GRANTED) {
                return;
            }
            if(gpsInfo == null) {
                gpsInfo = new GpsInfo(OrderMainActivity.this);
            }
        } else if ( gpsInfo == null) {
            gpsInfo = new GpsInfo(OrderMainActivity.this);
        }
        gpsInfo.updateLocation();
    }

    @Override
    public void onResume() {
        super.onResume();

        initGpsInfo();
        // Push callbacks are registered only while resumed, because onPause clears them again.
        MessagingService.setCallback(this);

        // Runs on every resume, including after a child activity returns, so a page whose URL
        // contains "order_result" is reloaded each time.
        if (orderWebView.getUrl().contains("order_result")) {
            orderWebView.reload();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(gpsInfo != null) {
            gpsInfo.stopUsingGps();
        }
        // PUSH 수신시 콜백 지워 팝업 미노출
        MessagingService.setCallback(null);
        Session.getCurrentSession().clearCallbacks();
    }

    public void clickBack(View view) {
        this.finish();
    }

    public void clickRefrsh(View view) {
        // Offline taps do nothing; the page reloads only when ServerUtil reports a connection.
        if (ServerUtil.isOnline(getApplicationContext())) {
            orderWebView.reload();
        }
    }

    /**
     * Routes a page URL to a child activity on the main thread after rewriteUrl: "store_select"
     * opens MainActivity, "ppcard" opens ExternalWebViewActivity, and anything else opens a new
     * OrderMainActivity. Store select and "order_store_list" use REQUEST_STORE_SELECT with a
     * bottom-up slide; all others use REQUEST_WEB_PAGE with a right-to-left slide. Example:
     * "order_store_list.php" opens a new instance under REQUEST_STORE_SELECT and slides up.
     */
    @Override
    public void openOrderCart(String url) {
        Log.d("test", "url : " + url);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (url.contains("store_select")) {
                    Intent intent = new Intent(getApplicationContext(),
                            MainActivity.class);
                    MainActivity.putMainUrl(intent, rewriteUrl(url));
                    startActivityForResult(intent, REQUEST_STORE_SELECT);
                    overridePendingTransition(R.anim.slide_in_down_to_up, R.anim.hold);
                } else {
                    Intent intent;
                    boolean simpleBack = false;
                    if (url.contains("ppcard")) {
                        intent = new Intent(getApplicationContext(),
                                ExternalWebViewActivity.class);
                        ExternalWebViewActivity.putExternalUrlExtras(intent, rewriteUrl(url),
                                false);
                    } else {
                        intent = new Intent(getApplicationContext(),
                                OrderMainActivity.class);
                        OrderMainActivity.putMainUrl(intent, rewriteUrl(url));
                    }

                    // REQUEST_STORE_SELECT makes the returned KEY_URL load in this page instead of
                    // going through the REQUEST_WEB_PAGE reload chain.
                    if (url.contains("order_store_list")) {
                        startActivityForResult(intent, REQUEST_STORE_SELECT);
                        simpleBack = true;
                    } else {
                        startActivityForResult(intent, REQUEST_WEB_PAGE);
                    }

                    if(simpleBack) {
                        overridePendingTransition(R.anim.slide_in_down_to_up, R.anim.hold);
                    } else {
                        overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.hold);
                    }
                }
            }
        });
    }

    /**
     * Hops to the UI thread through a short-lived thread. The main page reloads at once, while any
     * other page only sets reloadOnFinish. Its finish() then returns RESULT_OK with no data, so
     * each parent reloads and marks itself too, and the whole chain refreshes as it unwinds.
     */
    @Override
    public void onRefresh() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(orderWebView.getUrl().contains(AppConfig.webuiVersion + "/main")) {
                            orderWebView.reload();
                        } else {
                            reloadOnFinish = true;
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Without READ_CONTACTS on M and later, shows the settings rationale or requests the
     * permission with code 201, then stops. onRequestPermissionsResult acts only on code 200, so a
     * grant here does not open the picker by itself.
     */
    @Override
    public void onContactsRequested(final String selectCount) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PERMISSION_GRANTED) {
                        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                            showPermissionRationale();
                        } else {
                            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 201);
                        }
                        return;
                    }
                }

                Intent intent;
                // "1" uses the system single-contact picker. Any other value uses the
                // multi-recipient picker action, capped at 10. onActivityResult matches their AppConfig
                // request codes.
                if (selectCount.equalsIgnoreCase("1")) {
                    intent = new Intent(Intent.ACTION_PICK);
                    intent.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                    startActivityForResult(intent, AppConfig.requestCodeContactPick);
                } else {
                    intent = new Intent("intent.action.INTERACTION_TOPMENU");
                    intent.putExtra("additional", "phone-multi");
                    intent.putExtra("maxRecipientCount", 10);
                    intent.putExtra("FromMMS", true);

                    startActivityForResult(intent, AppConfig.requestCodeContactMultiPick);
                }

            }
        });

    }

    @Override
    public void onEasypayResultFirst(String url) {
        // pending 이지페이 결과 처리 URL
        if (url != null) {
            // Kept in the static pendingPinResult rather than loaded here; finish() normally
            // returns RESULT_CANCELED, and the parent's branch for that code passes it to
            // easypay_result().
            pendingPinResult = url;
        }

        // URL로 처리하지 않는다.
        finish();
    }

    /* pending 이지페이 결과 처리 URL */
    @Override
    public void onEasypayResult(String url) {
        // EASYPAY 결과 처리 URL
        if (url != null) {
            // Delivered by the parent's RESULT_CANCELED branch once this instance has finished.
            pendingEasypayResult = url;
        }

        // URL로 처리하지 않는다.
        finish();
    }

    /**
     * A back key release on an order page is consumed here. On the cart, update_cart_qty() runs in
     * the page and reloadOnFinish is set, but the screen stays open. On the result page, navigate
     * goes to order_main.php, and any other order page finishes. Pages outside
     * AppConfig.orderBaseUrl get default key handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP &&
                event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                orderWebView.getUrl().contains(AppConfig.orderBaseUrl)) {
            if (orderWebView.getUrl().contains("order_cart.php")) {
                orderWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        orderWebView.loadUrl("javascript:update_cart_qty()");
                        reloadOnFinish = true;
                    }
                });
            } else if (orderWebView.getUrl().contains("order_result.php")) {
                navigate("order_main.php");
            } else {
                finish();
            }
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Kakao session gets the first claim on every result. The remaining branches are
        // tested in order, so the first matching request and result pair wins.
        if (Session.getCurrentSession().handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        Log.d("TAG", "onActivityResult: resultCode: " + requestCode + ",  resultCode: " + resultCode);
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
            // Saves the new id, registers the push token with it, and reloads the main URL built
            // for that id.
            userId = data.getExtras().getString(KEY_UID);
            PrefsStore.saveUserId(this, userId);

            try {
                PushRegistrar.registerPushToken(this, new ServerUtil.ResultInterface() {
                    @Override
                    public void callbackResult(String result) {
                        Log.d("test", "result : " + result);
                    }
                }, userId);
            } catch (IOException e) {
                e.printStackTrace();
            }

            orderWebView.loadUrl(waldNdk.getMainURL(AppConfig.storeCode, userId, "1.3.3"));
        } else if (requestCode == NiceCardPayment.requestCode && resultCode == RESULT_OK) {
            Log.i("kis", "resultType : " + (data == null ? null : data.getStringExtra("resultType")));
            Log.i("kis", "resultCode : " + resultCode);

            // Passes the id code and OTC to order_payment() in the page, each escaped by
            // toJsStringContent.
            NiceCardPayment.handleOtcResult(data, new NiceCardPayment.PaymentCallback() {
                @Override
                public void onPaymentResult(String idCode, String otc) {
                    if (otc == null) {
                        otc = "";
                    }
                    // A null OTC is sent as an empty string instead of "null".
                    orderWebView.loadUrl("javascript:order_payment('" + toJsStringContent(idCode) + "', '" + toJsStringContent(otc) + "')");
                }
            });
        } else if (requestCode == REQUEST_STORE_SELECT && data != null &&
                (resultCode == ExternalWebViewActivity.returnResultCode || resultCode == RESULT_OK)) {
            // Accepts RESULT_OK or the external view's return code, and loads the returned URL
            // after rewriteUrl adds coordinates.
            String urlPath = data.getExtras().getString(KEY_URL);
            orderWebView.loadUrl(rewriteUrl(urlPath));
        } else if(requestCode == AppConfig.requestCodeContactPick && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            String phone = "";
            String name = "";
            // Reads the display name and number of the picked phone row. The page is called only
            // when the cursor has a row, and the cursor is closed either way.
            Cursor cursor =  getContentResolver ().query(uri, new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
                phone = cursor.getString(1);

                orderWebView.loadUrl("javascript:setContacts('" + toJsStringContent(name) + "', '" + toJsStringContent(phone) + "')");
            }
            if (cursor != null) cursor.close();
        } else if (requestCode == AppConfig.requestCodeContactMultiPick && resultCode == RESULT_OK) {
            ArrayList<String> pickedEntries;
            pickedEntries = data.getExtras().getStringArrayList("result");
            Log.i("test", "launchMultiplePhonePicker bundle.toString()= "
                    + pickedEntries.toString());
            String phone = "";
            String name = "";
            String strDelimiter = "";

            // Numbers and names are each joined with this one-character delimiter. A name is added
            // only when its number matches a contact with a phone, so the two lists line up entry
            // by entry only when every picked number matched.
            strDelimiter = String.format("%c", 24);
            for (int i = 0; i < pickedEntries.size(); i++) {
                // Takes the second ';'-separated field of each picked entry; for example, "a;b;c"
                // gives "b".
                String phoneNumber = getSplitPart(pickedEntries.get(i), 1);
                if(phone.length() == 0) {
                    phone = phoneNumber;
                } else {
                    phone += strDelimiter + phoneNumber;
                }

                // Finds the contact row for the picked number, which is bound as a selection
                // argument instead of being placed inside the clause.
                String selectionClause = "PHONE_NUMBERS_EQUAL(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ", ?, 0)";
                Cursor mCursor = getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null, selectionClause, new String[] { phoneNumber }, null);

                if (mCursor != null && mCursor.moveToFirst()) {
                    int nameIdx = mCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                    int hasPhoneIdx = mCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER);
                    int hasPhoneNumber = mCursor.getInt(hasPhoneIdx);
                    if (hasPhoneNumber > 0) {
                        String selectTempName = mCursor.getString(nameIdx);
                        Log.d("test", "displayName : " + selectTempName);
                        if (name.length() == 0) {
                            name = selectTempName;
                        } else {
                            name += strDelimiter + selectTempName;
                        }
                    }
                }

                mCursor.close();
            }
            orderWebView.loadUrl("javascript:setContacts('" + toJsStringContent(name) + "', '" + toJsStringContent(phone) + "')");
        } else if (requestCode == REQUEST_WEB_PAGE &&
                resultCode == RESULT_OK) {
            // No data means the child only asked for a reload: this page reloads and sets
            // reloadOnFinish so its own parent reloads in turn. With data, the child's resultUrl
            // is loaded here after rewriteUrl.
            if(data == null) {
                reloadOnFinish = true;
                orderWebView.reload();
            } else {
                String urlPath = data.getExtras().getString(KEY_URL);
                orderWebView.loadUrl(rewriteUrl(urlPath));
            }
        } else if (requestCode == REQUEST_WEB_PAGE &&
                resultCode == ExternalWebViewActivity.returnResultCode) {
            String externalUrl = data.getExtras().getString(KEY_URL);
            // If the returned URL's path equals this page's root path, the page reloads in place.
            // Otherwise this instance finishes with returnToUrl, so each ancestor repeats the
            // check until one owns the path.
            if (orderWebView.getRootPath().equalsIgnoreCase(orderWebView.extractPath(externalUrl))) {
                orderWebView.reload();
            } else {
                returnToUrl = true;
                resultUrl = externalUrl;
                finish();
            }
        } else if(requestCode == AppConfig.requestCodeCard &&
                resultCode == RESULT_OK) {
            // The payment result from PayWebViewActivity is passed to pay_result() in the page.
            String resultString = data.getExtras().getString("key_pay_result");
            orderWebView.loadUrl("javascript:pay_result('" + toJsStringContent(resultString) + "')");
        } else if (requestCode == REQUEST_WEB_PAGE && resultCode == RESULT_CANCELED) {
            // Each send is posted to the web view and clears its static value afterwards, so a
            // stored result reaches only one page.
            if (!pendingEasypayResult.isEmpty()) {
                orderWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        orderWebView.loadUrl("javascript:easypay_result('" + toJsStringContent(pendingEasypayResult) +"')");
                        pendingEasypayResult = "";
                    }
                });
            }

            if (!pendingPinResult.isEmpty()) {
                orderWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        orderWebView.loadUrl("javascript:easypay_result('" + toJsStringContent(pendingPinResult) +"')");
                        pendingPinResult = "";
                    }
                });
            }

            if (!pendingCardResult.isEmpty()) {
                orderWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        orderWebView.loadUrl("javascript:pay_result('" + toJsStringContent(pendingCardResult) +"')");
                        pendingCardResult = "";
                    }
                });
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Acts only when the root path contains "main". A NotificationLink of "NOTICE" or "COUPON"
     * opens that page with coordinates when GpsInfo exists; any other link opens externally.
     * Because the URL then already contains "lon=", rewriteUrl adds nothing. A null link falls
     * through to the title check, where a NotificationTitle starting with "[" opens the order
     * list.
     */
    public final void controlPushIntent() {
        String rootPath = orderWebView.getRootPath();
        Log.d("test", "controlPushIntent 1: " + rootPath);
        if (!rootPath.contains("main")) {
            return;
        }
        Bundle bundle = getIntent().getExtras();
        Log.d("test", "extras : " + bundle);
        if (bundle != null) {
            if (bundle.containsKey("NotificationLink")) {
                String link = bundle.getString("NotificationLink");
                if (link != null) {
                    String displayLink;
                    if (link.equalsIgnoreCase("NOTICE")) {
                        String url = "notice.php?pid=";
                        displayLink = waldNdk.getUrlFromUrl(url, AppConfig.storeCode, userId);
                        if (gpsInfo != null) {
                            displayLink += "&lon=" + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude();
                        }
                    } else if (link.equalsIgnoreCase("COUPON")) {
                        String url = "coupon_book.php?pid=";
                        displayLink = waldNdk.getUrlFromUrl(url, AppConfig.storeCode, userId);
                        if (gpsInfo != null) {
                            displayLink += "&lon=" + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude();
                        }
                    } else {
                        openExternal(link);
                        return;
                    }

                    openOrderCart(displayLink);
                    return;
                }
            }

            if (bundle.containsKey("NotificationTitle") &&
                    bundle.getString("NotificationTitle").startsWith("[")) {
                openOrderList();
                return;
            }
        }
    }

    private static String toJsStringContent(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    public String getSplitPart(String str, int position) {
        // An input with fewer than position+1 fields throws ArrayIndexOutOfBoundsException from
        // the array access below.
        String[] fields = str.split(";");
        return fields[position];
    }

    public void openOrderList() {
        // Opens the order list for the current userId through the same routing as a page link.
        String displayLink = waldNdk.getOrderListUrl(AppConfig.storeCode, userId);
        openOrderCart(displayLink);
    }

    /**
     * Order matters: ButterKnife must bind before orderWebView is used, and waldNdk must be
     * configured before the default main URL is built. controlPushIntent runs last because it
     * reads the root path set just above. gpsInfo is still null here, since initGpsInfo first runs
     * in onResume, so the first rewriteUrl adds no coordinates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("test", "OrderMainActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_main);
        ButterKnife.bind(this);

        uiHandler = new Handler(getMainLooper());

        userId = PrefsStore.getUserId(this);
        if (userId == null || userId.length() == 0) {
            userId = "paperlot";
        }
        waldNdk.setTitleUrl(AppConfig.webBaseUrl);
        waldNdk.setOrderTitleUrl(AppConfig.orderBaseUrl);
        waldNdk.setFolderName(AppConfig.webuiVersion);
        waldNdk.setVersion(AppConfig.apiPath);
        PushRegistrar.createPushChannel(this);

        String rootUrl = getIntent().getStringExtra("main_url");
        if (rootUrl == null) {
            rootUrl = waldNdk.getMainURL(AppConfig.storeCode,userId, "1.3.3");
        }
        orderWebView.setCallback(this, false);
        orderWebView.setErrorImageView(notOnlineImageView);
        // The root URL is stored without coordinates, and getRootPath comparisons in routing and
        // finish() use it.
        orderWebView.setRootUrl(rootUrl);
        orderWebView.loadUrl(rewriteUrl(rootUrl));
        controlPushIntent();


    }

    @Override
    public void navigate(String url) {
        // UrlRouteTask runs on a new thread and posts UrlRouteRunnable back to the UI thread,
        // where the routing happens.
        new Thread(new UrlRouteTask(this, url)).start();
    }

    @Override
    public String rewriteUrl(String url) {
        // Coordinates are added only once, and only when a location is available.
        // "order_main.php?pid=1" gets "&lon=..&lat=..", while a URL without a query gets
        // "?lon=..&lat=..".
        if (gpsInfo != null && gpsInfo.isLocationAvailable() && !url.contains("lon=")) {
            if (url.contains("?")) {
                url += "&lon=" + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude();
            } else {
                url += "?lon=" + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude();
            }
        }

        Log.e("test", "attachLonLat : " + url);
        return url;
    }

    @Override
    public void finish() {
        // The exit animation follows the root path: store list and PIN confirm pages slide down,
        // and other pages slide right.
        String path = orderWebView.getRootPath();
        int out = 0;
        if (path.contains("order_store_list") ||
            path.contains("easypay_pin_confirm")) {
            out = R.anim.slide_out_up_to_down;
        }else {
            out = R.anim.slide_out_left_to_right;
        }

        // The result is chosen in this order: returnToUrl, then reloadOnFinish, then
        // RESULT_CANCELED. Example: a store list page closing with reloadOnFinish set and no
        // resultUrl returns RESULT_OK with no data and slides down.
        if (returnToUrl) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra(KEY_URL, resultUrl);
            setResult(ExternalWebViewActivity.returnResultCode, returnIntent);
            out = R.anim.hold;
        } else if (reloadOnFinish) {
            if (resultUrl != null) {
                Intent intent = new Intent();
                intent.putExtra(KEY_URL, resultUrl);
                setResult(Activity.RESULT_OK, intent);
            } else {
                setResult(Activity.RESULT_OK);
            }
        } else {
            setResult(Activity.RESULT_CANCELED);
        }

        // setResult has already run above, so the parent receives it. The transition override is
        // applied after super.finish().
        super.finish();
        overridePendingTransition(R.anim.hold, out);
    }

    @Override
    public void openInApp(String url) {
        Lifecycle.State currentState = getLifecycle().getCurrentState();
        // Does nothing unless the state equals Lifecycle.State.RESUMED.
        if (currentState != Lifecycle.State.RESUMED) {
            return;
        }
        Intent goIntent = new Intent(getApplicationContext(), ExternalWebViewActivity.class);
        ExternalWebViewActivity.putExternalUrlExtras(goIntent, url, true);
        // "store_select" URLs use REQUEST_STORE_SELECT so the KEY_URL they return is loaded in
        // this page.
        if (url.contains("store_select")) {
            startActivityForResult(goIntent, REQUEST_STORE_SELECT);
        } else {
            startActivityForResult(goIntent, REQUEST_WEB_PAGE);
        }

        overridePendingTransition(R.anim.slide_in_down_to_up, R.anim.hold);
    }

    @Override
    public void startPayment(String url) {
        Intent goIntent = new Intent(getApplicationContext(), PayWebViewActivity.class);
        PayWebViewActivity.putUrlExtra(goIntent, url);
        // The outcome returns to the AppConfig.requestCodeCard branch of onActivityResult, which
        // calls pay_result().
        startActivityForResult(goIntent, AppConfig.requestCodeCard);
        overridePendingTransition(R.anim.slide_in_down_to_up, R.anim.hold);
    }

    @Override
    public void openExternal(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
    }

    @Override
    public void onClose() {
        // Posts finish() to the UI thread, so the result-code logic in finish() applies to pages
        // that close themselves.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        }).start();
    }

    @Override
    public void showPushAlert(String title, String message) {
        Log.d("TAG", "showPushAlert: ");
        new Thread(new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(OrderMainActivity.this, R.style.MyAlertDialogStyle);

                        builder.setTitle(title);

                        builder.setMessage(message);

                        builder.setPositiveButton("확인",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                });

                        builder.setCancelable(false);
                        builder.show();

                        if (orderWebView.getUrl().contains( "order_result") || orderWebView.getUrl().contains( "order_detail")) {
                            orderWebView.reload();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * On M and later, returns silently when fine location is not granted. Otherwise it creates
     * GpsInfo with the application context if needed. When a location is available, it refreshes
     * it and passes longitude and latitude to setLonLat() in the page; otherwise it shows
     * GpsInfo's settings alert. Before M, the same steps run without a permission check.
     */
    @Override
    public void requestLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PERMISSION_GRANTED) {
                return;
            }
            if(gpsInfo == null) {
                gpsInfo = new GpsInfo(getApplicationContext());
            }

            if (gpsInfo.isLocationAvailable()) {
                gpsInfo.updateLocation();
                Log.d("test", "lon : " + gpsInfo.getLongitude() + " lat : " + gpsInfo.getLatitude());
                orderWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        orderWebView.loadUrl("javascript:setLonLat('" + getGpsInfo(OrderMainActivity.this).getLongitude() + "', '" + getGpsInfo(OrderMainActivity.this).getLatitude() + "')");
                    }
                });
            } else {
                gpsInfo.showSettingsAlert();
            }
        } else {
            if(gpsInfo == null) {
                gpsInfo = new GpsInfo(getApplicationContext());
            }
            if(gpsInfo.isLocationAvailable()) {
                gpsInfo.updateLocation();
                Log.d("test", "lon : " + gpsInfo.getLongitude() + " lat : " + gpsInfo.getLatitude());
                orderWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        orderWebView.loadUrl("javascript:setLonLat('" + getGpsInfo(OrderMainActivity.this).getLongitude() + "', '" + getGpsInfo(OrderMainActivity.this).getLatitude() + "')");
                    }
                });
            }
            else {
                gpsInfo.showSettingsAlert();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 200 is handled. On a grant, the main URL is reloaded with coordinates
        // joined by "&" directly rather than through rewriteUrl.
        if (requestCode == 200) {
            if (grantResults.length > 0
                    && grantResults[0] == PERMISSION_GRANTED) {
                Log.d("test", "LOCATION Permission always deny");
                if (gpsInfo == null) {
                    gpsInfo = new GpsInfo(OrderMainActivity.this);
                }
                gpsInfo.updateLocation();
                String main = waldNdk.getMainURL(AppConfig.storeCode,userId, "1.3.3");
                if (gpsInfo != null) {
                    main += "&lon=" + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude();
                }
                Log.d("test", "main: " + main);
                orderWebView.loadUrl(main);
            }
        }
    }

    /**
     * "Yes" opens this app's system settings page, where contacts access can be granted; "No" only
     * closes the dialog.
     */
    public void showPermissionRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("연락처 권한 설정");
        builder.setMessage("연락처 접근권한이 없습니다. 접근권한을 허용을 위해 설정창으로 가시겠습니까?");
        builder.setPositiveButton(getResources().getString(android.R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(intent);
                    }
                });
        builder.setNegativeButton(getResources().getString(android.R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }
}
