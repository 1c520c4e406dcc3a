// Stand-in for WebRTC's org.webrtc.audio.WebRtcAudioRecord: the audio recorder handed to
// SenderManager.nativeStartStream. The served WebRTC builds keep this class package-private.
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioManager;

/**
 * The audio recorder the engine takes audio from.
 */
public class WebRtcAudioRecord {
    /**
     * Empty, unlike WebRTC's constructor, which sets up audio recording.
     */
    public WebRtcAudioRecord(Context context, AudioManager audioManager) {
    }
}
