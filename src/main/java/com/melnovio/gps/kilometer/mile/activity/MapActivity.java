/*
 * Shows a HistoryMapFragment in the map container of layout_map, replacing any fragment already
 * there, for the trip HistoryActivity opened.
 */
package com.melnovio.gps.kilometer.mile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.melnovio.gps.kilometer.mile.R;
import com.melnovio.gps.kilometer.mile.fragment.HistoryMapFragment;

public class MapActivity extends AppCompatActivity {
    HistoryMapFragment mapFragment;
    FragmentTransaction transaction;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_map);
        mapFragment = new HistoryMapFragment();
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.map, mapFragment, mapFragment.getClass().getName());
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, HistoryActivity.class));
        super.onBackPressed();
    }
}
