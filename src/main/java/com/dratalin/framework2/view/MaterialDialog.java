/*
 * Wraps an AlertDialog.Builder. The setters fill the builder and keep the two click listeners, and
 * show() builds the dialog and then sets those listeners on its buttons, so the setters must run
 * before show() to have any effect.
 */
package com.dratalin.framework2.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * A title, a message and two buttons. A button's listener replaces the default one, so it must
 * dismiss the dialog itself.
 */
public class MaterialDialog {
    private final AlertDialog.Builder builder;
    private AlertDialog dialog;
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;

    public MaterialDialog(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public void setTitle(String title) {
        builder.setTitle(title);
    }

    public void setMessage(String message) {
        builder.setMessage(message);
    }

    /**
     * The builder gets a null listener, which still makes the button appear; the real listener is
     * kept here and attached in show(), because the buttons exist only once the dialog is shown.
     */
    public void setPositiveButton(String text, View.OnClickListener listener) {
        builder.setPositiveButton(text, null);
        positiveListener = listener;
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        builder.setNegativeButton(text, null);
        negativeListener = listener;
    }

    public void show() {
        dialog = builder.show();
        if (positiveListener != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(positiveListener);
        }
        if (negativeListener != null) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(negativeListener);
        }
    }

    /**
     * Before show() no dialog exists, so this does nothing.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
