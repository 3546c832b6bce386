/*
 * Opens ActivitySettings and checks that each control writes the "speed" preferences that
 * MainActivity later reads. open() builds a fresh settings screen, and changeLimit() enters a
 * value through the same DialogSpeedChange the main screen uses. Each test seeds preferences with
 * commit() before calling open(), so the screen starts from them.
 */
package com.melnovio.gps.kilometer.mile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.melnovio.gps.kilometer.mile.activity.ActivitySettings;
import com.melnovio.gps.kilometer.mile.activity.MainActivity;
import com.melnovio.gps.kilometer.mile.dialog.DialogSpeedChange;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends AppTestCase {

    /**
     * setup() runs create, start and resume, so the returned screen already shows the stored
     * values.
     */
    private ActivitySettings open() {
        return Robolectric.buildActivity(ActivitySettings.class).setup().get();
    }

    /**
     * Taps the limit row, types the value and confirms; range checks and toasts are those of the
     * dialog.
     */
    private void changeLimit(ActivitySettings settings, String value) {
        click(settings.findViewById(R.id.max));
        ((EditText) dialog(DialogSpeedChange.class).findViewById(R.id.limited)).setText(value);
        click(dialog(DialogSpeedChange.class).findViewById(R.id.ok));
    }

    /** Job 10: each setting is saved in the "speed" preferences and shown by the main screen. */
    @Test
    public void settingsAreSavedAndShownByTheMainScreen() {
        // 120 km/h is seeded so that the unit switch has a stored limit to show in mph.
        prefs().edit().putInt("max", 120).commit();
        ActivitySettings settings = open();
        assertEquals("km/h", text(settings.findViewById(R.id.unit)));
        assertEquals("120km/h", text(settings.findViewById(R.id.max)));
        click(settings.findViewById(R.id.unit));
        // After the switch, the stored 120 km/h shows as 80mph and "unit" is saved as false.
        assertEquals("80mph", text(settings.findViewById(R.id.max)));
        assertFalse(prefs().getBoolean("unit", true));
        changeLimit(settings, "70");
        assertEquals("70mph", text(settings.findViewById(R.id.max)));
        assertEquals(70, prefs().getInt("max", 0));
        // One tap turns each toggle from on to off; afterwards "ui", "warning" and "vibrate" all
        // read false and the background is light.
        for (int toggle : new int[]{R.id.interf, R.id.warning, R.id.vibrate}) {
            click(settings.findViewById(toggle));
            assertEquals(R.drawable.ic_off, imageRes(settings.findViewById(toggle)));
        }
        assertEquals(R.drawable.bg_light, shadowOf(settings.findViewById(R.id.root).getBackground()).getCreatedFromResId());
        assertFalse(prefs().getBoolean("ui", true) || prefs().getBoolean("warning", true) || prefs().getBoolean("vibrate", true));

        // Launched while settings is still open, the main screen shows the new limit and the light
        // theme.
        MainActivity main = launchMain().get();
        assertEquals("70mph", text(find(main, R.id.bottom_bar, R.id.speed_max)));
        assertEquals(R.drawable.btn_more_light, imageRes(find(main, R.id.toolbar, R.id.tb_more)));
        click(settings.findViewById(R.id.back));
        assertTrue(settings.isFinishing());
    }

    /** Back to km/h, the limit last saved by the dialog is the one clamped and shown. */
    @Test
    public void unitBackToKphClampsTheLimitFromTheDialog() {
        // Starts in mph; 25 mph passes the dialog's 19–80 range, yet the switch to km/h shows and
        // saves 30, not the 40 km/h that 25 mph converts to.
        prefs().edit().putBoolean("unit", false).commit();
        ActivitySettings settings = open();
        changeLimit(settings, "25");
        click(settings.findViewById(R.id.unit));
        assertEquals("30km/h", text(settings.findViewById(R.id.max)));
        assertEquals(30, prefs().getInt("max", 0));
    }
}
