package com.neusoft.bookengine.engine;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the audio or video file at the "path" extra full screen, in the "screenOrientation"
 * ("landscape" or "portrait") the reader was in, and closes when it ends.
 */
public class VideoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any value but "landscape", including a missing extra, gives portrait.
        setRequestedOrientation("landscape".equals(getIntent().getStringExtra("screenOrientation"))
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setMediaController(new MediaController(this));
        // Finishing on completion closes the screen when playback ends, instead of leaving it on
        // the last frame.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        videoView.setVideoPath(getIntent().getStringExtra("path"));
        videoView.start();
    }
}
