/*
 * Runs the app from its launcher entry: the splash screen is started with ACTION_MAIN and left to
 * time out, and the MainActivity it starts is picked up with mHost.follow, which openShelf wraps
 * for most tests. Tests then check the shelf's book states on each page, page turning by buttons
 * and swipes, the exit dialog, and a "more apps" screen that either opens a sibling app or sends
 * the user to a download link. One test builds the shelf through an ActivityController instead, so
 * that it can drive the shelf's lifecycle by hand.
 */
package com.neusoft.neuchild.series.syhb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

import com.neusoft.neuchild.series.syhb.Host;
import com.neusoft.neuchild.series.syhb.R;
import com.neusoft.neuchild.series.syhb.Shelf;
import com.neusoft.neuchild.series.syhb.data.User;
import com.neusoft.neuchild.series.syhb.datacontrol.UserDataControl;
import com.umeng.message.UmengRegistrar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The start, the shelf and "more apps", from the launcher as the app joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class MainActivityTest {
    private Host mHost;

    @Before
    public void setUp() throws Exception {
        mHost = new Host();
    }

    private MainActivity openShelf() throws Exception {
        StartPageActivity splash = mHost.launch(StartPageActivity.class, new Intent(Intent.ACTION_MAIN));
        // The splash must still be showing at 1500 and be finishing by 2500, so it hands over to
        // the shelf within that window; the final 1500 gives the shelf time to load.
        mHost.run(1500);
        assertFalse(splash.isFinishing());
        mHost.run(1000);
        assertTrue(splash.isFinishing());
        MainActivity shelf = mHost.follow(splash);
        mHost.run(1500);
        return shelf;
    }

    @Test
    public void startSignsUpATemporaryAccountAndShowsTheFirstSeries() throws Exception {
        MainActivity shelf = openShelf();

        User user = new UserDataControl(shelf).getLoginUser();
        // A user id above zero means start-up signed up a temporary account and saved it as the
        // login user, without anyone logging in.
        assertTrue(user.getUserId() > 0);
        // Shelf.state reads one book slot as (page, index). On page 0, slots 0 and 3 are unlocked,
        // slot 1 is locked and slot 4 is not yet published.
        assertEquals("Unlock", Shelf.state(shelf, 0, 0));
        assertEquals("Lock", Shelf.state(shelf, 0, 1));
        assertEquals("Unlock", Shelf.state(shelf, 0, 3));
        assertEquals("Unpublished", Shelf.state(shelf, 0, 4));
        // The push registration id must have been sent to the store as a token.
        assertTrue(mHost.store.tokens().contains(UmengRegistrar.getRegistrationId(shelf)));
    }

    @Test
    public void buttonsAndFlingsTurnThePagesAndEachShowsItsSeries() throws Exception {
        MainActivity shelf = openShelf();
        ViewFlipper flipper = (ViewFlipper) shelf.findViewById(R.id.page_parent);

        shelf.findViewById(R.id.btn_next_page).performClick();
        mHost.run(1000);
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals("Unlock", Shelf.state(shelf, 1, 0));
        assertEquals("Lock", Shelf.state(shelf, 1, 1));

        // A swipe from x 500 to 100 moves left and turns forward, here from page 1 to 2; the
        // reverse swipe turns back.
        fling(shelf, 500, 100);
        mHost.run(1000);
        assertEquals(2, flipper.getDisplayedChild());
        assertEquals("Unlock", Shelf.state(shelf, 2, 0));

        fling(shelf, 100, 500);
        mHost.run(600);
        assertEquals(1, flipper.getDisplayedChild());
        shelf.findViewById(R.id.btn_previous_page).performClick();
        mHost.run(600);
        assertEquals(0, flipper.getDisplayedChild());
    }

    @Test
    public void comingBackToTheLastPageLoadsNothingAndDoesNotCrash() throws Exception {
        StartPageActivity splash = mHost.launch(StartPageActivity.class, new Intent(Intent.ACTION_MAIN));
        mHost.run(2500);
        Intent intent = shadowOf(splash).getNextStartedActivity();
        // The shelf is built through a controller from the intent the splash started, so the test
        // can later take it through pause, stop, restart and resume itself.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity shelf = controller.get();
        // Four next-page clicks reach page 4, the last page.
        for (int i = 0; i < 4; i++) {
            shelf.findViewById(R.id.btn_next_page).performClick();
            mHost.run(600);
        }
        assertEquals(4, ((ViewFlipper) shelf.findViewById(R.id.page_parent)).getDisplayedChild());

        // Leaving and coming back while on the last page must not make the shelf write crash.log
        // or move off page 4.
        controller.pause().stop().restart().start().resume();
        mHost.run(1000);
        assertFalse(new File(shelf.getFilesDir(), "crash.log").exists());
        assertEquals(4, ((ViewFlipper) shelf.findViewById(R.id.page_parent)).getDisplayedChild());
    }

    @Test
    public void backOnTheSplashOpensNoShelf() throws Exception {
        StartPageActivity splash = mHost.launch(StartPageActivity.class, new Intent(Intent.ACTION_MAIN));
        mHost.run(1000);
        // Closing the splash at 1000, before its hand-over, and then running past 2500 must not
        // start the shelf.
        mHost.close(splash);
        mHost.run(2000);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        MainActivity shelf = openShelf();

        // A back key press opens a confirm dialog; cancel closes it and keeps the shelf, while
        // btn_sure_1 finishes the shelf.
        shelf.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(shelf.isFinishing());

        shelf.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure_1).performClick();
        assertTrue(shelf.isFinishing());
    }

    @Test
    public void moreAppsOpensInThePagesThemeAndLaunchesOrDownloadsEachApp() throws Exception {
        MainActivity shelf = openShelf();
        // Moving to page 1 first lets the test check that the home screen receives that page
        // number in its "page" extra.
        shelf.findViewById(R.id.btn_next_page).performClick();
        mHost.run(600);
        shelf.findViewById(R.id.btn_home).performClick();
        HomeInfoActivity home = mHost.follow(shelf);
        assertEquals(1, home.getIntent().getIntExtra("page", -1));

        home.findViewById(R.id.nzks).performClick();
        // With no app installed for this entry, the click opens an http link with ACTION_VIEW.
        Intent download = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertTrue(download.getData().toString().startsWith("http"));

        // Installing a package with a launcher activity makes the other entry open that app's main
        // activity instead of a download link.
        PackageInfo sibling = new PackageInfo();
        sibling.packageName = "com.neusoft.neuchild.series.swk";
        ComponentName main = new ComponentName(sibling.packageName, sibling.packageName + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(home.getPackageManager()).installPackage(sibling);
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(main, launcher);
        home.findViewById(R.id.xyj).performClick();
        assertEquals(main, shadowOf(home).getNextStartedActivity().getComponent());
    }

    /**
     * Feeds down, move and up events along y 150 over 40 ms, with the move halfway between (300
     * for 500 to 100), so the shelf sees a quick horizontal swipe.
     */
    private static void fling(MainActivity shelf, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        shelf.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 150, 0));
        shelf.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 150, 0));
        shelf.onTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, toX, 150, 0));
    }
}
