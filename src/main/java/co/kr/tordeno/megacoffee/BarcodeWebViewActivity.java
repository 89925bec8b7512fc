/*
 * Barcode screen that builds its page URL from the store code and the saved user id, using a fixed
 * fallback id when none is saved, then lets the parent browser load it.
 */
package co.kr.tordeno.megacoffee;

import android.os.Bundle;

import app.config.AppConfig;
import app.util.PrefsStore;

import com.mimerex.stamp.WaldNDK;

/**
 * 사용자 바코드 화면. 흔들기나 showBarcode 로 열리고, 닫으면 연 화면으로 돌아간다.
 */
public class BarcodeWebViewActivity extends ExternalWebViewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String userId = PrefsStore.getUserId(this);
        if (userId == null || userId.length() == 0) userId = "paperlot";

        // This must run before super.onCreate, because the parent reads external_url from the
        // intent there.
        putExternalUrlExtras(getIntent(), new WaldNDK().getUrlFromUrl("barcode.php?pid=", AppConfig.storeCode, userId), true);

        super.onCreate(savedInstanceState);
    }
}
