/*
 * Push receiver. It reads title and body from the data payload, lets a notification payload
 * override them, then either hands them to the registered foreground callback or posts a system
 * notification. That notification opens the launcher screen with the push's title, link and action
 * as extras. The callback is one static slot, set through setCallback.
 */
package co.kr.tordeno.megacoffee.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import app.push.PushRegistrar;

import co.kr.tordeno.megacoffee.FirstActivity;
import co.kr.tordeno.megacoffee.R;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * 푸시 메시지 수신. 앱이 화면에 떠 있으면(콜백 등록) 현재 화면에 알림창을 띄우고,
 * 아니면 앱을 여는 알림을 만든다.
 */
public class MessagingService extends FirebaseMessagingService {

    public interface MessagingCallback {
        void showPushAlert(String title, String message);
    }

    private static MessagingCallback callback;

    public static void setCallback(MessagingCallback messagingCallback) {
        // Passing null unregisters the callback, so later pushes take the notification path.
        callback = messagingCallback;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String title = data.get("title");
        String body = data.get("body");
        // Notification fields replace the data fields even when they are null.
        if (message.getNotification() != null) {
            title = message.getNotification().getTitle();
            body = message.getNotification().getBody();
        }

        if (callback != null) {
            callback.showPushAlert(title, body);
            // The foreground callback receives only title and body; link and action are not passed
            // on this path.
            return;
        }

        Intent intent = new Intent(this, FirstActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("NotificationTitle", title == null ? "" : title);
        if (data.get("link") != null) intent.putExtra("NotificationLink", data.get("link"));
        if (data.get("action") != null) intent.putExtra("NotificationAction", data.get("action"));

        // A time-based request code keeps each PendingIntent distinct, so FLAG_UPDATE_CURRENT does
        // not overwrite an earlier notification's extras; the int cast truncates the milliseconds.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        PushRegistrar.createPushChannel(this);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "CHAMSAEMILL_Channel_ID")
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A time-based id gives each push its own notification instead of replacing the previous
        // one.
        manager.notify((int) System.currentTimeMillis(), builder.build());
    }
}
