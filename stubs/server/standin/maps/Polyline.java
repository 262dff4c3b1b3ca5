package standin.maps;

import java.util.List;

/** Google's encoded polyline format (1e-5 degree deltas, zig-zag signed, 5-bit groups from '?'). */
final class Polyline {
    private Polyline() {
    }

    static String encode(List<Graph.Pos> points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (Graph.Pos p : points) {
            long lat = Math.round(p.lat * 1e5);
            long lng = Math.round(p.lng * 1e5);
            write(sb, lat - lastLat);
            write(sb, lng - lastLng);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void write(StringBuilder sb, long delta) {
        long v = delta < 0 ? ~(delta << 1) : delta << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }
}
