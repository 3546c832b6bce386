/*
 * Dialog for editing the speed limit. It prefills its field with the "max" value from the "speed"
 * preferences, or 50 when none is stored, and hands the entered text back through OnButtonClicked
 * without saving it itself.
 */
package com.melnovio.gps.kilometer.mile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.melnovio.gps.kilometer.mile.R;

public class DialogSpeedChange extends Dialog {

    private EditText limited;
    private OnButtonClicked onButtonClicked;

    public DialogSpeedChange(@NonNull Context context, OnButtonClicked onButtonClicked) {
        super(context);
        this.onButtonClicked = onButtonClicked;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_change_limited);
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("speed", Context.MODE_PRIVATE);
        int max = sharedPreferences.getInt("max", 50);
        limited = findViewById(R.id.limited);
        limited.setText(max + "");
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons dismiss the dialog before calling back.
                dismiss();
                onButtonClicked.cancelClicked();
            }
        });

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty field is refused, with a toast. Any other text, whether numeric or
                // not, is passed on exactly as typed.
                if (!limited.getText().toString().equals("")) {
                    dismiss();
                    onButtonClicked.okClicked(limited.getText().toString());
                } else {
                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.null_num), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Implemented by the caller; okClicked receives the raw field text.
     */
    public interface OnButtonClicked {
        void okClicked(String speedLimited);

        void cancelClicked();
    }
}
