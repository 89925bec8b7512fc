/*
 * Launcher screen. It configures the shared WaldNDK settings, fetches app info on a background
 * thread, then returns to the UI thread to validate the response. A valid response is saved, and
 * the tab screen starts with this intent's action, data and extras copied over before this screen
 * finishes. Any other response shows a blocking error dialog whose only button closes this screen.
 */
package co.kr.tordeno.megacoffee;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import app.config.AppConfig;
import app.util.PrefsStore;

import com.mimerex.stamp.WaldNDK;
import com.mimerex.stamp.util.ServerUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 런처 화면. 서버에서 앱 설정을 받아 저장한 뒤 탭 화면을 연다.
 * 딥링크와 푸시 정보(액션, 데이터, extras)는 탭 화면으로 그대로 넘긴다.
 */
public class FirstActivity extends AppCompatActivity {

    public WaldNDK waldNdk = new WaldNDK();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        waldNdk.setTitleUrl(AppConfig.webBaseUrl);
        waldNdk.setOrderTitleUrl(AppConfig.orderBaseUrl);
        waldNdk.setFolderName(AppConfig.webuiVersion);
        waldNdk.setVersion(AppConfig.apiPath);

        // The network call runs off the main thread, and its result is passed back through
        // runOnUiThread because onAppInfo writes preferences, starts screens and shows dialogs.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ServerUtil.getAppInfo(new ServerUtil.ResultInterface() {
                    @Override
                    public void callbackResult(final String result) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onAppInfo(result);
                            }
                        });
                    }
                }, AppConfig.storeCode, AppConfig.appKey);
            }
        }).start();
    }

    public void onAppInfo(String result) {
        Log.d("test", "appInfo : " + result);

        if (!isSaved(result)) {
            showServerError();
            return;
        }

        // Only a response that passed isSaved reaches storage here.
        PrefsStore.saveMainConfig(this, result);

        Intent intent = new Intent(this, MainTabActivity.class);
        // Copying the action, data and extras keeps deep links and push fields such as
        // NotificationLink intact for the tab screen.
        intent.setAction(getIntent().getAction());
        intent.setData(getIntent().getData());
        if (getIntent().getExtras() != null) intent.putExtras(getIntent().getExtras());
        startActivity(intent);
        finish();
    }

    /**
     * PrefsStore.saveMainConfig 가 저장하는 응답인지 (결과 200 이고 menus 가 있음).
     */
    public boolean isSaved(String result) {
        try {
            JSONObject json = new JSONObject(result);
            // Both conditions must hold. For example {"result":"200","menus":[]} passes; a missing
            // result key throws JSONException and returns false, and a missing or non-array menus
            // fails.
            return json.getString("result").equalsIgnoreCase("200") && json.optJSONArray("menus") != null;
        } catch (JSONException e) {
            return false;
        }
    }

    public void showServerError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        builder.setMessage("서버에 연결할 수 없습니다. 잠시 후 다시 시도해 주세요.");
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        // The dialog cannot be cancelled, so OK, which closes this screen, is the only way out.
        builder.setCancelable(false);
        builder.show();
    }
}
