/*
 * Shows one saved trip on a Google map. onViewCreated reads the trip id from the hosting
 * activity's intent, loads the record, parses its photo list and only then requests the map, so
 * the route and photos are ready when onMapReady runs. The map draws the encoded route as a cyan
 * line and fits the camera to it once the tiles have loaded. Each check-in photo becomes a small
 * bubble-shaped marker at the photo's coordinates, and tapping a marker opens the matching photo
 * in an external viewer.
 */
package com.melnovio.gps.kilometer.mile.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.PolyUtil;
import com.melnovio.gps.kilometer.mile.model.CheckInPhoto;
import com.melnovio.gps.kilometer.mile.model.MapDatabase;
import com.melnovio.gps.kilometer.mile.model.MyItem;
import com.melnovio.gps.kilometer.mile.view.BubbleTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HistoryMapFragment extends SupportMapFragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener
        , GoogleMap.InfoWindowAdapter {
    private static final String TAG = "HistoryMapFragment";

    private GoogleMap googleMap;
    private String polyLine;
    private Geocoder geocoder;
    private List<CheckInPhoto> listPic;
    private String gsonStr;
    // Picasso holds its targets weakly, so each one is kept here until the fragment goes.
    private List<Target> targets = new ArrayList<>();

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        geocoder = new Geocoder(getActivity(), Locale.getDefault());
        // A missing extra gives -1, which is passed to the database unchanged.
        int id = getActivity().getIntent().getIntExtra("id", -1);
        MapDatabase mapDatabase = new MapDatabase(getContext());
        MyItem myItem = mapDatabase.getHistory(id);
        polyLine = myItem.getPolyLine();
        gsonStr = myItem.getListPic();
        Gson gson = new Gson();
        TypeToken<List<CheckInPhoto>> typeToken = new TypeToken<List<CheckInPhoto>>() {
        };
        // The parsed photo list is used both to create markers and to look up the photo for a
        // tapped marker.
        listPic = gson.fromJson(gsonStr, typeToken.getType());
        initMap();
    }

    private void initMap() {
        getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Only the first ready map is set up, so listeners and overlays are never added twice.
        if (this.googleMap != null) {
            return;
        }
        this.googleMap = googleMap;
        this.googleMap.setOnMarkerClickListener(this);
        this.googleMap.getUiSettings().setZoomGesturesEnabled(true);
        this.googleMap.setInfoWindowAdapter(this);
        showTrip();
    }

    private void showTrip() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        List<LatLng> list = PolyUtil.decode(polyLine);
        for (int i = 0; i < list.size(); i++) {
            builder.include(list.get(i));
        }
        // LatLngBounds.Builder.build() throws IllegalStateException when no point was included, so
        // an empty route (a check-in before the first fix) has no bounds and the camera stays.
        LatLngBounds bounds = list.isEmpty() ? null : builder.build();
        PolylineOptions lineOptions = new PolylineOptions();
        lineOptions.width(15);
        lineOptions.color(Color.CYAN);
        lineOptions.addAll(list);
        googleMap.addPolyline(lineOptions);
        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                if (bounds != null) {
                    // The 50 is padding in pixels kept around the route.
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
                }
            }
        });
        addPicture();
    }

    /**
     * Each photo is fetched at 200x200, centre-cropped and reshaped by BubbleTransformation. Its
     * marker is added only when the bitmap arrives, so markers appear in load order and a failed
     * load leaves no marker.
     */
    private void addPicture() {
        for (int i = 0; i < listPic.size(); i++) {
            final int finalI = i;
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // The anchor (0.5, 1) puts the bottom centre of the bubble on the photo's
                    // coordinates.
                    googleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(Double.parseDouble(listPic.get(finalI).getPhotoLat())
                                    , Double.parseDouble(listPic.get(finalI).getPhotoLng())))
                            .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                            .anchor(0.5f, 1));
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };
            targets.add(target);
            Picasso.get().load(Uri.parse(listPic.get(i).getStrUri()))
                    .resize(200, 200).centerCrop().transform(new BubbleTransformation(10)).into(target);
        }
    }


    /**
     * Finds the photo whose parsed coordinates exactly equal the marker position and opens every
     * photo that matches. Returning false lets the map also run its default marker behaviour.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        LatLng latLng = marker.getPosition();
        for (int i = 0; i < listPic.size(); i++) {
            if (Double.parseDouble(listPic.get(i).getPhotoLat()) == latLng.latitude &&
                    Double.parseDouble(listPic.get(i).getPhotoLng()) == latLng.longitude) {
                Log.d(TAG, "onMarkerClick: " + listPic.get(i).getStrUri());
                showPicture(Uri.parse(listPic.get(i).getStrUri()));
            }
        }
        return false;
    }

    /**
     * Asks the system to choose an image viewer for the URI, granting it read access so it can
     * open content URIs.
     */
    private void showPicture(Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getActivity().startActivity(Intent.createChooser(intent, "View using"));
    }

    /**
     * Returning null from both info-window methods leaves the map's default info window in place.
     */
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }
}
