/*
 * Shows the main screen's menu from its layout and sends a History or Settings tap to the
 * OnButtonClicked given at construction, closing itself before the callback runs.
 */
package com.melnovio.gps.kilometer.mile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.melnovio.gps.kilometer.mile.R;

/**
 * The main screen's "more" menu: History and Settings.
 */
public class DialogOptions extends Dialog {

    /**
     * Both click handlers call this without a check, so it must be non-null before a tap.
     */
    private OnButtonClicked onButtonClicked;

    public DialogOptions(@NonNull Context context, OnButtonClicked onButtonClicked) {
        super(context);
        this.onButtonClicked = onButtonClicked;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lookups below need this layout to hold the history and settings ids; findViewById
        // returns null for an id it lacks.
        setContentView(R.layout.dialog_options);
        findViewById(R.id.history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                onButtonClicked.onHistoryClicked();
            }
        });

        findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                onButtonClicked.onSettingsClicked();
            }
        });
    }

    public interface OnButtonClicked {
        void onHistoryClicked();

        void onSettingsClicked();
    }
}
