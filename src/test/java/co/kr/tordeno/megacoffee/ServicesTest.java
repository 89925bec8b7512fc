/*
 * Exercises the push, server-call and stored-settings helpers against the server and Robolectric
 * shadows reached through AppTestCase's app, server, idle and idleUntil members. Asynchronous work
 * is awaited in one of two ways: idleUntil polls an observable side effect, such as the last form
 * the server received, or the answer helper blocks on a one-slot queue. Several tests change
 * shared static state in place: AppConfig.pushTokenUrl, MessagingService's callback, the current
 * Kakao session, and whether the server runs. Those changes hold for the rest of the method that
 * makes them.
 */
package co.kr.tordeno.megacoffee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.config.AppConfig;
import app.login.KakaoSessionCallback;
import app.push.PushRegistrar;
import app.util.PrefsStore;
import app.util.ShakeDetector;
import app.util.TextDateUtils;

import co.kr.tordeno.megacoffee.CustomView.CustomViewPager;
import co.kr.tordeno.megacoffee.CustomView.TouchDisableView;
import co.kr.tordeno.megacoffee.push.MessagingService;

import com.google.firebase.messaging.RemoteMessage;
import com.kakao.auth.Session;
import com.kakao.usermgmt.response.model.UserProfile;
import com.kakao.util.exception.KakaoException;
import com.mimerex.stamp.util.ServerUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Jobs 17 (push), 21 (server calls), 22 (stored settings and helpers) and the rules they rest on. */
public class ServicesTest extends AppTestCase {

    /** Job 17: the push channel exists and the token goes to the push service, then to the app server. */
    @Test
    public void pushTokenIsRegisteredWithThePushServiceAndTheServer() throws Exception {
        // The channel has to exist before anything is posted on it; the same channel id is
        // expected on the notification posted in the message test below.
        PushRegistrar.createPushChannel(app);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("CHAMSAEMILL_Channel_ID"));

        // The list is synchronized because the result callback may fire on a worker thread while
        // the test thread reads it.
        List<String> results = Collections.synchronizedList(new ArrayList<>());
        PushRegistrar.registerPushToken(app, results::add, "user7");

        // Registration runs asynchronously, so the test waits for the register_token.php form. The
        // failing-service case shows this form is not sent without a token, so its arrival means
        // both steps have run.
        assertTrue(idleUntil(() -> server.lastForm("register_token.php") != null));
        // The token is read back from the push library so that the server's record and the stored
        // preference are compared against the same value.
        String token = com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken();
        assertEquals(Collections.singletonList(token), server.pushTokens());
        assertEquals(token, PrefsStore.getPreference(app, PrefsStore.KEY_TOKEN));
        // gcc_id carries the user id passed to registerPushToken, while the field named email
        // carries AppConfig.storeCode, not an address.
        assertEquals("user7", server.lastForm("register_token.php").get("gcc_id"));
        assertEquals(AppConfig.storeCode, server.lastForm("register_token.php").get("email"));
        // Only the first callback value is inspected, and only for the substring isSuccessful.
        assertTrue(results.get(0).contains("isSuccessful"));
    }

    /** Job 17: a failing push service leaves the token unsaved and the app server uncalled. */
    @Test
    public void failingPushServiceRegistersNothing() throws Exception {
        // Pointing the token endpoint at a path the server does not serve makes the push-service
        // step fail. The field is static, so the change holds for every later call in this method.
        AppConfig.pushTokenUrl = AppConfig.webBaseUrl + "/push/v2.0/missing";
        List<String> results = Collections.synchronizedList(new ArrayList<>());

        PushRegistrar.registerPushToken(app, results::add, "user7");

        // The test waits on the callback itself, because on failure there is no server form to
        // poll for.
        assertTrue(idleUntil(() -> !results.isEmpty()));
        // On failure the callback still fires, and it carries an empty result.
        assertEquals("", results.get(0));
        assertNull(PrefsStore.getPreference(app, PrefsStore.KEY_TOKEN));
        assertNull(server.lastForm("register_token.php"));
    }

    /** Job 17: a message alerts the screen in front, else posts a notification that opens the app. */
    @Test
    public void messageGoesToTheScreenInFrontOrToANotification() {
        // setupService runs the service's create step, so onMessageReceived can be called directly
        // on the returned instance.
        MessagingService service = org.robolectric.Robolectric.setupService(MessagingService.class);
        // link and action are data payload fields that later appear as the NotificationLink and
        // NotificationAction extras of the opening intent.
        Map<String, String> data = new HashMap<>();
        data.put("link", "NOTICE");
        data.put("action", "coupon_book.php?coupon_id=3");
        List<String> alerts = new ArrayList<>();

        // A registered callback stands for a screen in front, and it receives title and body. The
        // later count of exactly one posted notification shows this first delivery posted none.
        MessagingService.setCallback((title, message) -> alerts.add(title + "/" + message));
        service.onMessageReceived(new RemoteMessage(data, "[주문] 완료", "주문이 접수되었습니다"));
        assertEquals(Collections.singletonList("[주문] 완료/주문이 접수되었습니다"), alerts);

        // Clearing the static callback sends the same message down the notification path instead.
        // It stays cleared after this method.
        MessagingService.setCallback(null);
        service.onMessageReceived(new RemoteMessage(data, "[주문] 완료", "주문이 접수되었습니다"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("CHAMSAEMILL_Channel_ID", posted.get(0).getChannelId());
        // The content PendingIntent's saved intent is read back to show that a tap launches
        // FirstActivity with the title, link and action as extras, the same keys pushExtras in
        // SubPageTest feeds to MainActivity.
        Intent opened = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(FirstActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("[주문] 완료", opened.getStringExtra("NotificationTitle"));
        assertEquals("NOTICE", opened.getStringExtra("NotificationLink"));
        assertEquals("coupon_book.php?coupon_id=3", opened.getStringExtra("NotificationAction"));
    }

    /** One server call's answer, which has to come from a thread other than the caller's. */
    static String answer(Consumer<ServerUtil.ResultInterface> call) throws Exception {
        // A capacity of one is enough because each call answers once; a second answer would make
        // add throw IllegalStateException.
        BlockingQueue<String> answers = new ArrayBlockingQueue<>(1);
        // The calling thread is captured so the callback can detect a synchronous answer given on
        // the same thread.
        Thread caller = Thread.currentThread();
        // A same-thread answer is replaced by a marker string. That string fails every JSON parse
        // or equality check callers make, so a synchronous callback can never pass.
        call.accept(result -> answers.add(Thread.currentThread() == caller ? "answered on the caller's thread" : result));
        // poll returns null after ten seconds without an answer, which makes the caller's
        // JSONObject construction or assertEquals fail instead of hanging.
        return answers.poll(10, TimeUnit.SECONDS);
    }

    /** Job 21: the server calls post signed forms off the caller's thread and hand back the answer, or "error". */
    @Test
    public void serverCallsReachTheServer() throws Exception {
        // The same storeCode with a wrong key turns result from 200 to 404, which shows the key is
        // sent and checked.
        assertEquals("200", new JSONObject(answer(c -> ServerUtil.getAppInfo(c, AppConfig.storeCode, AppConfig.appKey))).getString("result"));
        assertEquals("404", new JSONObject(answer(c -> ServerUtil.getAppInfo(c, AppConfig.storeCode, "wrong key"))).getString("result"));
        // Coordinates go in longitude first, then latitude, and the store code comes back nested
        // inside a store object.
        assertEquals("S0003", new JSONObject(answer(c -> ServerUtil.getIsMStore(c, AppConfig.apiBaseUrl, 126.92, 37.556)))
                .getJSONObject("store").getString("store_code"));
        assertEquals("200", new JSONObject(answer(c -> ServerUtil.getLocationPermission(c, "a@b.c", "user7"))).getString("result"));
        assertEquals("user7", server.lastForm("location_permission.php").get("gcc_id"));

        // With the server stopped, registerToken's callback gets the literal string error instead
        // of JSON. The server stays stopped for the rest of this method.
        server.stop();
        assertEquals("error", answer(c -> ServerUtil.registerToken(c, "a@b.c", "user7")));
    }

    /** Job 21: online only with an active network. */
    @Test
    public void isOnlineFollowsTheActiveNetwork() {
        assertTrue(ServerUtil.isOnline(app));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the shadow's active NetworkInfo alone is enough to make isOnline report false.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(ServerUtil.isOnline(app));
    }

    /** Job 22: saveMainConfig stores only a 200 result with menus, and clears fields that are gone. */
    @Test
    public void mainConfigIsStoredOnlyWhole() throws Exception {
        // A video value is seeded so the test can see whether an accepted config without a video
        // field removes it.
        PrefsStore.savePreference(app, PrefsStore.KEY_VIDEO, "old.mp4");

        // These three inputs are rejected: a result of 500, a 200 without menus, and text that is
        // not JSON. The two assertions below show none of them changed a stored value.
        PrefsStore.saveMainConfig(app, "{\"result\":\"500\",\"main_color\":\"#000000\",\"menus\":[]}");
        PrefsStore.saveMainConfig(app, "{\"result\":200,\"main_color\":\"#000000\"}");
        PrefsStore.saveMainConfig(app, "not json");
        assertEquals("#FFD400", PrefsStore.getPreference(app, PrefsStore.KEY_MAIN_COLOR));
        assertEquals("old.mp4", PrefsStore.getPreference(app, PrefsStore.KEY_VIDEO));

        PrefsStore.saveMainConfig(app, "{\"result\":200,\"main_color\":\"#000000\",\"menus\":[{\"num\":\"1\"}]}");
        assertEquals("#000000", PrefsStore.getPreference(app, PrefsStore.KEY_MAIN_COLOR));
        // An accepted config replaces the stored fields as a whole, so KEY_VIDEO is cleared
        // because this JSON has no video field.
        assertNull(PrefsStore.getPreference(app, PrefsStore.KEY_VIDEO));
        // Menus are kept as the JSON array's text, exactly as it appeared in the input.
        assertEquals("[{\"num\":\"1\"}]", PrefsStore.getPreference(app, PrefsStore.KEY_MENUS));

        // An empty menus array still counts as present, so this config is accepted; KEY_CERT then
        // reads null.
        PrefsStore.saveMainConfig(app, "{\"result\":200,\"cert_card\":\"false\",\"menus\":[]}");
        assertEquals("false", PrefsStore.getPreference(app, PrefsStore.KEY_CERT_CARD));
        assertNull(PrefsStore.getPreference(app, PrefsStore.KEY_CERT));
    }

    /** Job 22: user id and every stored value can be cleared; today is yyyyMMdd. */
    @Test
    public void storedValuesClearAndTodayIsTheLocalDate() {
        // clearUserId removes only the user id, and other values such as the main colour survive,
        // unlike clearPreferences below.
        PrefsStore.saveUserId(app, "user7");
        PrefsStore.clearUserId(app);
        assertNull(PrefsStore.getUserId(app));
        assertNotNull(PrefsStore.getPreference(app, PrefsStore.KEY_MAIN_COLOR));

        PrefsStore.clearPreferences(app);
        assertNull(PrefsStore.getPreference(app, PrefsStore.KEY_MAIN_COLOR));

        // Both sides use the default time zone, so they agree unless midnight passes between the
        // two calls.
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), TextDateUtils.todayDate());
        assertEquals("", TextDateUtils.nullToEmpty(null));
    }

    /** Job 13's rule: two strong readings shake once; readings within a second of it only count. */
    @Test
    public void shakeNeedsTwoStrongReadingsAndASecondsPause() {
        ShakeDetector detector = new ShakeDetector(app);
        int[] shakes = {0};
        detector.setListener(() -> shakes[0]++);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

        // The first reading is gravity alone; the readings with 30 on one axis are the strong
        // ones.
        detector.onSensorChanged(SensorEventBuilder.newBuilder(sensor, new float[] {0, 0, 9.8f}).build());
        detector.onSensorChanged(SensorEventBuilder.newBuilder(sensor, new float[] {30, 0, 9.8f}).build());
        // A single strong reading is not enough to report a shake.
        assertEquals(0, shakes[0]);
        detector.onSensorChanged(SensorEventBuilder.newBuilder(sensor, new float[] {0, 30, 9.8f}).build());
        assertEquals(1, shakes[0]);

        // These two strong readings arrive well within a second of the shake. The listener stays
        // at one call, while shakeCount shows both readings were still counted.
        detector.onSensorChanged(SensorEventBuilder.newBuilder(sensor, new float[] {30, 0, 9.8f}).build());
        detector.onSensorChanged(SensorEventBuilder.newBuilder(sensor, new float[] {0, 30, 9.8f}).build());
        assertEquals(1, shakes[0]);
        assertEquals(2, detector.shakeCount);
    }

    /** Job 18's rule: the profile is fetched on the first open and then not within a minute. */
    @Test
    public void sessionOpensFetchTheProfileAtMostOnceAMinute() {
        KakaoSessionCallback callback = new KakaoSessionCallback();
        List<String> profiles = new ArrayList<>();
        callback.setListener(new KakaoSessionCallback.SessionListener() {
            @Override
            public void onUserInfo(UserProfile profile) {
                profiles.add(profile.getNickname());
            }

            @Override
            public void onSessionError(KakaoException error) {
                profiles.add("error " + error.getMessage());
            }
        });
        Session.getCurrentSession().addCallback(callback);

        // The second open follows right after the first, so only one profile fetch happens.
        Session.getCurrentSession().open(7, "kim");
        Session.getCurrentSession().open(7, "kim");
        assertEquals(Collections.singletonList("kim"), profiles);

        // Moving the recorded open time back 61 seconds puts the last fetch more than a minute ago
        // without waiting, so the next open fetches again and yields lee.
        callback.lastSessionOpenTime -= 61 * 1000;
        Session.getCurrentSession().open(7, "lee");
        // A failed open reaches onSessionError with the exception's message.
        callback.onSessionOpenFailed(new KakaoException("denied"));
        assertEquals(java.util.Arrays.asList("kim", "lee", "error denied"), profiles);
    }

    /** Job 22: the tab pager swipes only when paging is on; TouchDisableView keeps every touch. */
    @Test
    public void pagerAndTouchDisableViewTakeTouchesAsSet() {
        CustomViewPager pager = new CustomViewPager(app, null);
        // A single down event at (10, 10) is offered to both touch handlers.
        MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0);

        // With paging off, the pager neither consumes nor intercepts the touch, so a swipe cannot
        // change the page.
        pager.setPagingEnabled(false);
        assertFalse(pager.onTouchEvent(down));
        assertFalse(pager.onInterceptTouchEvent(down));

        // TouchDisableView intercepts even a down event, so its children never receive the touch.
        assertTrue(new TouchDisableView(app).onInterceptTouchEvent(down));
    }
}
