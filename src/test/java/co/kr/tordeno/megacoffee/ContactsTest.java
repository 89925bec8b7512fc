/*
 * Tests the contact-pick bridge call on the tab screen and on the sub page screen. A fake contacts
 * provider is registered under the Phone authority, so the activities' lookups get known rows.
 * Each test calls showContacts through the page's JavaScript interface, takes the pick intent the
 * activity starts, feeds a result back through onActivityResult, and checks the javascript: URL
 * the activity loads next. The tab test also covers the permission path: with no grant and the
 * rationale flag set, a dialog leads to the app settings screen.
 */
package co.kr.tordeno.megacoffee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;

import app.config.AppConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 15: the pages' contact picks on the tab screen and the sub page screen. */
public class ContactsTest extends AppTestCase {

    /** The phone's contacts: a phone's row by selection argument, or by index at the end of the URI. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Two rows. The second name holds an apostrophe, which the expected setContacts URLs show
         * escaped with a backslash.
         */
        static final String[][] PEOPLE = {{"홍길동", "010-1234-5678"}, {"O'Neil", "010-9999-0000"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {Phone.DISPLAY_NAME, Phone.NUMBER, Phone.HAS_PHONE_NUMBER});
            for (int i = 0; i < PEOPLE.length; i++) {
                // With no selection arguments, the URI's last segment picks the row by index, so a
                // URI ending in /0 gives the first row. With arguments, args[0] must match a
                // number exactly, and an unknown number gives an empty cursor. Projection and
                // selection text are ignored.
                if (args == null ? uri.getLastPathSegment().equals(String.valueOf(i)) : args[0].equals(PEOPLE[i][1])) {
                    cursor.addRow(new Object[] {PEOPLE[i][0], PEOPLE[i][1], 1});
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void showContacts(MainTabActivity a, String type) throws Exception {
        // The bridge's class is not referenced by this test, so its method is found by reflection.
        // setAccessible lets the call go through even when that class is not public.
        Object bridge = shadowOf(a.currentWebView).getJavascriptInterface("PaperlotBridge");
        Method method = bridge.getClass().getMethod("showContacts", String.class);
        method.setAccessible(true);
        method.invoke(bridge, type);
        // Runs any work the bridge posted to the main thread before the caller checks for dialogs
        // or started activities.
        idle();
    }

    /** Job 15: rationale dialog, then single pick ("1") and multi pick, names and phones to setContacts. */
    @Test
    public void contactsGoToThePage() throws Exception {
        Robolectric.setupContentProvider(PhoneContacts.class, Phone.CONTENT_URI.getAuthority());
        MainTabActivity a = Robolectric.buildActivity(MainTabActivity.class, new Intent()).setup().get();
        // currentWebView exists only after the tab screen has built its web views, so the bridge
        // lookup has to wait for that.
        assertTrue(idleUntil(() -> !a.webViews.isEmpty()));
        // With no grant and the rationale flag set, the first showContacts shows an explanation
        // dialog instead of a picker.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);

        showContacts(a, "1");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("연락처 권한 설정", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button only opens the app details settings; the permission is still not
        // granted afterwards.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        showContacts(a, "1");
        IntentForResult single = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, single.intent.getAction());
        assertEquals(AppConfig.requestCodeContactPick, single.requestCode);
        // The data URI ends in 0, so the provider returns the first row, and the page gets that
        // name and number.
        a.onActivityResult(single.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "0")));
        assertEquals("javascript:setContacts('홍길동', '010-1234-5678')", a.currentWebView.getUrl());

        showContacts(a, "2");
        IntentForResult multi = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AppConfig.requestCodeContactMultiPick, multi.requestCode);
        // Each "result" entry is a name;number string, sometimes with an extra field. The expected
        // URL shows that names come from provider lookups by number, not from each entry's first
        // field. The third number is unknown to the provider, so it adds only its number, and the
        // trailing extra field is ignored.
        Intent picked = new Intent().putStringArrayListExtra("result",
                new ArrayList<>(Arrays.asList("a;010-1234-5678;x", "b;010-9999-0000", "c;010-0000-0000")));
        a.onActivityResult(multi.requestCode, Activity.RESULT_OK, picked);
        // Both arguments join their entries with the same separator character, so the name list
        // (2) and the number list (3) can differ in length.
        assertEquals("javascript:setContacts('홍길동\u0018O\\'Neil', '010-1234-5678\u0018010-9999-0000\u0018010-0000-0000')",
                a.currentWebView.getUrl());
    }

    /** Job 15 on the sub page screen: "1" opens the multi picker, else a single pick; both answer setContacts. */
    @Test
    public void subPageContactsGoToThePage() throws Exception {
        Robolectric.setupContentProvider(PhoneContacts.class, Phone.CONTENT_URI.getAuthority());
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The permission is granted up front, so no rationale dialog appears on this screen.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        Intent[] results = {new Intent().putStringArrayListExtra("result", new ArrayList<>(Arrays.asList("b;010-9999-0000"))),
                new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "0"))};
        String[] pages = {"javascript:setContacts('O\\'Neil', '010-9999-0000')", "javascript:setContacts('홍길동', '010-1234-5678')"};
        for (int i = 0; i < 2; i++) {
            // On this screen "1" starts the multi picker, which is answered by a "result" list,
            // and "2" starts the single pick, answered by a data URI. On the tab screen "1" is the
            // single pick.
            SubPageTest.js(a, "showContacts", String.valueOf(i + 1));
            IntentForResult pick = SubPageTest.started(a);
            // The multi picker is started with its own custom action instead of ACTION_PICK.
            assertEquals(i == 0 ? "intent.action.INTERACTION_TOPMENU" : Intent.ACTION_PICK, pick.intent.getAction());
            a.onActivityResult(pick.requestCode, Activity.RESULT_OK, results[i]);
            assertEquals(pages[i], a.mainWebView.getUrl());
        }
    }
}
