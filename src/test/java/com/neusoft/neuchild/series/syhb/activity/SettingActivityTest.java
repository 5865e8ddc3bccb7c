/*
 * Opens SettingActivity from the shelf's more button and checks the sound switch, the about panel
 * and the update tab, then the update dialog the shelf itself shows when it starts. Versions are
 * set on the store under version-swk and minversion-swk, and the installed version is 1.0.0 unless
 * a case overrides it. Toasts are read from tv_toast inside the latest toast's view, and the
 * welcome music is checked through the application's private mediaPlayer field.
 */
package com.neusoft.neuchild.series.syhb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.neusoft.neuchild.series.syhb.Host;
import com.neusoft.neuchild.series.syhb.R;
import com.neusoft.neuchild.series.syhb.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Settings (sound, about, update) and the update check the shelf makes when it starts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class SettingActivityTest {
    private Host mHost;

    @Before
    public void setUp() throws Exception {
        mHost = new Host();
    }

    @After
    public void tearDown() {
        // Version values set on the store outlive a test, so both go back to 1.0.0, matching the
        // installed version, before the next test runs.
        mHost.store.setVersion("version-swk", "1.0.0");
        mHost.store.setVersion("minversion-swk", "1.0.0");
    }

    private SettingActivity openSettings(MainActivity shelf) throws Exception {
        shelf.findViewById(R.id.btn_more).performClick();
        return mHost.follow(shelf);
    }

    private static String text(SettingActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast)).getText().toString();
    }

    @Test
    public void soundTurnsTheWelcomeMusicOffAndOnAndIsRemembered() throws Exception {
        MainActivity shelf = mHost.openShelf();
        MainApplication application = (MainApplication) shelf.getApplication();
        SettingActivity settings = openSettings(shelf);
        // Opening settings with sound on leaves the welcome music playing.
        assertTrue(playing(application));

        settings.findViewById(R.id.linear_set_sound).performClick();
        assertFalse(Utils.isOpenSound(settings));
        assertFalse(playing(application));
        // Going back and reopening gives a new SettingActivity, so the sound-off icon it shows
        // must come from the saved setting rather than from the old screen.
        mHost.back(settings);
        SettingActivity again = openSettings(shelf);
        assertEquals(R.drawable.img_soundoff_title, shadowOf(((ImageView) again.findViewById(R.id.imageV_sound)).getDrawable()).getCreatedFromResId());

        again.findViewById(R.id.linear_set_sound).performClick();
        assertTrue(Utils.isOpenSound(again));
        assertTrue(playing(application));

        // The about tab hides the settings list and shows the about text, which holds an http
        // link.
        again.findViewById(R.id.linear_btn_about).performClick();
        assertEquals(View.VISIBLE, again.findViewById(R.id.linear_about).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.linear_set).getVisibility());
        assertTrue(text(again, R.id.tv_about).contains("http://"));
    }

    private static boolean playing(MainApplication application) {
        // The player is read by reflection; a missing player counts as not playing.
        android.media.MediaPlayer player = ReflectionHelpers.getField(application, "mediaPlayer");
        return player != null && player.isPlaying();
    }

    @Test
    public void theUpdateTabFindsANewerVersionAndItsButtonDownloadsAndInstallsIt() throws Exception {
        SettingActivity settings = openSettings(mHost.openShelf());
        // The update button stays disabled until the update tab has checked the store.
        assertFalse(settings.findViewById(R.id.btn_update_software).isEnabled());
        mHost.store.setVersion("version-swk", "1.2.0");

        settings.findViewById(R.id.linear_btn_update).performClick();
        mHost.run(1500);
        // A newer store version shows that version and its release notes in tv_update, and enables
        // the button.
        assertTrue(text(settings, R.id.tv_update).contains("1.2.0"));
        assertTrue(text(settings, R.id.tv_update).contains("Bug fixes."));
        assertTrue(settings.findViewById(R.id.btn_update_software).isEnabled());

        settings.findViewById(R.id.btn_update_software).performClick();
        assertEquals("正在下载新版本…", toast());
        // Downloads are completed through the host, after which the app starts an installer for
        // the APK.
        mHost.finishDownloads();
        mHost.run(500);
        Intent installer = shadowOf(mHost.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    /** Opens the update tab of settings while the store offers the given version. */
    private SettingActivity openUpdateTab(String serverVersion) throws Exception {
        SettingActivity settings = openSettings(mHost.openShelf());
        mHost.store.setVersion("version-swk", serverVersion);
        settings.findViewById(R.id.linear_btn_update).performClick();
        mHost.run(1500);
        return settings;
    }

    @Test
    public void theUpdateTabOffersAReleaseWithMorePartsThanTheInstalledVersion() throws Exception {
        SettingActivity settings = openUpdateTab("1.0.0.1");
        assertTrue(text(settings, R.id.tv_update).contains("Bug fixes."));
        settings.findViewById(R.id.btn_update_software).performClick();
        assertEquals("正在下载新版本…", toast());
    }

    @Test
    public void theUpdateTabSaysTheInstalledVersionIsTheLatest() throws Exception {
        // An older store version is shown without notes, and the button only reports that the
        // installed version is the latest.
        SettingActivity settings = openUpdateTab("0.9.0");
        assertTrue(text(settings, R.id.tv_update).contains("0.9.0"));
        assertFalse(text(settings, R.id.tv_update).contains("Bug fixes."));
        settings.findViewById(R.id.btn_update_software).performClick();
        assertEquals("已经是最新版本", toast());
    }

    @Test
    public void theShelfsSilentCheckOffersNewerVersionsAndForcesTooOldOnes() throws Exception {
        // Each row holds the server version, the minimum version, the expected outcome and the
        // installed version. The last row shows that parts are compared as numbers: installed
        // 1.10.0 is above minimum 1.2 because 10 > 2, so it is only offered 1.12.0. A text
        // comparison would put 1.10.0 below 1.2 and force the update.
        String[][] cases = {
            // server version, minimum version, what the shelf shows, installed version
            {"0.9.0", "0.1", "nothing", "1.0.0"},
            {"1.0.0", "0.1", "nothing", "1.0.0"},
            {"1.2.0", "0.1", "offer", "1.0.0"},
            {"1.0.0.1", "0.1", "offer", "1.0.0"},
            {"2.0.0", "2.0", "force", "1.0.0"},
            {"1.12.0", "1.2", "offer", "1.10.0"},
        };
        for (String[] c : cases) {
            mHost.store.setVersion("version-swk", c[0]);
            mHost.store.setVersion("minversion-swk", c[1]);
            // The installed versionName is changed in the package manager before the shelf opens,
            // so the shelf reads this case's value.
            shadowOf(mHost.app.getPackageManager()).getInternalMutablePackageInfo(mHost.app.getPackageName()).versionName = c[3];
            // Clearing the recorded dialogs makes getLatestDialog return only a dialog this shelf
            // shows, or null.
            ShadowDialog.reset();
            MainActivity shelf = mHost.openShelf();
            mHost.run(1000);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a showing dialog with the new-version field counts as an offer; passing c[0] as
            // the message names the failing case.
            boolean offered = dialog != null && dialog.isShowing() && dialog.findViewById(R.id.update_app_new_version) != null;
            assertEquals(c[0], !c[2].equals("nothing"), offered);
            if (offered) {
                assertTrue(((TextView) dialog.findViewById(R.id.update_app_new_version)).getText().toString().endsWith(c[0]));
                // A forced update is one where cancel is hidden and exit is disabled, so the
                // dialog cannot be dismissed.
                boolean forced = dialog.findViewById(R.id.btn_cancel).getVisibility() == View.GONE
                        && !dialog.findViewById(R.id.btn_exit).isEnabled();
                assertEquals(c[0], c[2].equals("force"), forced);
            }
            // Whatever the outcome, the shelf holds the store's apk/app.apk address in mAdUrl.
            assertEquals(mHost.store.url() + "apk/app.apk", ReflectionHelpers.getField(shelf, "mAdUrl"));
            // Finishing the shelf keeps it from lingering into the next case.
            shelf.finish();
        }
    }
}
