/*
 * addAll replaces the shown list, onBindViewHolder loads each item's file URI into its cell, and a
 * tap hands the tapped TCVideoFileInfo to the OnSelectListener.
 */
package com.bririlin.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bririlin.R;
import com.bririlin.ucg.module.picker.data.TCVideoFileInfo;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Grid of picture thumbnails; a tap passes the picture on.
 */
public class ChoosePicAdapter extends RecyclerView.Adapter<ChoosePicAdapter.Holder> {
    private final Context context;
    /**
     * Owned by the adapter; only addAll changes it.
     */
    private final ArrayList<TCVideoFileInfo> data = new ArrayList<>();
    private OnSelectListener listener;

    public ChoosePicAdapter(Context context) {
        this.context = context;
    }

    /**
     * Shows these files instead; the caller's list is copied, since it reuses it.
     */
    public void addAll(ArrayList<TCVideoFileInfo> list) {
        data.clear();
        data.addAll(list);
        notifyDataSetChanged();
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_choose_pic, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final Holder holder, int position) {
        // The cell loads getFileUri, not a file path.
        Glide.with(context).load(data.get(position).getFileUri()).into(holder.imageView);
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, so the item matches the row as it is then;
                // setOnSelectListener must have been called before the first tap.
                listener.onSelect(data.get(holder.getAdapterPosition()));
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        ImageView imageView;

        Holder(View itemView) {
            super(itemView);
            // The root view of the item layout must be an ImageView, because it is cast directly.
            imageView = (ImageView) itemView;
        }
    }

    public interface OnSelectListener {
        void onSelect(TCVideoFileInfo info);
    }
}
