/*
 * Stand-in for the Samsung Knox device-management SDK, which is not available here.
 */
package com.samsung.android.knox.net.firewall;

import com.samsung.android.knox.AppIdentity;

import java.util.Objects;

/** One firewall rule; fields not set keep the defaults below. */
public class FirewallRule {
    public enum RuleType { ALLOW, DENY, REDIRECT, REDIRECT_EXCEPTION }

    private final RuleType ruleType;
    private final Firewall.AddressType addressType;
    private String ipAddress;
    private String portNumber;
    private AppIdentity application;
    private Firewall.PortLocation portLocation = Firewall.PortLocation.ALL;
    private Firewall.NetworkInterface networkInterface = Firewall.NetworkInterface.ALL_NETWORKS;
    private Firewall.Direction direction = Firewall.Direction.ALL;
    private Firewall.Protocol protocol = Firewall.Protocol.ALL;

    public FirewallRule(RuleType ruleType, Firewall.AddressType addressType) {
        this.ruleType = ruleType;
        this.addressType = addressType;
    }

    public RuleType getRuleType() {
        return ruleType;
    }

    public Firewall.AddressType getAddressType() {
        return addressType;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(String portNumber) {
        this.portNumber = portNumber;
    }

    public AppIdentity getApplication() {
        return application;
    }

    public void setApplication(AppIdentity application) {
        this.application = application;
    }

    public Firewall.PortLocation getPortLocation() {
        return portLocation;
    }

    public void setPortLocation(Firewall.PortLocation portLocation) {
        this.portLocation = portLocation;
    }

    public Firewall.NetworkInterface getNetworkInterface() {
        return networkInterface;
    }

    public void setNetworkInterface(Firewall.NetworkInterface networkInterface) {
        this.networkInterface = networkInterface;
    }

    public Firewall.Direction getDirection() {
        return direction;
    }

    public void setDirection(Firewall.Direction direction) {
        this.direction = direction;
    }

    public Firewall.Protocol getProtocol() {
        return protocol;
    }

    public void setProtocol(Firewall.Protocol protocol) {
        this.protocol = protocol;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FirewallRule)) return false;
        FirewallRule other = (FirewallRule) o;
        String pkg = application != null ? application.getPackageName() : null;
        String otherPkg = other.application != null ? other.application.getPackageName() : null;
        return ruleType == other.ruleType && addressType == other.addressType
                && Objects.equals(ipAddress, other.ipAddress) && Objects.equals(portNumber, other.portNumber)
                && Objects.equals(pkg, otherPkg) && portLocation == other.portLocation
                && networkInterface == other.networkInterface && direction == other.direction
                && protocol == other.protocol;
    }

    @Override
    public int hashCode() {
        return Objects.hash(ruleType, addressType, ipAddress, portNumber,
                application != null ? application.getPackageName() : null, portLocation, networkInterface, direction, protocol);
    }
}
