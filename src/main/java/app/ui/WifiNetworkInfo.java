/*
 * Holds one Wi-Fi network's name, BSSID, status text, icon value and connection flag; they are set
 * once in the constructor and read only through getters, since no setters exist.
 */
package app.ui;

public final class WifiNetworkInfo {
    private String networkName, bssid, status;
    private boolean connected;
    private int icon;

    /**
     * Stores every argument as given with no null or range checks; icon comes before connected
     * here.
     */
    public WifiNetworkInfo(String networkName, String bssid, String status, int icon, boolean connected) {
        this.networkName = networkName;
        this.bssid = bssid;
        this.status = status;
        this.icon = icon;
        this.connected = connected;
    }
    public final String     getNetworkName()  { return networkName; }
    public final String     getStatus()       { return status;      }
    public final boolean    isConnected()     { return connected;   }
    public final int        getIcon()         { return icon;         }
    public final String     getBssid()        { return bssid;       }
}
