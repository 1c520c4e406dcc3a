/*
 * Control page for mirroring, with stop, play, screen and audio buttons that send control codes
 * through the sender binder. It also receives activity, moderation and streaming callbacks. The
 * moderation role toggles a moderator message, and moderation commands with permission bits enable
 * or disable the audio button. Streaming state notices swap button icons and change audio
 * availability. Views are bound in onCreateView; onActivityCreated then replays the binder's
 * current role and permission through the same callbacks. Each view change from a callback is
 * posted to the view, so it runs on the UI thread.
 */
package com.britevel.sender;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

public class MirroringControlFragment extends BaseFragment implements ActivityEvents, ModerationEvents, StreamingEvents {
    private static final String TAG = "MirroringControlFragment";

    private Button mExitButton;
    private Button mPlayButton;
    private Button mScreenButton;
    private Button mAudioButton;
    private TextView mModerationMessage;
    private MainActivity mMainActivity;
    private View mViewRoot = null;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, Bundle savedInstanceState) {
        mMainActivity = (MainActivity) getActivity();
        mViewRoot = inflater.inflate(R.layout.mirroring_control_page, container, false);
        mExitButton = mViewRoot.findViewById(R.id.mirroring_control_page_stop);
        mPlayButton = mViewRoot.findViewById(R.id.mirroring_control_page_control_play);
        mScreenButton = mViewRoot.findViewById(R.id.mirroring_control_page_control_screen);
        mAudioButton = mViewRoot.findViewById(R.id.mirroring_control_page_control_audio);
        mModerationMessage = mViewRoot.findViewById(R.id.mirroring_control_page_moderator_message);
        mExitButton.setOnClickListener(btnClickListener);
        mPlayButton.setOnClickListener(btnClickListener);
        mScreenButton.setOnClickListener(btnClickListener);
        mAudioButton.setOnClickListener(btnClickListener);

        return mViewRoot;
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        super.onDestroyView();
    }

    // Control codes: 0 stop, 1 play, 2 screen, 3 audio
    private View.OnClickListener btnClickListener = v -> {
        switch (v.getId()) {
            case R.id.mirroring_control_page_control_play:
                Log.d(TAG, "mirroring_control_page_control_play");
                // The codes go to the binder unchanged; icons change only later, in
                // onStreamingStateNotify.
                mMainActivity.getSenderBinder().mirroringControl(1);
                break;
            case R.id.mirroring_control_page_control_screen:
                Log.d(TAG, "mirroring_control_page_control_screen");
                mMainActivity.getSenderBinder().mirroringControl(2);
                break;
            case R.id.mirroring_control_page_control_audio:
                Log.d(TAG, "mirroring_control_page_control_audio");
                mMainActivity.getSenderBinder().mirroringControl(3);
                break;
            case R.id.mirroring_control_page_stop:
                Log.d(TAG, "mirroring_control_page_stop");
                mMainActivity.getSenderBinder().mirroringControl(0);
                break;
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        onModerationRoleChanged(mMainActivity.getSenderBinder().getModerationRole());
        // The current permission is applied as if a lock command had arrived, so the audio button
        // starts disabled when the permission bits include audio or the device is below Android
        // 10.
        onModerationRequestControl(SenderManager.MODERATION_CONTROL_LOCK, mMainActivity.getSenderBinder().getModerationPermission());
    }

    @Override
    public boolean onBackPressed() {
        Log.v(TAG, "onBackPressed");
        // Back sends the stop code instead of leaving the page, and always reports the event as
        // handled.
        mMainActivity.getSenderBinder().mirroringControl(0);

        return true;
    }

    public void onModerationRoleChanged(int role) {
        Log.v(TAG, "onModerationRoleChanged: role = " + role);

        // Presenter shows the moderator message, attendee hides it, and moderator or any other
        // role leaves it unchanged.
        switch (role) {
            case SenderManager.MODERATION_ROLE_PRESENTER:
                mModerationMessage.post(() -> {
                    mModerationMessage.setVisibility(View.VISIBLE);
                });
                break;
            case SenderManager.MODERATION_ROLE_MODERATOR:
                // Do nothing...
                break;
            case SenderManager.MODERATION_ROLE_ATTENDEE:
                mModerationMessage.post(() -> {
                    mModerationMessage.setVisibility(View.GONE);
                });
                break;
            default:
                break;
        }
    }

    @SuppressLint("SwitchIntDef")
    public void onModerationRequestControl(int command, int permission) {
        Log.v(TAG, "onModerationRequestControl: action = " + command + ", permission = " + permission);

        // Audio control needs Android 10 (API 29, Q) or later; below that, both unlock and lock
        // leave the audio button disabled.
        boolean isSupportAudio = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

        switch (command) {
            case SenderManager.MODERATION_CONTROL_UNLOCK:
                enableButton(mAudioButton, isSupportAudio);
                break;
            case SenderManager.MODERATION_CONTROL_LOCK:
                // Permission is a bit mask, and the button stays usable only while the audio bit
                // is clear. Example: if permission is exactly MODERATION_PERMISSION_AUDIO, the AND
                // is non-zero and the button is disabled.
                enableButton(mAudioButton, isSupportAudio && ((permission & SenderManager.MODERATION_PERMISSION_AUDIO) == 0));
                break;
            default:
                // Do nothing...
                break;
        }
    }

    public void onStreamingStateNotify(int streamingState, int notifyCode, String data) {
        Log.v(TAG, "onStreamingStateNotify: state = " + streamingState + ", reason = " + notifyCode + ", value = " + data);

        // Each state shows the opposite icon: paused shows ic_play, resumed shows ic_pause, full
        // screen shows ic_split_screen and split screen shows ic_full_screen.
        switch (streamingState) {
            case SenderManager.CONTROL_STREAM_PAUSE:
                mPlayButton.post(() -> {
                    mPlayButton.setBackgroundResource(R.drawable.ic_play);
                });
                break;
            case SenderManager.CONTROL_STREAM_RESUME:
                mPlayButton.post(() -> {
                    mPlayButton.setBackgroundResource(R.drawable.ic_pause);
                });
                break;
            case SenderManager.CONTROL_STREAM_MUTE:
                mAudioButton.post(() -> {
                    mAudioButton.setBackgroundResource(R.drawable.ic_mute);
                });

                // The reason decides availability: audio-mute-is-on disables the audio button, no
                // reason enables it, and any other reason leaves it as it was.
                if (notifyCode == SenderManager.CONTROL_STREAM_REASON_AUDIO_MUTE_IS_ON)
                    enableButton(mAudioButton, false);
                else if (notifyCode == SenderManager.CONTROL_STREAM_REASON_NONE)
                    enableButton(mAudioButton, true);

                break;
            case SenderManager.CONTROL_STREAM_UNMUTE:
                mAudioButton.post(() -> {
                    mAudioButton.setBackgroundResource(R.drawable.ic_unmute);
                });

                // Same availability rule as for mute; only the icon differs.
                if (notifyCode == SenderManager.CONTROL_STREAM_REASON_AUDIO_MUTE_IS_ON)
                    enableButton(mAudioButton, false);
                else if (notifyCode == SenderManager.CONTROL_STREAM_REASON_NONE)
                    enableButton(mAudioButton, true);

                break;
            case SenderManager.CONTROL_STREAM_FULL_SCREEN:
                mScreenButton.post(() -> {
                    mScreenButton.setBackgroundResource(R.drawable.ic_split_screen);
                });
                break;
            case SenderManager.CONTROL_STREAM_SPLIT_SCREEN:
                mScreenButton.post(() -> {
                    mScreenButton.setBackgroundResource(R.drawable.ic_full_screen);
                });
                break;
            default:
                Log.d(TAG, "onStreamingStateNotify: unhandled state = " + streamingState);
                break;
        }
    }

    private void enableButton(View button, boolean enable) {
        Log.v(TAG, "enableButton: enable = " + enable);
        // Posted so it works from any calling thread; disabled buttons are drawn at 40% opacity.
        button.post(() -> {
            button.setEnabled(enable);
            button.setAlpha(enable ? 1.0F : 0.4F);
        });
    }
}
