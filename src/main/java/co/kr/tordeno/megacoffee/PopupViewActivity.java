/*
 * Notice popup that loads the saved notice URL with JavaScript enabled and intercepts every
 * navigation: a tapped link is returned as key_url with RESULT_OK instead of being loaded. Both
 * buttons close the popup, and the do-not-show-today button first stores today's date under
 * KEY_NONE_POPUP.
 */
package co.kr.tordeno.megacoffee;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import app.util.PrefsStore;
import app.util.TextDateUtils;

import butterknife.BindView;
import butterknife.ButterKnife;

/**
 * 공지 팝업. 공지 안의 링크를 누르면 그 URL 을 key_url 로 돌려주고 닫힌다.
 */
public class PopupViewActivity extends AppCompatActivity {

    @BindView(R.id.popup_web_view)
    public WebView popupWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup);
        ButterKnife.bind(this);

        popupWebView.getSettings().setJavaScriptEnabled(true);
        popupWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Intent data = new Intent();
                data.putExtra(MainActivity.URL_EXTRA_KEY, request.getUrl().toString());
                setResult(RESULT_OK, data);
                finish();
                // Returning true cancels the navigation, so the popup never shows the linked page
                // itself.
                return true;
            }
        });
        popupWebView.loadUrl(PrefsStore.getPreference(this, PrefsStore.KEY_POPUP_NOTI));
    }

    // 오늘 하루 보지 않기
    public void clickNoneToday(View view) {
        PrefsStore.savePreference(this, PrefsStore.KEY_NONE_POPUP, TextDateUtils.todayDate());
        finish();
    }

    public void clickBack(View view) {
        finish();
    }
}
