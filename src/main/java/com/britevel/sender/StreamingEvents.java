package com.britevel.sender;

/**
 * Callback for streaming state changes, reporting a state, a reason and a value.
 */
public interface StreamingEvents {
    void onStreamingStateNotify(int state, int reason, String value);
}
