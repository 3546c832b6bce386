/*
 * Binds saved trip records to list rows, showing time, distance, and maximum and average speed in
 * km or miles according to a stored unit flag. Each row also gets a thumbnail: the first check-in
 * photo or, for a trip without photos, a static map centred on the route's first point. A long
 * press switches the whole list into selection mode, where row checkboxes record the chosen item
 * ids in a list that callers read through getListId. Row taps, long presses and share taps go to
 * the registered OnItemClickedListener, and each row is coloured for a light or dark theme fixed
 * at construction.
 */
package com.melnovio.gps.kilometer.mile.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.PolyUtil;
import com.melnovio.gps.kilometer.mile.R;
import com.melnovio.gps.kilometer.mile.model.CheckInPhoto;
import com.melnovio.gps.kilometer.mile.model.MyItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryHolder> {
    private static final String TAG = "HistoryAdapter";
    private List<MyItem> items;
    private Context context;
    private OnItemClickedListener listener;
    /**
     * Selection mode: while true, every row bound shows its checkbox. A long press or setCheck
     * sets it.
     */
    private boolean checked;
    /**
     * Ids of rows ticked in selection mode, in tick order; an id is removed by value when its row
     * is unticked.
     */
    private List<Integer> listId;
    /**
     * True picks black text on the light background; false picks white text on the dark one.
     */
    private boolean theme;
    /**
     * Read once from the "speed" preferences. True, the default, shows km and km/h; false converts
     * the values to miles.
     */
    private boolean unit;

    public HistoryAdapter(Context context, List<MyItem> items, boolean theme) {
        this.context = context;
        this.items = items;
        this.theme = theme;
        listId = new ArrayList<>();
        SharedPreferences sharedPreferences = context.getSharedPreferences("speed", Context.MODE_PRIVATE);
        unit = sharedPreferences.getBoolean("unit", true);
    }

    @NonNull
    @Override
    public HistoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false);
        return new HistoryHolder(v);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull HistoryHolder holder, int position) {
        MyItem item = items.get(position);
        setTheme(holder, theme);
        String time = item.getTimeTravel();
        String distance = showDistance(item.getDistance());
        String max = showSpeed(item.getMaxSpeed());
        String avg = showSpeed(item.getAvgSpeed());
        holder.time.setText(time);
        holder.distance.setText(distance);
        holder.max.setText(max);
        holder.avg.setText(avg);

        // A trip's photos are stored as a JSON array, so "[]" means there are none and the route's
        // first point is used instead. With neither photos nor a route, the image view is left as
        // inflated.
        if (!item.getListPic().equals("[]")) {
            Log.d(TAG, "onBindViewHolder: " + item.getListPic());
            Uri strUri = Uri.parse(getFirstPic(item.getListPic()));
            Glide.with(context).load(strUri).into(holder.img);
        } else {
            if (!item.getPolyLine().equals("")) {
                LatLng latLng = getFirstLatLng(item.getPolyLine());
                String url = "http://maps.google.com/maps/api/staticmap?center=" + latLng.latitude + "," + latLng.longitude + "&zoom=15&size=400x300&sensor=false";
                Picasso.get().load(url).into(holder.img);
            }
        }

        if (checked) {
            holder.checkBox.setVisibility(View.VISIBLE);
            // The old listener is detached first, so restoring the saved state with setChecked
            // does not fire it and add or remove the id a second time.
            holder.checkBox.setOnCheckedChangeListener(null);

            if (items.get(holder.getAdapterPosition()).isChecked()) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
                Log.d(TAG, "onBindViewHolder: " + listId.size());
            }

            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // The item keeps its own checked flag so the tick survives rebinding; listId
                    // mirrors that flag for callers.
                    if (isChecked) {
                        item.setChecked(true);
                        listId.add(item.getId());
                        Log.d(TAG, "onCheckedChanged: " + listId.size());
                    } else {
                        item.setChecked(false);
                        // Boxing to Integer makes List.remove drop the id by value. Passing the
                        // int would remove by index, so id 7 would remove the eighth entry
                        // instead.
                        listId.remove(Integer.valueOf(item.getId()));
                        Log.d(TAG, "onCheckedChanged: " + listId.size());
                    }
                }
            });
        }

        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClicked(item.getId());
            }
        });

        holder.layout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Turning on selection mode and rebinding every row makes all the checkboxes
                // appear at once. Returning false leaves the long press unconsumed.
                checked = true;
                notifyDataSetChanged();
                listener.onItemLongClicked();
                return false;
            }
        });

        holder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.shareData(item.getId());
            }
        });
    }

    /**
     * Decodes the photo JSON into CheckInPhoto objects and returns the first one's URI string. It
     * is only reached when the array isn't "[]".
     */
    private String getFirstPic(String s) {
        Gson gson = new Gson();
        TypeToken<List<CheckInPhoto>> typeToken = new TypeToken<List<CheckInPhoto>>() {
        };
        List<CheckInPhoto> listPic = gson.fromJson(s, typeToken.getType());
        return listPic.get(0).getStrUri();
    }

    /**
     * Decodes the encoded polyline and copies its first point.
     */
    private LatLng getFirstLatLng(String polyline) {
        List<LatLng> li = PolyUtil.decode(polyline);
        return new LatLng(li.get(0).latitude, li.get(0).longitude);
    }

    /**
     * Formats a stored speed string to two decimals in the US locale, so the separator is always a
     * dot, and multiplies by 0.62 when miles are selected. For example, "10" gives "10.00km/h" or
     * "6.20mph".
     */
    private String showSpeed(String s) {
        double speed = Double.parseDouble(s);
        Log.d(TAG, "showSpeed: " + speed);
        Formatter formatter = new Formatter(new StringBuilder());
        String finalSpeed;
        if (unit) {
            formatter.format(Locale.US, "%.2f", speed);
            finalSpeed = formatter.toString().replace(' ', '0') + "km/h";
        } else {
            formatter.format(Locale.US, "%.2f", speed * 0.62f);
            finalSpeed = formatter.toString().replace(' ', '0') + "mph";
        }
        return finalSpeed;
    }

    /**
     * Formats distance the same way as showSpeed but with a km or mile suffix. For example, "3.5"
     * gives "3.50km" or "2.17mile".
     */
    private String showDistance(String s) {
        double distance = Double.parseDouble(s);
        Log.d(TAG, "showDistance 1: " + distance);
        Formatter formatter = new Formatter(new StringBuilder());
        String finalDistance;
        Log.d(TAG, "showDistance: " + s);
        if (unit) {
            formatter.format(Locale.US, "%.2f", distance);
            finalDistance = formatter.toString().replace(' ', '0');
            Log.d(TAG, "showDistance: " + finalDistance);
            finalDistance = finalDistance + "km";
        } else {
            formatter.format(Locale.US, "%.2f", distance * 0.62f);
            finalDistance = formatter.toString().replace(' ', '0') + "mile";
        }
        return finalDistance;
    }

    /**
     * Only stores the mode; nothing is notified here, so rows show it at their next bind.
     */
    public void setCheck(boolean b) {
        this.checked = b;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns the adapter's own list, not a copy, so the caller sees later ticks and any change
     * the caller makes reaches the adapter.
     */
    public List<Integer> getListId() {
        return listId;
    }

    /**
     * Holds the title and value labels, the thumbnail, the share icon, the clickable background
     * and the selection checkbox of one row.
     */
    class HistoryHolder extends RecyclerView.ViewHolder {
        private ImageView img, share;
        private TextView tTime, tDistance, tMax, tAvg, time, distance, max, avg;
        private RelativeLayout layout;
        private CheckBox checkBox;

        public HistoryHolder(View itemView) {
            super(itemView);
            tTime = itemView.findViewById(R.id.title_time);
            tDistance = itemView.findViewById(R.id.title_distance);
            tMax = itemView.findViewById(R.id.title_max);
            tAvg = itemView.findViewById(R.id.title_avg);
            img = itemView.findViewById(R.id.img);
            time = itemView.findViewById(R.id.time);
            distance = itemView.findViewById(R.id.distance);
            max = itemView.findViewById(R.id.max);
            avg = itemView.findViewById(R.id.avg);
            share = itemView.findViewById(R.id.share);
            layout = itemView.findViewById(R.id.item_bg);
            checkBox = itemView.findViewById(R.id.checkbox);
            // Marked non-recyclable, so RecyclerView doesn't hand this holder to another position
            // while it still carries this row's listeners and image.
            setIsRecyclable(false);
        }
    }

    /**
     * When theme is true, titles and values are black on the light background with the dark share
     * icon. Otherwise they are white on the dark background with the light icon.
     */
    public void setTheme(HistoryHolder holder, boolean theme) {
        if (theme) {
            holder.tTime.setTextColor(context.getResources().getColor(R.color.colorBlack));
            holder.tDistance.setTextColor(context.getResources().getColor(R.color.colorBlack));
            holder.tMax.setTextColor(context.getResources().getColor(R.color.colorBlack));
            holder.tAvg.setTextColor(context.getResources().getColor(R.color.colorBlack));

            holder.time.setTextColor(context.getResources().getColor(R.color.colorBlack));
            holder.distance.setTextColor(context.getResources().getColor(R.color.colorBlack));
            holder.max.setTextColor(context.getResources().getColor(R.color.colorBlack));
            holder.avg.setTextColor(context.getResources().getColor(R.color.colorBlack));

            holder.share.setImageResource(R.drawable.ic_share);

            holder.layout.setBackgroundResource(R.drawable.background_light);
        } else {
            holder.tTime.setTextColor(context.getResources().getColor(R.color.colorWhite));
            holder.tDistance.setTextColor(context.getResources().getColor(R.color.colorWhite));
            holder.tMax.setTextColor(context.getResources().getColor(R.color.colorWhite));
            holder.tAvg.setTextColor(context.getResources().getColor(R.color.colorWhite));

            holder.time.setTextColor(context.getResources().getColor(R.color.colorWhite));
            holder.distance.setTextColor(context.getResources().getColor(R.color.colorWhite));
            holder.max.setTextColor(context.getResources().getColor(R.color.colorWhite));
            holder.avg.setTextColor(context.getResources().getColor(R.color.colorWhite));

            holder.share.setImageResource(R.drawable.ic_share_light);

            holder.layout.setBackgroundResource(R.drawable.background_dark);
        }
    }

    /**
     * Receives row actions. The item callbacks get the MyItem id, not the adapter position.
     */
    public interface OnItemClickedListener {
        void onItemClicked(int itemId);

        void onItemLongClicked();

        void shareData(int itemId);
    }

    /**
     * Every click handler calls this listener, so it is set before rows can be clicked.
     */
    public void setOnItemClickedListener(OnItemClickedListener listener) {
        this.listener = listener;
    }
}
