/*
 * Stand-in for the Samsung Knox device-management SDK, which is not available here.
 */
package com.samsung.android.knox.restriction;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Call and MMS restrictions. A call restriction is a regular expression of the numbers it applies
 * to; one that does not compile is refused.
 */
public class PhoneRestrictionPolicy {
    private String incomingCallRestriction;
    private String outgoingCallRestriction;
    private boolean incomingMmsAllowed = true;
    private boolean outgoingMmsAllowed = true;

    private static boolean isValidPattern(String pattern) {
        if (pattern == null) return false;
        try {
            Pattern.compile(pattern);
            return true;
        } catch (PatternSyntaxException e) {
            return false;
        }
    }

    public synchronized boolean setIncomingCallRestriction(String pattern) {
        if (!isValidPattern(pattern)) return false;
        incomingCallRestriction = pattern;
        return true;
    }

    /**
     * allAdmins is ignored here: the one stored pattern is returned, while Knox uses it to include
     * restrictions set by all administrators.
     */
    public synchronized String getIncomingCallRestriction(boolean allAdmins) {
        return incomingCallRestriction;
    }

    public synchronized boolean setOutgoingCallRestriction(String pattern) {
        if (!isValidPattern(pattern)) return false;
        outgoingCallRestriction = pattern;
        return true;
    }

    public synchronized String getOutgoingCallRestriction(boolean allAdmins) {
        return outgoingCallRestriction;
    }

    public synchronized boolean allowIncomingMms(boolean allow) {
        incomingMmsAllowed = allow;
        return true;
    }

    public synchronized boolean isIncomingMmsAllowed() {
        return incomingMmsAllowed;
    }

    public synchronized boolean allowOutgoingMms(boolean allow) {
        outgoingMmsAllowed = allow;
        return true;
    }

    public synchronized boolean isOutgoingMmsAllowed() {
        return outgoingMmsAllowed;
    }
}
