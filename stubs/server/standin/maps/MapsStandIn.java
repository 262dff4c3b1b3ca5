/*
 * Answers GET requests for one venue whose data is parsed from a JSON file at construction,
 * dispatching on host and path. Google paths are answered from routes over the outdoor walkway
 * graph, tile and icon paths with drawn PNGs, and client API paths with venue, building, location,
 * category, message, graph-detail, directions and distance-matrix replies; client API paths must
 * carry the solution's id. Directions and matrices call Graph.route, and route() merges its
 * segments into the steps of a single leg. Every reply is built anew from the parsed data.
 */
package standin.maps;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;
import standin.StandInServer.Reply;
import standin.StandInServer.Request;

/**
 * Stands in for the indoor map SDK's data server (api.mapsindoors.com and the hosts on .example it also names)
 * and for the Google Directions / Distance Matrix web services it asks for outdoor legs. Serves one venue from
 * stubs/data/maps-venue.json (-Dstandin.data names the directory): solution, venues, buildings, locations
 * (with the SDK's query filters), categories, messages, the routing graph's details, indoor directions and
 * distance matrices computed over the venue graph, outdoor ones over the data's walkways, floor tiles drawn
 * from the data, and type icons. Read-only: every reply is computed from the data file.
 */
public final class MapsStandIn implements StandInServer.Handler {
    static final String API_HOST = "api.mapsindoors.com";
    private static final String[] HOSTS = {API_HOST, "api.vendor.example", "api.indoormaps.example",
            "maps.googleapis.com", "mtw-tiles.cloudapp.net"};

    private final Map<String, Object> mData;
    private final Map<String, Object> mSolution;
    private final Map<String, Object> mVenue;
    private final List<Map<String, Object>> mBuildings;
    private final List<Map<String, Object>> mLocations;
    private final Graph mIndoor;
    private final Graph mOutdoor;

    /** Registers the stand-in for every host the SDK names. */
    public static void install(StandInServer server) throws Exception {
        MapsStandIn handler = new MapsStandIn(Paths.get(System.getProperty("standin.data", "stubs/data"), "maps-venue.json"));
        for (String host : HOSTS) {
            server.register(host, handler);
        }
    }

    @SuppressWarnings("unchecked")
    MapsStandIn(Path dataFile) throws Exception {
        mData = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        mSolution = (Map<String, Object>) mData.get("solution");
        mVenue = (Map<String, Object>) mData.get("venue");
        mBuildings = (List<Map<String, Object>>) (List<?>) mData.get("buildings");
        mLocations = (List<Map<String, Object>>) (List<?>) mData.get("locations");
        double speed = ((Number) mData.get("walkingSpeed")).doubleValue();
        mIndoor = new Graph((Map<String, Object>) mData.get("graph"), speed);
        mOutdoor = new Graph((Map<String, Object>) mData.get("outdoor"), speed);
    }

    // ---- dispatch

    private static final Pattern SOLUTION = Pattern.compile("/api/solutions/details/([^/]+)");
    private static final Pattern CLIENT_API = Pattern.compile("/([^/]+)/api/(.+)");
    private static final Pattern TILE = Pattern.compile("/tiles/([^/]+)/([^/]+)/(-?\\d+)/(\\d+)/(\\d+)/(\\d+)\\.png");
    private static final Pattern DEFAULT_TILE = Pattern.compile("/venues/([^/]+)/([^/]+)/[^/]+/(-?\\d+)/(\\d+)/(\\d+)/(\\d+)\\.png");
    private static final Pattern ICON = Pattern.compile("/icons/([^/]+)\\.png");

    @Override
    public Reply handle(Request r) throws Exception {
        if (!"GET".equals(r.method)) {
            return Reply.json(405, "{\"error\":\"GET only\"}");
        }
        Matcher m;
        if ("maps.googleapis.com".equals(r.host)) {
            return google(r);
        }
        if ((m = TILE.matcher(r.path)).matches() || (m = DEFAULT_TILE.matcher(r.path)).matches()) {
            return tile(m.group(1), m.group(2), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
                    Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
        }
        if ((m = ICON.matcher(r.path)).matches()) {
            Map<String, Object> type = type(m.group(1));
            // PNG bytes under a neutral type: the SDK's BitmapLoader reads them with URL.getContent(), which on a
            // desktop JVM turns image/png into an AWT ImageProducer where Android gives the InputStream it expects
            return type == null ? notFound() : Reply.bytes(200, "application/octet-stream", Drawing.icon(color(type.get("color")), 48));
        }
        if ((m = SOLUTION.matcher(r.path)).matches()) {
            return m.group(1).equals(mSolution.get("id")) ? Reply.json(200, Json.write(solution())) : notFound();
        }
        if ((m = CLIENT_API.matcher(r.path)).matches()) {
            if (!m.group(1).equals(mSolution.get("id"))) {
                return notFound();
            }
            String[] api = m.group(2).split("/");
            switch (api[0]) {
                case "venues":
                    return ok(Collections.singletonList(venue()));
                case "buildings":
                    return buildings(r, api);
                case "locations":
                    return locations(r, api);
                case "categories":
                    return ok(mData.get("categories"));
                case "messages":
                    return ok(mData.get("messages"));
                case "directions":
                    if (api.length == 3 && api[1].equals("details")) {
                        return api[2].equals(mVenue.get("graphId")) ? ok(graphDetails()) : notFound();
                    }
                    return api.length == 2 && api[1].equals(mVenue.get("graphId")) ? directions(r) : notFound();
                case "distancematrix":
                    return indoorMatrix(r);
                default:
                    return notFound();
            }
        }
        return notFound();
    }

    private static Reply ok(Object json) {
        return Reply.json(200, Json.write(json));
    }

    private static Reply notFound() {
        return Reply.json(404, "{\"error\":\"not found\"}");
    }

    // ---- solution, venue, buildings

    @SuppressWarnings("unchecked")
    private Map<String, Object> type(String name) {
        for (Object t : (List<Object>) mSolution.get("types")) {
            if (((Map<String, Object>) t).get("name").equals(name)) {
                return (Map<String, Object>) t;
            }
        }
        return null;
    }

    private static Color color(Object hex) {
        return hex == null ? Color.GRAY : Color.decode((String) hex);
    }

    private static String iconUrl(String type) {
        return "https://" + API_HOST + "/icons/" + type + ".png";
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> solution() {
        List<Object> types = new ArrayList<>();
        for (Object o : (List<Object>) mSolution.get("types")) {
            Map<String, Object> t = (Map<String, Object>) o;
            String name = (String) t.get("name");
            Map<String, Object> rule = new LinkedHashMap<>((Map<String, Object>) t.get("displayRule"));
            rule.put("icon", iconUrl(name));
            types.add(Json.obj("name", name, "icon", iconUrl(name), "displayRule", rule));
        }
        Map<String, Object> s = new LinkedHashMap<>(mSolution);
        s.put("types", types);
        return s;
    }

    private Map<String, Object> venue() {
        return Json.obj("id", mVenue.get("id"), "name", mVenue.get("name"), "graphId", mVenue.get("graphId"),
                "defaultStyle", mVenue.get("defaultStyle"),
                "tilesUrl", "https://" + API_HOST + "/tiles/" + mVenue.get("id") + "/{style}/{floor}/{z}/{x}/{y}.png");
    }

    @SuppressWarnings("unchecked")
    private static List<double[]> points(Object latLngList) {
        List<double[]> points = new ArrayList<>();
        for (Object o : (List<Object>) latLngList) {
            List<Object> p = (List<Object>) o;
            points.add(new double[] {((Number) p.get(0)).doubleValue(), ((Number) p.get(1)).doubleValue()});
        }
        return points;
    }

    /** GeoJSON polygon from [lat, lng] corners, ring closed. */
    private static Map<String, Object> polygon(List<double[]> corners) {
        List<Object> ring = new ArrayList<>();
        for (double[] c : corners) {
            ring.add(Arrays.asList(c[1], c[0]));
        }
        ring.add(ring.get(0));
        return Json.obj("type", "Polygon", "coordinates", Collections.singletonList(ring));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> building(Map<String, Object> b) {
        Map<String, Object> geometry = polygon(points(b.get("outline")));
        Map<String, Object> floors = new LinkedHashMap<>();
        ((Map<String, Object>) b.get("floors")).forEach((z, name) ->
                floors.put(z, Json.obj("name", name, "zIndex", Integer.parseInt(z), "geometry", geometry)));
        List<Object> anchor = (List<Object>) b.get("anchor");
        return Json.obj("id", b.get("id"), "buildingInfo", Json.obj("name", b.get("name")), "geometry", geometry,
                "anchor", Json.obj("type", "Point", "coordinates", Arrays.asList(anchor.get(1), anchor.get(0))),
                "administrativeId", b.get("administrativeId"), "floors", floors);
    }

    /** [south, west, north, east] of a building's outline. */
    private static double[] bounds(List<double[]> points) {
        double[] b = {90, 180, -90, -180};
        for (double[] p : points) {
            b[0] = Math.min(b[0], p[0]);
            b[1] = Math.min(b[1], p[1]);
            b[2] = Math.max(b[2], p[0]);
            b[3] = Math.max(b[3], p[1]);
        }
        return b;
    }

    @SuppressWarnings("unchecked")
    private Reply buildings(Request r, String[] api) {
        if (api.length == 3 && api[1].equals("details")) {
            for (Map<String, Object> b : mBuildings) {
                if (b.get("id").equals(api[2])) {
                    return ok(building(b));
                }
            }
            return notFound();
        }
        String viewport = r.param("viewport");
        if (viewport == null) {
            List<Object> all = new ArrayList<>();
            mBuildings.forEach(b -> all.add(building(b)));
            return ok(all);
        }
        // buildings overlapping the viewport, the one whose anchor is nearest the viewport's centre first
        double[] v = Arrays.stream(viewport.split(",")).mapToDouble(Double::parseDouble).toArray();
        Graph.Pos centre = new Graph.Pos((v[0] + v[2]) / 2, (v[1] + v[3]) / 2, Double.NaN);
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> b : mBuildings) {
            double[] bb = bounds(points(b.get("outline")));
            if (bb[0] <= v[2] && bb[2] >= v[0] && bb[1] <= v[3] && bb[3] >= v[1]) {
                hits.add(b);
            }
        }
        hits.sort(Comparator.comparingDouble(b -> {
            List<Object> a = (List<Object>) b.get("anchor");
            return centre.metresTo(new Graph.Pos(((Number) a.get(0)).doubleValue(), ((Number) a.get(1)).doubleValue(), 0));
        }));
        List<Object> ids = new ArrayList<>();
        hits.forEach(b -> ids.add(Json.obj("id", b.get("id"))));
        return ok(ids);
    }

    // ---- locations

    private static double[] position(Map<String, Object> location) {
        return points(Collections.singletonList(location.get("position"))).get(0);
    }

    private static String floor(Map<String, Object> location) {
        return String.valueOf(((Number) location.get("floor")).intValue());
    }

    /** A location as the SDK's GeoJSON feature; properties hold strings and the categories map only. */
    private Map<String, Object> feature(Map<String, Object> l) {
        double[] p = position(l);
        Map<String, Object> properties = Json.obj("name", l.get("name"), "type", l.get("type"), "floor", floor(l));
        if (l.get("roomId") != null) {
            properties.put("roomId", l.get("roomId"));
        }
        if (l.get("building") != null) {
            properties.put("building", l.get("building"));
            properties.put("venue", mVenue.get("id"));
        }
        properties.put("categories", l.get("categories"));
        return Json.obj("id", l.get("id"), "type", "Feature",
                "geometry", Json.obj("type", "Point", "coordinates", Arrays.asList(p[1], p[0])), "properties", properties);
    }

    private static List<String> list(String csv) {
        List<String> values = new ArrayList<>();
        if (csv != null) {
            for (String v : csv.split(",")) {
                if (!v.trim().isEmpty()) {
                    values.add(v.trim().toLowerCase(Locale.ROOT));
                }
            }
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    private Reply locations(Request r, String[] api) {
        if (api.length == 3 && api[1].equals("details")) {
            for (Map<String, Object> l : mLocations) {
                if (l.get("id").equals(api[2])) {
                    return ok(feature(l));
                }
            }
            return notFound();
        }
        String venue = api.length == 4 ? api[1] : "all";
        String building = api.length == 4 ? api[2] : "all";
        String floor = api.length == 4 ? api[3] : "all";
        if (api.length != 1 && api.length != 4) {
            return notFound();
        }
        String bbox = r.param("bbox");
        double[] box = bbox == null ? null : Arrays.stream(bbox.split(",")).mapToDouble(Double::parseDouble).toArray();
        List<String> categories = list(r.param("categories"));
        List<String> types = list(r.param("types"));
        String q = r.param("q") == null ? null : r.param("q").toLowerCase(Locale.ROOT);
        Graph.Pos near = r.param("near") == null ? null : Graph.Pos.parse(r.param("near"));
        double radius = r.param("radius") == null ? Double.MAX_VALUE : Double.parseDouble(r.param("radius"));

        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> l : mLocations) {
            double[] p = position(l);
            Map<String, Object> lCategories = (Map<String, Object>) l.get("categories");
            boolean inVenue = l.get("building") != null;
            if (!venue.equals("all") && !(inVenue && venue.equals(mVenue.get("id")))
                    || !building.equals("all") && !building.equals(l.get("building"))
                    || !floor.equals("all") && !floor.equals(floor(l))
                    || box != null && !(p[0] >= box[0] && p[1] >= box[1] && p[0] <= box[2] && p[1] <= box[3])
                    || !types.isEmpty() && !types.contains(((String) l.get("type")).toLowerCase(Locale.ROOT))
                    || !categories.isEmpty() && lCategories.keySet().stream().noneMatch(c -> categories.contains(c.toLowerCase(Locale.ROOT)))
                    || q != null && !(((String) l.get("name")).toLowerCase(Locale.ROOT).contains(q)
                            || l.get("roomId") != null && ((String) l.get("roomId")).toLowerCase(Locale.ROOT).contains(q))
                    || near != null && near.metresTo(new Graph.Pos(p[0], p[1], 0)) > radius) {
                continue;
            }
            found.add(l);
        }
        String orderBy = r.param("orderBy");
        if (orderBy != null) {
            String[] order = orderBy.trim().split(" ");
            Comparator<Map<String, Object>> comparator;
            switch (order[0].toLowerCase(Locale.ROOT)) {
                case "relevance":
                    comparator = near == null ? byText("name") : Comparator.comparingDouble(l -> {
                        double[] p = position(l);
                        return near.metresTo(new Graph.Pos(p[0], p[1], 0));
                    });
                    break;
                case "floor":
                    comparator = Comparator.comparingInt(l -> ((Number) l.get("floor")).intValue());
                    break;
                case "roomid":
                    comparator = byText("roomId");
                    break;
                default:
                    comparator = byText(order[0]);
            }
            found.sort(order.length > 1 && order[1].equalsIgnoreCase("desc") ? comparator.reversed() : comparator);
        }
        String take = r.param("take");
        List<Object> features = new ArrayList<>();
        for (Map<String, Object> l : found) {
            if (take != null && features.size() >= Integer.parseInt(take)) {
                break;
            }
            features.add(feature(l));
        }
        return ok(features);
    }

    private static Comparator<Map<String, Object>> byText(String key) {
        return Comparator.comparing(l -> String.valueOf(l.get(key) == null ? "" : l.get(key)).toLowerCase(Locale.ROOT));
    }

    // ---- routing graph details

    @SuppressWarnings("unchecked")
    private Map<String, Object> graphDetails() {
        // convex hull (monotone chain), as [lng, lat], of the graph's nodes and the outlines of the buildings the
        // graph runs through (the hotels have no graph: their visitors arrive by the outdoor walkways)
        List<double[]> pts = new ArrayList<>();
        for (Graph.Pos p : mIndoor.nodes()) {
            pts.add(new double[] {p.lng, p.lat});
        }
        for (Map<String, Object> b : mBuildings) {
            double[] bb = bounds(points(b.get("outline")));
            if (mIndoor.nodes().stream().anyMatch(p -> p.lat >= bb[0] && p.lng >= bb[1] && p.lat <= bb[2] && p.lng <= bb[3])) {
                for (double[] c : points(b.get("outline"))) {
                    pts.add(new double[] {c[1], c[0]});
                }
            }
        }
        pts.sort(Comparator.<double[]>comparingDouble(p -> p[0]).thenComparingDouble(p -> p[1]));
        List<double[]> hull = new ArrayList<>();
        for (int pass = 0; pass < 2; pass++) {
            int base = hull.size();
            for (double[] p : pts) {
                while (hull.size() >= base + 2 && cross(hull.get(hull.size() - 2), hull.get(hull.size() - 1), p) <= 0) {
                    hull.remove(hull.size() - 1);
                }
                hull.add(p);
            }
            hull.remove(hull.size() - 1);
            Collections.reverse(pts);
        }
        List<Object> ring = new ArrayList<>();
        double[] bbox = {180, 90, -180, -90};
        for (double[] p : hull) {
            ring.add(Arrays.asList(p[0], p[1]));
            bbox = new double[] {Math.min(bbox[0], p[0]), Math.min(bbox[1], p[1]), Math.max(bbox[2], p[0]), Math.max(bbox[3], p[1])};
        }
        ring.add(ring.get(0));
        List<Object> bboxList = Arrays.asList(bbox[0], bbox[1], bbox[2], bbox[3]);
        List<Object> entryPoints = new ArrayList<>();
        for (Object id : (List<Object>) mVenue.get("entryPoints")) {
            Graph.Pos p = mIndoor.pos(mIndoor.node((String) id));
            entryPoints.add(Json.obj("type", "Point", "coordinates", Arrays.asList(p.lng, p.lat, p.floor)));
        }
        return Json.obj("graphId", mVenue.get("graphId"), "venueId", mVenue.get("id"), "bbox", bboxList,
                "convexhull", Json.obj("bbox", bboxList, "coordinates", Collections.singletonList(ring)),
                "entryPoints", entryPoints);
    }

    private static double cross(double[] o, double[] a, double[] b) {
        return (a[0] - o[0]) * (b[1] - o[1]) - (a[1] - o[1]) * (b[0] - o[0]);
    }

    // ---- directions and distance matrices

    private static List<String> avoid(String avoid) {
        List<String> kinds = new ArrayList<>();
        for (String a : list(avoid)) {
            kinds.add(a.equals("stairs") ? "steps" : a);
        }
        kinds.remove("none");
        return kinds;
    }

    /** A point sent as "lat,lng" gets the floor of a location or entry point lying there, if any. */
    @SuppressWarnings("unchecked")
    private Graph.Pos withFloor(Graph.Pos p) {
        if (!Double.isNaN(p.floor)) {
            return p;
        }
        for (Map<String, Object> l : mLocations) {
            double[] lp = position(l);
            if (p.metresTo(new Graph.Pos(lp[0], lp[1], 0)) < 0.5) {
                return new Graph.Pos(p.lat, p.lng, ((Number) l.get("floor")).doubleValue());
            }
        }
        for (Object id : (List<Object>) mVenue.get("entryPoints")) {
            Graph.Pos e = mIndoor.pos(mIndoor.node((String) id));
            if (p.metresTo(e) < 0.5) {
                return new Graph.Pos(p.lat, p.lng, e.floor);
            }
        }
        return p;
    }

    private static Map<String, Object> value(double value, String text) {
        return Json.obj("value", Math.round(value), "text", text);
    }

    private static Map<String, Object> metres(double m) {
        return value(m, Math.round(m) + " m");
    }

    private static Map<String, Object> seconds(double s) {
        long min = Math.max(1, Math.round(s / 60));
        return value(s, min + (min == 1 ? " min" : " mins"));
    }

    private static Map<String, Object> latLng(Graph.Pos p, boolean indoor) {
        return indoor ? Json.obj("lat", p.lat, "lng", p.lng, "zIndex", p.level()) : Json.obj("lat", p.lat, "lng", p.lng);
    }

    private static final String[] COMPASS = {"north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"};

    @SuppressWarnings("unchecked")
    private String floorName(int z) {
        for (Map<String, Object> b : mBuildings) {
            Object name = ((Map<String, Object>) b.get("floors")).get(String.valueOf(z));
            if (name != null) {
                return (String) name;
            }
        }
        return "floor " + z;
    }

    /**
     * A route as the Directions API's JSON: one leg; steps join straight runs of walkway (turns under 20°)
     * and give each level change its own step. Indoor steps carry geometry with zIndex and the highway kind,
     * outdoor (Google) ones an encoded polyline.
     */
    private Map<String, Object> route(List<Graph.Segment> segments, boolean indoor, String mode) {
        List<Object> steps = new ArrayList<>();
        List<Graph.Pos> all = new ArrayList<>();
        double totalMetres = 0;
        double totalSeconds = 0;
        int i = 0;
        while (i < segments.size()) {
            Graph.Segment first = segments.get(i);
            List<Graph.Pos> points = new ArrayList<>(Arrays.asList(first.from, first.to));
            double m = first.metres();
            double s = first.seconds;
            int j = i + 1;
            if (Graph.FOOTWAY.equals(first.highway)) {
                while (j < segments.size() && Graph.FOOTWAY.equals(segments.get(j).highway)
                        && turn(segments.get(j - 1), segments.get(j)) < 20) {
                    points.add(segments.get(j).to);
                    m += segments.get(j).metres();
                    s += segments.get(j).seconds;
                    j++;
                }
            }
            String instructions = Graph.FOOTWAY.equals(first.highway)
                    ? String.format(Locale.US, "Walk <b>%s</b> for %d m", COMPASS[(int) Math.round(first.from.bearingTo(first.to) / 45) % 8], Math.round(m))
                    : String.format(Locale.US, "Take the %s to <b>%s</b>", first.highway.equals("steps") ? "stairs" : first.highway, floorName(first.to.level()));
            Map<String, Object> step = Json.obj("distance", metres(m), "duration", seconds(s),
                    "start_location", latLng(first.from, indoor), "end_location", latLng(points.get(points.size() - 1), indoor),
                    "html_instructions", instructions);
            if (indoor) {
                List<Object> geometry = new ArrayList<>();
                points.forEach(p -> geometry.add(latLng(p, true)));
                step.put("geometry", geometry);
                step.put("travel_mode", mode);
                step.put("highway", first.highway);
            } else {
                step.put("polyline", Json.obj("points", Polyline.encode(points)));
                step.put("travel_mode", mode.toUpperCase(Locale.ROOT));
            }
            steps.add(step);
            all.addAll(all.isEmpty() ? points : points.subList(1, points.size()));
            totalMetres += m;
            totalSeconds += s;
            i = j;
        }
        Graph.Pos start = segments.get(0).from;
        Graph.Pos end = segments.get(segments.size() - 1).to;
        Map<String, Object> leg = Json.obj("distance", metres(totalMetres), "duration", seconds(totalSeconds),
                "start_location", latLng(start, indoor), "end_location", latLng(end, indoor), "steps", steps);
        double[] b = {90, 180, -90, -180};
        for (Graph.Pos p : all) {
            b = new double[] {Math.min(b[0], p.lat), Math.min(b[1], p.lng), Math.max(b[2], p.lat), Math.max(b[3], p.lng)};
        }
        return Json.obj("summary", indoor ? mVenue.get("name") : "Walkways", "legs", Collections.singletonList(leg),
                "overview_polyline", Json.obj("points", Polyline.encode(all)),
                "bounds", Json.obj("northeast", Json.obj("lat", b[2], "lng", b[3]), "southwest", Json.obj("lat", b[0], "lng", b[1])),
                "warnings", new ArrayList<>(), "waypoint_order", new ArrayList<>(), "copyrights", "Stand-in data");
    }

    private static double turn(Graph.Segment a, Graph.Segment b) {
        double d = Math.abs(a.from.bearingTo(a.to) - b.from.bearingTo(b.to)) % 360;
        return d > 180 ? 360 - d : d;
    }

    /** /{solutionId}/api/directions/{graphId}?origin=lat,lng,level&destination=lat,lng,level&mode=&avoid= */
    private Reply directions(Request r) {
        String mode = r.param("mode") == null ? "walking" : r.param("mode");
        List<Graph.Segment> segments = mIndoor.route(Graph.Pos.parse(r.param("origin")), Graph.Pos.parse(r.param("destination")), avoid(r.param("avoid")));
        return ok(Json.obj("routes", segments == null ? new ArrayList<>() : Collections.singletonList(route(segments, true, mode))));
    }

    private static List<Graph.Pos> positions(String pipeList) {
        List<Graph.Pos> list = new ArrayList<>();
        for (String p : pipeList.split("\\|")) {
            list.add(Graph.Pos.parse(p));
        }
        return list;
    }

    /** Rows per origin, elements per destination, as the Distance Matrix API. */
    private Map<String, Object> matrix(Graph graph, List<Graph.Pos> origins, List<Graph.Pos> destinations, List<String> avoid) {
        List<Object> rows = new ArrayList<>();
        for (Graph.Pos o : origins) {
            List<Object> elements = new ArrayList<>();
            for (Graph.Pos d : destinations) {
                List<Graph.Segment> segments = graph.route(o, d, avoid);
                if (segments == null) {
                    elements.add(Json.obj("status", "ZERO_RESULTS"));
                } else {
                    double m = segments.stream().mapToDouble(Graph.Segment::metres).sum();
                    double s = segments.stream().mapToDouble(seg -> seg.seconds).sum();
                    elements.add(Json.obj("status", "OK", "duration", seconds(s), "distance", metres(m)));
                }
            }
            rows.add(Json.obj("elements", elements));
        }
        return Json.obj("rows", rows, "status", "OK");
    }

    /** /{solutionId}/api/distancematrix/{venue}?graphId=&origins=a|b&destinations=c|d (points without floors) */
    private Reply indoorMatrix(Request r) {
        if (!mVenue.get("graphId").equals(r.param("graphId"))) {
            return notFound();
        }
        List<Graph.Pos> origins = new ArrayList<>();
        List<Graph.Pos> destinations = new ArrayList<>();
        positions(r.param("origins")).forEach(p -> origins.add(withFloor(p)));
        positions(r.param("destinations")).forEach(p -> destinations.add(withFloor(p)));
        return ok(matrix(mIndoor, origins, destinations, new ArrayList<>()));
    }

    /** maps.googleapis.com: /maps/api/directions/json and /maps/api/distancematrix/json over the walkways. */
    private Reply google(Request r) {
        String key = r.param("key");
        boolean signed = r.param("client") != null && r.param("signature") != null;
        // Google rejects keys and signatures that are not valid, but this code only checks that a
        // key, or a client and a signature, is present. One denial body, holding both routes and
        // rows, serves both endpoints.
        if ((key == null || key.isEmpty()) && !signed) {
            return ok(Json.obj("error_message", "You must use an API key to authenticate each request.",
                    "routes", new ArrayList<>(), "rows", new ArrayList<>(), "status", "REQUEST_DENIED"));
        }
        switch (r.path) {
            case "/maps/api/directions/json": {
                String mode = r.param("mode") == null ? "walking" : r.param("mode");
                // Google plans the route for the requested travel mode and honours avoid. Here the
                // route is always over the walkway graph with nothing avoided, and mode only
                // labels the steps.
                List<Graph.Segment> segments = mOutdoor.route(Graph.Pos.parse(r.param("origin")), Graph.Pos.parse(r.param("destination")), new ArrayList<>());
                return ok(Json.obj("routes", segments == null ? new ArrayList<>() : Collections.singletonList(route(segments, false, mode)),
                        "status", segments == null ? "ZERO_RESULTS" : "OK"));
            }
            case "/maps/api/distancematrix/json":
                // Google's Distance Matrix takes mode and avoid into account, and its reply also
                // carries origin_addresses and destination_addresses. Here both parameters are
                // ignored and the reply holds only rows and status.
                return ok(matrix(mOutdoor, positions(r.param("origins")), positions(r.param("destinations")), new ArrayList<>()));
            default:
                return notFound();
        }
    }

    // ---- tiles

    @SuppressWarnings("unchecked")
    private Reply tile(String venueId, String style, int floor, int z, int x, int y) throws Exception {
        String base = (String) mVenue.get("defaultStyle");
        int size = style.equals(base) ? 256 : style.equals(base + "_X2") ? 512 : style.equals(base + "_X4") ? 1024 : 0;
        if (!venueId.equals(mVenue.get("id")) || size == 0) {
            return notFound();
        }
        List<Drawing.Shape> shapes = new ArrayList<>();
        for (Map<String, Object> b : mBuildings) {
            if (((Map<String, Object>) b.get("floors")).containsKey(String.valueOf(floor))) {
                shapes.add(new Drawing.Shape(points(b.get("outline")), new Color(0xeceff1), false));
            }
        }
        Map<String, Object> graph = (Map<String, Object>) mData.get("graph");
        for (Object o : (List<Object>) graph.get("edges")) {
            List<Object> e = (List<Object>) o;
            Graph.Pos a = mIndoor.pos(mIndoor.node((String) e.get(0)));
            Graph.Pos b = mIndoor.pos(mIndoor.node((String) e.get(1)));
            if (e.size() == 2 && a.level() == floor && b.level() == floor) {
                shapes.add(new Drawing.Shape(Arrays.asList(new double[] {a.lat, a.lng}, new double[] {b.lat, b.lng}), Color.WHITE, true));
            }
        }
        for (Object o : (List<Object>) mData.get("rooms")) {
            Map<String, Object> room = (Map<String, Object>) o;
            if (((Number) room.get("floor")).intValue() == floor) {
                shapes.add(new Drawing.Shape(points(room.get("outline")), color(room.get("color")), false));
            }
        }
        return Reply.bytes(200, "image/png", Drawing.tile(shapes, x, y, z, size));
    }
}
