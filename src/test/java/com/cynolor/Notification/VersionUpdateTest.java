/*
 * Robolectric tests of VersionUpdate's launch flow: each test publishes a version for ID on a
 * local StoreStandIn HTTP server, points the MarketUrl preference at it, launches the activity,
 * waits for its store lookup and then checks the dialog or the activity it starts. A newer store
 * version must show an update dialog whose positive button opens a store link and finishes, and
 * whose negative button starts MainActivity for request code 123. An equal version, or an id the
 * server answers 404 for, must skip the dialog.
 */
package com.cynolor.Notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.TimeUnit;

import store.StoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class VersionUpdateTest {

    static final String ID = "com.cynolor.andy.kld_gcm";

    StoreStandIn store;
    SharedPreferences prefs;

    @Before
    public void pointAtTheStandIn() throws Exception {
        store = new StoreStandIn();
        prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.cynolor.Notification", Context.MODE_PRIVATE);
        // The preference is written with commit, not apply, so it is on disk before launch; every
        // test relies on it naming ID's page on this test's server port.
        prefs.edit().putString("MarketUrl", store.url(ID)).commit();
        // The field is static and outlives one activity, so a version left by an earlier test
        // would otherwise reach this one.
        VersionUpdate.inMarketVersion = null;
        // With this on, starting an intent that no activity resolves throws, which is why links
        // must be registered with handle before the update button is clicked.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    @After
    public void stopTheStandIn() {
        // Frees the port, since every test opens its own server.
        store.close();
    }

    /**
     * The timed get blocks until the background lookup ends, and idling the main looper then runs
     * the work it posted, such as showing the dialog, before any assertion.
     */
    static VersionUpdate launch() throws Exception {
        VersionUpdate activity = Robolectric.buildActivity(VersionUpdate.class).setup().get();
        activity.TaskMarketVersion.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Registers an activity for ACTION_VIEW on exactly this link, so that starting it succeeds
     * under checkActivities.
     */
    static void handle(String link) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store.viewer";
        info.activityInfo.name = "store.viewer.View";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), info);
    }

    static void assertMainActivityStartedFor123(VersionUpdate activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(123, started.requestCode);
    }

    @Test
    public void phoneVersionIsTheManifestVersionName() {
        // No setup is run, since getPhoneVersion only needs a Context; "1.0" is the versionName of
        // the package under test.
        VersionUpdate activity = Robolectric.buildActivity(VersionUpdate.class).get();
        assertEquals("1.0", VersionUpdate.getPhoneVersion(activity));
    }

    @Test
    public void newerVersionOpensTheStoreOnUpdate() throws Exception {
        store.publish(ID, "1.1");
        String https = "https://play.google.com/store/apps/details?id=" + ID;
        handle(https);

        VersionUpdate activity = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("版本更新", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(https, shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());

        // Now both the https and the market link resolve, and the expected result is the market
        // one, so market is preferred whenever something handles it.
        handle("market://details?id=" + ID);
        activity = launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + ID, shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterStartsMainActivity() throws Exception {
        // "1.10" against "1.9" must count as newer, as it does when the parts are compared as
        // numbers (10 > 9), though not when they are compared as text; the dialog read below would
        // be null otherwise.
        store.publish(ID, "1.10");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(ID).versionName = "1.9";
        VersionUpdate activity = launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertMainActivityStartedFor123(activity);
        // Choosing later hands on to MainActivity but keeps this activity alive to receive its
        // result.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void versionNotNewerStartsMainActivityWithoutDialog() throws Exception {
        // Equal to the phone's "1.0", so not newer.
        store.publish(ID, "1.0");
        VersionUpdate activity = launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertMainActivityStartedFor123(activity);
    }

    @Test
    public void titleFollowsTheLanguagePreference() throws Exception {
        store.publish(ID, "1.0");
        // The is_English key is still absent at this point, and the expected title shows that a
        // missing key counts as English.
        assertEquals("Alert", launch().getTitle().toString());
        prefs.edit().putBoolean("is_English", false).commit();
        assertEquals("警報", launch().getTitle().toString());
    }

    @Test
    public void unknownAppShowsNothingAndStartsMainActivity() throws Exception {
        // Nothing is published, so the server answers 404 for ID.
        VersionUpdate activity = launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertMainActivityStartedFor123(activity);
    }

    @Test
    public void getMarketVersionStoresThePageVersion() throws Exception {
        store.publish(ID, "2.3");
        VersionUpdate activity = launch();
        // Right after launch the stored MarketVersion is expected to be empty, not the "2.3" on
        // the page.
        assertEquals("", prefs.getString("MarketVersion", null));

        store.publish(ID, "2.4");
        // The wait on TaskMarketVersion below relies on getMarketVersion putting its new lookup in
        // that field.
        activity.getMarketVersion();
        activity.TaskMarketVersion.get(10, TimeUnit.SECONDS);
        assertEquals("2.4", prefs.getString("MarketVersion", null));
    }
}
