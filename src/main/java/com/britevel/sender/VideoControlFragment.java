/*
 * Runs the sender-side control page for one streamed video file. It reads the file's location,
 * name and duration from the fragment arguments, gives the sender binder an HTTP URL for the file,
 * starts the stream, and shows a thumbnail, a seek bar and the remaining time. Taps and seek-bar
 * drags become controlStream commands on the binder. The public playback methods apply reported
 * pause, mute, volume, fullscreen and seek state to the controls on the UI thread.
 * setVideoPlayState chooses which overlay (buffering, error or volume) covers the page, and
 * moderation callbacks enable or dim the volume button.
 */
package com.britevel.sender;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * All views are bound in onActivityCreated, so the public playback methods touch null views if
 * they run before it.
 */
public class VideoControlFragment extends BaseFragment implements ActivityEvents, ModerationEvents {
    private static final String TAG = "VideoControlFragment";
    private View mViewRoot = null;

    public static final String VIDEO_LOCATION = "VIDEO_LOCATION";
    public static final String VIDEO_NAME = "VIDEO_NAME";
    public static final String VIDEO_DURATION = "VIDEO_DURATION";
    public static final String VIDEO_DURATION_MS = "VIDEO_DURATION_MS";
    /**
     * In milliseconds, the same unit as the seek bar's progress, so it is added to or subtracted
     * from the progress directly.
     */
    public static final int SEEK_FAST_FORWARD_BACKWARD_MS = 10 * 1000; // 10 seconds
    public static final int VIDEO_CONTROL_BUTTON_DEBOUNCE_MS = 500; // 500 ms
    /**
     * Period of the repeated seek sends while a finger is on the seek bar; the first send happens
     * at once.
     */
    public static final int SEEK_NOTIFY_PERIOD_MS = 500; // 500 ms
    public static final int SEEK_VOLUME_PROGRESS_STEP = 5;

    private String mVideoLocation;
    private String mVideoName;
    private String mVideoDuration;
    /**
     * Also used as the seek bar's maximum, so progress runs from 0 to this value in milliseconds.
     */
    private int mVideoDurationInMilliSecond;
    /**
     * Chosen once from the full duration and reused for every remaining-time string.
     */
    private int mVideoDurationStringFormat;
    /**
     * Exists only between the start and the stop of a touch on the video seek bar.
     */
    private Timer mSeekTimer;

    /**
     * Holds one of the VideoPlayState values and is written only inside the runnable posted by
     * setVideoPlayState.
     */
    private int mVideoPlayState;
    /**
     * Set only by pauseVideoPlayback. The pause/resume button reads it to choose between PAUSE and
     * RESUME.
     */
    private boolean isPlaying = false;
    /**
     * Starts true, so a mute tap before any mute report sends UNMUTE.
     */
    private boolean isMute = true;
    private boolean isFullscreen = false;
    /**
     * Volatile because the UI thread clears it and a helper thread started in onStopTrackingTouch
     * sets it again.
     */
    private volatile boolean isAllowedVideoSeekUpdate = true; // waiting receiver finished the job

    private ConstraintLayout mClPlayStateHandle, mClOnBuffer, mClOnError, mClOnVolumeControl;
    private ImageView mIvThumbnail, mIvLoading, mIvPlayStateBackground;
    private ImageButton mIbStop, mIbPauseResume, mIbFastFoward, mIbFastBackward, mIbVolume, mIbFocus, mIbVolumeMute, mIbVolumeClose;
    private TextView mTvDuration, mTvOnError, mModerationMessage;

    private SeekBar mVideoSeekBar, mVolumeSeekBar;

    private Animation mLoadingAnimation;
    private MainActivity mMainActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // The cast fails unless the hosting activity is a MainActivity, and every binder call goes
        // through this field.
        mMainActivity = (MainActivity) getActivity();

        mViewRoot = inflater.inflate(R.layout.video_control_page, container, false);
        mModerationMessage = mViewRoot.findViewById(R.id.video_control_page_moderator_message);

        return mViewRoot;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        mClPlayStateHandle = mViewRoot.findViewById(R.id.video_control_page_play_state_handle);
        mIvPlayStateBackground = mViewRoot.findViewById(R.id.video_control_page_play_state_background);
        mIvPlayStateBackground.setOnClickListener(mClickListener);
        mClOnBuffer = mViewRoot.findViewById(R.id.video_file_on_buffering);
        mIvLoading = mViewRoot.findViewById(R.id.video_file_loading);
        // The spinner turns once per second around its own centre and repeats without end;
        // setVideoPlayState starts and resets it.
        mLoadingAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mLoadingAnimation.setDuration(1000);
        mLoadingAnimation.setRepeatCount(Animation.INFINITE);
        mIvLoading.setAnimation(mLoadingAnimation);

        mClOnError = mViewRoot.findViewById(R.id.video_file_on_error);
        mTvOnError = mViewRoot.findViewById(R.id.video_error_ok);
        mTvOnError.setOnClickListener(mClickListener);

        mClOnVolumeControl = mViewRoot.findViewById(R.id.video_file_on_volume_control);
        mVolumeSeekBar = mViewRoot.findViewById(R.id.video_volume_seek);
        mVolumeSeekBar.setOnSeekBarChangeListener(mVolumeSeekBarChangeListener);
        mIbVolumeMute = mViewRoot.findViewById(R.id.video_volume_mute_unmute);
        mIbVolumeClose = mViewRoot.findViewById(R.id.video_volume_exit);
        mIbVolumeClose.setOnClickListener(mClickListener);
        mIbVolumeMute.setOnClickListener(mClickListener);
        mIvThumbnail = mViewRoot.findViewById(R.id.video_file_thumbnail);
        mTvDuration = mViewRoot.findViewById(R.id.video_file_duration);
        mIbStop = mViewRoot.findViewById(R.id.video_file_stop);
        mIbPauseResume = mViewRoot.findViewById(R.id.video_file_pause_resume);
        mIbFastFoward = mViewRoot.findViewById(R.id.video_file_fast_forward);
        mIbFastBackward = mViewRoot.findViewById(R.id.video_file_fast_backward);
        mIbVolume = mViewRoot.findViewById(R.id.video_file_volume_control);
        mIbFocus = mViewRoot.findViewById(R.id.video_file_full_split_screen);

        mIbStop.setOnClickListener(mClickListener);
        mIbPauseResume.setOnClickListener(mClickListener);
        mIbFastFoward.setOnClickListener(mClickListener);
        mIbFastBackward.setOnClickListener(mClickListener);
        mIbVolume.setOnClickListener(mClickListener);
        mIbFocus.setOnClickListener(mClickListener);

        mVideoSeekBar = mViewRoot.findViewById(R.id.video_file_seek);
        mVideoSeekBar.setOnSeekBarChangeListener(mVideoSeekBarChangeListener);

        // Needs an arguments bundle. A missing VIDEO_DURATION_MS reads as 0, which gives a seek
        // bar with no range.
        mVideoLocation = getArguments().getString(VIDEO_LOCATION);
        mVideoName = getArguments().getString(VIDEO_NAME);
        mVideoDuration = getArguments().getString(VIDEO_DURATION);
        mVideoDurationInMilliSecond = getArguments().getInt(VIDEO_DURATION_MS);
        Log.d(TAG, "Video path: " + mVideoLocation + mVideoName);
        Log.d(TAG, "Video duration: " + mVideoDuration);
        Log.d(TAG, "Video duration: " + mVideoDurationInMilliSecond + " ms");

        // The URL is set on the binder before startStream below, from the file's full path and the
        // current Wi-Fi IP.
        mMainActivity.getSenderBinder().setVideoStreamingUrl(wrapVideoUrl(mVideoLocation + mVideoName, Utilities.getWiFiIp()));

        // Both listener methods only log and return false, so Glide still handles the result
        // itself. thumbnail(0.3f) first shows a preview at 30% size.
        Glide.with(getContext())
                .load(Uri.fromFile(new File(mVideoLocation + mVideoName)))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        Log.d(TAG, "onLoadFailed: " + mVideoLocation + mVideoName);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        Log.d(TAG, "onResourceReady: " + mVideoLocation + mVideoName);
                        return false;
                    }
                })
                .thumbnail(0.3f)
                .into(mIvThumbnail);

        // The full duration stays on screen until the first progress change replaces it with the
        // remaining time.
        mTvDuration.setText(mVideoDuration);

        mVideoDurationStringFormat = VideoInfo.getInitialTimeStringFormat(mVideoDurationInMilliSecond);

        // Measured in milliseconds, so any progress value can be sent as a seek position without
        // conversion.
        setVideoSeekBarRange(mVideoDurationInMilliSecond);
        // The volume bar runs from 0 to 4, which gives five levels.
        setVolumeSeekBarRange(4);
        // This runs on the UI thread, so runOnUiThread inside setVideoPlayState applies BUFFERING
        // at once. The moderation calls that follow therefore see BUFFERING when
        // enableVolumeButton checks the state.
        mMainActivity.getSenderBinder().startStream(9);

        // Start in buffering state
        setVideoPlayState(VideoPlayState.VIDEO_BUFFERING);

        // Update moderation controls
        onModerationRoleChanged(mMainActivity.getSenderBinder().getModerationRole());
        // Applies the current permission at startup, as if a control request for action 9 had just
        // arrived.
        onModerationRequestControl(SenderManager.MODERATION_CONTROL_LOCK, mMainActivity.getSenderBinder().getModerationPermission());
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        super.onDestroyView();
    }

    /**
     * Stops the stream but sends no broadcast, unlike stopVideoPlayback, and returns false.
     */
    @Override
    public boolean onBackPressed() {
        Log.d(TAG, "onBackPressed");
        // notify player stop streaming
        mMainActivity.getSenderBinder().stopStream();
        return false;
    }

    @Override
    public void onModerationRoleChanged(int role) {
        Log.v(TAG, "onModerationRoleChanged: role = " + role);

        // PRESENTER shows the message and ATTENDEE hides it; any other role leaves it as it is.
        // post moves the change onto the view's thread, so this callback may come from any thread.
        switch (role) {
            case SenderManager.MODERATION_ROLE_PRESENTER:
                mModerationMessage.post(() -> mModerationMessage.setVisibility(View.VISIBLE));
                break;
            case SenderManager.MODERATION_ROLE_ATTENDEE:
                mModerationMessage.post(() -> mModerationMessage.setVisibility(View.GONE));
                break;
        }
    }

    @Override
    public void onModerationRequestControl(int action, int permission) {
        Log.v(TAG, "onModerationRequestControl: action = " + action + ", permission = " + permission);

        // LOCK derives the button state from the audio permission bit, UNLOCK enables the button,
        // and other actions change nothing.
        switch (action) {
            case SenderManager.MODERATION_CONTROL_LOCK:
                // Bit 2 of the moderation permission blocks volume control for action 9; if the
                // bit is clear, the volume button is enabled.
                boolean allowVolume = (permission & SenderManager.MODERATION_PERMISSION_AUDIO) == 0;
                // Besides setting the button, enableVolumeButton closes an open volume panel when
                // the button's enabled state flips.
                enableVolumeButton(allowVolume);
                break;
            case SenderManager.MODERATION_CONTROL_UNLOCK:
                enableVolumeButton(true);
                break;
        }
    }

    /**
     * Synchronized on the fragment. It stops the stream first, then broadcasts the action that
     * returns to the main page.
     */
    public synchronized void stopVideoPlayback() {
        Log.d(TAG, "stopVideoPlayback");
        mMainActivity.getSenderBinder().stopStream();
        mMainActivity.sendBroadcast(new Intent("com.britevel.sender.action.ACTION_BACK_TO_MAIN"));
    }

    /**
     * isPause true shows the play icon and false shows the pause icon. isPlaying is updated in the
     * same UI-thread step, so icon and flag stay in step.
     */
    public void pauseVideoPlayback(boolean isPause) {
        Log.d(TAG, "pauseVideoPlayback");
        mMainActivity.runOnUiThread(() -> {
            if (isPause) {
                mIbPauseResume.setImageResource(R.drawable.ic_icon_video_play);
            } else {
                mIbPauseResume.setImageResource(R.drawable.ic_icon_video_pause);
            }
            this.isPlaying = !isPause;
        });
    }

    public void muteVideoPlayback(boolean isMute, int cause) {
        Log.d(TAG, "muteVideoPlayback");
        mMainActivity.runOnUiThread(() -> {
            // When the mute is caused by CONTROL_STREAM_REASON_AUDIO_MUTE_IS_ON, an open volume
            // panel is closed and the button is disabled whatever isMute says. Otherwise only the
            // mute or unmute icons are set, with the permission applied.
            if (cause == SenderManager.CONTROL_STREAM_REASON_AUDIO_MUTE_IS_ON) {
                if (getVideoPlayState() == VideoPlayState.VIDEO_ON_VOLUME_CONTROL) {
                    setVideoPlayState(VideoPlayState.VIDEO_ON_PLAY);
                }
                setVolumeCondition(VolumeState.DISABLE);
            } else {
                if (isMute) {
                    setVolumeCondition(VolumeState.MUTE);
                } else {
                    setVolumeCondition(VolumeState.UNMUTE);
                }
            }
            // Stored for notifyVolumeMuteUnmute, which sends the opposite command on the next tap.
            this.isMute = isMute;
        });
    }

    public void setVolumeOnVideoPlayback(int volume) {
        Log.d(TAG, "setVolumeOnVideoPlayback");
        // setProgress reports fromUser as false, so the volume listener does not send this value
        // back to the binder.
        mMainActivity.runOnUiThread(() -> setVolumeSeekBarPosition(volume));
    }

    public void fullscreenVideoPlayback(boolean isFullscreen) {
        Log.d(TAG, "fullscreenVideoPlayback");
        mMainActivity.runOnUiThread(() -> {
            // In fullscreen the button shows the split-screen drawable, which matches the click
            // handler sending SPLIT_SCREEN when isFullscreen is true.
            if(isFullscreen) {
                mIbFocus.setBackground(getActivity().getDrawable(R.drawable.button_video_share_splitscreen_selector));
            } else {
                mIbFocus.setBackground(getActivity().getDrawable(R.drawable.button_video_share_fullscreen_selector));
            }
                this.isFullscreen = isFullscreen;
        });
    }

    public void seekToVideoPlayback(int seek) {
        Log.d(TAG, "seekToVideoPlayback");
        mMainActivity.runOnUiThread(() -> {
            // While buffering, a seek of -1 switches to the error overlay. Any other value, 0
            // included, ends buffering: the pause icon is set, the bar moves and the overlay
            // hides. In ON_PLAY only the bar moves. In the error or volume state the report is
            // dropped.
            if (getVideoPlayState() == VideoPlayState.VIDEO_BUFFERING) {
                if (seek == -1) {
                    setVideoPlayState(VideoPlayState.VIDEO_ON_ERROR);
                } else {
                    this.isPlaying = true;
                    // Already on the UI thread, so the nested runOnUiThread runs at once and the
                    // icon is set before the state changes.
                    pauseVideoPlayback(false);
                    setVideoSeekBarPosition(seek);
                    setVideoPlayState(VideoPlayState.VIDEO_ON_PLAY);
                }
            } else if (getVideoPlayState() == VideoPlayState.VIDEO_ON_PLAY) {
                setVideoSeekBarPosition(seek);
            }
        });
    }

    /**
     * One listener serves every button on the page and tells them apart by view id.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                // video player controller
                case R.id.video_file_stop: // stop playback
                    stopVideoPlayback();
                    break;
                case R.id.video_control_page_play_state_background:
                    Log.d(TAG, "onClick: video page plat state background");
                    if (getVideoPlayState() == VideoPlayState.VIDEO_ON_VOLUME_CONTROL) {
                        setVideoPlayState(VideoPlayState.VIDEO_ON_PLAY);
                    }
                    break;
                case R.id.video_file_pause_resume: // playing/pause switch
                    Log.d(TAG, "onClick: pause/resume");
                    // The command follows the current isPlaying. The icon and the flag change only
                    // when a later pauseVideoPlayback call applies the result. The button is then
                    // disabled for 500 ms.
                    if (isPlaying) {
                        mMainActivity.getSenderBinder().controlStream(
                                SenderManager.CONTROL_STREAM_PAUSE,
                                SenderManager.CONTROL_STREAM_FILE_INDEX_NONE
                        );
                    } else {
                        mMainActivity.getSenderBinder().controlStream(
                                SenderManager.CONTROL_STREAM_RESUME,
                                SenderManager.CONTROL_STREAM_FILE_INDEX_NONE
                        );
                    }
                    debounceImageButton(mIbPauseResume, VIDEO_CONTROL_BUTTON_DEBOUNCE_MS);
                    break;
                case R.id.video_file_fast_forward: // fast forward 10 sec
                case R.id.video_file_fast_backward: // fast backward 10 sec
                    Log.d(TAG, "onClick: fast forward/backward");
                    // From progress 30000, forward sends 40000 and backward sends 20000. The bar
                    // itself does not move here; it moves when a seek report arrives through
                    // seekToVideoPlayback.
                    int seekPosition = getVideoSeekBarCurrentPosition();
                    if (id == R.id.video_file_fast_forward) {
                        seekPosition += SEEK_FAST_FORWARD_BACKWARD_MS;
                    } else {
                        seekPosition -= SEEK_FAST_FORWARD_BACKWARD_MS;
                    }
                    notifyVideoSeekPosition(seekPosition);
                    break;
                case R.id.video_file_volume_control: // adjust volume
                    Log.d(TAG, "onClick: volume control");
                    // Opens the volume overlay. Tapping the background or the exit button returns
                    // to ON_PLAY.
                    setVideoPlayState(VideoPlayState.VIDEO_ON_VOLUME_CONTROL);
                    break;
                case R.id.video_file_full_split_screen: // full screen / split screen
                    Log.d(TAG, "onClick: focus control");
                    if (isFullscreen) {
                        mMainActivity.getSenderBinder().controlStream(
                                SenderManager.CONTROL_STREAM_SPLIT_SCREEN,
                                SenderManager.CONTROL_STREAM_FILE_INDEX_NONE
                        );
                    } else {
                        mMainActivity.getSenderBinder().controlStream(
                                SenderManager.CONTROL_STREAM_FULL_SCREEN,
                                SenderManager.CONTROL_STREAM_FILE_INDEX_NONE
                        );
                    }
                    // v is the focus button itself, so the debounce applies to the button that was
                    // tapped.
                    debounceImageButton(v, VIDEO_CONTROL_BUTTON_DEBOUNCE_MS);
                    break;
                // video error ok
                case R.id.video_error_ok:
                    Log.d(TAG, "onClick: on error ok");
                    // Leaving the error overlay ends playback in the same way as the stop button.
                    stopVideoPlayback();
                    break;
                // volume exit
                case R.id.video_volume_exit:
                    Log.d(TAG, "onClick: volume page exit");
                    setVideoPlayState(VideoPlayState.VIDEO_ON_PLAY);
                    break;
                case R.id.video_volume_mute_unmute:
                    Log.d(TAG, "onClick: video volume mute/un-mute");
                    // The command sent depends on the last mute state stored by muteVideoPlayback.
                    notifyVolumeMuteUnmute();
                    debounceImageButton(v, VIDEO_CONTROL_BUTTON_DEBOUNCE_MS);
                    break;
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener mVideoSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Log.d(TAG, "Video: onProgressChanged");
            // A user drag blocks receiver updates until the wait started in onStopTrackingTouch
            // ends. The remaining-time label follows every change, including the setProgress calls
            // from setVideoSeekBarPosition.
            if (fromUser) {
                isAllowedVideoSeekUpdate = false;
            }
            setVideoTimeLeft(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            Log.d(TAG, "Video: onStartTrackingTouch");
            // The timer task runs on the timer's own thread. It sends the current progress at once
            // and then every 500 ms while the finger stays down.
            mSeekTimer = new Timer();
            TimerTask debounceSeekPositionNotify = new TimerTask() {
                @Override
                public void run() {
                    int seek = seekBar.getProgress();
                    notifyVideoSeekPosition(seek);
                }
            };

            mSeekTimer.schedule(debounceSeekPositionNotify, 0, SEEK_NOTIFY_PERIOD_MS);

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Log.d(TAG, "Video: onStopTrackingTouch");

            // The final position is sent before the timer is cancelled, so the point where the
            // drag ended is sent even between two periodic sends.
            notifyVideoSeekPosition(seekBar.getProgress());
            mSeekTimer.cancel();
            mSeekTimer = null;

            // Hold off seek updates from the receiver for a while after the user finished seeking.
            // If the user presses the seek bar again, the next stop of tracking restarts the wait.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Polls ten times at 100 ms intervals. If the bar is pressed again within that
                    // time, the thread returns and leaves the flag cleared for the next stop of
                    // tracking to handle.
                    int count = 0;
                    while (count++ < 10) {
                        try {
                            Thread.sleep(100);
                            if (mVideoSeekBar.isPressed()) {
                                Log.d(TAG, "seekbar debounce update finished.");
                                return;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                    // Reached after about one second with no new press; receiver seek reports move
                    // the bar again from here on.
                    isAllowedVideoSeekUpdate = true;
                    Log.d(TAG, "seekbar debounce update finished.");
                }
            }).start();
        }
    };

    /**
     * BUFFERING is the initial state, set in onActivityCreated; seekToVideoPlayback moves it on to
     * ON_PLAY or ON_ERROR.
     */
    private interface VideoPlayState {
        int VIDEO_BUFFERING = 0;
        int VIDEO_ON_ERROR = 1;
        int VIDEO_ON_PLAY = 2;
        int VIDEO_ON_VOLUME_CONTROL = 3;
    }

    private SeekBar.OnSeekBarChangeListener mVolumeSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Log.d(TAG, "Volume: onProgressChanged from user: " + fromUser);
            // Only user drags send a volume command; programmatic setProgress calls do not.
            if (fromUser) {
                notifyVolumeSeekPosition(progress);
            }

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    private void setVideoTimeLeft(int msec) {
        // With a duration of 120000 and msec of 30000, the label shows 90000 ms left, formatted
        // with the format chosen at startup.
        String timeLeftString = VideoInfo.formatAsTimeString(mVideoDurationInMilliSecond - msec, mVideoDurationStringFormat);
        mTvDuration.setText(timeLeftString);
    }

    private void setVideoSeekBarPosition(int msec) {
        // Reports are skipped while the user drags or during the wait after a drag.
        if (isAllowedVideoSeekUpdate) {
            mVideoSeekBar.setProgress(msec);
            setVideoTimeLeft(msec);
        } else {
            Log.d(TAG, "skip seek from receiver");
        }
    }

    private int getVideoSeekBarCurrentPosition() {
        return mVideoSeekBar.getProgress();
    }

    private void setVideoSeekBarRange(int range) {
        // setMin exists only from API 26; before that the minimum is 0 anyway, so both paths give
        // a range from 0 to range.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mVideoSeekBar.setMin(0);
        }
        mVideoSeekBar.setMax(range);
    }

    private void setVolumeSeekBarRange(int range) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mVolumeSeekBar.setMin(0);
        }
        mVolumeSeekBar.setMax(range);
    }

    private void setVolumeSeekBarPosition(int position) {
        mVolumeSeekBar.setProgress(position);
    }

    private void setVolumeCondition(int volumeState) {
        // The audio bit is read again on every call, so each mute or unmute report reapplies the
        // current moderation lock.
        boolean isEnabled = (mMainActivity.getSenderBinder().getModerationPermission() & SenderManager.MODERATION_PERMISSION_AUDIO) == 0;
        switch (volumeState) {
            case VolumeState.MUTE:
                mIbVolume.setBackground(getActivity().getDrawable(R.drawable.button_video_share_volume_mute_selector));
                mIbVolumeMute.setBackground(getActivity().getDrawable(R.drawable.ic_icon_volume_control_mute));
                enableVolumeButton(isEnabled);
                break;
            case VolumeState.UNMUTE:
                mIbVolume.setBackground(getActivity().getDrawable(R.drawable.button_video_share_volume_unmute_selector));
                mIbVolumeMute.setBackground(getActivity().getDrawable(R.drawable.ic_icon_volume_control_unmute));
                enableVolumeButton(isEnabled);
                break;
            case VolumeState.DISABLE:
                enableVolumeButton(false);
                break;
        }
    }

    /**
     * State and views change inside the posted runnable. Called from another thread,
     * getVideoPlayState may return the old value until the UI thread runs it. synchronized covers
     * only the posting.
     */
    private synchronized void setVideoPlayState(int state) {
        mMainActivity.runOnUiThread(() -> {
            mVideoPlayState = state;
            switch (state) {
                case VideoPlayState.VIDEO_BUFFERING:
                    mLoadingAnimation.start();
                    mClOnBuffer.setVisibility(View.VISIBLE);
                    mClPlayStateHandle.setVisibility(View.VISIBLE);
                    mClOnError.setVisibility(View.GONE);
                    mClOnVolumeControl.setVisibility(View.GONE);
                    break;
                case VideoPlayState.VIDEO_ON_ERROR:
                    mClOnError.setVisibility(View.VISIBLE);
                    mClPlayStateHandle.setVisibility(View.VISIBLE);
                    mLoadingAnimation.cancel();
                    mLoadingAnimation.reset();
                    mClOnBuffer.setVisibility(View.GONE);
                    mClOnVolumeControl.setVisibility(View.GONE);
                    break;
                // Only the outer handle is hidden and the child overlays keep their visibility.
                // The other states set each child explicitly when they show the handle again.
                case VideoPlayState.VIDEO_ON_PLAY:
                    mLoadingAnimation.cancel();
                    mLoadingAnimation.reset();
                    mClPlayStateHandle.setVisibility(View.GONE);
                    break;
                case VideoPlayState.VIDEO_ON_VOLUME_CONTROL:
                    mLoadingAnimation.cancel();
                    mLoadingAnimation.reset();
                    mClOnBuffer.setVisibility(View.GONE);
                    mClOnError.setVisibility(View.GONE);
                    mClOnVolumeControl.setVisibility(View.VISIBLE);
                    mClPlayStateHandle.setVisibility(View.VISIBLE);
                    break;
            }
        });
    }

    /**
     * Read without a lock and up to date only on the UI thread, where the state is written.
     */
    public int getVideoPlayState() {
        return this.mVideoPlayState;
    }

    private String wrapVideoUrl(String location, String baseAddress) {
        Log.d(TAG, "wrapVideoUrl");
        String host = "http://" + baseAddress + ":" + VideoShareFragment.VIDEO_HTTP_LISTENING_PORT;
        return host + location.replace(VideoShareFragment.VIDEO_SEARCHING_PATH, "");
    }

    /**
     * The view must be an ImageButton or the cast throws. It is disabled at once and enabled again
     * after delay ms on the main looper.
     */
    private void debounceImageButton(View view, int delay) {
        ImageButton imageButton = (ImageButton) view;
        imageButton.setEnabled(false);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(enableImageButton(imageButton), delay);
    }

    /**
     * Each call creates a new runnable bound to the given button.
     */
    private Runnable enableImageButton(final ImageButton imageButton) {
        return new Runnable() {
            @Override
            public void run() {
                imageButton.setEnabled(true);
            }
        };
    }

    /**
     * Synchronized because it is called from the seek timer's thread as well as the UI thread. The
     * position goes to the binder as a decimal string of milliseconds.
     */
    private synchronized void notifyVideoSeekPosition(int msec) {
        // Move position
        mMainActivity.getSenderBinder().controlStream(
                SenderManager.CONTROL_STREAM_SEEK,
                SenderManager.CONTROL_STREAM_FILE_INDEX_NONE,
                Integer.toString(msec)
        );
    }

    /**
     * progress lies between 0 and 4 here and is sent as a decimal string.
     */
    private synchronized void notifyVolumeSeekPosition(int progress) {
        // Move volume
        mMainActivity.getSenderBinder().controlStream(
                SenderManager.CONTROL_STREAM_VOLUME,
                SenderManager.CONTROL_STREAM_FILE_INDEX_NONE,
                Integer.toString(progress)
        );
    }

    private synchronized void notifyVolumeMuteUnmute() {
        // Muted sends UNMUTE and unmuted sends MUTE. Icons change only when muteVideoPlayback
        // applies the result.
        if (isMute) {
            mMainActivity.getSenderBinder().controlStream(
                    SenderManager.CONTROL_STREAM_UNMUTE,
                    SenderManager.CONTROL_STREAM_FILE_INDEX_NONE
            );
        } else {
            mMainActivity.getSenderBinder().controlStream(
                    SenderManager.CONTROL_STREAM_MUTE,
                    SenderManager.CONTROL_STREAM_FILE_INDEX_NONE
            );
        }
    }

    private void enableVolumeButton(boolean enable) {
        Log.v(TAG, "enableVolumeButton: enable = " + enable);

        mMainActivity.runOnUiThread(() -> {

            // When the button's enabled state flips while the volume panel is open, the panel is
            // closed, so a user who loses volume control is not left inside it.
            if(mIbVolume.isEnabled() != enable && getVideoPlayState() == VideoPlayState.VIDEO_ON_VOLUME_CONTROL) {
                setVideoPlayState(VideoPlayState.VIDEO_ON_PLAY);
            }

            mIbVolume.setEnabled(enable);
            // A disabled button is drawn at 40% opacity.
            mIbVolume.setAlpha(enable ? 1.0f : 0.4f);
        });
    }

    /**
     * MUTE and UNMUTE apply the audio permission to the button, while DISABLE turns it off
     * regardless of moderation.
     */
    private interface VolumeState {
        int MUTE = 0;
        int UNMUTE = 1;
        int DISABLE = 2;
    }
}
