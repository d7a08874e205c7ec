/*
 * Wrapper around a title-less Dialog with a message TextView. createLoadingDialog must run first,
 * because every other method uses the dialog and text view it creates.
 */
package com.bririlin.beauty.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.bririlin.R;

/**
 * A small loading dialog: a spinner and a message.
 */
public class ProgressDialog {
    private Dialog dialog;
    private TextView msgTV;

    public void createLoadingDialog(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
        msgTV = view.findViewById(R.id.tv_loading_msg);
        dialog = new Dialog(context);
        // Android requires window features to be requested before setContentView, so these two
        // calls must stay in this order.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
    }

    public void setMsg(String msg) {
        msgTV.setText(msg);
    }

    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    public void show() {
        dialog.show();
    }

    /**
     * A dismiss when nothing is showing does nothing, so repeated calls are harmless.
     */
    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
