/*
 * RecyclerView adapter for a grid of device pictures and videos. It tracks picks both as a flag on
 * each TCVideoFileInfo and as an ordered list. The public selectPosition and the private toggle,
 * driven by tapping an item's mark or picture, both go through pick, which checks the file type
 * and the count limit before adding. onBindViewHolder derives each item's number from its place in
 * that ordered list. data holds what is shown, while picks survives addAll, so changing the filter
 * keeps earlier choices.
 */
package com.bririlin.editer.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bririlin.R;
import com.bririlin.app.constans.MyConstants;
import com.bririlin.ucg.module.picker.data.TCVideoFileInfo;
import com.bririlin.ucg.utils.ToastUtil;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Grid of pictures and videos. Picks keep their order and show their number on the item's mark;
 * all picks are of one file type, at most MAX_PIC_COUNT less setSelectedCount.
 */
public class TCVideoEditerListAdapter extends RecyclerView.Adapter<TCVideoEditerListAdapter.Holder> {
    private final Context context;
    /**
     * Only what is currently shown. addAll swaps its contents.
     */
    private final ArrayList<TCVideoFileInfo> data = new ArrayList<>();
    /**
     * Pick order is kept here, and the number shown on each item's mark is its index plus one.
     */
    private final ArrayList<TCVideoFileInfo> picks = new ArrayList<>();
    private boolean multiplePick;
    /**
     * It is subtracted from the limit only when multiplePick is on.
     */
    private int selectedCount;
    private OnPreviewListener previewListener;

    public TCVideoEditerListAdapter(Context context) {
        this.context = context;
    }

    /**
     * false allows one pick only.
     */
    public void setMultiplePick(boolean multiplePick) {
        this.multiplePick = multiplePick;
    }

    /**
     * With a listener, tapping the picture previews and tapping the mark picks.
     */
    public void setPreviewListener(OnPreviewListener previewListener) {
        this.previewListener = previewListener;
    }

    /**
     * Pictures the note already has; they count against MAX_PIC_COUNT.
     */
    public void setSelectedCount(int selectedCount) {
        this.selectedCount = selectedCount;
    }

    /**
     * Shows these files instead. Picks stay, since filtering hands back the same objects.
     */
    public void addAll(ArrayList<TCVideoFileInfo> list) {
        data.clear();
        data.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Callers get the adapter's own list, so changes either way are shared.
     */
    public ArrayList<TCVideoFileInfo> getInOrderMultiSelected() {
        return picks;
    }

    /**
     * 0 video, 1 picture, -1 when nothing is picked.
     */
    public int getSelectedFileType() {
        // The first pick stands for all of them, since pick refuses a second type.
        return picks.isEmpty() ? -1 : picks.get(0).getFileType();
    }

    public TCVideoFileInfo getDataByPosition(int position) {
        return data.get(position);
    }

    /**
     * This only ever adds a pick. A file already picked keeps its place and number.
     */
    public void selectPosition(int position) {
        TCVideoFileInfo info = data.get(position);
        if (!info.isSelected()) {
            pick(info);
        }
    }

    /**
     * Unpicking clears both the flag and the list entry. Removing from picks moves every later
     * pick down one place.
     */
    private void toggle(int position) {
        TCVideoFileInfo info = data.get(position);
        if (info.isSelected()) {
            info.setSelected(false);
            picks.remove(info);
            // The later picks' numbers change too.
            notifyDataSetChanged();
        } else {
            pick(info);
        }
    }

    private void pick(TCVideoFileInfo info) {
        // The type check comes before the count check, so mixing types gives the type toast even
        // when the limit is reached.
        int type = getSelectedFileType();
        if (type != -1 && type != info.getFileType()) {
            ToastUtil.toastShortMessage("不能同时选择图片和视频");
            return;
        }
        // Example: if MAX_PIC_COUNT were 9 and setSelectedCount(3) had been called, max is 6, so a
        // seventh pick is refused with a toast naming 6. With multiplePick off, max is 1.
        int max = multiplePick ? MyConstants.MAX_PIC_COUNT - selectedCount : 1;
        if (picks.size() >= max) {
            ToastUtil.toastShortMessage("最多只能选" + max + "个");
            return;
        }
        // The flag and the list entry are set together. toggle relies on the flag to decide
        // whether to unpick.
        info.setSelected(true);
        picks.add(info);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_editer_file, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        TCVideoFileInfo info = data.get(position);
        Glide.with(context).load(info.getFileUri()).into(holder.imageView);
        // indexOf compares by identity, since TCVideoFileInfo does not override equals. Picks from
        // an earlier addAll still match only if the same objects come back.
        int order = picks.indexOf(info) + 1;
        holder.markTV.setText(order > 0 ? String.valueOf(order) : "");
        // Picked items show a number on the selected color. Others show an empty mark on the hint
        // color.
        holder.markTV.setBackgroundResource(order > 0 ? R.color.colorSelected : R.color.colorTextHint);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imageView;
        TextView markTV;

        Holder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_pic);
            markTV = itemView.findViewById(R.id.tv_mark);
            imageView.setOnClickListener(this);
            markTV.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Without a preview listener, tapping the picture also toggles the pick.
            if (v == imageView && previewListener != null) {
                previewListener.preview(getAdapterPosition());
            } else {
                toggle(getAdapterPosition());
            }
        }
    }

    public interface OnPreviewListener {
        void preview(int position);
    }
}
