/*
 * Shows a full-screen GPS speedometer with a toolbar clock, a running trip distance, a speed-limit
 * warning and a map panel held by MapFragment. onCreate keeps the screen awake, asks for
 * permissions, loads the ad banner and calls init, which registers for GPS updates and builds the
 * views only once location is granted. Each non-null fix goes through onLocationChanged, which
 * hands the speed to updateSpeed, adds the distance from the previous fix and appends the point to
 * the route. The check-in button passes a summary of the trip and the encoded route to the map
 * fragment through ICheckIn, and camera photos reach the same listener as marker pictures. Unit,
 * limit, warning, vibration and theme settings come from the "speed" SharedPreferences and are
 * read again when the screen resumes.
 */
package com.melnovio.gps.kilometer.mile.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.melnovio.gps.kilometer.mile.R;
import com.melnovio.gps.kilometer.mile.dialog.DialogOptions;
import com.melnovio.gps.kilometer.mile.dialog.DialogRate;
import com.melnovio.gps.kilometer.mile.dialog.DialogSpeedChange;
import com.melnovio.gps.kilometer.mile.fragment.MapFragment;
import com.melnovio.gps.kilometer.mile.model.CLocation;
import com.melnovio.gps.kilometer.mile.model.IBaseGpsListener;
import com.melnovio.gps.kilometer.mile.model.ICheckIn;
import com.melnovio.gps.kilometer.mile.util.Ads;
import com.melnovio.gps.kilometer.mile.util.Utils;
import com.zer.android.newsdk.ZAndroidSDK;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements IBaseGpsListener, View.OnClickListener {
	private static final String TAG = "MainActivity";
	/**
	 * Request code used by checkPermission and matched in onRequestPermissionsResult.
	 */
	private static final int REQUEST_PERMISSION = 1;
	/**
	 * Result code for the camera path that uses FileProvider; the camera path for older devices
	 * uses 123 instead.
	 */
	private static final int REQUEST_CAMERA = 2;
	/**
	 * This value and the next one are the minimum distance and the minimum interval passed to
	 * requestLocationUpdates in init.
	 */
	private static final long MINIMUM_DISTANCE_CHANGE_FOR_UPDATE = 1; // in Meters
	private static final long MINIMUM_TIME_BETWEEN_UPDATE = 3000; // in Milliseconds
	private View mToolBar, mBottom;
	private PowerManager.WakeLock mWakeLock;
	private TextView mTime, mDistance, mMaxSpeed, mChangeLimited, mMiniSpeed;
	private ImageView mCheckin, mCamera, mMenu, mMiniClock, mMap;
	private Animation slideDown;
	private Animation slideUp;
	private Animation fadeIn;
	private Animation fadeOut;
	private Animation flicker;
	private FrameLayout frame;
	private FrameLayout frameBottom;
	private FrameLayout frameSpeed;
	private FrameLayout frameMap;
	private LinearLayout layoutMini, layoutWarning;
	private RelativeLayout root;
	private RelativeLayout layoutSpeed;
	/**
	 * True while the map panel is shown. It decides whether updateSpeed writes to the small speed
	 * label or to the large speed text.
	 */
	private boolean isMapView = false;
	private View mSpeedView;
	private TextView mSpeed, mUnits, txtWarning;
	/**
	 * True means km/h. It is read from "unit" (default true) in init and onResume, and updateSpeed
	 * hands it to CLocation.
	 */
	private boolean unit;
	private String strUnit;
	private ImageView imgWarning;
	private LocationManager manager;
	private ICheckIn listener;
	/**
	 * Highest speed passed to updateSpeed since the screen was created. It only ever rises, and
	 * saveData never resets it.
	 */
	private float maxSpeed = 0;
	private SharedPreferences preferences;
	/**
	 * Every speed value given to updateSpeed, in order. saveData averages it.
	 */
	private List<Float> speedList;
	private int count = 0;
	/**
	 * Taken once in onCreate, so every check-in span starts when this screen was created.
	 */
	private String startTime;
	private String endTime;
	/**
	 * Route points in the order the fixes came in. saveData encodes them as a polyline.
	 */
	private List<LatLng> latLngList;
	/**
	 * The last fix. The distance from it to the next fix is added to totalDistance.
	 */
	private Location previousLocation = null;
	/**
	 * Running trip distance in kilometres, whatever unit is chosen for display.
	 */
	private double totalDistance = 0;
	private MediaPlayer media;
	/**
	 * True while media holds a looping warning player. releaseWarningSound clears it.
	 */
	private boolean playing = false;
	private boolean isWarning;
	private boolean isVibrate;
	/**
	 * Theme flag from "ui": true is dark, false is light. onClick reads it to choose the icon of
	 * the map button.
	 */
	private boolean ui;
	private File photoFile;
	private String mCurrentPhotoPath;
	private RelativeLayout relativeLayout;
	/**
	 * Drives the toolbar clock. It is null until init gets past the permission check.
	 */
	private UpdateHandler updateTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hides the status bar and keeps the screen on while this window is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_main);
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// SCREEN_DIM_WAKE_LOCK keeps the screen on at least dimmed. It is acquired without a
		// timeout, so it stays held until onPause releases it; onResume takes it again.
		mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
		mWakeLock.acquire();
		// Every setting this screen reads or writes lives in this one preferences file.
		preferences = getSharedPreferences("speed", MODE_PRIVATE);
		startTime = getTime();

		// Asks once for whatever is missing. init below sets the screen up when location is
		// granted already, otherwise onRequestPermissionsResult runs it after the grant.
		checkPermission();

		
		// The banner container is hidden when the ad fails and shown once it loads or opens.
		relativeLayout = findViewById(R.id.layout_ads);
		ZAndroidSDK.init(this);
		Ads.initAds(this);
		Ads.loadBanner(this, relativeLayout, new Ads.OnAdsListener() {
			@Override
			public void onError() {
				relativeLayout.setVisibility(View.GONE);
			}
			
			@Override
			public void onAdLoaded() {
				relativeLayout.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAdOpened() {
				relativeLayout.setVisibility(View.VISIBLE);
			}
		});
		init();
	}
	
	/**
	 * This returns early when location permission is missing, which onCreate has asked for already.
	 * The views, listeners and clock are only set up when init runs again from
	 * onRequestPermissionsResult after every permission is granted.
	 */
	public void init() {
		// This is set before the permission check, so the route list exists even when init returns
		// early. A second run of init starts an empty route.
		latLngList = new ArrayList<>();
		// manager is set even on the early return, so onDestroy can always call removeUpdates on
		// it.
		manager = (LocationManager) getSystemService(LOCATION_SERVICE);
		if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// This activity becomes the GPS listener until onDestroy removes it.
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MINIMUM_TIME_BETWEEN_UPDATE, MINIMUM_DISTANCE_CHANGE_FOR_UPDATE, this);
			if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				buildAlertMessageNoGps();
			}
		} else {
			return;
		}
		
		// Like every field below, this stays null until location permission is granted.
		speedList = new ArrayList<>();
		LayoutInflater controlInflater = getLayoutInflater();
		
		root = findViewById(R.id.root);
		frame = findViewById(R.id.toolbar);
		frameBottom = findViewById(R.id.bottom_bar);
		frameSpeed = findViewById(R.id.speed);
		frameMap = findViewById(R.id.map);
		layoutMini = findViewById(R.id.layout_mini);
		
		
		// The toolbar, bottom bar and speed layouts are inflated without a parent and then placed
		// into their frames further down.
		mToolBar = controlInflater.inflate(R.layout.layout_toolbar, null);
		mTime = mToolBar.findViewById(R.id.tb_time);
		mDistance = mToolBar.findViewById(R.id.tb_distance);
		mCheckin = mToolBar.findViewById(R.id.tb_check_in);
		mCamera = mToolBar.findViewById(R.id.tb_camera);
		mMenu = mToolBar.findViewById(R.id.tb_more);
		mMiniSpeed = findViewById(R.id.mini_speed);
		mMiniClock = findViewById(R.id.clock_mini);
		mBottom = controlInflater.inflate(R.layout.layout_bottom, null);
		mMaxSpeed = mBottom.findViewById(R.id.speed_max);
		mChangeLimited = mBottom.findViewById(R.id.change);
		mMap = mBottom.findViewById(R.id.map);
		// The stored limit, 50 by default, is written bare first. The branch below writes it again
		// with the unit suffix, for example "50km/h" or "50mph".
		int speedLimited = preferences.getInt("max", 50);
		mMaxSpeed.setText(speedLimited + "");
		
		mSpeedView = controlInflater.inflate(R.layout.layout_speed, null);
		layoutSpeed = mSpeedView.findViewById(R.id.layout_main);
		layoutWarning = mSpeedView.findViewById(R.id.layout_warning);
		mSpeed = mSpeedView.findViewById(R.id.speed);
		mUnits = mSpeedView.findViewById(R.id.unit);
		imgWarning = mSpeedView.findViewById(R.id.icon_warning);
		txtWarning = mSpeedView.findViewById(R.id.txt_warning);
		
		unit = preferences.getBoolean("unit", true);
		if (unit) {
			strUnit = "km/h";
			mMiniSpeed.setText("0km/h");
			mUnits.setText(strUnit);
			mMaxSpeed.setText(speedLimited + strUnit);
		} else {
			strUnit = "mph";
			mMiniSpeed.setText("0mph");
			mUnits.setText(strUnit);
			mMaxSpeed.setText(speedLimited + strUnit);
		}
		
		isWarning = preferences.getBoolean("warning", true);
		isVibrate = preferences.getBoolean("vibrate", true);
		// setupMap clears frameSpeed and makes the new MapFragment the check-in listener. This
		// must run before frameSpeed is filled again below, or the speed view would be removed.
		setupMap();
		
		// The app starts on the speedometer with the map panel hidden. onClick toggles between the
		// two.
		frameMap.setVisibility(View.GONE);
		frame.removeAllViews();
		frame.addView(mToolBar);
		frameBottom.removeAllViews();
		frameBottom.addView(mBottom);
		frameSpeed.removeAllViews();
		frameSpeed.addView(mSpeedView);
		// The animations are loaded once and reused by every map toggle in onClick. flicker blinks
		// the warning banner.
		slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_to_left);
		slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_to_right);
		fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		flicker = AnimationUtils.loadAnimation(this, R.anim.flicker);
		// The first tick comes after one second, and the handler then posts each following tick to
		// itself.
		updateTime = new UpdateHandler();
		updateTime.sendEmptyMessageDelayed(1, 1000);
		
		mChangeLimited.setOnClickListener(this);
		mMap.setOnClickListener(this);
		mMenu.setOnClickListener(this);
		mCamera.setOnClickListener(this);
		mCheckin.setOnClickListener(this);
		// setupUI uses every view found above, so it has to come last.
		setupUI();
		
	}
	
	/**
	 * Applies the theme from "ui" (default true, dark): background, text colours and icon
	 * drawables for each view. The dark theme uses a yellow warning and the light theme a red one.
	 * init and onResume both call it, so a theme changed elsewhere shows when this screen returns.
	 */
	private void setupUI() {
		ui = preferences.getBoolean("ui", true);
		Log.d(TAG, "setupUI: " + ui);
		if (ui) {
			
			root.setBackgroundResource(R.drawable.bg_dark);
			mTime.setTextColor(getResources().getColor(R.color.colorWhite));
			mDistance.setTextColor(getResources().getColor(R.color.colorWhite));
			mCheckin.setImageResource(R.drawable.btn_check_in_dark);
			mCamera.setImageResource(R.drawable.btn_camera_dark);
			mMenu.setImageResource(R.drawable.btn_more_dark);
			mMiniClock.setImageResource(R.drawable.ic_speed_dark);
			mMiniSpeed.setTextColor(getResources().getColor(R.color.colorWhite));
			imgWarning.setImageResource(R.drawable.ic_warning_yello);
			txtWarning.setTextColor(getResources().getColor(R.color.warning_yellow));
			mMaxSpeed.setTextColor(getResources().getColor(R.color.colorWhite));
			mChangeLimited.setTextColor(getResources().getColor(R.color.colorWhite));
			mMap.setImageResource(R.drawable.btn_map_dark);
			layoutSpeed.setBackgroundResource(R.drawable.ic_test_dark);
			mSpeed.setTextColor(getResources().getColor(R.color.colorWhite));
			mUnits.setTextColor(getResources().getColor(R.color.colorWhite));
		} else {
			root.setBackgroundResource(R.drawable.bg_light);
			mTime.setTextColor(getResources().getColor(R.color.text_light));
			mDistance.setTextColor(getResources().getColor(R.color.text_light));
			mCheckin.setImageResource(R.drawable.btn_check_in_light);
			mCamera.setImageResource(R.drawable.btn_camera_light);
			mMenu.setImageResource(R.drawable.btn_more_light);
			mMiniClock.setImageResource(R.drawable.ic_speed_light);
			mMiniSpeed.setTextColor(getResources().getColor(R.color.text_light));
			imgWarning.setImageResource(R.drawable.ic_warning_red);
			txtWarning.setTextColor(getResources().getColor(R.color.warning_red));
			mMaxSpeed.setTextColor(getResources().getColor(R.color.text_light));
			mChangeLimited.setTextColor(getResources().getColor(R.color.text_light));
			mMap.setImageResource(R.drawable.btn_map_light);
			layoutSpeed.setBackgroundResource(R.drawable.ic_test_light);
			mSpeed.setTextColor(getResources().getColor(R.color.text_light));
			mUnits.setTextColor(getResources().getColor(R.color.text_light));
		}
		
	}
	
	/**
	 * The dialog can't be dismissed by tapping outside it. Yes opens the system location settings.
	 * No calls finish, which here ends the whole process.
	 */
	private void buildAlertMessageNoGps() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
						finish();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onPause releases the wake lock, so it is taken again here on every return to the screen.
		if (!mWakeLock.isHeld()) {
			mWakeLock.acquire();
		}
		// Before location is granted, init has not set the views up yet.
		if (root == null) {
			return;
		}
		// Theme, limit and unit are read again because they may have changed while another screen
		// was open. The small speed label keeps its old suffix until the next fix or map toggle.
		setupUI();
		int speedLimited = preferences.getInt("max", 50);
		mMaxSpeed.setText(speedLimited + "");
		unit = preferences.getBoolean("unit", true);
		if (unit) {
			strUnit = "km/h";
			mUnits.setText(strUnit);
			mMaxSpeed.setText(speedLimited + strUnit);
		} else {
			strUnit = "mph";
			mUnits.setText(strUnit);
			mMaxSpeed.setText(speedLimited + strUnit);
		}
	}
	
	/**
	 * Vibrates for 100 ms. From API 26 it uses a one-shot effect with amplitude 20 on the 1–255
	 * scale, and before that it uses the duration-only call.
	 */
	private void vibrate() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(100, 20));
		} else {
			((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(100);
		}
	}
	
	/**
	 * Collects every missing permission: each storage permission that is denied, and both location
	 * permissions if either one is missing. It returns true when nothing is missing or below API
	 * 23, where permissions come with the install. Otherwise it asks for all of them in one
	 * request and returns false, and the answer arrives in onRequestPermissionsResult.
	 */
	private boolean checkPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> request = new ArrayList<>();
			if (ActivityCompat.checkSelfPermission(MainActivity.this,
					Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
				request.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			if (ActivityCompat.checkSelfPermission(MainActivity.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
				request.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					|| ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				request.add(Manifest.permission.ACCESS_FINE_LOCATION);
				request.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			}
			if (request.size() == 0) {
				return true;
			} else {
				String[] permission = new String[request.size()];
				int i = 0;
				for (String p : request) {
					permission[i] = p;
					i++;
				}
				ActivityCompat.requestPermissions(this, permission, REQUEST_PERMISSION);
				return false;
			}
		} else {
			return true;
		}
	}
	
	/**
	 * True only when both the GPS and the network providers are enabled. Either one being off
	 * gives false.
	 */
	private boolean checkGPSGranted() {
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (isGPSEnabled && isNetworkEnabled) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * If either provider is off, this opens the location settings with request code 10. Otherwise
	 * it builds the screen through init.
	 */
	private void checkGPS() {
		if (!checkGPSGranted()) {
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivityForResult(intent, 10);
		} else {
			init();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Any single denied permission stops here, so init is not run again until permissions are
		// asked for again. So does an empty result: a request made while another was still open
		// is cancelled at once, with nothing granted. A screen set up already, when location was
		// granted before, is not set up again.
		if (requestCode == REQUEST_PERMISSION) {
			if (grantResults.length == 0) {
				return;
			}
			for (int result : grantResults) {
				if (result == PackageManager.PERMISSION_DENIED) {
					return;
				}
			}
			
			if (root == null) {
				init();
			}
		}
		if (requestCode == 100) {
			for (int gran : grantResults) {
				if (gran == PackageManager.PERMISSION_GRANTED) {
					checkGPS();
				}
			}
		}
	}
	
	/**
	 * After the normal finish this ends the whole process. Every path that finishes the activity,
	 * such as the No button or the back path, therefore stops the app.
	 */
	@Override
	public void finish() {
		super.finish();
		System.exit(0);
	}
	
	private void updateSpeed(CLocation location, boolean isMap) {
		// The unit, limit and warning settings are read again on every fix, so a change in
		// settings applies from the next fix on. The speed conversion itself uses the unit field
		// set in init or onResume.
		boolean isMetric = preferences.getBoolean("unit", true);
		int speedLimit = preferences.getInt("max", 50);
		isWarning = preferences.getBoolean("warning", true);
		float currentSpeed = 0f;
		if (location != null) {
			location.setbUseMetricUnits(unit);
			currentSpeed = location.getSpeed();
		}
		Formatter fmt = new Formatter(new StringBuilder());
		// Locale.US always gives a decimal point, and two decimals are kept, for example 27.5
		// becomes "27.50".
		fmt.format(Locale.US, "%.2f", currentSpeed);
		String strCurrentSpeed = fmt.toString();
		strCurrentSpeed = strCurrentSpeed.replace(' ', '0');
		// Recorded before any threshold check, so every fix counts toward the average in saveData.
		speedList.add(currentSpeed);
		if (currentSpeed >= maxSpeed) {
			maxSpeed = currentSpeed;
		}
		// The speed is cut to an int before the comparison: with a limit of 50, a speed of 49.9
		// becomes 49 and gives no warning, while 50.0 warns.
		if ((int) currentSpeed >= speedLimit) {
			layoutWarning.setVisibility(View.VISIBLE);
			layoutWarning.startAnimation(flicker);
			// The playing flag makes sure only one looping MediaPlayer exists at a time. It is
			// released in the else branch below once the speed drops under the limit, or in
			// saveData or onDestroy.
			if (isWarning && !playing) {
				Log.d(TAG, "updateSpeed: warning");
				media = MediaPlayer.create(this, R.raw.warning);
				media.setVolume(200, 200);
				media.setLooping(true);
				media.start();
				playing = true;
			}
			// Vibration repeats on every fix while at or above the limit. The "vibrate" setting is
			// read only in init, not here.
			if (isVibrate) {
				vibrate();
			}
		} else {
			// Under the limit, the sound is stopped and the flickering banner is hidden.
			releaseWarningSound();
			flicker.cancel();
			layoutWarning.clearAnimation();
			layoutWarning.setVisibility(View.GONE);
		}
		// In map view only the small label changes, and it gets the unit suffix. Otherwise the
		// large speed number changes and the suffix stays in mUnits.
		if (isMap) {
			if (isMetric) {
				mMiniSpeed.setText(strCurrentSpeed + "km/h");
			} else {
				mMiniSpeed.setText(strCurrentSpeed + "mph");
			}
		} else {
			mSpeed.setText(strCurrentSpeed);
		}
	}
	
	/**
	 * Puts a new MapFragment into the R.id.map container and registers it as the ICheckIn listener
	 * before the commit, so check-ins and photos reach it.
	 */
	private void setupMap() {
		frameSpeed.removeAllViews();
		MapFragment mapFragment = new MapFragment();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.map, mapFragment, mapFragment.getClass().getName());
		setListener(mapFragment);
		transaction.commit();
	}
	
	@Override
	public void onLocationChanged(Location location) {
		boolean isMetric = preferences.getBoolean("unit", true);
		if (location != null) {
			// The speed is updated before the distance, so the display follows each fix even when
			// it is the first one.
			CLocation myLocation = new CLocation(location, true);
			this.updateSpeed(myLocation, isMapView);
			float[] results = new float[1];
			// The first fix only becomes previousLocation, and distance is counted from the second
			// fix on.
			if (previousLocation != null) {
				Location.distanceBetween(previousLocation.getLatitude(), previousLocation.getLongitude(), location.getLatitude(), location.getLongitude(), results);
				Log.d(TAG, "onLocationChanged: " + mDistance + " - " + results[0]);
				// distanceBetween gives metres, which are divided by 1000 to get km: a 250 m step
				// adds 0.25.
				totalDistance += (results[0] / 1000);
				Formatter fm = new Formatter(new StringBuilder());
				if (isMetric) {
					fm.format(Locale.US, "%.2f", totalDistance);
					String strTotalDistance = fm.toString();
					strTotalDistance = strTotalDistance.replace(' ', '0');
					mDistance.setText(strTotalDistance + "km");
				} else {
					// km to miles
					double dis = (totalDistance * 0.62f);
					fm.format(Locale.US, "%.2f", dis);
					String strTotalDistance = fm.toString();
					strTotalDistance = strTotalDistance.replace(' ', '0');
					mDistance.setText(strTotalDistance + "mi");
				}
			}
			previousLocation = location;
			// Every fix, including the first one, is added to the route.
			latLngList.add(new LatLng(location.getLatitude(), location.getLongitude()));
		}
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	@Override
	public void onProviderEnabled(String provider) {
	}
	
	@Override
	public void onProviderDisabled(String provider) {
	}
	
	@Override
	public void onGpsStatusChanged(int event) {
	}
	
	/**
	 * Back shows a rating dialog instead of leaving at once. "Later" runs the normal back
	 * handling, which finishes the activity and so ends the process. "Rate" opens the store page
	 * through Utils and stays on this screen.
	 */
	@Override
	public void onBackPressed() {
		DialogRate rate = new DialogRate(this, new DialogRate.OnButtonClicked() {
			@Override
			public void laterClicked() {
				MainActivity.super.onBackPressed();
			}
			
			@Override
			public void rateClicked() {
				Utils.rateApp(MainActivity.this);
			}
		});
		// A transparent window with no title lets the dialog's own layout draw the whole card. The
		// feature has to be requested before show.
		rate.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		rate.requestWindowFeature(Window.FEATURE_NO_TITLE);
		rate.show();
	}
	
	/**
	 * Builds the check-in summary and hands it to listener.updateDatabase: the span "start - end",
	 * the distance in km, the maximum speed and the average speed, each with two decimals, plus
	 * the route in PolyUtil's encoded polyline form. For example, speeds 10, 20 and 30 give an
	 * average of "20.00". Nothing is reset here, so a later check-in covers everything since the
	 * screen was created.
	 */
	private void saveData() {
		Log.d(TAG, "saveData: " + maxSpeed);
		float sumSpeed = 0;
		for (int i = 0; i < speedList.size(); i++) {
			sumSpeed += speedList.get(i);
		}
		// Before the first fix there is no speed to average: 0, not NaN.
		float avg = speedList.isEmpty() ? 0 : sumSpeed / speedList.size();
		// Checking in also stops a warning sound that is still playing.
		releaseWarningSound();
		endTime = getTime();
		String timeStamp = startTime + " - " + endTime;
		String polyString = PolyUtil.encode(latLngList);
		Log.d(TAG, "saveData: " + timeStamp);
		Formatter maxFormatter = new Formatter(new StringBuilder());
		maxFormatter.format(Locale.US, "%.2f", maxSpeed);
		String maximumSpeed = maxFormatter.toString();
		maximumSpeed = maximumSpeed.replace(' ', '0');
		Formatter distanceFormatter = new Formatter(new StringBuilder());
		distanceFormatter.format(Locale.US, "%.2f", totalDistance);
		String distance = distanceFormatter.toString().replace(' ', '0');
		Formatter avgFormatter = new Formatter(new StringBuilder());
		avgFormatter.format(Locale.US, "%.2f", avg);
		String averageSpeed = avgFormatter.toString().replace(' ', '0');
		listener.updateDatabase(timeStamp, distance, maximumSpeed, averageSpeed, polyString);
	}
	
	/**
	 * Minutes are not padded, so 9:05 gives "9:5". The toolbar clock uses "HH:mm" instead.
	 */
	private String getTime() {
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		int hours = calendar.get(Calendar.HOUR_OF_DAY);
		int minutes = calendar.get(Calendar.MINUTE);
		return hours + ":" + minutes;
	}
	
	@Override
	protected void onPause() {
		Log.d(TAG, "onPause: pause");
		// The lock taken in onCreate or onResume is released every time the screen leaves the
		// foreground.
		mWakeLock.release();
		super.onPause();
	}
	
	/**
	 * GPS updates, the clock and a warning sound still playing go with the screen.
	 */
	@Override
	protected void onDestroy() {
		manager.removeUpdates(this);
		if (updateTime != null) {
			updateTime.removeMessages(1);
		}
		releaseWarningSound();
		super.onDestroy();
	}
	
	/**
	 * Stops and frees the looping warning sound, if one is playing.
	 */
	private void releaseWarningSound() {
		if (playing) {
			playing = false;
			media.release();
			media = null;
		}
	}
	
	/**
	 * This handler posts message 1 to itself every 1000 ms, so the toolbar clock refreshes once a
	 * second, until onDestroy removes it.
	 */
	class UpdateHandler extends Handler {
		public void handleMessage(Message mes) {
			super.handleMessage(mes);
			if (mes.what == 1) {
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				Calendar calendar = Calendar.getInstance();
				String time = sdf.format(calendar.getTime());
				mTime.setText(time);
				sendEmptyMessageDelayed(1, 1000);
			}
		}
	}
	
	/**
	 * Dispatches taps on the bottom bar and toolbar buttons by view id. The bottom bar's map
	 * button has the id R.id.map, the same id as the map container.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.change:
				changeLimitedSpeed();
				break;
			case R.id.map:
				// Opening the map swaps the button icon to the speed-test one, resets the small
				// label to 0, slides the map in and fades the large speed view out. The other
				// branch does the reverse.
				if (!isMapView) {
					if (ui) {
						mMap.setImageResource(R.drawable.btn_speed_test_dark);
					} else {
						mMap.setImageResource(R.drawable.btn_speed_test_light);
					}
					if (preferences.getBoolean("unit", true)) {
						mMiniSpeed.setText("0km/h");
					} else {
						mMiniSpeed.setText("0mph");
					}
					frameMap.startAnimation(slideUp);
					frameMap.setVisibility(View.VISIBLE);
					frameSpeed.startAnimation(fadeOut);
					layoutMini.startAnimation(fadeIn);
					layoutMini.setVisibility(View.VISIBLE);
					// From here on, updateSpeed writes to the small label.
					isMapView = true;
				} else {
					if (ui) {
						mMap.setImageResource(R.drawable.btn_map_dark);
					} else {
						mMap.setImageResource(R.drawable.btn_map_light);
					}
					frameMap.startAnimation(slideDown);
					frameMap.setVisibility(View.GONE);
					frameSpeed.startAnimation(fadeIn);
					layoutMini.startAnimation(fadeOut);
					layoutMini.setVisibility(View.GONE);
					isMapView = false;
				}
				break;
			case R.id.tb_more:
				DialogOptions dialogOptions = new DialogOptions(this, new DialogOptions.OnButtonClicked() {
					@Override
					public void onHistoryClicked() {
						Intent intent = new Intent(MainActivity.this, HistoryActivity.class);
						startActivity(intent);
					}
					
					@Override
					public void onSettingsClicked() {
						Intent intent = new Intent(MainActivity.this, ActivitySettings.class);
						startActivity(intent);
					}
				});
				dialogOptions.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialogOptions.requestWindowFeature(Window.FEATURE_NO_TITLE);
				// The dialog is placed at the top end corner with offsets of 50 and 80.
				WindowManager.LayoutParams params = dialogOptions.getWindow().getAttributes();
				params.gravity = Gravity.TOP | Gravity.END;
				params.x = 50;
				params.y = 80;
				dialogOptions.show();
				break;
			case R.id.tb_check_in:
				// Check-in saves the current trip summary through the map fragment.
				saveData();
				break;
			case R.id.tb_camera:
				// Above API 21 the camera writes into a file the app creates, shared through
				// FileProvider. On API 21 and below it uses the Uri from the result data under
				// request 123.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
					dispatchTakePictureIntent();
				} else {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					startActivityForResult(intent, 123);
				}
				break;
			default:
				break;
		}
	}
	
	private void setListener(ICheckIn listener) {
		this.listener = listener;
	}
	
	/**
	 * Does nothing when no camera app can handle the capture intent. Otherwise the full-size image
	 * is written to the new file through EXTRA_OUTPUT, and the result comes back under
	 * REQUEST_CAMERA.
	 */
	private void dispatchTakePictureIntent() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			try {
				photoFile = createImageFile();
			} catch (IOException ex) {
				// No file, no photo: the camera is not started over an earlier photo.
				photoFile = null;
				Log.e(TAG, "dispatchTakePictureIntent: no file for the photo", ex);
			}
			if (photoFile != null) {
				// The authority string has to match the FileProvider declared for the app, or
				// getUriForFile fails.
				Uri photoURI = FileProvider.getUriForFile(MainActivity.this, "com.melnovio.gps.kilometer.fileprovider", photoFile);
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
				startActivityForResult(takePictureIntent, REQUEST_CAMERA);
			}
		}
	}
	
	/**
	 * createTempFile adds its own unique part between the "JPEG_img_" timestamp name and ".jpg".
	 * The file lives in the app's external Pictures folder. The path is stored both in a field and
	 * under "current_photo", which apply writes in the background.
	 */
	private File createImageFile() throws IOException {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_img_" + timeStamp;
		File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(imageFileName, ".jpg", storageDir);
		mCurrentPhotoPath = image.getAbsolutePath();
		preferences.edit().putString("current_photo", mCurrentPhotoPath).apply();
		return image;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
			// The file created in dispatchTakePictureIntent is read back from "current_photo", which
			// outlives this instance, so the same Uri is rebuilt from it here.
			String imageUri = FileProvider.getUriForFile(MainActivity.this, "com.melnovio.gps.kilometer.fileprovider", new File(preferences.getString("current_photo", null))).toString();
			Log.d(TAG, "onActivityResult: " + imageUri);
			listener.setPictureToMarker(imageUri);
		}
		// The path for older devices takes the photo Uri from the result data. A result without
		// data adds no marker.
		if (requestCode == 123 && resultCode==RESULT_OK){
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP){
				if (data != null && data.getData() != null) {
					String imageUri = data.getData().toString();
					listener.setPictureToMarker(imageUri);
				}
				
			}
		}
	}
	
	/**
	 * Accepted limits run from 30 to 130 km/h or from 19 to 80 mph, both ends included. For
	 * example, 25 is refused in km/h but accepted in mph. Out of range, a toast is shown and the
	 * old limit stays.
	 */
	private void changeLimitedSpeed() {
		DialogSpeedChange speedChange = new DialogSpeedChange(this, new DialogSpeedChange.OnButtonClicked() {
			// This editor is created once per dialog and reused by each OK tap.
			SharedPreferences.Editor editor = preferences.edit();
			
			@Override
			public void okClicked(String value) {
				// value has to be a whole-number string. Integer.parseInt throws
				// NumberFormatException on anything else.
				int speed = Integer.parseInt(value);
				if (preferences.getBoolean("unit", true)) {
					if (speed < 30 || speed > 130) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.limited_speed_change_kph), Toast.LENGTH_SHORT).show();
					} else {
						mMaxSpeed.setText(speed + strUnit);
						editor.putInt("max", speed);
						// commit writes at once, and updateSpeed reads "max" again on the next
						// fix, so the new limit applies from then.
						editor.commit();
					}
				} else {
					if (speed < 19 || speed > 80) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.limited_speed_change_mph), Toast.LENGTH_SHORT).show();
					} else {
						mMaxSpeed.setText(speed + strUnit);
						editor.putInt("max", speed);
						editor.commit();
					}
				}
			}
			
			@Override
			public void cancelClicked() {
			}
		});
		speedChange.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		speedChange.requestWindowFeature(Window.FEATURE_NO_TITLE);
		speedChange.show();
	}
}
