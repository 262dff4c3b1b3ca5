package br.com.lanlelio.smartcanvas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.helpers.GoogleLoginHelper;
import br.com.lanlelio.smartcanvas.helpers.interceptors.InvalidTokenInterceptor;
import br.com.lanlelio.smartcanvas.managers.CardsManager;
import br.com.lanlelio.smartcanvas.managers.MapsIndoorsManager;
import br.com.lanlelio.smartcanvas.managers.UserManager;
import br.com.lanlelio.smartcanvas.views.BlockAttachmentView;
import br.com.lanlelio.smartcanvas.views.CardView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.zendabex.data.LocationCache;
import com.zendabex.data.LocationQuery;
import com.zendabex.data.MPLocationsProvider;
import com.zendabex.data.OnLocationsReadyListener;
import com.zendabex.models.MapExtend;
import com.zendabex.position.OnPositionUpdateListener;
import com.zendabex.position.PositionProvider;
import com.zendabex.models.Location;
import com.zendabex.routing.Route;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Device;
import standin.StandInServer;

/** The indoor map: from a card's location attachment and a start point, the venue map, its floors and the route. */
@RunWith(RobolectricTestRunner.class)
public class MapsIndoorsActivityTest {

    private static final String WEST_ENTRANCE = "36.12268,-115.16819";
    private static final String SOUTH_ENTRANCE = "36.12202,-115.1676";

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = Device.setUp("ana.silva@company.example");
        // Robolectric keeps static state between tests: a signed-out session, no cards cached
        replace(UserManager.class, "sInstance", null);
        replace(InvalidTokenInterceptor.class, "sUserManager", UserManager.getInstance());
        replace(GoogleLoginHelper.class, "sInstance", null);
        GoogleLoginHelper.initAndGetInstance(RuntimeEnvironment.getApplication());
        replace(CardsManager.class, "sInstance", null);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Job 13: a session's room from its card, from a hotel front desk: the map, its floors and the route. */
    @Test
    public void routeFromCardLocation() throws Exception {
        CardsListActivity list = Device.signIn();
        ((TabLayout) list.findViewById(R.id.tabs_layout)).getTabAt(1).select();
        card(list, "maps-for-venues").findViewById(R.id.card_view_container).performClick();
        CardsDetailsActivity details = Device.next(list, CardsDetailsActivity.class);
        BlockAttachmentView[] attachment = new BlockAttachmentView[1];
        Device.waitUntil("the location", () -> (attachment[0] = find(details.getWindow().getDecorView(), BlockAttachmentView.class)) != null);
        attachment[0].performClick();
        // the start points the data server holds (by name), in a sheet; the user picks one
        Dialog sheet = ShadowDialog.getLatestDialog();
        Device.waitUntil("the start points", () -> Device.texts(sheet.getWindow().getDecorView()).contains("Venetian"));
        assertEquals("| Choose where you start | Entrance to Venetian Conference Center | Palazzo Hotel Front Desk"
                + " | Venetian Hotel Front Desk", Device.texts(sheet.getWindow().getDecorView()));
        AbsListView items = find(sheet.getWindow().getDecorView(), AbsListView.class);
        View palazzo = text(items, "Palazzo Hotel Front Desk");
        int position = items.getPositionForView(palazzo);
        items.performItemClick(palazzo, position, items.getAdapter().getItemId(position));
        MapsIndoorsActivity map = Device.next(details, MapsIndoorsActivity.class);
        Route route = route(map);
        GoogleMap google = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map_fragment)).getMap();

        // the ground floor's tiles, the start and the room, the route drawn (3 legs: line + stroke), ground floor's bright
        assertEquals("[FloorTileProvider true]", overlays(google).toString());
        List<String> markers = markers(google);
        assertTrue(markers.toString(), markers.contains("Start@36.12466,-115.16896") && markers.contains("Room 201 - Apps Zone@36.12225,-115.1677"));
        assertEquals("[aa, aa, 22, 22, 22, 22]", polylineAlphas(google).toString());
        assertEquals("| Second floor | First floor | Ground floor", Device.texts(map.getMapControl().getFloorSelector()));
        // the shortest way: walkways to the west entrance, the stairs up, along the second floor
        assertEquals("[36.12466,-115.16896, 36.124,-115.1685, 36.12268,-115.16832, " + WEST_ENTRANCE + ", 36.12268,-115.1679, "
                + "36.12254,-115.1679, 36.12268,-115.1679, 36.12268,-115.1676, 36.1223,-115.1676, 36.12225,-115.1677]", path(route).toString());
        View panel = map.findViewById(R.id.directions_menu_fragment);
        assertEquals("| Room 201 - Apps Zone 381 m · 6 min", Device.texts(panel));

        // the second floor: its tiles and its part of the route; the panel names it
        text(map.getMapControl().getFloorSelector(), "Second floor").performClick();
        Device.settle(500);
        assertEquals("[FloorTileProvider false, FloorTileProvider true]", overlays(google).toString());
        assertEquals("[22, 22, 22, 22, aa, aa]", polylineAlphas(google).toString());
        assertEquals("| Room 201 - Apps Zone 381 m · 6 min | Conference Center · Second floor", Device.texts(panel));
        // zoomed in between the room and the stairs: the map marks event rooms (GOOGLE_EVENT) only
        google.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(36.1224, -115.1678)).zoom(20f).build()));
        Device.waitUntil("the room's marker", () -> map.getMapControl().getLocations().size() > 0);
        Device.settle(500);
        assertEquals("[Room 201 - Apps Zone]", names(map.getMapControl().getLocations()));
        assertEquals(2, Collections.frequency(markers(google), "Room 201 - Apps Zone@36.12225,-115.1677"));
    }

    /**
     * From outside the venue the route goes in by the entrance with the shorter total walk (outdoor + indoor);
     * the outdoor matrix is 1 x entrances (MPRoutingProvider 199-200).
     */
    @Test
    public void outdoorStartTakesTheNearerEntrance() throws Exception {
        // Venetian desk to Room 201: by the west entrance (370 s) rather than the south one (397 s)
        List<String> toRoom = path(route(open("Venetian Hotel Front Desk", "room-201")));
        assertTrue(toRoom.toString(), toRoom.contains(WEST_ENTRANCE) && !toRoom.contains(SOUTH_ENTRANCE));
        assertEquals("36.12117,-115.16986", toRoom.get(0));
        assertEquals("36.12225,-115.1677", toRoom.get(toRoom.size() - 1));
        // Venetian desk to the cafeteria, next to the south entrance: by the south one
        List<String> toCafeteria = path(route(open("Venetian Hotel Front Desk", "cafeteria")));
        assertTrue(toCafeteria.toString(), toCafeteria.contains(SOUTH_ENTRANCE) && !toCafeteria.contains(WEST_ENTRANCE));
    }

    /**
     * The map's locations: a search text is the server's to match; each floor's list is kept under its own floor when
     * two are asked for together, and a close look within an extent is answered from it; a new route's routing
     * control takes the position updates over from the last one's.
     */
    @Test
    public void locationsByTextAndFloorAndRoutesFollowingPositions() throws Exception {
        MapsIndoorsActivity map = open("Palazzo Hotel Front Desk", "room-201");
        Route first = route(map);
        replace(LocationCache.class, "locations", null);
        List<List<Location>> answers = new CopyOnWriteArrayList<>();
        MPLocationsProvider provider = new MPLocationsProvider(map);
        provider.setOnLocationsReadyListener(new OnLocationsReadyListener() {
            @Override
            public void onLocationsReady(List<Location> locations) {
                answers.add(locations);
            }

            @Override
            public void onLocationDetailsReady(Location location) {
            }
        });
        String solutionId = map.getString(R.string.mapsindoors_client_id);
        Locale locale = map.getResources().getConfiguration().locale;
        LocationQuery query = new LocationQuery(solutionId);
        query.orderBy = null;
        query.setQuery("front desk");
        provider.getLocationsUsingQueryAsync(query, locale);
        Device.waitUntil("the search", () -> answers.size() == 1);
        assertEquals("[Palazzo Hotel Front Desk, Venetian Hotel Front Desk]", names(answers.get(0)));

        provider.getLocationsWithinMapExtendAsync(1, 21f, null, solutionId, locale);
        provider.getLocationsWithinMapExtendAsync(2, 21f, null, solutionId, locale);
        Device.waitUntil("both floors", () -> answers.size() == 3);
        provider.getLocationsWithinMapExtendAsync(1, 21f, new MapExtend(new LatLngBounds(new LatLng(36.1228, -115.1682), new LatLng(36.1232, -115.1676))), solutionId, locale);
        provider.getLocationsWithinMapExtendAsync(2, 21f, new MapExtend(new LatLngBounds(new LatLng(36.1221, -115.1679), new LatLng(36.1223, -115.1675))), solutionId, locale);
        assertEquals(5, answers.size());
        assertEquals("[Room 101 - Cloud Zone, Stairs]", names(answers.get(3))); // the cache answers by 0.001° cells
        assertEquals("[Room 201 - Apps Zone]", names(answers.get(4)));

        List<OnPositionUpdateListener> listeners = new ArrayList<>();
        map.getMapControl().addPositionProvider(new PositionProvider() {
            @Override
            public void startPositioning(String arg) {
            }

            @Override
            public void stopPositioning(String arg) {
            }

            @Override
            public boolean isRunning() {
                return false;
            }

            @Override
            public void addOnPositionUpdateListener(OnPositionUpdateListener listener) {
                listeners.add(listener);
            }

            @Override
            public void removeOnPositionUpdateListener(OnPositionUpdateListener listener) {
                listeners.remove(listener);
            }
        });
        Route last = first;
        for (Location room : new Location[] {answers.get(3).get(0), answers.get(4).get(0)}) {
            map.getMapControl().route(answers.get(0).get(0), room, "walking", new String[0], null, null);
            Route previous = last;
            Device.waitUntil("the route to " + room.getName(), () -> map.getMapControl().getRoute() != null && map.getMapControl().getRoute() != previous);
            last = map.getMapControl().getRoute();
        }
        assertEquals(2, listeners.size());
    }

    // ---- helpers ----

    /** The map as the start-point sheet opens it (MapsIndoorsHelper), from a start point the app holds. */
    private static MapsIndoorsActivity open(String start, String destinationId) {
        Location from = null;
        for (Location location : MapsIndoorsManager.getInstance().getAvailableInitialLocations()) {
            from = start.equals(location.getName()) ? location : from;
        }
        return Robolectric.buildActivity(MapsIndoorsActivity.class, MapsIndoorsActivity.newIntent(
                RuntimeEnvironment.getApplication(), from, destinationId, CardsDetailsActivity.class.getName())).setup().get();
    }

    private static Route route(MapsIndoorsActivity map) throws Exception {
        Device.waitUntil("the route", () -> map.getMapControl() != null && map.getMapControl().getRoute() != null);
        Device.settle(500);
        return map.getMapControl().getRoute();
    }

    /** The route's points as "lat,lng", each once in a row (legs meet at shared points, stairs stack floors). */
    private static List<String> path(Route route) {
        List<String> points = new ArrayList<>();
        for (LatLng point : route.getFullPath()) {
            String text = String.format(Locale.US, "%s,%s", (float) point.latitude, (float) point.longitude);
            if (points.isEmpty() || !points.get(points.size() - 1).equals(text)) {
                points.add(text);
            }
        }
        return points;
    }

    /** The visible markers as title@lat,lng (the map stand-in lists what it holds). */
    private static List<String> markers(GoogleMap map) {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("Marker\\{title=([^,]*), position=lat/lng: \\(([^,]*),([^)]*)\\), visible=true").matcher(map.toString());
        while (m.find()) {
            out.add(m.group(1) + "@" + (float) Double.parseDouble(m.group(2)) + "," + (float) Double.parseDouble(m.group(3)));
        }
        return out;
    }

    private static String names(List<Location> locations) {
        List<String> names = new ArrayList<>();
        for (Location location : locations) {
            names.add(location.getName());
        }
        return names.toString();
    }

    private static List<String> overlays(GoogleMap map) {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("TileOverlay\\{provider=(\\w+), visible=(\\w+)").matcher(map.toString());
        while (m.find()) {
            out.add(m.group(1) + " " + m.group(2));
        }
        return out;
    }

    /** The route lines' alpha (bright on the floor shown, faint elsewhere). */
    private static List<String> polylineAlphas(GoogleMap map) {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("Polyline\\{points=\\d+, color=#(\\w\\w)").matcher(map.toString());
        while (m.find()) {
            out.add(m.group(1));
        }
        return out;
    }

    private static CardView card(android.app.Activity activity, String mnemonic) throws Exception {
        CardView[] found = new CardView[1];
        Device.waitUntil("card " + mnemonic, () -> {
            for (CardView card : views(activity.getWindow().getDecorView(), CardView.class, new ArrayList<>())) {
                found[0] = card.getCard() != null && mnemonic.equals(card.getCard().getMnemonic()) ? card : found[0];
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static <T extends View> T find(View view, Class<T> type) {
        List<T> found = views(view, type, new ArrayList<>());
        return found.isEmpty() ? null : found.get(0);
    }

    private static View text(View view, String text) {
        for (TextView candidate : views(view, TextView.class, new ArrayList<>())) {
            if (text.equals(candidate.getText().toString())) {
                return candidate;
            }
        }
        return null;
    }

    private static <T extends View> List<T> views(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view) && view.isShown()) {
            out.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views(((ViewGroup) view).getChildAt(i), type, out);
        }
        return out;
    }

    private static void replace(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
