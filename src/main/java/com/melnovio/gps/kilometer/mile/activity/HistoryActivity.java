/*
 * Lists saved trips from MapDatabase in a RecyclerView, themed and formatted from the shared
 * "speed" preferences. init loads the views, preferences and full history, builds a HistoryAdapter
 * and wires its callbacks. A tap opens MapActivity for that trip id and closes this screen, a long
 * press enters delete mode, and share sends a text summary. Confirming a delete removes the
 * adapter's selected ids and calls init again to reload; back leaves delete mode instead of
 * closing.
 */
package com.melnovio.gps.kilometer.mile.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnovio.gps.kilometer.mile.R;
import com.melnovio.gps.kilometer.mile.adapter.HistoryAdapter;
import com.melnovio.gps.kilometer.mile.dialog.DialogDelete;
import com.melnovio.gps.kilometer.mile.model.MapDatabase;
import com.melnovio.gps.kilometer.mile.model.MyItem;

import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class HistoryActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView mBack, mDelete;
    private RecyclerView mRecycler;
    private HistoryAdapter mAdapter;
    private TextView mHistory;
    private RelativeLayout mRoot;
    private HistoryAdapter adapter;
    private List<MyItem> list;
    private MapDatabase database;
    /**
     * isDelete is true while the delete icon is shown; onBackPressed checks it to leave that mode
     * rather than finish.
     */
    private boolean theme, unit, isDelete;
    private SharedPreferences preferences;
    private final static String TAG = HistoryActivity.class.getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_history);
        init();
    }

    /**
     * Runs from onCreate and again after deletions, so it rebuilds the adapter and listeners from
     * scratch each time. setTheme needs mRoot, mHistory, mBack and mDelete found before it is
     * called.
     */
    private void init() {
        preferences = getSharedPreferences("speed", Context.MODE_PRIVATE);
        mRoot = findViewById(R.id.root);
        mBack = findViewById(R.id.back);
        mHistory = findViewById(R.id.history);
        mRecycler = findViewById(R.id.recycler);
        mDelete = findViewById(R.id.delete);
        mBack.setOnClickListener(this);
        theme = preferences.getBoolean("ui", true);
        setTheme(theme);
        database = new MapDatabase(this);
        list = database.getAllHistory();
        // unit is read here for showSpeed and showDistance, which format the share text.
        unit = preferences.getBoolean("unit", true);
        mAdapter = new HistoryAdapter(this, list, theme);
        mRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mRecycler.setAdapter(mAdapter);
        mAdapter.setOnItemClickedListener(new HistoryAdapter.OnItemClickedListener() {
            @Override
            public void onItemClicked(int id) {
                Intent intent = new Intent(HistoryActivity.this, MapActivity.class);
                intent.putExtra("id", id);
                startActivity(intent);
                // This screen is finished here, and MapActivity's back handler starts it again.
                HistoryActivity.this.finish();
            }

            @Override
            public void onItemLongClicked() {
                // The mDelete click listener is set each time delete mode starts; it opens the
                // confirmation dialog.
                isDelete = true;
                mDelete.setVisibility(View.VISIBLE);
                mDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteItem();
                    }
                });
            }

            @Override
            public void shareData(int id) {
                shareIntent(id);
            }
        });
    }

    /**
     * Builds a four-line plain-text summary of one stored trip (time, distance, max speed,
     * average) and hands it to the system share chooser. Distance and speeds are stored as strings
     * and are formatted here for the current unit.
     */
    private void shareIntent(int id) {
        MyItem item = database.getHistory(id);
        String str = getResources().getString(R.string.time) + " " + item.getTimeTravel() + "\n" +
                getResources().getString(R.string.distance) + " " + showDistance(item.getDistance()) + "\n" +
                getResources().getString(R.string.max_speed) + " " + showSpeed(item.getMaxSpeed()) + "\n" +
                getResources().getString(R.string.avg) + " " + showSpeed(item.getAvgSpeed());
        Log.d(TAG, "shareIntent: " + str);
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "sample");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, str);
        startActivity(Intent.createChooser(sharingIntent, "Share using"));
    }

    /**
     * Parses a stored speed string, taken as km/h, and formats it with two decimals plus a suffix.
     * With unit false, "50" becomes 50 × 0.62 = 31.0, shown as "31.00mph"; with unit true, it is
     * "50.00km/h". Locale.US keeps a point as the decimal separator.
     */
    private String showSpeed(String speed) {
        double speedValue = Double.parseDouble(speed);
        Log.d(TAG, "showSpeed: " + speedValue);
        String str;
        Formatter formatter = new Formatter(new StringBuilder());
        if (unit) {
            formatter.format(Locale.US, "%.2f", speedValue);
            str = formatter.toString().replace(' ', '0') + "km/h";
        } else {
            // km/h to mph
            formatter.format(Locale.US, "%.2f", speedValue * 0.62f);
            str = formatter.toString().replace(' ', '0') + "mph";
        }
        return str;
    }

    /**
     * Same scheme for distance: "10" gives "10.00km", or 10 × 0.62 = 6.2, shown as "6.20mile",
     * when unit is false.
     */
    private String showDistance(String distance) {
        double distanceValue = Double.parseDouble(distance);
        String str;
        Formatter formatter = new Formatter(new StringBuilder());
        Log.d(TAG, "showDistance: " + distance);
        if (unit) {
            formatter.format(Locale.US, "%.2f", distanceValue);
            str = formatter.toString().replace(' ', '0') + "km";
        } else {
            // km to miles
            formatter.format(Locale.US, "%.2f", distanceValue * 0.62f);
            str = formatter.toString().replace(' ', '0') + "mile";
        }
        return str;
    }

    /**
     * Asks for confirmation, then deletes from the database every id the adapter reports as
     * selected.
     */
    private void deleteItem() {
        DialogDelete delete = new DialogDelete(this, new DialogDelete.OnButtonClicked() {
            @Override
            public void onOkClicked() {
                List<Integer> listId = mAdapter.getListId();
                for (int y = 0; y < listId.size(); y++) {
                    database.deleteHistory(listId.get(y));
                    if (y < list.size()) {
                        list.remove(y);
                    }
                }
                // leaveDeleteMode runs on the old adapter before init replaces it with one built
                // from the reloaded history.
                leaveDeleteMode();
                init();
            }

            @Override
            public void onCancelClicked() {

            }
        });
        delete.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        delete.requestWindowFeature(Window.FEATURE_NO_TITLE);
        delete.show();
    }

    /**
     * True picks the bg_dark background, white title, dark back icon and light delete icon; false
     * picks the opposite set.
     */
    private void setTheme(boolean th) {
        if (th) {
            mRoot.setBackgroundResource(R.drawable.bg_dark);
            mHistory.setTextColor(getResources().getColor(R.color.colorWhite));
            mBack.setImageResource(R.drawable.btn_back_dark);
            mDelete.setImageResource(R.drawable.ic_delete_light);
        } else {
            mRoot.setBackgroundResource(R.drawable.bg_light);
            mHistory.setTextColor(getResources().getColor(R.color.text_light));
            mBack.setImageResource(R.drawable.btn_back_light);
            mDelete.setImageResource(R.drawable.ic_delete_dark);
        }
    }

    @Override
    public void onBackPressed() {
        // In delete mode, back reloads the list and clears the selection instead of closing the
        // screen.
        if (isDelete) {
            list = database.getAllHistory();
            leaveDeleteMode();
        } else
            super.onBackPressed();
    }

    /**
     * Clears the checks and hides the delete button.
     */
    private void leaveDeleteMode() {
        // notifyDataSetChanged redraws the rows so the cleared checks show.
        mAdapter.setCheck(false);
        mAdapter.notifyDataSetChanged();
        mDelete.setVisibility(View.GONE);
        isDelete = false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        }
    }
}
