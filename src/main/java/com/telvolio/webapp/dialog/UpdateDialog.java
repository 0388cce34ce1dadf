/*
 * A titleless dialog built from dialog_update with cancel and confirm buttons: the constructor
 * wires both, and showUpdate or showForceUpdate fills the texts and shows it.
 */
package com.telvolio.webapp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.kyxwax.kipqjfx.R;

public class UpdateDialog extends Dialog {

    public UpdateDialog(Context context, String title, final View.OnClickListener cancelListener, View.OnClickListener sureListener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_update);
        // Cancel always dismisses first and then calls the listener if one was given; confirm does
        // not dismiss, so what happens is left entirely to sureListener.
        findViewById(R.id.cancel).setOnClickListener(v -> {
            dismiss();
            if (cancelListener != null)
                cancelListener.onClick(v);
        });
        findViewById(R.id.sure).setOnClickListener(sureListener);
    }

    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    public void showUpdate(String title, String cancelText, String sureText, String msg) {
        setText(R.id.title, title);
        setText(R.id.cancel, cancelText);
        setText(R.id.sure, sureText);
        setText(R.id.message, msg);
        show();
    }

    //强制更新: 只有更新按钮
    public void showForceUpdate(String msg) {
        // Only the confirm button stays visible, so the update can't be declined; calling
        // showUpdate on the same dialog later does not make these views visible again.
        findViewById(R.id.title).setVisibility(View.GONE);
        findViewById(R.id.cancel).setVisibility(View.GONE);
        setText(R.id.message, msg);
        show();
    }
}
