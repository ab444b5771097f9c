package app.ui;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pl.renrovel.atrax_kt_mobile.R;

public final class NewsAdapter extends RecyclerView.Adapter {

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
        if (items != null) {
            NewsItem item = items.get(position);
            cardHolder.getTitleView().setText(item.getTitle());
            cardHolder.getSummaryView().setText(item.getSummary());
        }
    }
}
