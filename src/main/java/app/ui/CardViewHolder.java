/*
 * Binds one list row. The constructor looks up the three text views once and registers the holder
 * as the row's click listener. A tap forwards the row's layout position only when the listener is
 * a LoginFlowHandler; any other listener, or null, makes the tap do nothing.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import pl.renrovel.atrax_kt_mobile.R;

/**
 * Row of a DriverCardAdapter list: the status name, the formatted time and the START/END label.
 * A tap is reported to the listener when it is a LoginFlowHandler.
 */
public final class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final TextView statusView;
    private final TextView detailsView;
    private final TextView dateView;
    private final DriverCardAdapter.CardListener listener;

    public CardViewHolder(View itemView, DriverCardAdapter.CardListener listener) {
        super(itemView);
        statusView = itemView.findViewById(R.id.driverCardItem_status);
        detailsView = itemView.findViewById(R.id.driverCardItem_details);
        dateView = itemView.findViewById(R.id.driverCardItem_date);
        this.listener = listener;
        itemView.setOnClickListener(this);
    }

    public TextView getStatusView() {
        return statusView;
    }

    public TextView getDetailsView() {
        return detailsView;
    }

    public TextView getDateView() {
        return dateView;
    }

    @Override
    public void onClick(View v) {
        // getLayoutPosition gives the row's place in the current layout, which can differ from its
        // adapter position while list updates are still pending.
        if (listener instanceof LoginFlowHandler) {
            ((LoginFlowHandler) listener).onItemClick(v, getLayoutPosition());
        }
    }
}
