package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import pl.renrovel.atrax_kt_mobile.R;

public final class StatusViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView name;
    private Button button;
    private final StatusAdapter.OnClickStatusListener onClickStatusListener;

    public StatusViewHolder(View itemView, StatusAdapter.OnClickStatusListener listener) {
        super(itemView);
        name = itemView.findViewById(R.id.statusV2_item);
        button = itemView.findViewById(R.id.statusV2Button);
        button.setOnClickListener(this);
        onClickStatusListener = listener;
    }

    public TextView getName() {
        return name;
    }

    @Override
    public void onClick(View v) {
        // With a null listener, clicks do nothing.
        if (onClickStatusListener != null) {
            // Layout position is the row as last drawn, so the click maps to the item the user
            // saw.
            int pos = getLayoutPosition();
            // The listener must be a LoginFlowHandler, or this cast throws ClassCastException.
            LoginFlowHandler manager = (LoginFlowHandler) onClickStatusListener;
            manager.onItemClick(v, pos);
        }
    }
}
