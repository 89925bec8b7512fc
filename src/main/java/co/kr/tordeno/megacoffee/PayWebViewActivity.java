/*
 * Payment-page variant of the in-app browser; it only adds a launcher helper that always keeps
 * links inside the web view.
 */
package co.kr.tordeno.megacoffee;

import android.content.Intent;

/**
 * 결제 페이지(pay_request). 인앱 브라우저와 같고, 페이지의 payFinish(payInfo) 가
 * RESULT_OK 와 "key_pay_result" 로 화면을 닫는다.
 */
public class PayWebViewActivity extends ExternalWebViewActivity {

    public static void putUrlExtra(Intent intent, String url) {
        putExternalUrlExtras(intent, url, true);
    }
}
