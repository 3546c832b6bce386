/*
 * Shows the rating prompt from its layout and reports which of its two buttons was tapped through
 * the OnButtonClicked given at construction; the dialog dismisses itself before each callback.
 */
package com.melnovio.gps.kilometer.mile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.melnovio.gps.kilometer.mile.R;

/**
 * Asks for a rating when the user leaves the main screen: "later" or "rate".
 */
public class DialogRate extends Dialog {

    /**
     * Both click handlers call this without a check, so it must be non-null before a tap.
     */
    private OnButtonClicked onButtonClicked;

    public DialogRate(@NonNull Context context, OnButtonClicked onButtonClicked) {
        super(context);
        this.onButtonClicked = onButtonClicked;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rate);
        findViewById(R.id.later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before the callback leaves no dialog open if the callback opens the
                // store or leaves the screen.
                dismiss();
                onButtonClicked.laterClicked();
            }
        });

        findViewById(R.id.rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                onButtonClicked.rateClicked();
            }
        });
    }

    public interface OnButtonClicked {
        void laterClicked();

        void rateClicked();
    }
}
