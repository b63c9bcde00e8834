/*
 * Plays the video at the URL given in the fragment arguments, with a media controller and a back
 * button that finishes the activity. State is saved on pause and on screen-off: whether the video
 * was playing and its position. On resume it restarts playback if it was playing and seeks back.
 * The screen-off receiver is registered in initViews and removed in onDestroy. The paused flag
 * shared with the receiver keeps a screen-off after onPause from overwriting the state onPause
 * saved.
 */
package cn.m4399.operate.extension.index;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.widget.MediaController;
import android.widget.VideoView;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsFragment;

public class VideoFragment extends AbsFragment {
    /**
     * UserCenterJsInterface passes the video URL under this key.
     */
    static final String KEY_ENTRY_URL = "HtmlFragment.KEY_ENTRY_URL";

    private VideoView videoView;

    /**
     * Saved by onPause or on screen-off, and read by onResume.
     */
    private boolean wasPlaying;
    /**
     * True from onPause until the next onResume.
     */
    private boolean paused;
    private int position;

    private BroadcastReceiver screenOffReceiver;
    private String url;

    @Override
    protected int getLayoutId() {
        return ResourceUtils.getLayoutId("m4399_ope_uc_video_layout");
    }

    @Override
    protected boolean isReady() {
        // Missing arguments leave an empty URL. The fragment always reports itself ready.
        url = getArguments() == null ? "" : getArguments().getString(KEY_ENTRY_URL, "");
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an activity, the window changes are skipped.
        if (getActivity() == null) {
            return;
        }

        Window window = getActivity().getWindow();
        DialogWindowHelper.setTranslucentNavigation(window);

        DialogWindowHelper.enableLandscapeCutout(window);
    }

    @Override
    protected void initViews() {
        videoView = (VideoView) findView(ResourceUtils.getIdByName("m4399_ope_id_vv_video"));
        videoView.setVideoPath(url);

        videoView.setMediaController(new MediaController(getActivity()));

        findView(ResourceUtils.getIdByName("m4399_ope_id_ib_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        // Playback starts right away. On error the view is hidden, and returning false means the
        // error is not marked as handled.
        videoView.start();
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                videoView.setVisibility(View.GONE);
                return false;
            }
        });

        screenOffReceiver = registerScreenOffReceiver(new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                // After onPause the state is already saved, so a screen-off then must not
                // overwrite it.
                if (paused) {
                    // Do nothing if the activity paused.
                    return;
                }

                wasPlaying = videoView.isPlaying();
                position = videoView.getCurrentPosition();
                videoView.pause();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // On the first resume wasPlaying is false and position is 0, so the video just seeks to 0
        // and keeps the state started in initViews.
        if (wasPlaying) {
            videoView.start();
        }

        videoView.seekTo(position);

        paused = false;
    }

    @Override
    public void onPause() {
        // The state is saved before super.onPause runs, while the video view still reports it.
        wasPlaying = videoView.isPlaying();
        position = videoView.getCurrentPosition();

        paused = true;

        super.onPause();
    }

    @Override
    public void onDestroy() {
        unregisterScreenOffReceiver();
        super.onDestroy();
    }

    private BroadcastReceiver registerScreenOffReceiver(ResultCallback<Void> listener) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        ScreenOffReceiver receiver = null;
        // With no context no receiver is registered, and null is returned.
        // unregisterScreenOffReceiver then skips the unregister call.
        if (getContext() != null) {
            receiver = new ScreenOffReceiver(listener);
            getContext().registerReceiver(receiver, filter);
        }

        return receiver;
    }

    private void unregisterScreenOffReceiver() {
        try {
            if (getContext() != null && screenOffReceiver != null) {
                getContext().unregisterReceiver(screenOffReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static class ScreenOffReceiver extends BroadcastReceiver {

        private final ResultCallback<Void> listener;

        public ScreenOffReceiver(ResultCallback<Void> listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the screen-off action reaches the listener, even though the filter already
            // limits the receiver to it.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                listener.onResult(AlResult.OK);
            }
        }
    }
}
