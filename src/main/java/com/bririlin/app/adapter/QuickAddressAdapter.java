/*
 * Adapter for a strip of nearby place titles, one TextView per PoiItem. Tapping any row, including
 * one whose title is missing, passes that PoiItem to the listener. A maintainer handling a tap
 * must allow for an item without a title.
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

import java.util.List;

/**
 * A row of nearby place titles. An item without a title reads 更多 and is passed on like the rest.
 */
public class QuickAddressAdapter extends RecyclerView.Adapter<QuickAddressAdapter.Holder> {
    /**
     * The list is held as the caller passed it, not copied. It stays null until setData runs, and
     * getItemCount then reports 0 rows.
     */
    private List<PoiItem> data;
    private OnItemSelectListener listener;

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Because the reference is kept, later changes to the caller's list appear after the next
     * notify.
     */
    public void setData(List<PoiItem> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_quick_address, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        PoiItem item = data.get(position);
        holder.titleTV.setText(item.getTitle() == null ? "更多" : item.getTitle());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.chooseAddressItem(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        TextView titleTV;

        Holder(View itemView) {
            super(itemView);
            // The inflated row layout's root must itself be a TextView, or this cast throws.
            titleTV = (TextView) itemView;
        }
    }

    public interface OnItemSelectListener {
        void chooseAddressItem(PoiItem item);
    }
}
