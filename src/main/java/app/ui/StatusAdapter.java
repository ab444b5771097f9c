/*
 * Adapter whose row layout and view holder kind are fixed by the listener's type: a
 * HistoryFragment gets plain rows, any other listener gets rows with a button. Callers fill or
 * replace items; binding only sets the row's name.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pl.renrovel.atrax_kt_mobile.R;

/**
 * Lists statuses by name. On the status page (a HistoryFragment listener) a tap on a row picks the
 * status (StatusViewHolder2); on the dashboard (a LoginFlowHandler listener) each running status
 * has a button that finishes it (StatusViewHolder).
 */
public final class StatusAdapter extends RecyclerView.Adapter {

    public final OnClickStatusListener listener;
    /**
     * Public and non-final so callers can replace the list; getItemCount treats null as empty.
     */
    public ArrayList<OrderItem> items = new ArrayList<>();

    public StatusAdapter(OnClickStatusListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The choice is made on the listener, not on viewType, so every row of one adapter uses
        // the same layout.
        if (listener instanceof HistoryFragment) {
            final View view = inflater.inflate(R.layout.status_v2_item, parent, false);
            return new StatusViewHolder2(view, listener);
        }
        final View view = inflater.inflate(R.layout.status_v2_item_button, parent, false);
        return new StatusViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        final OrderItem item = items.get(position);
        // Both holder types expose getName; the branch only picks the cast that matches what
        // onCreateViewHolder created.
        if (viewHolder instanceof StatusViewHolder2) {
            ((StatusViewHolder2) viewHolder).getName().setText(item.name);
        } else {
            ((StatusViewHolder) viewHolder).getName().setText(item.name);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Marks the owner the view holders report clicks to; each holder casts it to its own owner
     * type.
     */
    public interface OnClickStatusListener {
    }
}
