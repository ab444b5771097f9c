/*
 * Shows NewsItem entries in a RecyclerView, one update_news_card_item card per entry.
 * onCreateViewHolder inflates the card and wraps it in a CardHolder, which looks up its two
 * TextViews once. onBindViewHolder copies an item's title and summary into those views. The public
 * items list is read on every count and bind.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pl.renrovel.atrax_kt_mobile.R;

public final class NewsAdapter extends RecyclerView.Adapter {

    /**
     * Null counts as an empty list. Because this class calls no notify method, the adapter must be
     * notified after the list is replaced or changed.
     */
    public List<NewsItem> items;

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CardHolder(LayoutInflater.from(parent.getContext())
            .inflate(R.layout.update_news_card_item, parent, false));
    }

    @Override
    public final int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CardHolder cardHolder = (CardHolder) holder;
        // With null items the count is 0, so binding is not reached in that case.
        if (items != null) {
            NewsItem item = items.get(position);
            cardHolder.getTitleView().setText(item.getTitle());
            cardHolder.getSummaryView().setText(item.getSummary());
        }
    }

    /**
     * Row of update_news_card_item: the version in its title view, the changes below it.
     */
    public static final class CardHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView summaryView;

        public CardHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.updateNews_title);
            summaryView = itemView.findViewById(R.id.updateNews_summary);
        }

        public final TextView getTitleView() {
            return titleView;
        }

        public final TextView getSummaryView() {
            return summaryView;
        }
    }
}
