/*
 * Checks the launch path under Robolectric. Browsable links must resolve through the manifest to
 * FirstActivity. Starting it with a link must fetch the config from the test server, save colour
 * and menus through PrefsStore, and forward the link with its extras to MainTabActivity. A refused
 * or unreachable server must leave preferences empty, start nothing and show an error dialog. Each
 * run clears the shared preferences first, so values left by another test can't satisfy the
 * checks.
 */
package co.kr.tordeno.megacoffee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import app.config.AppConfig;
import app.util.PrefsStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1: the launcher fetches the config, stores it and opens the tab screen, or tells the user. */
public class LaunchTest extends AppTestCase {

    /** The activity Android would start for a browsable link, from the manifest's filters. */
    private String resolve(Intent link) {
        // addCategory changes the passed intent itself, so the link started later also carries
        // CATEGORY_BROWSABLE. MATCH_DEFAULT_ONLY keeps only filters that also declare the DEFAULT
        // category.
        ResolveInfo info = app.getPackageManager().resolveActivity(link.addCategory(Intent.CATEGORY_BROWSABLE), PackageManager.MATCH_DEFAULT_ONLY);
        // The link's data string is the failure message, so a link with no matching filter names
        // itself in the report.
        assertNotNull(link.getDataString(), info);
        return info.activityInfo.name;
    }

    @Test
    public void launcherStoresConfigAndHandsTheLinkToTheTabScreen() throws Exception {
        app.getSharedPreferences(PrefsStore.PREFS_NAME, 0).edit().clear().commit();
        for (String host : new String[] {"https://cafe-web.example/", "https://cafe-shop.example/"}) {
            assertEquals(FirstActivity.class.getName(), resolve(new Intent(Intent.ACTION_VIEW, Uri.parse(host))));
        }
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("appscheme://event?event_id=41"));
        link.putExtra("NotificationTitle", "[주문] 완료");

        // The activity class comes from resolution rather than being named, so this starts
        // whatever the manifest routes the custom-scheme link to.
        Robolectric.buildActivity(Class.forName(resolve(link)).asSubclass(Activity.class), link).setup();

        // The tab screen starts only after the asynchronous config fetch, so the looper is idled
        // until a start is recorded rather than checked at once.
        assertTrue(idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(link.getData(), next.getData());
        assertEquals("[주문] 완료", next.getStringExtra("NotificationTitle"));
        assertEquals("#FFD400", PrefsStore.getPreference(app, PrefsStore.KEY_MAIN_COLOR));
        assertNotNull(PrefsStore.getPreference(app, PrefsStore.KEY_MENUS));
        // The server records each posted form, and app_id must carry the store code the config was
        // fetched for.
        assertEquals(AppConfig.storeCode, server.lastForm("init_code.php").get("app_id"));
    }

    @Test
    public void serverDownOrRefusedStoresNothingAndShowsTheError() {
        String storeCode = AppConfig.storeCode;
        // Runs false first: an unknown store code makes the server refuse. Then true stops the
        // server, which stays down, so this order can't be swapped.
        for (boolean down : new boolean[] {false, true}) {
            app.getSharedPreferences(PrefsStore.PREFS_NAME, 0).edit().clear().commit();
            if (down) server.stop(); else AppConfig.storeCode = "UNKNOWN";
            try {
                Robolectric.buildActivity(FirstActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
                assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
            } finally {
                // Restored in finally so a failed wait can't leave the bogus code for later tests.
                AppConfig.storeCode = storeCode;
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(dialog).getMessage().toString().contains("서버"));
            assertNull(shadowOf(app).getNextStartedActivity());
            assertNull(PrefsStore.getPreference(app, PrefsStore.KEY_MENUS));
            // Cleared so the next pass's wait can't be satisfied by this pass's dialog.
            ShadowAlertDialog.reset();
        }
    }
}
