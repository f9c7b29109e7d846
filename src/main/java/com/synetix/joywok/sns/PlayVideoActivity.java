package com.synetix.joywok.sns;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;

/**
 * 播放视频: plays the video at the "VideoUrl" extra (a full URL with the token, or a local path)
 * full screen with the system media controls. A tap outside the video closes it.
 */
public class PlayVideoActivity extends BaseActionBarActivity {
    public static final String EXTRA_VIDEO_URL = "VideoUrl";

    private VideoView mVideoView;
    private ProgressBar mProgress;
    private int mPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_play_video);
        mVideoView = (VideoView) findViewById(R.id.video_view);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        findViewById(R.id.layout_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String url = getIntent().getStringExtra(EXTRA_VIDEO_URL);
        if (url == null || url.length() == 0) {
            finish();
            return;
        }
        MediaController controller = new MediaController(this);
        controller.setAnchorView(mVideoView);
        mVideoView.setMediaController(controller);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mProgress.setVisibility(View.GONE);
                mVideoView.seekTo(mPosition);
                mVideoView.start();
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mPosition = 0;
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mProgress.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        mVideoView.setVideoURI(Uri.parse(url));
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mVideoView != null && mVideoView.isPlaying()) {
            mPosition = mVideoView.getCurrentPosition();
            mVideoView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }
        super.onDestroy();
    }
}
