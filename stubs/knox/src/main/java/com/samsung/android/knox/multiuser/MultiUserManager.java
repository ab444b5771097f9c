/*
 * Stand-in for the Samsung Knox device-management SDK, which is not available here.
 */
package com.samsung.android.knox.multiuser;

/** Multi-user settings; records whether new users may be created. */
public class MultiUserManager {
    private boolean userCreationAllowed = true;

    public synchronized boolean allowUserCreation(boolean allow) {
        // Only recorded here; the SDK blocks new users on the device.
        userCreationAllowed = allow;
        return true;
    }

    public synchronized boolean isUserCreationAllowed() {
        return userCreationAllowed;
    }
}
