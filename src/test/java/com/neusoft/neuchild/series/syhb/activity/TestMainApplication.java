package com.neusoft.neuchild.series.syhb.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.neusoft.neuchild.series.syhb.onlineupdate.SoftWareUpdateService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import storeserver.StoreServer;

/**
 * The app's MainApplication as Robolectric starts it in tests (it picks a "Test" subclass), on a
 * device as Android would give it: the settings pointed at the store replacement, mounted
 * storage with room to spare, a Wi-Fi network, sound files that play, and SoftWareUpdateService bound when asked for.
 */
public class TestMainApplication extends MainApplication {

    @Override
    public void onCreate() {
        // Started first, so the store is up before any of MainApplication's own start-up runs.
        try {
            StoreServer.shared();
        } catch (Exception e) {
            // A store that fails to start stops app creation instead of letting tests run without
            // it.
            throw new IllegalStateException(e);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // External storage reports 1,000,000 blocks in all, 500,000 free and 500,000 available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        // Every sound source reports a 600,000 ms (10 minute) duration, so players have something
        // to play.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Binding to SoftWareUpdateService hands back this instance's binder.
        SoftWareUpdateService update = Robolectric.buildService(SoftWareUpdateService.class).create().get();
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, SoftWareUpdateService.class),
                update.onBind(new Intent()));
        // Last, so MainApplication's start-up sees the storage, network, sound and service set up
        // above.
        super.onCreate();
    }
}
