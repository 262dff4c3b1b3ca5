package standin.maps;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * The PNGs the maps stand-in serves: floor tiles drawn from the venue's outlines, rooms and corridors in Web
 * Mercator (the map's tile scheme), and round type icons.
 */
final class Drawing {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    /** A shape to fill or a line to stroke, as [lat, lng] points. */
    static final class Shape {
        final List<double[]> points;
        final Color color;
        final boolean line;

        Shape(List<double[]> points, Color color, boolean line) {
            this.points = points;
            this.color = color;
            this.line = line;
        }
    }

    private Drawing() {
    }

    /** Tile x, y at zoom z, size px square; transparent where nothing lies. */
    static byte[] tile(List<Shape> shapes, int x, int y, int z, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        double world = size * Math.pow(2, z);
        for (Shape shape : shapes) {
            Path2D.Double path = new Path2D.Double();
            for (int i = 0; i < shape.points.size(); i++) {
                double[] p = shape.points.get(i);
                double px = (p[1] + 180) / 360 * world - (double) x * size;
                double sin = Math.sin(Math.toRadians(p[0]));
                double py = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world - (double) y * size;
                if (i == 0) {
                    path.moveTo(px, py);
                } else {
                    path.lineTo(px, py);
                }
            }
            g.setColor(shape.color);
            if (shape.line) {
                // corridors about 3 m wide: metres per pixel at the equator is 40075016 / world
                g.setStroke(new BasicStroke((float) Math.max(1, 3 * world / 40075016 / Math.cos(Math.toRadians(shape.points.get(0)[0])))));
                g.draw(path);
            } else {
                path.closePath();
                g.fill(path);
                g.setColor(shape.color.darker());
                g.setStroke(new BasicStroke(1));
                g.draw(path);
            }
        }
        g.dispose();
        return png(image);
    }

    /** A filled circle with a white rim. */
    static byte[] icon(Color color, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillOval(0, 0, size - 1, size - 1);
        g.setColor(color);
        g.fillOval(size / 8, size / 8, size * 3 / 4, size * 3 / 4);
        g.dispose();
        return png(image);
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
