/*
 * Stand-in for the Samsung Knox device-management SDK, which is not available here.
 */
package com.samsung.android.knox.restriction;

/** Roaming settings; records whether voice calls are allowed while roaming. */
public class RoamingPolicy {
    private boolean roamingVoiceCallsEnabled = true;

    public synchronized void setRoamingVoiceCalls(boolean enable) {
        roamingVoiceCallsEnabled = enable;
    }

    public synchronized boolean isRoamingVoiceCallsEnabled() {
        return roamingVoiceCallsEnabled;
    }
}
