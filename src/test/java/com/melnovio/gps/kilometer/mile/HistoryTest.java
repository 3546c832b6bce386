/*
 * Drives the history screens through Robolectric against real MapDatabase rows. Each test stores
 * trips with trip before opening the screen that shows them, then checks the cards,
 * tick-and-delete, sharing and the per-trip map. Ids start at 1 in each test's own database, and
 * the deletion and map checks rely on that.
 */
package com.melnovio.gps.kilometer.mile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.melnovio.gps.kilometer.mile.activity.HistoryActivity;
import com.melnovio.gps.kilometer.mile.activity.MapActivity;
import com.melnovio.gps.kilometer.mile.dialog.DialogDelete;
import com.melnovio.gps.kilometer.mile.fragment.HistoryMapFragment;
import com.melnovio.gps.kilometer.mile.model.MapDatabase;
import com.melnovio.gps.kilometer.mile.model.MyItem;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HistoryTest extends AppTestCase {
    /**
     * Round-tripping through the polyline encoding rounds the points to five decimals. ROUTE
     * therefore equals what the app decodes from the stored route, and the map checks can compare
     * LatLng values exactly.
     */
    private static final List<LatLng> ROUTE = PolyUtil.decode(PolyUtil.encode(Arrays.asList(new LatLng(48.1, 11.5), new LatLng(48.12, 11.53))));

    /** Stores a trip as check-in does: 10 km, max 50 and average 40 km/h, with these photos. */
    private void trip(String photos) {
        // addHistory ignores the id 0; in each test the first trip stored gets id 1 and the next
        // gets id 2.
        new MapDatabase(app).addHistory(new MyItem(0, "10:5 - 11:20", "10.00", "50.00", "40.00", PolyUtil.encode(ROUTE), photos));
    }

    private String photoJson() throws Exception {
        // A real PNG on disk, so Picasso can decode the file URI that the card and the map marker
        // load.
        Uri uri = Uri.fromFile(photo(new File(app.getFilesDir(), "trip.png")));
        return "[{\"strUri\":\"" + uri + "\",\"photoLat\":\"48.11\",\"photoLng\":\"11.51\"}]";
    }

    private HistoryActivity open() {
        return Robolectric.buildActivity(HistoryActivity.class).setup().get();
    }

    private static View card(HistoryActivity history, int position) {
        return ((RecyclerView) history.findViewById(R.id.recycler)).getChildAt(position);
    }

    /** Job 11: a card per trip in the chosen unit and theme, with a photo or a static map. */
    @Test
    public void oneCardPerSavedTrip() throws Exception {
        List<String> asked = new ArrayList<>();
        // Only http requests reach this handler, which stands in for the network: it records each
        // one and returns a small bitmap. The first trip's photo is a file URI and goes through
        // Picasso's own handling, so asked counts only static-map fetches.
        Picasso.setSingletonInstance(new Picasso.Builder(app).addRequestHandler(new RequestHandler() {
            @Override
            public boolean canHandleRequest(Request data) {
                return "http".equals(data.uri.getScheme());
            }

            @Override
            public Result load(Request request, int networkPolicy) {
                asked.add(request.uri.toString());
                return new Result(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888), Picasso.LoadedFrom.NETWORK);
            }
        }).build());
        trip(photoJson());
        trip("[]");
        HistoryActivity history = open();
        assertEquals(2, ((RecyclerView) history.findViewById(R.id.recycler)).getAdapter().getItemCount());
        View card = card(history, 0);
        assertEquals("10:5 - 11:20", text(card.findViewById(R.id.time)));
        // With no settings stored, the stored text is shown with km and km/h appended.
        assertEquals("10.00km", text(card.findViewById(R.id.distance)));
        assertEquals("50.00km/h", text(card.findViewById(R.id.max)));
        assertEquals("40.00km/h", text(card.findViewById(R.id.avg)));
        assertEquals(Color.BLACK, ((TextView) card.findViewById(R.id.title_time)).getCurrentTextColor());
        ImageView photo = card.findViewById(R.id.img);
        ImageView staticMap = card(history, 1).findViewById(R.id.img);
        waitFor(() -> photo.getDrawable() != null && staticMap.getDrawable() != null);
        assertNotNull(photo.getDrawable());
        assertNotNull(staticMap.getDrawable());
        // There is one fetch: the trip with a photo shows it, and only the trip without one asks
        // for a static map, centred on the first route point.
        assertEquals(1, asked.size());
        assertTrue(asked.get(0).contains("center=" + ROUTE.get(0).latitude + "," + ROUTE.get(0).longitude + "&"));

        // unit false selects miles and ui false selects white titles. The expected texts imply a
        // factor of 0.62: 10.00 km gives 6.20, and 50.00 km/h gives 31.00.
        prefs().edit().putBoolean("unit", false).putBoolean("ui", false).commit();
        // A new activity is opened so the cards are bound with the changed settings.
        View mph = card(open(), 0);
        assertEquals("6.20mile", text(mph.findViewById(R.id.distance)));
        assertEquals("31.00mph", text(mph.findViewById(R.id.max)));
        assertEquals(Color.WHITE, ((TextView) mph.findViewById(R.id.title_time)).getCurrentTextColor());
    }

    /** Job 12: a long press, a tick and the delete icon remove the ticked trips; back leaves. */
    @Test
    public void deleteTheTickedTrips() {
        trip("[]");
        trip("[]");
        HistoryActivity history = open();
        // A long press starts selection, which shows the delete icon asserted below.
        card(history, 0).performLongClick();
        click(history.findViewById(R.id.recycler));
        assertEquals(View.VISIBLE, history.findViewById(R.id.delete).getVisibility());
        ((CheckBox) card(history, 0).findViewById(R.id.checkbox)).setChecked(true);
        click(history.findViewById(R.id.delete));
        click(dialog(DialogDelete.class).findViewById(R.id.ok));
        List<MyItem> left = new MapDatabase(app).getAllHistory();
        assertEquals(1, left.size());
        // The first trip, id 1, was ticked and deleted; only id 2 is left, in the database and in
        // the adapter.
        assertEquals(2, left.get(0).getId());
        assertEquals(1, ((RecyclerView) history.findViewById(R.id.recycler)).getAdapter().getItemCount());

        card(history, 0).performLongClick();
        // Back while selecting hides the delete icon and the checkboxes again, as asserted below.
        history.onBackPressed();
        click(history.findViewById(R.id.recycler));
        assertEquals(View.GONE, history.findViewById(R.id.delete).getVisibility());
        assertEquals(View.GONE, card(history, 0).findViewById(R.id.checkbox).getVisibility());
    }

    /** Job 13: the share icon offers the trip as plain text. */
    @Test
    public void shareATrip() {
        trip("[]");
        HistoryActivity history = open();
        click(card(history, 0).findViewById(R.id.share));
        // The share goes through a chooser; the text intent is its EXTRA_INTENT.
        Intent chooser = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("Time: 10:5 - 11:20\nDistance: 10.00km\nMax speed: 50.00km/h\nAverage speed: 40.00km/h",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Job 14: a tap opens the trip's map: the route in cyan, the camera on it, a marker per photo. */
    @Test
    public void tripMapShowsTheRouteAndPhotos() throws Exception {
        trip(photoJson());
        HistoryActivity history = open();
        click(card(history, 0));
        Intent opened = shadowOf(history).getNextStartedActivity();
        // Opening the trip map also finishes the history screen.
        assertTrue(history.isFinishing());
        MapActivity mapActivity = Robolectric.buildActivity(MapActivity.class, opened).setup().get();
        GoogleMap map = mapOf((HistoryMapFragment) mapActivity.getSupportFragmentManager()
                .findFragmentByTag(HistoryMapFragment.class.getName()));
        assertEquals(Color.CYAN, map.getPolylines().get(0).getColor());
        assertEquals(ROUTE, map.getPolylines().get(0).getPoints());
        // The camera frames the route's bounds. The route runs north-east, so its first point is
        // the south-west corner and its last point is the north-east corner.
        assertEquals(ROUTE.get(0), map.getCamera().bounds.southwest);
        assertEquals(ROUTE.get(1), map.getCamera().bounds.northeast);
        // The marker is added only once Picasso has loaded the photo on its own thread.
        waitFor(() -> !map.getMarkers().isEmpty());
        assertEquals(new LatLng(48.11, 11.51), map.getMarkers().get(0).getPosition());

        map.clickMarker(map.getMarkers().get(0));
        // The marker tap starts a chooser whose wrapped intent views the photo's file.
        Intent viewer = shadowOf(mapActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/*", viewer.getType());
        assertTrue(viewer.getDataString().endsWith("trip.png"));
        mapActivity.onBackPressed();
        // Back from the map starts HistoryActivity again.
        assertEquals(HistoryActivity.class.getName(), shadowOf(mapActivity).getNextStartedActivity().getComponent().getClassName());

        // A check-in before the first fix stored an empty route: no line, and the camera stays.
        new MapDatabase(app).addHistory(new MyItem(0, "9:0 - 9:0", "0.00", "0.00", "0.00", "", "[]"));
        // id 2 is the trip just added, since this test's first trip is id 1.
        mapActivity = Robolectric.buildActivity(MapActivity.class, new Intent().putExtra("id", 2)).setup().get();
        GoogleMap empty = mapOf((HistoryMapFragment) mapActivity.getSupportFragmentManager().findFragmentByTag(HistoryMapFragment.class.getName()));
        // The empty stored route decodes to no points, so the polyline exists but is empty.
        assertTrue(empty.getPolylines().get(0).getPoints().isEmpty());
        assertNull(empty.getCamera());
    }
}
