/*
 * Callbacks for a new moderation role or for a control command with permissions.
 */
package com.britevel.sender;

public interface ModerationEvents {
    void onModerationRoleChanged(int role);

    void onModerationRequestControl(int action, int permission);
}
