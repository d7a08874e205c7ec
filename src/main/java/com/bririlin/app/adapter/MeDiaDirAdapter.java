/*
 * setData swaps in the list and redraws, and onBindViewHolder fills cover, name and count from
 * each MediaDirBean. A tap reports only the row's position to OnChooseDirListener, so the listener
 * looks the directory up in its own list.
 */
package com.bririlin.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bririlin.R;
import com.bririlin.app.MediaDirBean;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Directory list of the pickers: cover, name and count; a tap passes the row's position on.
 */
public class MeDiaDirAdapter extends RecyclerView.Adapter<MeDiaDirAdapter.Holder> {
    /**
     * Null until setData is called; getItemCount reports 0 meanwhile.
     */
    private ArrayList<MediaDirBean> data;
    private OnChooseDirListener listener;

    public void setData(ArrayList<MediaDirBean> data) {
        // Keeps the caller's list itself, not a copy.
        this.data = data;
        notifyDataSetChanged();
    }

    public void setChooseDirListener(OnChooseDirListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media_dir, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final Holder holder, int position) {
        MediaDirBean bean = data.get(position);
        // The cover is fileUri loaded through Glide.
        Glide.with(holder.itemView.getContext()).load(bean.getFileUri()).into(holder.coverIV);
        holder.nameTV.setText(bean.getDirName());
        holder.countTV.setText(String.valueOf(bean.getCount()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time. setChooseDirListener must have been called
                // first, because the listener is not checked for null.
                listener.chooseDir(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        ImageView coverIV;
        TextView nameTV;
        TextView countTV;

        Holder(View itemView) {
            super(itemView);
            coverIV = itemView.findViewById(R.id.iv_cover);
            nameTV = itemView.findViewById(R.id.tv_name);
            countTV = itemView.findViewById(R.id.tv_count);
        }
    }

    /**
     * Receives the index into the list given to setData.
     */
    public interface OnChooseDirListener {
        void chooseDir(int position);
    }
}
