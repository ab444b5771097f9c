/*
 * Builds a shell script of iptables commands and pipes it into a root shell to limit the device's
 * network traffic. applyFirewall reads app preferences, flushes the rules, sets default policies,
 * creates chains named from fwpkg, and sends output traffic into per-interface chains using the
 * static interface name lists. Under a private APN it then lets only chosen app uids use the
 * mobile chain and rejects the rest. Every step calls appendRule on one shared StringBuilder, so
 * the order of calls is the order of commands in the script.
 */
package pl.renrovel.jatrax_kt_mobile.helpers;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import app.ui.JsonHelper;
import app.ui.StringUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import pl.renrovel.jatrax_kt_mobile.AtraxKT;

public final class Firewall {

    /**
     * Only ptv is compared against later; sygic and renrovelTracker are recorded but never
     * checked.
     */
    public enum apps {
        ptv, 
        sygic, 
        renrovelTracker;

        apps() {}
    }


    /**
     * Names ending in "+" are iptables wildcards matching any interface with that prefix, e.g.
     * "wlan+" matches wlan0 and wlan1.
     */
    public static final String[] mobileInterfaces;
    public static final String[] wifiInterfaces;
    public static final String[] tunnelInterfaces;
    
    public final Context context;

    public Firewall(Context context) {
        super();
        this.context = context;
    }


    // Appends one iptables command per item; the type selects the form of the rule.
    public final StringBuilder appendRule(int type, 
            StringBuilder sb, 
            int uid, 
            String chain, 
            String[] items, 
            String interfaceType) {

        String str = "iptables -A ";
        String arrow = " -j ";
        String semiColon = ";\n";
        String space = " ";

        int count = 0;
        int size = items.length;

        // One command is emitted per element of items, so callers pass a one-element array such as
        // {""} when the form ignores the item.
        while( count < size ) {
            switch( type ) {
                // Sends traffic leaving through the named interface to the chain given in
                // interfaceType.
                case 0 :
                    sb.append(str).append(chain).append(" -o ").append(items[count]);
                    sb.append(arrow);
                    sb.append(interfaceType);
                    sb.append(semiColon);
                    break;
                    
                // Returns early from the chain for packets owned by uid; items only sets how many
                // times the rule repeats.
                case 1 :
                	sb.append(str);
                	sb.append(chain);
                	sb.append(" -m owner --uid-owner ");
                	sb.append(String.valueOf(uid));
                	sb.append(" -j RETURN");
                	sb.append(semiColon);
                    break;
                    
                // Here chain carries the policy target, e.g. items "OUTPUT" with chain "ACCEPT"
                // gives "iptables -P OUTPUT ACCEPT;".
                case 2 : 
                	sb.append("iptables -P ").append(items[count]).append(space).append(chain);
                	sb.append(semiColon);
                    break;
                
                // Creates a new user chain named by the item; chain is unused.
                case 3 : 
                	sb.append("iptables -N ");
                	sb.append(items[count]);
                	sb.append(semiColon);
                    break;
                
                // Jumps from chain to the chain or target named by the item.
                case 4 : 
                	sb.append(str);
                	sb.append(chain);
                	sb.append(arrow);
                	sb.append(items[count]);
                	sb.append(semiColon);
                    break;
                
                // Matches packets of connections already set up and sends them to the item's
                // target.
                case 5 : 
                	sb.append(str);
                	sb.append(chain);
                	sb.append(" -m state --state RELATED,ESTABLISHED -j ");
                	sb.append(items[count]);
                	sb.append(semiColon);
                    break;
                
                // Rejects every packet reaching the end of chain; items only controls the repeat
                // count.
                case 6 : 
                	sb.append(str);
                	sb.append(chain);
                	sb.append(" -j REJECT --reject-with icmp-port-unreachable");
                	sb.append(semiColon);
                    break;
                    
                // Lets DNS-style UDP traffic to the item's port return for the given uid; with uid
                // 0 this matches root-owned packets.
                case 7 : 
                    sb.append(str);
                    sb.append(chain);
                    sb.append(" -p udp -m owner --uid-owner ");
                    sb.append(String.valueOf(uid));
                    sb.append(" -m udp --dport ");
                    sb.append(items[count]);
                    sb.append(" -j RETURN");
                    sb.append(semiColon);
                default:
                    break;
            }
            ++count;
        }

        return sb;
    }

    /**
     * Prefix of every custom chain, e.g. "kt4fwall-3g" for mobile and "kt4fwall-reject" for
     * rejection.
     */
    private String fwpkg = "kt4fwall";
    
    // Builds the iptables script and runs it through su.
    // Returns false when a private APN is used and no own app uid could be added.
    public final boolean applyFirewall() {
        
    	// Fixed to ptv, so the contains check in the package loop holds only when the ptv
    	// preference selected it.
    	Firewall.apps app = apps.ptv;
    	List<Firewall.apps> apps2 = new ArrayList<>();

    	// The else-if chain adds at most one entry; ptv wins when several preferences are true.
    	if(JsonHelper.InstanceHolder.instance.getBoolPref(context, "firewallApps_cfg", "ptv", false)) {
    		apps2.add(Firewall.apps.ptv);
    	} else if(JsonHelper.InstanceHolder.instance.getBoolPref(context, "firewallApps_cfg", "sygicStandalone", false)) {
    		apps2.add(Firewall.apps.sygic);
    	} else if(JsonHelper.InstanceHolder.instance.getBoolPref(context, "firewallApps_cfg", "renrovelTracker", false)) {
    		apps2.add(Firewall.apps.renrovelTracker);
    	}
    	
        
        // The script starts by flushing all rules, so each run rebuilds the firewall from scratch
        // instead of stacking duplicates.
        StringBuilder sb = StringUtils.newStringBuilder("#!/bin/sh\niptables -F;\n");


        // Default policies stay ACCEPT; restriction comes only from the custom chains.
        this.appendRule(2, sb, 0, "ACCEPT", new String[]{"INPUT", "FORWARD", "OUTPUT"}, "");
        // Chains must exist before the jump rules below refer to them, which is why creation comes
        // first.
        this.appendRule(3, sb, 0, "ACCEPT", new String[]{fwpkg, fwpkg.concat("-3g"), fwpkg.concat("-input"), fwpkg.concat("-input-drop"), fwpkg.concat("-lan"), fwpkg.concat("-reject"), fwpkg.concat("-vpn"), fwpkg.concat("-wifi")}, "");
        this.appendRule(4, sb, 0, "INPUT", new String[]{fwpkg.concat("-input")}, "");
        this.appendRule(4, sb, 0, "OUTPUT", new String[]{fwpkg}, "");
        // Added before the interface jumps so root-owned UDP port 53 traffic leaves the chain
        // before any interface rule applies.
        this.appendRule(7, sb, 0, fwpkg, new String[]{"53"}, "");
        this.appendRule(0, sb, 0, fwpkg, mobileInterfaces, fwpkg.concat("-3g"));
        this.appendRule(0, sb, 0, fwpkg, wifiInterfaces, fwpkg.concat("-wifi"));
        this.appendRule(0, sb, 0, fwpkg, tunnelInterfaces, fwpkg.concat("-vpn"));
        this.appendRule(5, sb, 0, fwpkg.concat("-input"), new String[]{"ACCEPT"}, "");
        this.appendRule(6, sb, 0, fwpkg.concat("-input-drop"), new String[]{""}, "");
        this.appendRule(6, sb, 0, fwpkg.concat("-reject"), new String[]{""}, "");
        
        
        // Without a private APN the chains are created but nothing is rejected, so traffic is
        // effectively unrestricted.
        if (AtraxKT.serverConfig.privateAPN) {
        	String ptvReal = "com.renrovel.navigation.app";
        	String realAppPackage = context.getPackageName();
        	String debugAppPackage = context.getPackageName().concat(".debug");
        	 
            int uidAppAdded = 0;
            
            // Each matching package adds a RETURN rule for its uid in the mobile chain, ahead of
            // the reject jump added afterwards.
            for( ApplicationInfo app2 : context.getPackageManager().getInstalledApplications( 128 ) ) {
            	if( app2.packageName.equals( realAppPackage ) || app2.packageName.equals( debugAppPackage ) ) {
            		this.appendRule(1, sb, app2.uid,  fwpkg.concat("-3g"), new String[]{""}, "");
            		++uidAppAdded;
            	} else if (app2.packageName.equals(ptvReal) && apps2.contains(app)) {
            		this.appendRule(1, sb, app2.uid,  fwpkg.concat("-3g"), new String[]{""}, "");
            		++uidAppAdded;
                }
            }

            // Returning here skips running the script, so no rule from this call is applied.
            if( uidAppAdded == 0 ) {
                return false;
            } else {
                // Appended only after the uid rules, so allowed uids return first and all other
                // mobile traffic falls through to the reject chain.
                this.appendRule( 4, sb, 0, fwpkg.concat("-3g"), new String[]{fwpkg.concat("-reject")}, "" );
                this.appendRule( 4, sb, 0, fwpkg.concat("-input"), new String[]{fwpkg.concat("-input-drop")}, "" );
            }
        }
        
        String[] cmds = new String[]{"su", sb.toString()};


        try {
            // The script is written to su's standard input and the shell runs it as root; any
            // exception while starting, writing or waiting is caught, so the method still returns
            // true.
            Process p = Runtime.getRuntime().exec(cmds[0]);
            OutputStream os = p.getOutputStream();
            Throwable ex = null;
            try {
                os.write(cmds[1].getBytes());
                os.flush();
            } catch (Throwable t) {
                ex = t;
                throw t;
            } finally {
                if (os != null) {
                    if (ex != null) {
                        try {
                            os.close();
                        } catch (Throwable t) {
                            ex.addSuppressed(t);
                        }
                    } else
                        os.close();
                }
            }
            // Blocks until the root shell exits, so the rules are in place when the method
            // returns.
            p.waitFor();
        } catch (Exception ignored) {
        }
        return true;
    }


    static {
    	
        // Filled once at class load and shared by all instances; appendRule emits one jump per
        // name.
        mobileInterfaces = new String[]{"rmnet+", "rmnet0+", "rmnet1+", "rmnet2+", "pdp+", "pdp0+", "ppp+", "uwbr+", "wimax+", "vsnet+", "ccmni+", "ccmni0+", "ccemni+",
        		"cc2mni+", "usb+", "usb0+", "rmnet_sdio+", "rmnet_sdio0+", "rmnet_sdio1+", "qmi+", "wwan+", "wwan0+", "svnet0+", "cdma_rmnet+", "rmnet_usb0+", "rmnet_usb+", "bond1+", "ppp0+"};
        wifiInterfaces = new String[]{"tiwlan+", "wlan+", "eth+", "ra+", "wlan0+", "eth0+"};
        tunnelInterfaces = new String[]{"tunl+", "tun+", "tun0+"};
    }
    
    
}
