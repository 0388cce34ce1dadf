/*
 * A titleless dialog built from dialog_message: the constructor fills the message and wires the
 * one button, and showMessage then overwrites the title, message, site, sign and button texts and
 * shows it.
 */
package com.telvolio.webapp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.kyxwax.kipqjfx.R;

public class MessageDialog extends Dialog {

    public MessageDialog(Context context, String msg, View.OnClickListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message);
        setText(R.id.message, msg);
        // The listener alone decides what a click does; the dialog never dismisses itself here.
        findViewById(R.id.button).setOnClickListener(listener);
    }

    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    public void showMessage(String title, String msg, String site, String sign, String buttonText) {
        setText(R.id.title, title);
        setText(R.id.message, msg);
        setText(R.id.site, site);
        setText(R.id.sign, sign);
        setText(R.id.button, buttonText);
        show();
    }
}
