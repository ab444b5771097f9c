package app.ui;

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

    private NetworkClickListener clickListener;

    public interface NetworkClickListener {
    }

    public WifiNetworkViewHolder(NetworkClickListener clickListener, View itemView) {
        super(itemView);
        networkName = itemView.findViewById(R.id.wifi_networkName);
        status = itemView.findViewById(R.id.wifi_status);
        icon = itemView.findViewById(R.id.wifi_icon);

        this.clickListener = clickListener;
        itemView.setOnClickListener(this);
    }

    @Override
    public final void onClick(View v) {
        NetworkClickListener clickListener = this.clickListener;
        if (clickListener != null) {
            int adapterPosition = getAdapterPosition();
            // Assumes the listener is a FragmentClickListener whose fragment is a
            // WifiNetworksFragment; any other listener throws ClassCastException.
            WifiNetworksFragment fragment = (WifiNetworksFragment) ((FragmentClickListener) clickListener).fragment;
            WifiNetworksAdapter adapter = fragment.adapter;
            List<WifiNetwork> networks = adapter.networks;
            WifiNetwork network;
            // The position is -1 while the row is being removed or laid out, and the list may have
            // shrunk since binding, so such clicks do nothing.
            if (networks != null && adapterPosition >= 0 && adapterPosition < networks.size()) {
                network = adapter.networks.get(adapterPosition);
            } else {
                network = null;
            }
            if (network != null) {
                CustomAlertDialog dialog;
                BaseActivity activity;
                int messageRes;
                // Clicking the network that is already connected, matched by BSSID, only shows a
                // message.
                if (network.getBssid().equals(fragment.wifiManager.getConnectionInfo().getBSSID())) {
                    dialog = new CustomAlertDialog();
                    activity = fragment.getActivity();
                    messageRes = R.string.alreadyConnectedWithNetwork;
                } else {
                    // Without a context the fragment is detached and no dialog can be shown.
                    if (fragment.getContext() == null) {
                        return;
                    }
                    // Wi-Fi scanning on API 27+ needs location services enabled
                    if (Build.VERSION.SDK_INT < 27 || LocationUtils.isLocationEnabled(fragment.getContext())) {
                        CustomAlertDialog passwordDialog = new CustomAlertDialog();
                        passwordDialog.showInputDialog(fragment.getContext(),
                                R.layout.alertdialog_custom_input,
                                fragment.getString(R.string.password),
                                true,
                                fragment.getString(R.string.accept).toUpperCase(),
                                new WifiPasswordListener(fragment, network, passwordDialog), null);
                        // The password dialog replaces the message dialog below.
                        return;
                    }
                    // Reached only on API 27+ while location is off.
                    dialog = new CustomAlertDialog();
                    activity = fragment.getActivity();
                    messageRes = R.string.gpsEnableRequired;
                }
                dialog.showMessageDialog(activity, fragment.getString(messageRes), 2, true, true,
                        null, fragment.getString(R.string.btnCLOSE_upperCase), null, null, null);
            }
        }
    }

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
