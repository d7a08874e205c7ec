/*
 * Shows a bottom-sheet dialog with cancel and delete for one image. Before showing it, the caller
 * sets the image position and list size with setPosition and sets a listener. Delete passes the
 * position to the listener only when the size is above 2; otherwise it shows a toast. Every button
 * press dismisses the sheet.
 */
package com.bririlin.app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.bririlin.R;
import com.bririlin.ucg.utils.ToastUtil;

public class ControlImageDialog extends BottomSheetDialogFragment implements View.OnClickListener {
    private OnImageOperationListener imageOperationListener;
    private TextView mCancelTV;
    private TextView mDeleteTV;
    /**
     * Both values are read only when delete is pressed; if setPosition was never called they are
     * 0, so delete is refused.
     */
    private int position;
    private int totalSize;

    public void setPosition(int position, int totalSize) {
        this.position = position;
        this.totalSize = totalSize;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run before the dialog is created, so the custom bottom-sheet theme is
        // applied in onCreate.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate( R.layout.aaa_dialog_control_image, container);
        initView(v);
        return v;
    }

    private void initView(View view) {
        mCancelTV = view.findViewById(R.id.tv_cancel);
        mDeleteTV = view.findViewById(R.id.tv_delete);
        mCancelTV.setOnClickListener(this);
        mDeleteTV.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_cancel) {
            dismiss();
        } else if (v.getId() == R.id.tv_delete) {
            if (imageOperationListener != null) {
                // Sizes of 2 or less are refused: setPosition(0, 2) only shows the toast, while
                // setPosition(0, 3) passes 0 to deleteImage.
                if (totalSize <= 2) {
                    ToastUtil.toastShortMessage("至少要有一张图片哦");
                    dismiss();
                    return;
                }
                imageOperationListener.deleteImage(position);
            }
            dismiss();
        }
    }

    public void setImageOperationListener(OnImageOperationListener imageOperationListener) {
        this.imageOperationListener = imageOperationListener;
    }

    /**
     * Receives the position given to setPosition once delete passes the size check.
     */
    public interface OnImageOperationListener {
        void deleteImage(int position);
    }

}
