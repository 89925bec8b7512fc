/*
 * Plays the video whose URI is saved under KEY_VIDEO and closes when playback completes or when a
 * button is tapped; the do-not-show-today button also stores today's date under KEY_NONE_VIDEO.
 */
package co.kr.tordeno.megacoffee;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import app.util.PrefsStore;
import app.util.TextDateUtils;

import butterknife.BindView;
import butterknife.ButterKnife;

/**
 * 설정된 동영상을 보여준다. 동영상이 끝나거나 버튼을 누르면 닫힌다.
 */
public class VideoActivity extends AppCompatActivity {

    @BindView(R.id.video_view)
    public VideoView videoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        ButterKnife.bind(this);

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        // The saved string is parsed as a URI, and start is called at once without waiting for the
        // player to be prepared.
        videoView.setVideoURI(Uri.parse(PrefsStore.getPreference(this, PrefsStore.KEY_VIDEO)));
        videoView.start();
    }

    // 오늘 하루 보지 않기
    public void clickNoneToday(View view) {
        PrefsStore.savePreference(this, PrefsStore.KEY_NONE_VIDEO, TextDateUtils.todayDate());
        finish();
    }

    public void clickBack(View view) {
        finish();
    }
}
