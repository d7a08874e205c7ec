/*
 * setData and setNoteType decide what the grid shows. onBindViewHolder asks isAddSlot whether a
 * cell is the add marker or an image loaded from the string in data. A tap goes to openChoosePic
 * for the add slot and to clickPosition for any other cell, and both use the same isAddSlot test
 * at tap time.
 */
package com.bririlin.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bririlin.R;

import java.util.ArrayList;

/**
 * The note's picture grid. In Picture mode a trailing empty entry is the add slot; in ShortVideo
 * mode the entries are the cover and there is no add slot.
 */
public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.Holder> {
    private final Context context;
    /**
     * Null until setData is called; getItemCount returns 0 meanwhile.
     */
    private ArrayList<String> data;
    /**
     * Only the exact value ShortVideo turns the add slot off; null behaves like Picture.
     */
    private String noteType;
    private OnChooseListener onChooseListener;

    public MediaAdapter(Context context) {
        this.context = context;
    }

    public void setOnChooseListener(OnChooseListener listener) {
        this.onChooseListener = listener;
    }

    /**
     * Takes effect at the next bind, since it does not notify.
     */
    public void setNoteType(String noteType) {
        this.noteType = noteType;
    }

    /**
     * Keeps the list itself, so the caller's later changes show after a notify.
     */
    public void setData(ArrayList<String> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Only the last entry can be the add slot, and only when its text is null or empty. For
     * example, in Picture mode [a, b, ""] makes position 2 the add slot while [a, b] has none; in
     * ShortVideo mode no position ever is.
     */
    private boolean isAddSlot(int position) {
        return !"ShortVideo".equals(noteType) && position == data.size() - 1
                && TextUtils.isEmpty(data.get(position));
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_note_media, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        boolean add = isAddSlot(position);
        holder.addView.setVisibility(add ? View.VISIBLE : View.GONE);
        if (add) {
            // Clearing keeps a recycled cell from still showing the image it had before.
            Glide.with(holder.imageView).clear(holder.imageView);
        } else {
            Glide.with(holder.imageView).load(data.get(position)).into(holder.imageView);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, since drags reorder the cells.
                int pos = holder.getAdapterPosition();
                // Taps are ignored when no listener is set or when the row is gone, which
                // getAdapterPosition reports as NO_POSITION.
                if (onChooseListener == null || pos == RecyclerView.NO_POSITION) {
                    return;
                }
                if (isAddSlot(pos)) {
                    onChooseListener.openChoosePic();
                } else {
                    onChooseListener.clickPosition(pos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        ImageView imageView;
        View addView;

        Holder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_pic);
            addView = itemView.findViewById(R.id.tv_add);
        }
    }

    public interface OnChooseListener {
        void openChoosePic();

        void clickPosition(int position);
    }
}
