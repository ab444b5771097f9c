/*
 * RecyclerView adapter for scanned Wi-Fi networks. The owner assigns items and clickListener
 * directly. onCreateViewHolder inflates a row and hands it the listener current at that moment,
 * and onBindViewHolder copies the name, status and icon resource from the WifiNetworkInfo at that
 * position.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pl.renrovel.atrax_kt_mobile.R;

/**
 * List of the Wi-Fi networks found by WifiListFragment: one wifi_network_item row per network,
 * with its name, its status text and its signal icon. A null list shows no rows.
 */
public final class WifiNetworksAdapter extends RecyclerView.Adapter<WifiNetworkViewHolder> {

    public final Context context;
    /**
     * Replaced wholesale by the owner; assigning the field does not notify the adapter, so the
     * owner must call a notify method afterwards.
     */
    public List<WifiNetworkInfo> items;
    public WifiNetworkViewHolder.NetworkClickListener clickListener;

    public WifiNetworksAdapter(Context context) {
        this.context = context;
    }

    @Override
    public final WifiNetworkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listener reference is passed when each holder is created, so it must be set before
        // rows are first created; reassigning the field later leaves existing holders with the old
        // one.
        return new WifiNetworkViewHolder(clickListener,
                LayoutInflater.from(parent.getContext()).inflate(R.layout.wifi_network_item, parent, false));
    }

    @Override
    public final void onBindViewHolder(WifiNetworkViewHolder holder, int position) {
        WifiNetworkInfo network = items.get(position);
        holder.getNetworkNameView().setText(network.getNetworkName());
        holder.getStatusView().setText(network.getStatus());
        holder.getIconView().setImageResource(network.getIcon());
    }

    @Override
    public final int getItemCount() {
        return items == null ? 0 : items.size();
    }
}
