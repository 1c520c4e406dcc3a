package com.britevel.sender;

/**
 * Callback for streaming state changes, reporting a state, a status and an error message.
 */
public interface StreamingEvents {
    void onStreamingStateNotify(int state, int status, String errMsg);
}
