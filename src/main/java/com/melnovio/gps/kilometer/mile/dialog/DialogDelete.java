/*
 * Shows the delete confirmation from its layout and forwards each of its two buttons to the
 * OnButtonClicked passed in, dismissing the dialog before the callback runs.
 */
package com.melnovio.gps.kilometer.mile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.melnovio.gps.kilometer.mile.R;

/**
 * Confirms deleting the trips ticked in the history.
 */
public class DialogDelete extends Dialog {

    /**
     * Both click handlers call this without a check, so it must be non-null before either button
     * is tapped.
     */
    private OnButtonClicked onButtonClicked;

    public DialogDelete(@NonNull Context context, OnButtonClicked onButtonClicked) {
        super(context);
        this.onButtonClicked = onButtonClicked;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The buttons exist only once this layout is set, so the lookups below must follow this
        // call.
        setContentView(R.layout.dialog_delete);
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first, so the dialog is already closed when the callback runs.
                dismiss();
                onButtonClicked.onCancelClicked();
            }
        });

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                onButtonClicked.onOkClicked();
            }
        });
    }

    public interface OnButtonClicked {
        void onOkClicked();

        void onCancelClicked();
    }
}
