package com.britevel.sender;

/**
 * Events that MainActivity hands to the page on screen before handling them itself.
 */
public interface ActivityEvents {
    /** Returns true when the page has consumed the back press. */
    boolean onBackPressed();
}
