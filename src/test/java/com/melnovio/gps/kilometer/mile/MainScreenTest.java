/*
 * Drives MainActivity through Robolectric with one test per behaviour of the speedometer screen.
 * Fixes fed through fix(lat, lng, m/s) update the speed, distance, warning, map line and stored
 * trip, while the "speed" preferences from prefs() choose the unit, limit, theme and alert
 * switches. Most tests start from launchMain() and read views back with find(parent, container id,
 * view id). A test that changes a preference then pauses and resumes the activity and expects the
 * screen to show the change. Dialogs are reached through dialog(type), and the activity's private
 * media player is read by reflection.
 */
package com.melnovio.gps.kilometer.mile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.PolyUtil;
import com.melnovio.gps.kilometer.mile.activity.ActivitySettings;
import com.melnovio.gps.kilometer.mile.activity.HistoryActivity;
import com.melnovio.gps.kilometer.mile.activity.MainActivity;
import com.melnovio.gps.kilometer.mile.dialog.DialogOptions;
import com.melnovio.gps.kilometer.mile.dialog.DialogRate;
import com.melnovio.gps.kilometer.mile.dialog.DialogSpeedChange;
import com.melnovio.gps.kilometer.mile.fragment.MapFragment;
import com.melnovio.gps.kilometer.mile.model.MapDatabase;
import com.melnovio.gps.kilometer.mile.model.MyItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

public class MainScreenTest extends AppTestCase {

    /** Job 1, and the app's start: the screen, given a fix, is written to target/main-screen.png. */
    @Test
    public void speedometerScreenInTheChosenTheme() throws Exception {
        // The controller is kept, not just the activity, so the test can drive the lifecycle again
        // later.
        ActivityController<MainActivity> controller = launchMain();
        MainActivity main = controller.get();
        // A fix at 10 m/s shows in km/h as 10 × 3.6 = 36.00.
        fix(48.1, 11.5, 10);
        // Advances the main looper by one second so that work posted with a delay has run before
        // the clock text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(text(find(main, R.id.toolbar, R.id.tb_time)).matches("\\d\\d:\\d\\d"));
        assertEquals("36.00", text(find(main, R.id.speed, R.id.speed)));
        assertEquals("km/h", text(find(main, R.id.speed, R.id.unit)));
        // With no "max" preference saved, the limit reads as 50km/h.
        assertEquals("50km/h", text(find(main, R.id.bottom_bar, R.id.speed_max)));
        assertEquals("change", text(find(main, R.id.bottom_bar, R.id.change)));
        // The dark icon set belongs to the default theme; the second half of the test sets "ui" to
        // false and expects the light set.
        assertEquals(R.drawable.btn_check_in_dark, imageRes(find(main, R.id.toolbar, R.id.tb_check_in)));
        assertEquals(R.drawable.btn_camera_dark, imageRes(find(main, R.id.toolbar, R.id.tb_camera)));
        assertEquals(R.drawable.btn_more_dark, imageRes(find(main, R.id.toolbar, R.id.tb_more)));
        View screen = main.getWindow().getDecorView();
        // The decor view's size gives the bitmap its size, and drawing the view into a Canvas over
        // that bitmap captures the whole window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must exist for the stream to open; otherwise FileNotFoundException
        // fails the test.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // commit() writes synchronously, so the value is in place before the resume reads it.
        prefs().edit().putBoolean("ui", false).commit();
        controller.pause().resume();
        assertEquals(R.drawable.btn_more_light, imageRes(find(main, R.id.toolbar, R.id.tb_more)));
        // getCreatedFromResId identifies the background by the drawable resource it was created
        // from.
        assertEquals(R.drawable.bg_light, shadowOf(main.findViewById(R.id.root).getBackground()).getCreatedFromResId());
    }

    /**
     * With GPS off at launch, an AlertDialog appears whose positive button starts the system
     * location settings screen.
     */
    @Test
    public void gpsOffOffersTheLocationSettings() {
        // The provider is disabled before launch so that the check made at start-up sees it off.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = launchMain().get();
        AlertDialog dialog = dialog(AlertDialog.class);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void firstLaunchAsksForLocationAndSetsUpOnceGranted() {
        // Built directly instead of through launchMain, so no permission is granted yet and the
        // request made on a first launch can be read back.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        // Four permissions are asked for in a single request.
        assertEquals(4, asked.length);
        grantLocation();
        // Request code 1 with an all-zero result array: 0 is PackageManager.PERMISSION_GRANTED, so
        // every permission counts as granted.
        main.onRequestPermissionsResult(1, asked, new int[asked.length]);
        // The limit text is present after the grant result, which shows the screen is set up at
        // that point.
        assertEquals("50km/h", text(find(main, R.id.bottom_bar, R.id.speed_max)));
        fix(48.1, 11.5, 10);
        assertEquals("36.00", text(find(main, R.id.speed, R.id.speed)));
    }

    /** Location granted before, storage not: the screen is set up at once and not again on the grant. */
    @Test
    public void storageGrantLeavesTheScreenAsItIs() {
        // Only location is granted before launch, so the request made at start-up names just the
        // two storage permissions.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        fix(48.1, 11.5, 10);
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked));
        grantLocation();
        main.onRequestPermissionsResult(1, asked, new int[asked.length]);
        // The speed from the earlier fix survives the grant, so the grant did not rebuild the
        // screen.
        assertEquals("36.00", text(find(main, R.id.speed, R.id.speed)));
    }

    /** Leaving: the screen's wake lock is held only in front; at destroy GPS updates stop. */
    @Test
    public void wakeLockAndGpsGoWithTheScreen() {
        ActivityController<MainActivity> controller = launchMain();
        // The latest wake lock is the one the screen took when it came to the front.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        controller.pause();
        assertFalse(lock.isHeld());
        controller.resume();
        assertTrue(lock.isHeld());
        controller.pause().stop().destroy();
        // After destroy the activity is no longer among the location listeners; it is registered
        // as its own listener.
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().contains(controller.get()));
    }

    /** Job 2: the fix's m/s in the unit of the settings; distance from the second fix on. */
    @Test
    public void speedAndDistanceInTheChosenUnit() {
        ActivityController<MainActivity> controller = launchMain();
        MainActivity main = controller.get();
        fix(48.1, 11.5, 10);
        assertEquals("36.00", text(find(main, R.id.speed, R.id.speed)));
        // A single fix gives no distance yet, so the toolbar shows 0.00km.
        assertEquals("0.00km", text(find(main, R.id.toolbar, R.id.tb_distance)));
        fix(48.11, 11.5, 20);
        assertEquals("72.00", text(find(main, R.id.speed, R.id.speed)));
        // From 48.1 to 48.11 is 0.01° of latitude, about 1.11 km, and 20 m/s shows as 72.00.
        assertEquals("1.11km", text(find(main, R.id.toolbar, R.id.tb_distance)));

        // "unit" false selects miles; the pause and resume make the screen apply it.
        prefs().edit().putBoolean("unit", false).commit();
        controller.pause().resume();
        assertEquals("mph", text(find(main, R.id.speed, R.id.unit)));
        fix(48.12, 11.5, 10);
        // 10 m/s × 2.23694 = 22.37 mph; the distance carries across the unit change, and another
        // 0.01° gives about 2.22 km, shown as 1.38mi.
        assertEquals("22.37", text(find(main, R.id.speed, R.id.speed)));
        assertEquals("1.38mi", text(find(main, R.id.toolbar, R.id.tb_distance)));
    }

    /** Job 3: sound and vibration at or over the limit while switched on; all stop below it. */
    @Test
    public void warningAtOrOverTheLimit() {
        Vibrator vibrator = (Vibrator) app.getSystemService(Activity.VIBRATOR_SERVICE);
        MainActivity main = launchMain().get();
        View warning = find(main, R.id.speed, R.id.layout_warning);
        // 14 m/s is 50.4 km/h, over the default 50 km/h limit, so the warning shows.
        fix(48.1, 11.5, 14);
        assertEquals(View.VISIBLE, warning.getVisibility());
        MediaPlayer media = ReflectionHelpers.getField(main, "media");
        assertTrue(media.isPlaying() && media.isLooping());
        // The vibration lasts 100 ms.
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        // 13 m/s is 46.8 km/h, below the limit, so the warning hides and the media field is set
        // back to null.
        fix(48.101, 11.5, 13);
        assertEquals(View.GONE, warning.getVisibility());
        assertNull(ReflectionHelpers.getField(main, "media"));
    }

    /**
     * With both alerts off the visual warning still shows at 20 m/s (72 km/h), but no player is
     * created and nothing vibrates.
     */
    @Test
    public void noSoundOrVibrationWhenSwitchedOff() {
        Vibrator vibrator = (Vibrator) app.getSystemService(Activity.VIBRATOR_SERVICE);
        prefs().edit().putBoolean("warning", false).putBoolean("vibrate", false).commit();
        MainActivity main = launchMain().get();
        fix(48.1, 11.5, 20);
        assertEquals(View.VISIBLE, find(main, R.id.speed, R.id.layout_warning).getVisibility());
        assertNull(ReflectionHelpers.getField(main, "media"));
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
    }

    /** Job 4: 30-130 km/h or 19-80 mph is saved and shown; otherwise a toast. */
    @Test
    public void changeTheLimitFromTheBottomBar() {
        ActivityController<MainActivity> controller = launchMain();
        MainActivity main = controller.get();
        View change = find(main, R.id.bottom_bar, R.id.change);
        click(change);
        DialogSpeedChange dialog = dialog(DialogSpeedChange.class);
        EditText limited = dialog.findViewById(R.id.limited);
        // The dialog opens on the current limit, 50.
        assertEquals("50", limited.getText().toString());
        // Empty input keeps the dialog open and shows the null_num toast.
        limited.setText("");
        click(dialog.findViewById(R.id.ok));
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.null_num), ShadowToast.getTextOfLatestToast());
        // 131 is one above the km/h range, so a toast shows and nothing is saved: "max" stays
        // absent.
        limited.setText("131");
        click(dialog.findViewById(R.id.ok));
        assertEquals(app.getString(R.string.limited_speed_change_kph), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("max"));
        click(change);
        limited = dialog(DialogSpeedChange.class).findViewById(R.id.limited);
        limited.setText("130");
        click(dialog(DialogSpeedChange.class).findViewById(R.id.ok));
        // 130, the upper bound, is accepted, shown and saved.
        assertEquals("130km/h", text(find(main, R.id.bottom_bar, R.id.speed_max)));
        assertEquals(130, prefs().getInt("max", 0));

        // Sets mph and resets the limit to 50 directly; the pause and resume make the screen pick
        // up both.
        prefs().edit().putBoolean("unit", false).putInt("max", 50).commit();
        controller.pause().resume();
        // 81 is above 80 mph and is refused with the mph toast; 19, the lower bound, is accepted,
        // and the last toast is still the one from 81.
        for (String value : new String[]{"81", "19"}) {
            click(change);
            ((EditText) dialog(DialogSpeedChange.class).findViewById(R.id.limited)).setText(value);
            click(dialog(DialogSpeedChange.class).findViewById(R.id.ok));
        }
        assertEquals(app.getString(R.string.limited_speed_change_mph), ShadowToast.getTextOfLatestToast());
        assertEquals("19mph", text(find(main, R.id.bottom_bar, R.id.speed_max)));
        assertEquals(19, prefs().getInt("max", 0));
    }

    /** Job 5: the map slides in with the mini speed, follows the fixes, and a second tap leaves it. */
    @Test
    public void mapButtonShowsTheLiveMap() {
        MainActivity main = launchMain().get();
        ImageView mapButton = find(main, R.id.bottom_bar, R.id.map);
        click(mapButton);
        assertEquals(View.VISIBLE, main.findViewById(R.id.map).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_mini).getVisibility());
        // While the map is shown, the button carries the speed-test icon.
        assertEquals(R.drawable.btn_speed_test_dark, imageRes(mapButton));
        fix(48.1, 11.5, 10);
        fix(48.11, 11.5, 10);
        // The mini speed joins the number and the unit in one text.
        assertEquals("36.00km/h", text(main.findViewById(R.id.mini_speed)));
        GoogleMap map = mapOf(mapFragment(main));
        // The first polyline holds the fixes in the order they arrived.
        assertEquals(Arrays.asList(new LatLng(48.1, 11.5), new LatLng(48.11, 11.5)), map.getPolylines().get(0).getPoints());
        // The camera follows the latest fix.
        assertEquals(new LatLng(48.11, 11.5), map.getCamera().target);
        // A second tap hides the map and restores the map icon.
        click(mapButton);
        assertEquals(View.GONE, main.findViewById(R.id.map).getVisibility());
        assertEquals(R.drawable.btn_map_dark, imageRes(mapButton));
    }

    /** Job 6: check-in stores the trip in MapDatabase. */
    @Test
    public void checkInStoresTheTrip() {
        MainActivity main = launchMain().get();
        fix(48.1, 11.5, 10);
        fix(48.11, 11.5, 20);
        click(find(main, R.id.toolbar, R.id.tb_check_in));
        // The trip is read back through a new MapDatabase instance, not through the activity.
        MapDatabase database = new MapDatabase(app);
        List<MyItem> trips = database.getAllHistory();
        assertEquals(1, trips.size());
        MyItem trip = database.getHistory(trips.get(0).getId());
        // The time is stored as a start-to-end range of the form h:mm - h:mm.
        assertTrue(trip.getTimeTravel().matches("\\d+:\\d+ - \\d+:\\d+"));
        // The distance is stored without a unit; the average speed of 54.00 is the mean of the two
        // fix speeds, (36 + 72) / 2.
        assertEquals("1.11", trip.getDistance());
        assertEquals("72.00", trip.getMaxSpeed());
        assertEquals("54.00", trip.getAvgSpeed());
        // The route is stored as the encoded polyline of the fixes.
        assertEquals(PolyUtil.encode(Arrays.asList(new LatLng(48.1, 11.5), new LatLng(48.11, 11.5))), trip.getPolyLine());
        // No photo was taken, so the photo list is an empty JSON array.
        assertEquals("[]", trip.getListPic());
    }

    /** Job 7: the camera's photo becomes a bubble marker at the last fix and is stored with the trip. */
    @Test
    public void photoGoesOnTheMapAndIntoTheTrip() throws Exception {
        // Registers an activity for ACTION_IMAGE_CAPTURE so that the capture intent resolves in
        // Robolectric's package manager.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ActivityController<MainActivity> controller = launchMain();
        MainActivity main = controller.get();
        fix(48.1, 11.5, 10);
        click(find(main, R.id.toolbar, R.id.tb_camera));
        // The capture intent the app started for a result; its EXTRA_OUTPUT is the photo URI
        // checked further down.
        Intent shot = shadowOf(main).getNextStartedActivityForResult().intent;
        // A picture is placed at the path the app saved under current_photo before the result
        // comes back.
        photo(new File(prefs().getString("current_photo", null)));
        // The result carries null data, so the photo can only come from the output location set
        // beforehand.
        shadowOf(main).receiveResult(shot, Activity.RESULT_OK, null);
        GoogleMap map = mapOf(mapFragment(main));
        // The marker is not yet present when receiveResult returns, so the test waits until the
        // map has one.
        waitFor(() -> !map.getMarkers().isEmpty());
        Marker marker = map.getMarkers().get(0);
        assertEquals(new LatLng(48.1, 11.5), marker.getPosition());
        // The bubble icon is 220 by 240 pixels.
        assertEquals(220, marker.getIcon().getBitmap().getWidth());
        assertEquals(240, marker.getIcon().getBitmap().getHeight());

        click(find(main, R.id.toolbar, R.id.tb_check_in));
        String photos = new MapDatabase(app).getAllHistory().get(0).getListPic();
        String uri = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString();
        // The photo list is JSON holding the URI and the coordinates as strings.
        assertEquals("[{\"strUri\":\"" + uri + "\",\"photoLat\":\"48.1\",\"photoLng\":\"11.5\"}]", photos);

        // The app is reclaimed while the camera is open: the result goes to a new screen.
        click(find(main, R.id.toolbar, R.id.tb_camera));
        shot = shadowOf(main).getNextStartedActivityForResult().intent;
        // recreate() leaves the controller holding a new MainActivity; the result is delivered
        // there, and the next fix must still reach the new screen's speed view.
        shadowOf(controller.recreate().get()).receiveResult(shot, Activity.RESULT_OK, null);
        fix(48.11, 11.5, 10);
        assertEquals("36.00", text(find(controller.get(), R.id.speed, R.id.speed)));
    }

    /** Job 8: "more" offers History and Settings. */
    @Test
    public void moreOpensHistoryAndSettings() {
        MainActivity main = launchMain().get();
        View more = find(main, R.id.toolbar, R.id.tb_more);
        click(more);
        click(dialog(DialogOptions.class).findViewById(R.id.history));
        assertEquals(HistoryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        click(more);
        click(dialog(DialogOptions.class).findViewById(R.id.settings));
        assertEquals(ActivitySettings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 9: back asks for a rating; "rate" opens the store page, "later" leaves. */
    @Test
    public void backAsksForARating() {
        MainActivity main = launchMain().get();
        main.onBackPressed();
        click(dialog(DialogRate.class).findViewById(R.id.rate));
        // "rate" opens the Play Store details page for this package.
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                shadowOf(main).getNextStartedActivity().getDataString());
        main.onBackPressed();
        click(dialog(DialogRate.class).findViewById(R.id.later));
        // "later" finishes the activity.
        assertTrue(main.isFinishing());
    }

    /** Job 15: the ad stand-in serves no ad, so the banner area hides. */
    @Test
    public void adBannerAreaHides() {
        assertEquals(View.GONE, launchMain().get().findViewById(R.id.layout_ads).getVisibility());
    }

    /**
     * The fragment is looked up under its class name as the tag, so the activity has to add it
     * under that tag for the cast to yield a map fragment.
     */
    private static MapFragment mapFragment(MainActivity main) {
        return (MapFragment) main.getSupportFragmentManager().findFragmentByTag(MapFragment.class.getName());
    }
}
