package com.melnovio.gps.kilometer.mile.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.melnovio.gps.kilometer.mile.model.CheckInPhoto;
import com.melnovio.gps.kilometer.mile.model.ICheckIn;
import com.melnovio.gps.kilometer.mile.model.MapDatabase;
import com.melnovio.gps.kilometer.mile.model.MyItem;
import com.melnovio.gps.kilometer.mile.view.BubbleTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

/**
 * The live map of the main screen. Once the map is ready it follows the GPS fixes itself, draws
 * the route so far and keeps the camera on the last fix. Photos taken on the way become bubble
 * markers at the last fix, and check-in stores the trip with them in MapDatabase.
 */
public class MapFragment extends SupportMapFragment implements OnMapReadyCallback, ICheckIn, LocationListener {
    private GoogleMap googleMap;
    private Polyline route;
    private LocationManager manager;
    private final List<LatLng> points = new ArrayList<>();
    private final List<CheckInPhoto> listPic = new ArrayList<>();
    // Picasso holds its targets weakly, so each one is kept here until its photo arrives.
    private final List<Target> targets = new ArrayList<>();

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getMapAsync(this);
    }

    /**
     * MainActivity only adds this fragment once location is granted.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (this.googleMap != null) {
            return;
        }
        this.googleMap = googleMap;
        route = googleMap.addPolyline(new PolylineOptions().width(15).color(Color.CYAN));
        manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 1, this);
    }

    @Override
    public void onDestroyView() {
        if (manager != null) {
            manager.removeUpdates(this);
        }
        super.onDestroyView();
    }

    @Override
    public void onLocationChanged(Location location) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        points.add(latLng);
        route.setPoints(points);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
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

    /**
     * The photo is placed at the last fix; before the first fix there is no place for it.
     */
    @Override
    public void setPictureToMarker(String uri) {
        if (points.isEmpty()) {
            return;
        }
        final LatLng latLng = points.get(points.size() - 1);
        listPic.add(new CheckInPhoto(uri, String.valueOf(latLng.latitude), String.valueOf(latLng.longitude)));
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                targets.remove(this);
                googleMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                        .anchor(0.5f, 1));
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                targets.remove(this);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        targets.add(target);
        Picasso.get().load(Uri.parse(uri))
                .resize(200, 200).centerCrop().transform(new BubbleTransformation(10)).into(target);
    }

    /**
     * Stores the trip with the photos taken on it, as the JSON array the history reads.
     */
    @Override
    public void updateDatabase(String timeTravel, String distance, String maxSpeed, String avgSpeed, String polyLine) {
        String gsonStr = new Gson().toJson(listPic);
        MapDatabase database = new MapDatabase(getContext());
        database.addHistory(new MyItem(0, timeTravel, distance, maxSpeed, avgSpeed, polyLine, gsonStr));
        database.close();
    }
}
