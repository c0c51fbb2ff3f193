/*
 * Plays a demo video from a fixed remote address with standard media controls. A progress bar
 * shows until the player is prepared, and the screen closes when playback ends.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities.help;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.ixtero.rhapsody.rhapsodymonitoring.R;

public class HelpVideoActivity extends AbstractHelpActivity {

    private static final String videoUrl = "http://media.example/software/mobile/rhapsody/Android-demo.mp4";

    private VideoView videoView;
    private ProgressBar loadingProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_video);

        videoView = (VideoView) findViewById(R.id.videoView);
        loadingProgressBar = (ProgressBar)findViewById(R.id.loadingProgressBar);

        // Setting the path begins loading the video; the listeners below react as it progresses.
        videoView.setVideoPath(videoUrl);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Once prepared, playback can begin, so the loading indicator is removed from the
                // layout entirely.
                loadingProgressBar.setVisibility(View.GONE);
            }
        });


        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Closing the screen returns the user to the screen that started it once the video
                // ends.
                finish();
            }
        });

        videoView.setMediaController(new MediaController(this));
        videoView.requestFocus();
        // Called before preparation finishes; VideoView holds the request and begins playback once
        // the video is prepared.
        videoView.start();
    }
}
