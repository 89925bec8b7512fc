/*
 * In-app browser activity. onCreate reads external_url and keep_links from its intent and loads
 * that page into the web view, which then calls the bridge methods below. Most bridge methods post
 * to handler so that view work and finish run on the main thread. Child screens (payment, camera
 * or gallery, contact pickers, nested browsers) are started for a result, and their answers come
 * back through onActivityResult, mostly as javascript: calls into the page. GPS state lives in
 * gpsInfo, which runs between onResume and onPause, and resolveUrl appends its coordinates to
 * outgoing URLs.
 */
package co.kr.tordeno.megacoffee;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import app.config.AppConfig;
import app.util.NiceCardPayment;
import app.util.TextDateUtils;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.kr.tordeno.megacoffee.Webview.ExternalWebView;
import co.kr.tordeno.megacoffee.util.GpsInfo;

import com.kakao.usermgmt.LoginButton;
import com.mimerex.stamp.util.ServerUtil;

import com.kakao.auth.Session;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.kakao.usermgmt.callback.UnLinkResponseCallback;
import com.kakao.util.helper.log.Logger;

import java.io.File;
import java.util.ArrayList;

/**
 * 인앱 브라우저. 주어진 URL 을 ExternalWebView 로 열고, 페이지의 브릿지 호출에 응답하며,
 * 닫힐 때 호출한 화면에 결과(RESULT_OK, returnResultCode + key_url)를 돌려준다.
 */
public class ExternalWebViewActivity extends AppCompatActivity implements ExternalWebView.WebViewCallback {

    /** 상위 화면에 URL 을 넘겨 처리하게 할 때 쓰는 결과 코드 (RESULT_OK, RESULT_CANCELED 와 다름) */
    public static int returnResultCode = 2;

    /**
     * Shared by openInWebView, PayWebViewActivity and BarcodeWebViewActivity, so the extra keys
     * always match what onCreate reads.
     */
    public static void putExternalUrlExtras(Intent intent, String url, boolean keepLinks) {
        intent.putExtra("external_url", url);
        intent.putExtra("keep_links", keepLinks);
    }

    @BindView(R.id.external_web_view)
    public ExternalWebView webView;

    @BindView(R.id.not_online_image)
    public RelativeLayout notOnlineImageView;

    /**
     * Created in onCreate, so it is null before then; bridge methods post their view and finish
     * work through it so that work runs on the main thread.
     */
    public Handler handler;

    /**
     * Created lazily, and only once location permission is granted, which is why every use checks
     * it for null first.
     */
    public GpsInfo gpsInfo = null;

    // refreshPage 호출 시, 닫힐 때 호출한 화면이 새로고침하도록 한다.
    public boolean reloadOnFinish = false;

    /**
     * Pending file-chooser callback; only one is held at a time, and it is answered and cleared
     * either in onActivityResult or when openFileChooser replaces it.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Set again each time the chooser opens; it is the file the camera is told to write to.
     */
    public Uri cameraImageUri = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external_web);
        ButterKnife.bind(this);

        handler = new Handler(getMainLooper());

        String url = getIntent().getStringExtra("external_url");

        // keep_links defaults to false when the extra is absent.
        webView.setCallback(this, getIntent().getBooleanExtra("keep_links", false));
        webView.setErrorImageView(notOnlineImageView);
        // The root is recorded before loading, so the getRootPath comparisons in openUrl and
        // onActivityResult refer to this page.
        webView.setRootUrl(url);
        webView.loadUrl(url);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Tracking restarts on every resume, but only with permission; without it gpsInfo stays
        // null and resolveUrl leaves URLs unchanged.
        if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (gpsInfo == null) gpsInfo = new GpsInfo(this);
            gpsInfo.updateLocation();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Updates stop while the screen is hidden, but the object is kept so the next onResume
        // reuses it.
        if (gpsInfo != null) gpsInfo.stopUsingGps();
    }

    public boolean hasPermission(String permission) {
        // Before Android 6.0 permissions are granted at install time, so the check reports true
        // there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void clickBack(View view) {
        finish();
    }

    public void clickRefrsh(View view) {
        if (ServerUtil.isOnline(getApplicationContext())) webView.reload();
    }

    @Override
    public void finish() {
        // Only the flag set by refreshPage turns an ordinary close into RESULT_OK with no data,
        // which the caller's RESULT_OK branch treats as a plain reload.
        if (reloadOnFinish) setResult(RESULT_OK);

        super.finish();
        // The exit animation is set after super.finish, so this screen slides down over the held
        // screen beneath it.
        overridePendingTransition(R.anim.hold, R.anim.slide_out_up_to_down);
    }

    /** key_url (스토어 선택 결과로는 key_select_branch_url) 에 URL 을 담아 결과를 돌려주고 닫는다. */
    public void finishWithUrl(int resultCode, String url) {
        Intent data = new Intent();
        // The same URL goes under both keys, so the receiving screen finds it whichever key it
        // reads.
        data.putExtra(MainActivity.URL_EXTRA_KEY, url);
        data.putExtra(MainTabActivity.SELECT_BRANCH_URL_KEY, url);

        // The flag is cleared first because finish would otherwise call setResult(RESULT_OK),
        // which replaces the data set here with null.
        reloadOnFinish = false;
        setResult(resultCode, data);
        finish();
    }

    @Override
    public void openInWebView(String url) {
        // Opens a nested browser of this same class for a result; its answer comes back to this
        // class's onActivityResult.
        Intent intent = new Intent(getApplicationContext(), ExternalWebViewActivity.class);
        putExternalUrlExtras(intent, url, true);
        startActivityForResult(intent, MainActivity.REQUEST_EXTERNAL_WEB);
        overridePendingTransition(R.anim.slide_in_down_to_up, R.anim.hold);
    }

    @Override
    public void openIntentUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void openExternalUrl(String url) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // The URL gets the current coordinates through resolveUrl before MainActivity opens it for
        // a result.
        MainActivity.putMainUrl(intent, resolveUrl(url));
        startActivityForResult(intent, MainActivity.REQUEST_EXTERNAL_WEB);
        overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.hold);
    }

    @Override
    public void openUrl(final String url) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A URL with the same page path as this browser's root only reloads the page. Any
                // other path closes this screen with returnResultCode, so the parent screen
                // navigates to it.
                if (webView.getRootPath().equalsIgnoreCase(webView.extractPagePath(url))) {
                    webView.reload();
                } else {
                    finishWithUrl(returnResultCode, url);
                }
            }
        });
    }

    @Override
    public void showContacts(final String type) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Without permission the request is made and the call ends. The page must call
                // again after the grant, because onRequestPermissionsResult ignores code 201.
                if (!hasPermission(Manifest.permission.READ_CONTACTS)) {
                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 201);
                    return;
                }

                Intent intent;
                // Type "1" picks one phone entry through the system picker. Any other value
                // launches a multi-recipient picker action, capped at 10, whose list comes back in
                // the "result" extra.
                if (type.equalsIgnoreCase("1")) {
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
    public void showSideMenu(String position) {
        // 이 화면에는 사이드 메뉴가 없다.
    }

    @Override
    public void closeSideMenu() {
        // 이 화면에는 사이드 메뉴가 없다.
    }

    @Override
    public void clickSideMenu(final String rtnPage) {
        // 사이드 메뉴가 없으므로, 선택한 페이지를 호출한 화면에 넘긴다.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The chosen page goes back to the caller with RESULT_OK and the URL under
                // key_url.
                finishWithUrl(RESULT_OK, rtnPage);
            }
        });
    }

    @Override
    public void showPermissionAlert() {
        // It asks only when fine location is missing; the answer arrives in
        // onRequestPermissionsResult with code 200.
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 200);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 200 comes from showPermissionAlert, and only the first grant (fine location) is
        // checked. On a grant, tracking starts and the root page reloads with the coordinates that
        // resolveUrl appends.
        if (requestCode == 200 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (gpsInfo == null) gpsInfo = new GpsInfo(this);
            gpsInfo.updateLocation();

            webView.loadUrl(resolveUrl(webView.rootUrlInput));
        }
    }

    @Override
    public void payFinish(final String payInfo) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent data = new Intent();
                // The caller's requestCodeCard branch reads key_pay_result and passes it to the
                // page's pay_result.
                data.putExtra("key_pay_result", payInfo);

                // The flag is cleared for the same reason as in finishWithUrl, so finish keeps
                // this data.
                reloadOnFinish = false;
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    @Override
    public void memberUnlink(String account) {
        // An account string without "kakao" skips the SDK unlink and goes straight to the page's
        // withdraw().
        if (!account.contains("kakao")) {
            runWithdraw();
            return;
        }

        UserManagement.getInstance().requestUnlink(new UnLinkResponseCallback() {
            @Override
            public void onFailure(ErrorResult error) {
                // A failed unlink is only logged; the page is not told, and withdrawal does not
                // continue.
                Logger.e(error.toString());
            }

            @Override
            public void onNotSignedUp() {
                // The user is not signed up on the SDK side, so there is nothing to unlink and
                // withdrawal proceeds.
                runWithdraw();
            }

            @Override
            public void onSessionClosed(ErrorResult error) {
                // 카카오 로그아웃 상태: 로그인 후 연결해제를 계속한다.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ExternalWebViewActivity.this, R.style.MyAlertDialogStyle);
                        builder.setMessage("카카오 계정이 로그아웃 상태입니다. 로그인 후 서비스 연결해제를 계속 진행해 주세요");
                        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // This only starts a login; the unlink itself is not retried here.
                                certKakao();
                            }
                        });
                        builder.show();
                    }
                });
            }

            @Override
            public void onSuccess(Long userId) {
                runWithdraw();
            }
        });
    }

    public void runWithdraw() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs the page's own withdraw() function on the main thread.
                webView.loadUrl("javascript:withdraw()");
            }
        });
    }

    @Override
    public void refreshPage() {
        // Only sets the flag; the reload happens in the caller once finish returns RESULT_OK.
        reloadOnFinish = true;
    }

    @Override
    public void closeView() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    public void certKakao() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A throw-away SDK login button is attached invisibly to the content root, clicked
                // to start its login flow, and removed in the same step, so no visible button is
                // ever shown.
                LoginButton button = new LoginButton(ExternalWebViewActivity.this);
                ViewGroup vg = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
                vg.addView(button);
                button.setVisibility(View.INVISIBLE);
                button.callOnClick();
                vg.removeView(button);
            }
        });
    }

    @Override
    public void getLonLat() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Without permission the page gets no reply at all.
                if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) return;

                if (gpsInfo == null) gpsInfo = new GpsInfo(ExternalWebViewActivity.this);

                if (gpsInfo.isLocationAvailable()) {
                    gpsInfo.updateLocation();
                    // If no fix has arrived yet, both values are still 0.
                    webView.loadUrl("javascript:setLonLat('" + gpsInfo.getLongitude() + "', '" + gpsInfo.getLatitude() + "')");
                } else {
                    gpsInfo.showSettingsAlert();
                }
            }
        });
    }

    @Override
    public void logOut() {
        UserManagement.getInstance().requestLogout(new LogoutResponseCallback() {
            @Override
            public void onCompleteLogout() {
            }
        });

        // The restart is not tied to the logout callback, so it is queued at once without waiting
        // for logout to complete.
        restartApp();
    }

    @Override
    public void onMemberUnlinkFinished() {
        restartApp();
    }

    /** 로그아웃/탈퇴 후 첫 화면부터 다시 시작한다. */
    public void restartApp() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ExternalWebViewActivity.this, FirstActivity.class);
                // NEW_TASK with CLEAR_TASK drops every screen in the task, so the launcher screen
                // starts a fresh stack and fetches the app config again.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onEasypayResultFirst(String result) {
        // 결과는 상위 주문 화면이 RESULT_CANCELED 를 받을 때 처리한다.
        if (result != null) OrderMainActivity.pendingPinResult = result;
        closeView();
    }

    @Override
    public void onEasypayResult(String result) {
        // Like onEasypayResultFirst, the result is parked in a static field of the order screen
        // before this screen closes.
        if (result != null) OrderMainActivity.pendingEasypayResult = result;
        closeView();
    }

    @Override
    public void openFileChooser(ValueCallback<Uri[]> newFilePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // Any earlier pending callback is answered with null first, so the web view is never left
        // waiting when a second chooser request arrives.
        if (filePathCallback != null) filePathCallback.onReceiveValue(null);
        filePathCallback = null;

        // Missing storage or camera permission cancels this request at once and asks for the
        // permissions; the user must open the chooser again afterwards.
        if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) || !hasPermission(Manifest.permission.CAMERA)) {
            newFilePathCallback.onReceiveValue(null);
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 201);
            return;
        }

        filePathCallback = newFilePathCallback;

        // A timestamped file in app-private storage is exposed through the packageName +
        // ".fileprovider" authority; getUriForFile throws if no provider with that authority is
        // declared.
        File imageFile = new File(getFilesDir(), TextDateUtils.currentTimestamp() + ".png");
        cameraImageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", imageFile);

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

        // A request with capture enabled goes straight to the camera; any other request shows a
        // gallery picker that also offers the camera as an extra choice.
        if (fileChooserParams.isCaptureEnabled()) {
            startActivityForResult(takePictureIntent, AppConfig.requestCodeFileChooser);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.CONTENT_TYPE);
            Intent chooserIntent = Intent.createChooser(intent, "사진 가져올 방법을 선택하세요.");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePictureIntent});
            startActivityForResult(chooserIntent, AppConfig.requestCodeFileChooser);
        }
    }

    @Override
    public void openPaymentRequest(String url) {
        // The payment screen's payFinish result comes back here under requestCodeCard.
        Intent intent = new Intent(getApplicationContext(), PayWebViewActivity.class);
        PayWebViewActivity.putUrlExtra(intent, url);
        startActivityForResult(intent, AppConfig.requestCodeCard);
        overridePendingTransition(R.anim.slide_in_down_to_up, R.anim.hold);
    }

    @Override
    public String resolveUrl(String url) {
        // Coordinates are added only when location is on and the URL has no "lon=" yet, so
        // repeated calls do not duplicate them. For example, "a.php" becomes
        // "a.php?lon=127.0&lat=37.5", and "a.php?x=1" becomes "a.php?x=1&lon=127.0&lat=37.5".
        if (gpsInfo != null && gpsInfo.isLocationAvailable() && !url.contains("lon=")) {
            url = url + (url.contains("?") ? "&" : "?") + "lon=" + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude();
        }
        return url;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The login SDK gets first claim on every result, which serves certKakao's login flow;
        // when it consumes one, nothing else runs.
        if (Session.getCurrentSession().handleActivityResult(requestCode, resultCode, data)) return;

        if (requestCode == AppConfig.requestCodeCard && resultCode == RESULT_OK) {
            webView.loadUrl("javascript:pay_result('" + data.getStringExtra("key_pay_result") + "')");
        } else if (requestCode == NiceCardPayment.requestCode && resultCode == RESULT_OK) {
            NiceCardPayment.handleOtcResult(data, new NiceCardPayment.PaymentCallback() {
                @Override
                public void onPaymentResult(String idCode, String otc) {
                    // A null otc becomes an empty string, so the page never receives the text
                    // "null".
                    webView.loadUrl("javascript:order_payment('" + idCode + "', '" + (otc == null ? "" : otc) + "')");
                }
            });
        } else if (requestCode == AppConfig.requestCodeFileChooser) {
            // A result that arrives with no pending callback is ignored.
            if (filePathCallback == null) return;

            Uri[] result = null;
            if (resultCode == RESULT_OK) {
                if (data == null) data = new Intent();
                // Camera apps given EXTRA_OUTPUT often return no URI, so the prepared
                // cameraImageUri is used instead; gallery picks keep their own URI.
                if (data.getData() == null) data.setData(cameraImageUri);
                result = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            }
            // On cancel the value is null, and it is still delivered so the callback is released.
            filePathCallback.onReceiveValue(result);
            filePathCallback = null;
        } else if (requestCode == AppConfig.requestCodeContactPick && resultCode == RESULT_OK) {
            // 연락처 하나: 이름과 전화번호
            Cursor cursor = getContentResolver().query(data.getData(), new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                setContacts(cursor.getString(0), cursor.getString(1));
            }
            // The cursor is closed in both cases; an empty cursor means setContacts is never
            // called.
            if (cursor != null) cursor.close();
        } else if (requestCode == AppConfig.requestCodeContactMultiPick && resultCode == RESULT_OK) {
            // 여러 연락처: "이름;전화번호;..." 목록에서 전화번호를 꺼내고, 이름은 연락처에서 찾는다.
            String delims = String.format("%c", 24);
            // Names and phones are joined with the character whose code is 24 as separator, not
            // with commas.
            String names = "";
            String phones = "";
            ArrayList<String> results = data.getStringArrayListExtra("result");
            for (String result : results) {
                // Only the second ";"-separated field of each entry is used, as the phone number;
                // the name is looked up from contacts instead.
                String phone = result.split(";")[1];
                phones = phones.length() == 0 ? phone : phones + delims + phone;

                // PHONE_NUMBERS_EQUAL with 0 compares loosely, ignoring formatting, so a stored
                // number with dashes matches the same digits without them.
                Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                        "PHONE_NUMBERS_EQUAL(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ", ?, 0)", new String[]{phone}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    // A number with no matching contact adds no name, so the names list can be
                    // shorter than the phones list.
                    names = names.length() == 0 ? name : names + delims + name;
                }
                if (cursor != null) cursor.close();
            }
            setContacts(names, phones);
        } else if (resultCode == returnResultCode) {
            // 이 페이지가 대상이면 새로고침, 아니면 상위 화면으로 넘긴다.
            String url = data.getStringExtra(MainActivity.URL_EXTRA_KEY);
            // This mirrors openUrl: a nested screen's URL either reloads this page or is passed
            // further up with the same code.
            if (webView.getRootPath().equalsIgnoreCase(webView.extractPagePath(url))) {
                webView.reload();
            } else {
                finishWithUrl(returnResultCode, url);
            }
        } else if (resultCode == RESULT_OK) {
            // RESULT_OK without a URL, such as refreshPage's plain RESULT_OK, only reloads; with a
            // URL, the URL gets coordinates and loads here.
            String url = data == null ? null : data.getStringExtra(MainActivity.URL_EXTRA_KEY);
            if (url == null) {
                webView.reload();
            } else {
                webView.loadUrl(resolveUrl(url));
            }
        }
    }

    public void setContacts(String names, String phones) {
        // Single quotes are escaped so that a name containing an apostrophe does not end the
        // JavaScript string literal early.
        webView.loadUrl("javascript:setContacts('" + names.replace("'", "\\'") + "', '" + phones.replace("'", "\\'") + "')");
    }
}
