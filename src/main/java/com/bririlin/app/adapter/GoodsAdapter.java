/*
 * data holds the result pages on screen, and selectedGoodsList holds the chosen products, which
 * callers can set or read back. onBindViewHolder marks each selected row and, on a tap, toggles
 * that product and rebinds only its row.
 */
package com.bririlin.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bririlin.R;
import com.bririlin.app.model.GoodsProduct;

import java.util.ArrayList;
import java.util.List;

/**
 * Goods search results; a tap selects or unselects a product. The selection is kept in tap order
 * and compared by productId.
 */
public class GoodsAdapter extends RecyclerView.Adapter<GoodsAdapter.Holder> {
    private final List<GoodsProduct> data = new ArrayList<>();
    /**
     * Never null, since setSelectedGoodsList turns null into an empty list.
     */
    private ArrayList<GoodsProduct> selectedGoodsList = new ArrayList<>();

    /**
     * Page 0 replaces the list, later pages append.
     */
    public void addData(int pageIndex, List<GoodsProduct> list) {
        if (pageIndex == 0) {
            data.clear();
        }
        data.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Takes the list handed in as the selection; null means nothing selected.
     */
    public void setSelectedGoodsList(ArrayList<GoodsProduct> list) {
        // Not copied: getSelectedGoodsList returns this same object, and taps change it in place.
        selectedGoodsList = list == null ? new ArrayList<GoodsProduct>() : list;
        notifyDataSetChanged();
    }

    public ArrayList<GoodsProduct> getSelectedGoodsList() {
        return selectedGoodsList;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_goods, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        GoodsProduct product = data.get(position);
        holder.nameTV.setText(product.getProductName());
        holder.priceTV.setText(product.getProductMarkdown());
        // An unselected row hides the mark with INVISIBLE, so the mark keeps its layout space.
        holder.selectedTV.setVisibility(selectedGoodsList.contains(product) ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // remove returns false when the product was absent, which then adds it; for
                // example, tapping A, B, A leaves [B].
                if (!selectedGoodsList.remove(product)) {
                    selectedGoodsList.add(product);
                }
                // Only the tapped row is rebound.
                notifyItemChanged(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        TextView nameTV;
        TextView priceTV;
        TextView selectedTV;

        Holder(View itemView) {
            super(itemView);
            nameTV = itemView.findViewById(R.id.tv_name);
            priceTV = itemView.findViewById(R.id.tv_price);
            selectedTV = itemView.findViewById(R.id.tv_selected);
        }
    }
}
