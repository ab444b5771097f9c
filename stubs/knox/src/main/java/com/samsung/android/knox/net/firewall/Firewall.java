/*
 * Stand-in for the Samsung Knox device-management SDK, which is not available here.
 */
package com.samsung.android.knox.net.firewall;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Per-application firewall: keeps the added rules and whether the firewall is on. */
public class Firewall {
    public static final int FIREWALL_ALLOW_RULE = 1;
    public static final int FIREWALL_DENY_RULE = 2;
    public static final int FIREWALL_REDIRECT_RULE = 4;
    public static final int FIREWALL_REDIRECT_EXCEPTION_RULE = 8;
    public static final int FIREWALL_ALL_RULES = 15;

    public enum AddressType { IPV4, IPV6 }

    public enum PortLocation { ALL, LOCAL, REMOTE }

    public enum NetworkInterface { ALL_NETWORKS, WIFI_DATA_ONLY, MOBILE_DATA_ONLY }

    public enum Direction { ALL, INPUT, OUTPUT, FORWARD }

    public enum Protocol { ALL, TCP, UDP }

    private final List<FirewallRule> rules = new ArrayList<>();
    private boolean enabled;

    private static int typeFlag(FirewallRule.RuleType type) {
        switch (type) {
            case ALLOW: return FIREWALL_ALLOW_RULE;
            case DENY: return FIREWALL_DENY_RULE;
            case REDIRECT: return FIREWALL_REDIRECT_RULE;
            default: return FIREWALL_REDIRECT_EXCEPTION_RULE;
        }
    }

    /** Removes the rules whose type flag is in the mask; answers NO_CHANGES when none matched. */
    public synchronized FirewallResponse[] clearRules(int ruleTypes) {
        boolean removed = false;
        for (Iterator<FirewallRule> it = rules.iterator(); it.hasNext(); ) {
            if ((typeFlag(it.next().getRuleType()) & ruleTypes) != 0) {
                it.remove();
                removed = true;
            }
        }
        return new FirewallResponse[]{new FirewallResponse(removed ? FirewallResponse.Result.SUCCESS : FirewallResponse.Result.NO_CHANGES, removed ? "rules cleared" : "no rules to clear")};
    }

    /**
     * Adds each rule on its own. A rule without an application, address or port, or equal to one
     * already present, is not added; each gets its own response.
     */
    public synchronized FirewallResponse[] addRules(FirewallRule[] newRules) {
        if (newRules == null) return new FirewallResponse[0];
        FirewallResponse[] responses = new FirewallResponse[newRules.length];
        for (int i = 0; i < newRules.length; i++) {
            FirewallRule rule = newRules[i];
            if (rule == null || rule.getApplication() == null || rule.getIpAddress() == null || rule.getPortNumber() == null) {
                responses[i] = new FirewallResponse(FirewallResponse.Result.FAILED, "incomplete rule");
            } else if (rules.contains(rule)) {
                responses[i] = new FirewallResponse(FirewallResponse.Result.NO_CHANGES, "rule already present");
            } else {
                rules.add(rule);
                responses[i] = new FirewallResponse(FirewallResponse.Result.SUCCESS, "rule added");
            }
        }
        return responses;
    }

    public synchronized FirewallRule[] getRules(int ruleTypes) {
        List<FirewallRule> matching = new ArrayList<>();
        for (FirewallRule rule : rules) {
            if ((typeFlag(rule.getRuleType()) & ruleTypes) != 0) matching.add(rule);
        }
        return matching.toArray(new FirewallRule[0]);
    }

    public synchronized FirewallResponse enableFirewall(boolean enable) {
        boolean changed = enabled != enable;
        // The SDK then filters traffic by the added rules; this stub only flips the flag, so no
        // traffic is blocked.
        enabled = enable;
        return new FirewallResponse(changed ? FirewallResponse.Result.SUCCESS : FirewallResponse.Result.NO_CHANGES, enable ? "firewall enabled" : "firewall disabled");
    }

    public synchronized boolean isFirewallEnabled() {
        return enabled;
    }
}
