/*
 * Binds one Wi-Fi network row and reacts to taps on it. A tap looks up the tapped network through
 * the listener's owning fragment and its adapter list. If the device is already on that network's
 * BSSID, a close-only notice is shown. Otherwise a password input dialog opens, or a
 * location-required notice appears when location is off on newer APIs.
 */
package app.ui;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pl.renrovel.atrax_kt_mobile.R;

@SuppressWarnings("WeakerAccess")
public final class WifiNetworkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView networkName;
    private TextView status;
    private AppCompatImageView icon;

    /**
     * May be null, and in that case taps do nothing.
     */
    private NetworkClickListener clickListener;

    /**
     * Has no methods, so onClick reaches the fragment through a cast instead.
     */
    public interface NetworkClickListener {
    }

    public WifiNetworkViewHolder(NetworkClickListener clickListener, View itemView) {
        super(itemView);
        networkName = itemView.findViewById(R.id.wifi_networkName);
        status = itemView.findViewById(R.id.wifi_status);
        icon = itemView.findViewById(R.id.wifi_icon);

        this.clickListener = clickListener;
        // The holder itself handles clicks on the whole row.
        itemView.setOnClickListener(this);
    }

    @Override
    public final void onClick(View v) {
        NetworkClickListener clickListener = this.clickListener;
        if (clickListener != null) {
            // This is -1 when the row is no longer bound. The bounds check below then turns it
            // into a null network, so the tap is ignored.
            int adapterPosition = getAdapterPosition();
            // Assumes the listener is a LoginFlowHandler whose owner is a WifiListFragment; any
            // other listener throws ClassCastException.
            WifiListFragment fragment = (WifiListFragment) ((LoginFlowHandler) clickListener).owner;
            WifiNetworksAdapter adapter = fragment.adapter;
            List<WifiNetworkInfo> networks = adapter.items;
            WifiNetworkInfo network;
            if (networks != null && adapterPosition >= 0 && adapterPosition < networks.size()) {
                network = adapter.items.get(adapterPosition);
            } else {
                network = null;
            }
            if (network != null) {
                DialogHelper dialog;
                Activity activity;
                int messageRes;
                // A match means the device is already connected to this access point, so an info
                // message replaces the password prompt.
                if (network.getBssid().equals(fragment.wifiManager.getConnectionInfo().getBSSID())) {
                    dialog = new DialogHelper();
                    activity = fragment.getActivity();
                    messageRes = R.string.alreadyConnectedWithNetwork;
                } else {
                    // Without a context no dialog can be built, so the tap is dropped silently.
                    if (fragment.getContext() == null) {
                        return;
                    }
                    // Wi-Fi scanning on API 27+ needs location services enabled
                    if (Build.VERSION.SDK_INT < 27 || LocationTracker.isGpsEnabled(fragment.getContext())) {
                        DialogHelper passwordDialog = new DialogHelper();
                        passwordDialog.showSimpleDialog(fragment.getContext(),
                                R.layout.alertdialog_custom_input,
                                fragment.getString(R.string.password),
                                true,
                                fragment.getString(R.string.accept).toUpperCase(),
                                new ClickListener(fragment, passwordDialog, network, 3), null);
                        // Returns here so the shared close-only dialog at the end is not also
                        // shown.
                        return;
                    }
                    dialog = new DialogHelper();
                    activity = fragment.getActivity();
                    messageRes = R.string.gpsEnableRequired;
                }
                // Shared by the already-connected and location-required cases. Only the message
                // differs, and the dialog has a single close button.
                dialog.showActivityDialog(activity, fragment.getString(messageRes), 2, true, true,
                        null, fragment.getString(R.string.btnCLOSE_upperCase), null, null, null);
            }
        }
    }

    /**
     * Exposes the views looked up in the constructor so callers can fill them when binding a row.
     */
    public final TextView getStatusView() {
        return status;
    }

    public final TextView getNetworkNameView(){
        return networkName;
    }

    public final AppCompatImageView getIconView(){
        return icon;
    }

}
