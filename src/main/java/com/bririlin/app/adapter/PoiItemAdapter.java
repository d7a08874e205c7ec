/*
 * Adapter for a paged list of searched places, one row per PoiItem showing its title and address.
 * addList fills the adapter's own list, page by page, and each row's click listener hands that
 * row's PoiItem to the registered listener. A maintainer can register the listener before or after
 * data arrives, because the listener is read when the row is tapped, not when it is bound.
 */
package com.bririlin.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.services.core.PoiItem;
import com.bririlin.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Places found by the search, one row each with title and address; a tap chooses the place.
 */
public class PoiItemAdapter extends RecyclerView.Adapter<PoiItemAdapter.Holder> {
    /**
     * The adapter's own list. addList copies the given items into it, so the caller's list can be
     * reused for the next page.
     */
    private final List<PoiItem> data = new ArrayList<>();
    private OnChoosePoiItemListener listener;

    public void setChoosePoiItemListener(OnChoosePoiItemListener listener) {
        this.listener = listener;
    }

    /**
     * Page 1 replaces the list, later pages append.
     */
    public void addList(int page, List<PoiItem> list) {
        // Example: page 1 with 10 items gives 10 rows. Page 2 with 10 more gives 20 rows. A second
        // page 1 starts over at 10.
        if (page == 1) {
            data.clear();
        }
        data.addAll(list);
        // The whole list is rebound, since a clear and an append can both happen in one call.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_poi, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        PoiItem item = data.get(position);
        holder.titleTV.setText(item.getTitle());
        holder.snippetTV.setText(item.getSnippet());
        // The anonymous listener captures this bind's item, and rebinding a recycled row replaces
        // the listener.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before a listener is set do nothing.
                if (listener != null) {
                    listener.choosePoiItem(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        TextView titleTV;
        TextView snippetTV;

        Holder(View itemView) {
            super(itemView);
            titleTV = itemView.findViewById(R.id.tv_title);
            snippetTV = itemView.findViewById(R.id.tv_snippet);
        }
    }

    public interface OnChoosePoiItemListener {
        void choosePoiItem(PoiItem poiItem);
    }
}
