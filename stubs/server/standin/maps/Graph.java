package standin.maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * A walkable network from the data file (the venue's indoor graph, or the outdoor walkways): nodes at
 * [lat, lng(, floor)], undirected edges, some of them level changes ("elevator", "steps") that cost a fixed time.
 * Routes are shortest by time (Dijkstra); a point off the network walks straight to the nearest node on its floor.
 */
final class Graph {
    static final String FOOTWAY = "footway";

    /** A position on the network or off it; floor is NaN when unknown (the SDK's "lat,lng" points). */
    static final class Pos {
        final double lat;
        final double lng;
        final double floor;

        Pos(double lat, double lng, double floor) {
            this.lat = lat;
            this.lng = lng;
            this.floor = floor;
        }

        /** "lat,lng" or "lat,lng,floor". */
        static Pos parse(String text) {
            String[] p = text.split(",");
            return new Pos(Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim()),
                    p.length > 2 ? Double.parseDouble(p[2].trim()) : Double.NaN);
        }

        int level() {
            return Double.isNaN(floor) ? 0 : (int) Math.round(floor);
        }

        /** Metres on the ground (equirectangular; fine at venue scale). */
        double metresTo(Pos o) {
            double x = Math.toRadians(o.lng - lng) * Math.cos(Math.toRadians((lat + o.lat) / 2));
            double y = Math.toRadians(o.lat - lat);
            return 6371000 * Math.hypot(x, y);
        }

        /** Compass bearing in degrees, 0 = north. */
        double bearingTo(Pos o) {
            double x = Math.toRadians(o.lng - lng) * Math.cos(Math.toRadians(lat));
            double y = Math.toRadians(o.lat - lat);
            return (Math.toDegrees(Math.atan2(x, y)) + 360) % 360;
        }
    }

    /** One piece of a route: from, to, and how it is walked (FOOTWAY or the level change's kind). */
    static final class Segment {
        final Pos from;
        final Pos to;
        final String highway;
        final double seconds;

        Segment(Pos from, Pos to, String highway, double seconds) {
            this.from = from;
            this.to = to;
            this.highway = highway;
            this.seconds = seconds;
        }

        double metres() {
            return from.metresTo(to);
        }
    }

    private final List<String> mIds = new ArrayList<>();
    private final List<Pos> mNodes = new ArrayList<>();
    private final List<List<int[]>> mAdjacent = new ArrayList<>(); // {to, edge index}
    private final List<String> mEdgeKinds = new ArrayList<>();
    private final double mSpeed;
    private final Map<String, Double> mLevelChangeSeconds;

    @SuppressWarnings("unchecked")
    Graph(Map<String, Object> data, double speed) {
        mSpeed = speed;
        Map<String, Object> seconds = (Map<String, Object>) data.get("levelChangeSeconds");
        mLevelChangeSeconds = new LinkedHashMap<>();
        if (seconds != null) {
            seconds.forEach((k, v) -> mLevelChangeSeconds.put(k, ((Number) v).doubleValue()));
        }
        for (Map.Entry<String, Object> e : ((Map<String, Object>) data.get("nodes")).entrySet()) {
            List<Object> p = (List<Object>) e.getValue();
            mIds.add(e.getKey());
            mNodes.add(new Pos(num(p.get(0)), num(p.get(1)), p.size() > 2 ? num(p.get(2)) : 0));
            mAdjacent.add(new ArrayList<>());
        }
        for (Object o : (List<Object>) data.get("edges")) {
            List<Object> edge = (List<Object>) o;
            int a = node((String) edge.get(0));
            int b = node((String) edge.get(1));
            mEdgeKinds.add(edge.size() > 2 ? (String) edge.get(2) : FOOTWAY);
            mAdjacent.get(a).add(new int[] {b, mEdgeKinds.size() - 1});
            mAdjacent.get(b).add(new int[] {a, mEdgeKinds.size() - 1});
        }
    }

    private static double num(Object o) {
        return ((Number) o).doubleValue();
    }

    int node(String id) {
        int i = mIds.indexOf(id);
        if (i < 0) {
            throw new IllegalArgumentException("no node " + id);
        }
        return i;
    }

    Pos pos(int node) {
        return mNodes.get(node);
    }

    List<Pos> nodes() {
        return Collections.unmodifiableList(mNodes);
    }

    /** The nearest node on the point's floor (any floor when it has none). */
    int nearest(Pos p) {
        int best = -1;
        double bestMetres = Double.MAX_VALUE;
        for (int i = 0; i < mNodes.size(); i++) {
            Pos n = mNodes.get(i);
            if (!Double.isNaN(p.floor) && n.level() != p.level()) {
                continue;
            }
            double m = n.metresTo(p);
            if (m < bestMetres) {
                bestMetres = m;
                best = i;
            }
        }
        return best;
    }

    private double seconds(Pos a, Pos b, String kind) {
        return FOOTWAY.equals(kind) ? a.metresTo(b) / mSpeed : mLevelChangeSeconds.getOrDefault(kind, 30.0);
    }

    /** Shortest times from node, skipping edges of the avoided kinds; [0] times, [1] previous node, [2] edge used. */
    private double[][] dijkstra(int from, List<String> avoid) {
        int n = mNodes.size();
        double[] time = new double[n];
        double[] prev = new double[n];
        double[] via = new double[n];
        Arrays.fill(time, Double.MAX_VALUE);
        Arrays.fill(prev, -1);
        time[from] = 0;
        PriorityQueue<double[]> queue = new PriorityQueue<>((x, y) -> Double.compare(x[1], y[1]));
        queue.add(new double[] {from, 0});
        while (!queue.isEmpty()) {
            double[] head = queue.poll();
            int u = (int) head[0];
            if (head[1] > time[u]) {
                continue;
            }
            for (int[] edge : mAdjacent.get(u)) {
                String kind = mEdgeKinds.get(edge[1]);
                if (avoid.contains(kind)) {
                    continue;
                }
                double t = time[u] + seconds(mNodes.get(u), mNodes.get(edge[0]), kind);
                if (t < time[edge[0]]) {
                    time[edge[0]] = t;
                    prev[edge[0]] = u;
                    via[edge[0]] = edge[1];
                    queue.add(new double[] {edge[0], t});
                }
            }
        }
        return new double[][] {time, prev, via};
    }

    /** The fastest way from a to b as segments (walks to and from the network included), or null if none. */
    List<Segment> route(Pos a, Pos b, List<String> avoid) {
        int start = nearest(a);
        int end = nearest(b);
        double[][] tree = dijkstra(start, avoid);
        if (tree[0][end] == Double.MAX_VALUE) {
            return null;
        }
        List<Segment> segments = new ArrayList<>();
        for (int v = end; v != start; v = (int) tree[1][v]) {
            int u = (int) tree[1][v];
            String kind = mEdgeKinds.get((int) tree[2][v]);
            segments.add(0, new Segment(mNodes.get(u), mNodes.get(v), kind, seconds(mNodes.get(u), mNodes.get(v), kind)));
        }
        Pos first = at(a, mNodes.get(start));
        Pos last = at(b, mNodes.get(end));
        if (first.metresTo(mNodes.get(start)) > 0.5) {
            segments.add(0, new Segment(first, mNodes.get(start), FOOTWAY, first.metresTo(mNodes.get(start)) / mSpeed));
        }
        if (last.metresTo(mNodes.get(end)) > 0.5) {
            segments.add(new Segment(mNodes.get(end), last, FOOTWAY, last.metresTo(mNodes.get(end)) / mSpeed));
        }
        if (segments.isEmpty()) {
            segments.add(new Segment(first, last, FOOTWAY, first.metresTo(last) / mSpeed));
        }
        return segments;
    }

    /** The point with the floor of the node it joins the network at, when it has none. */
    private static Pos at(Pos p, Pos node) {
        return Double.isNaN(p.floor) ? new Pos(p.lat, p.lng, node.floor) : p;
    }
}
