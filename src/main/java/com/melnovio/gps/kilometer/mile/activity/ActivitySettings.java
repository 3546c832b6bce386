/*
 * Shows and edits the app settings kept in the private "speed" SharedPreferences: speed unit,
 * maximum speed, theme, warning and vibrate. onCreate reads every key once into fields and sets
 * each icon and text to match. In onClick, each tap flips a field, writes its negation through the
 * shared editor, commits, and updates the matching icon or text. The maximum speed is kept inside
 * the range for the current unit: switching units clamps the stored value, and the dialog in
 * changeLimitedSpeed rejects out-of-range entries. setupUI recolours the screen whenever the theme
 * flag changes.
 */
package com.melnovio.gps.kilometer.mile.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnovio.gps.kilometer.mile.R;
import com.melnovio.gps.kilometer.mile.dialog.DialogSpeedChange;

public class ActivitySettings extends AppCompatActivity implements View.OnClickListener {
    private TextView mUnit, mMaxSpeed;
    private ImageView mUI, mWarning, mVibrate, mBack;
    /**
     * Cached copies of the "ui", "unit", "warning" and "vibrate" preferences. onClick tests them
     * to pick the toggle direction, so each branch must set the field to match what it committed.
     */
    private boolean theme, unit, warning, vibrate;
    private SharedPreferences preferences;
    /**
     * One editor is made in onCreate and reused by every write; each change is followed by commit
     * so it is saved at once.
     */
    private SharedPreferences.Editor editor;
    /**
     * Suffix joined to the speed number, either "km/h" or "mph"; it must be set before mMaxSpeed's
     * text is built.
     */
    private String strUnit;
    /**
     * Maximum speed as stored under "max", in the current unit; the default is 50.
     */
    private int maxSpeed;
    private RelativeLayout root;
    private TextView line1, line2, line3, line4, line5, settings;
    private LinearLayout ln;
    private Animation animation;
    private final static String TAG = ActivitySettings.class.getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_setting);
        // HistoryActivity reads this same "speed" file, so the key names used here must match
        // there.
        preferences = getSharedPreferences("speed", Context.MODE_PRIVATE);
        editor = preferences.edit();
        root = findViewById(R.id.root);
        ln = findViewById(R.id.ln);
        line1 = findViewById(R.id.line_1);
        line2 = findViewById(R.id.line_2);
        line3 = findViewById(R.id.line_3);
        line4 = findViewById(R.id.line_4);
        line5 = findViewById(R.id.line_5);
        settings = findViewById(R.id.settings);
        mUnit = findViewById(R.id.unit);
        mMaxSpeed = findViewById(R.id.max);
        mUI = findViewById(R.id.interf);
        mWarning = findViewById(R.id.warning);
        mVibrate = findViewById(R.id.vibrate);
        mBack = findViewById(R.id.back);
        mUnit.setOnClickListener(this);
        mMaxSpeed.setOnClickListener(this);
        mUI.setOnClickListener(this);
        mWarning.setOnClickListener(this);
        mVibrate.setOnClickListener(this);
        mBack.setOnClickListener(this);
        animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        // Every flag defaults to true when absent, so a first run shows the true theme, km/h, and
        // both warning and vibrate on.
        theme = preferences.getBoolean("ui", true);
        if (theme) {
            mUI.setImageResource(R.drawable.ic_on);
        } else
            mUI.setImageResource(R.drawable.ic_off);
        // setupUI reads the theme field, so theme has to be loaded before this call.
        setupUI();
        unit = preferences.getBoolean("unit", true);
        warning = preferences.getBoolean("warning", true);
        vibrate = preferences.getBoolean("vibrate", true);
        if (unit) {
            strUnit = "km/h";
            mUnit.setText(strUnit);
        } else {
            strUnit = "mph";
            mUnit.setText(strUnit);
        }
        if (warning) {
            mWarning.setImageResource(R.drawable.ic_on);
        } else
            mWarning.setImageResource(R.drawable.ic_off);
        if (vibrate) {
            mVibrate.setImageResource(R.drawable.ic_on);
        } else
            mVibrate.setImageResource(R.drawable.ic_off);
        // Read after strUnit is set, because the label joins number and suffix, e.g. 50 and "km/h"
        // give "50km/h".
        maxSpeed = preferences.getInt("max", 50);
        Log.d(TAG, "onCreate: " + maxSpeed);
        mMaxSpeed.setText(maxSpeed + strUnit);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.unit:
                // Switching from km/h to mph: the stored limit is re-read and clamped into 19..80
                // without conversion, so 100 becomes 80 and 50 stays 50, shown as "50mph".
                if (unit) {
                    mUnit.startAnimation(animation);
                    editor.putBoolean("unit", !unit);
                    mUnit.setText(R.string.mph);
                    strUnit = "mph";
                    maxSpeed = preferences.getInt("max", 50);
                    if (maxSpeed > 80) {
                        maxSpeed = 80;
                        editor.putInt("max", 80);
                    }
                    if (maxSpeed < 19) {
                        maxSpeed = 19;
                        editor.putInt("max", 19);
                    }
                    mMaxSpeed.setText(maxSpeed + strUnit);
                    // The unit flag and any clamped limit go out in one commit. The unit field is
                    // flipped only afterwards, because the put above writes !unit.
                    editor.commit();
                    unit = false;
                } else {
                    // Switching from mph to km/h. The limit is clamped into 30..80 with no
                    // conversion, so 19 becomes 30. It is re-read first, as above.
                    maxSpeed = preferences.getInt("max", 50);
                    if (maxSpeed > 80) {
                        maxSpeed = 80;
                        editor.putInt("max", 80);
                    }
                    if (maxSpeed < 30) {
                        maxSpeed = 30;
                        editor.putInt("max", 30);
                    }
                    mUnit.startAnimation(animation);
                    mUnit.setText(R.string.kph);
                    editor.putBoolean("unit", !unit);
                    strUnit = "km/h";
                    mMaxSpeed.setText(maxSpeed + strUnit);
                    editor.commit();
                    unit = true;
                }
                break;
            // Opens the limit dialog; the typed value is range-checked there, not here.
            case R.id.max:
                changeLimitedSpeed();
                break;
            case R.id.interf:
                // Theme toggle: set the icon for the new state, save the negated flag, update the
                // field, then let setupUI repaint from it.
                if (theme) {
                    mUI.setImageResource(R.drawable.ic_off);
                    editor.putBoolean("ui", !theme);
                    editor.commit();
                    theme = false;
                    setupUI();
                } else {
                    mUI.setImageResource(R.drawable.ic_on);
                    editor.putBoolean("ui", !theme);
                    editor.commit();
                    theme = true;
                    setupUI();
                }
                break;
            case R.id.warning:
                // Warning and vibrate toggle the same way: icon first, then the negated value
                // saved and committed, then the field updated.
                if (warning) {
                    mWarning.setImageResource(R.drawable.ic_off);
                    editor.putBoolean("warning", !warning);
                    editor.commit();
                    warning = false;
                } else {
                    mWarning.setImageResource(R.drawable.ic_on);
                    editor.putBoolean("warning", !warning);
                    editor.commit();
                    warning = true;
                }
                break;
            case R.id.vibrate:
                if (vibrate) {
                    mVibrate.setImageResource(R.drawable.ic_off);
                    editor.putBoolean("vibrate", !vibrate);
                    editor.commit();
                    vibrate = false;
                } else {
                    mVibrate.setImageResource(R.drawable.ic_on);
                    editor.putBoolean("vibrate", !vibrate);
                    editor.commit();
                    vibrate = true;
                }
                break;
            // Nothing is saved here, since every change was already committed when it was made.
            case R.id.back:
                finish();
                break;
        }
    }

    /**
     * Shows a DialogSpeedChange. On OK, the typed value is accepted only inside the range for the
     * stored unit, 30..130 for km/h or 19..80 for mph; a value outside it only shows a toast and
     * leaves "max" unchanged.
     */
    private void changeLimitedSpeed() {
        DialogSpeedChange speedChange = new DialogSpeedChange(this, new DialogSpeedChange.OnButtonClicked() {
            @Override
            public void okClicked(String s) {
                // The unit comes from preferences rather than the field; the two stay equal
                // because each unit toggle commits before returning.
                if (preferences.getBoolean("unit", true)) {
                    int value = Integer.parseInt(s);
                    if (value < 30 || value > 130) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.limited_speed_change_kph), Toast.LENGTH_SHORT).show();
                    } else {
                        // The label reuses the typed string, so "60" in km/h is shown as "60km/h"
                        // and saved as 60.
                        mMaxSpeed.setText(s + strUnit);
                        editor.putInt("max", Integer.parseInt(s));
                        editor.commit();
                    }
                } else {
                    int value = Integer.parseInt(s);
                    if (value < 19 || value > 80) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.limited_speed_change_mph), Toast.LENGTH_SHORT).show();
                    } else {
                        mMaxSpeed.setText(s + strUnit);
                        editor.putInt("max", Integer.parseInt(s));
                        editor.commit();
                    }
                }
            }

            @Override
            public void cancelClicked() {

            }
        });
        // Window setup is done before show so the dialog draws without a title bar or an opaque
        // default background.
        speedChange.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        speedChange.requestWindowFeature(Window.FEATURE_NO_TITLE);
        speedChange.show();
    }

    /**
     * Recolours the header, the five label lines, both value texts, the back button and both
     * backgrounds from the theme field. True uses the bg_dark root, the background_light panel and
     * the dark back button; false uses the opposite set.
     */
    private void setupUI() {
        if (theme) {
            settings.setTextColor(getResources().getColor(R.color.colorWhite));
            line1.setTextColor(getResources().getColor(R.color.text_light));
            line2.setTextColor(getResources().getColor(R.color.text_light));
            line3.setTextColor(getResources().getColor(R.color.text_light));
            line4.setTextColor(getResources().getColor(R.color.text_light));
            line5.setTextColor(getResources().getColor(R.color.text_light));
            mUnit.setTextColor(getResources().getColor(R.color.text_light));
            mMaxSpeed.setTextColor(getResources().getColor(R.color.text_light));
            mBack.setImageResource(R.drawable.btn_back_dark);
            root.setBackgroundResource(R.drawable.bg_dark);
            ln.setBackgroundResource(R.drawable.background_light);
        } else {
            settings.setTextColor(getResources().getColor(R.color.text_light));
            line1.setTextColor(getResources().getColor(R.color.colorWhite));
            line2.setTextColor(getResources().getColor(R.color.colorWhite));
            line3.setTextColor(getResources().getColor(R.color.colorWhite));
            line4.setTextColor(getResources().getColor(R.color.colorWhite));
            line5.setTextColor(getResources().getColor(R.color.colorWhite));
            mUnit.setTextColor(getResources().getColor(R.color.colorWhite));
            mMaxSpeed.setTextColor(getResources().getColor(R.color.colorWhite));
            mBack.setImageResource(R.drawable.btn_back_light);
            root.setBackgroundResource(R.drawable.bg_light);
            ln.setBackgroundResource(R.drawable.background_dark);
        }
    }
}
