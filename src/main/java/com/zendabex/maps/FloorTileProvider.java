/*
 * Supplies image tiles for one venue floor, either as a Google Maps TileProvider or through direct
 * synchronous getTile calls. parseUrl fills the style and floor into the tile template whenever
 * the floor or template changes; getTileUrl then fills zoom, x and y for each tile, and getTile
 * downloads the bytes. A class-wide scheme chooses between no caching, an in-memory map keyed by a
 * derived file name, and PNG files in the app's external pictures directory. That file-name prefix
 * is built lazily under a lock and reset each time the URL is rebuilt.
 */
package com.zendabex.maps;

import android.content.Context;
import android.os.Environment;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.zendabex.debug.dbglog;
import com.zendabex.models.Floor;
import com.zendabex.models.Venue;
import com.zendabex.util.Convert;
import com.zendabex.util.uri.URITemplate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Retrieves indoor and outdoor map tiles.
 * Can be used as GroundOverlay TileProvider or can be used separately to fetch map tiles, with /getTile/, where the tiles are fetched synchronously
 */
public class FloorTileProvider implements TileProvider {

    /**
     * Tile edge used by the two-argument venue constructor. Since it is neither 512 nor 1024, it
     * adds no style suffix.
     */
    private static final int DEFAULT_SIZE = 256;
    /**
     * Width and height given to every Tile this provider creates.
     */
    private final int xSize;
    private final int ySize;

    /**
     * Drives the style suffix in getStyleName; it stays 0 in the size-only constructor, so no
     * suffix is added there.
     */
    private int size;
    /**
     * The venue constructors replace this default with the venue's template; placeholders are
     * filled in two stages, first by parseUrl and then by getTileUrl.
     */
    private String urlTemplate = "http://mtw-tiles.cloudapp.net/venues/{venueId}/{style}/{buildingId}/{floor}/{z}/{x}/{y}.png";
    private Floor floor;
    private String venueId;
    private String buildingId;
    private Context context;
    /**
     * Used only under cache scheme 1; every read and write synchronizes on the map itself.
     */
    private HashMap<String, Tile> tileCache;
    /**
     * Static, so one scheme applies to every provider at once; the default of 0 means no caching.
     */
    private static int cacheScheme = 0;
    /**
     * The template with style and floor already filled, rebuilt by parseUrl.
     */
    private String url;

    /**
     * The lock is static, so all instances take turns on it, even though each owns its own prefix.
     */
    private static final Lock mutex = new ReentrantLock(true); // Guards the lazy creation of filename

    /**
     * Null means getFileName must derive the prefix again from the current url.
     */
    private String filename = null;

    /**
     * Sets only the tile dimensions. Floor and url stay unset and size stays 0, so setFloor has to
     * run before setUrlTemplate or getTile, because both read the floor.
     */
    public FloorTileProvider(int sizeX, int sizeY) {
        xSize = sizeX;
        ySize = sizeY;
        context = Convert.getContext(); // Not the nicest way (a bit clumsy) to get access to the context, which is needed to access getExternalFilesDir
        tileCache = new HashMap<String, Tile>();
    }

    public FloorTileProvider(Venue venue, Floor newFloor) {
        xSize = DEFAULT_SIZE;
        ySize = DEFAULT_SIZE;
        tileCache = new HashMap<String, Tile>();
        size = DEFAULT_SIZE;
        // A missing floor is replaced by a new Floor at z-index 0, so parseUrl always has a floor
        // to read.
        if (newFloor == null) {
            floor = new Floor();
            floor.setZIndex(0);
        } else {
            floor = newFloor;
        }
        // The venue's default style overwrites any current style the given floor already had.
        floor.setCurrentStyle(venue.getDefaultStyle());
        venueId = venue.getVenueId();
        buildingId = floor.getBuildingId();
        urlTemplate = venue.getTilesUrl();
        context = Convert.getContext(); // Not the nicest way (a bit clumsy) to get
                                            // access to the context, which is needed
                                            // to access getExternalFilesDir
        parseUrl();
    }

    /**
     * Same as the two-argument constructor, but with a chosen tile edge; 512 and 1024 switch on
     * the style suffixes.
     */
    public FloorTileProvider(Venue venue, Floor newFloor, int tileSize) {
        xSize = tileSize;
        ySize = tileSize;
        size = tileSize;
        tileCache = new HashMap<String, Tile>();

        if (newFloor == null) {
            floor = new Floor();
            floor.setZIndex(0);
        } else {
            floor = newFloor;
        }
        floor.setCurrentStyle(venue.getDefaultStyle());
        venueId = venue.getVenueId();
        buildingId = floor.getBuildingId();
        urlTemplate = venue.getTilesUrl();
        context = Convert.getContext(); // Not the nicest way (a bit clumsy) to get
                                            // access to the context, which is needed
                                            // to access getExternalFilesDir
        parseUrl();
    }

    /**
     * Set the cache scheme for the FloorTileProvider. This scheme defines how
     * retrieved tiles are cached. 0: No caching 1: In memory 2: On disk (external
     * storage)
     * 
     * @param _cacheScheme the cache scheme, 0 to 2
     */
    public static void setCacheScheme(int _cacheScheme) {
        // Out-of-range values are logged and ignored, leaving the previous scheme in force for all
        // providers.
        if (_cacheScheme < 0 || _cacheScheme > 2) {
            dbglog.Log("Invalid cache scheme");
            return;
        }
        cacheScheme = _cacheScheme;
    }

    /**
     * Replaces tokens and adds the correct floor
     */
    private void parseUrl() {
        URITemplate t = new URITemplate(urlTemplate);
        Map<String, String> parametersMap = new HashMap<String, String>();
        url = urlTemplate;
        parametersMap.put("style", getStyleName());
        parametersMap.put("floor", Integer.toString(floor.getZIndex()));
        // Only style and floor are supplied here, so zoom, x and y are left for getTileUrl to fill
        // per tile.
        url = t.generate(parametersMap);
        mutex.lock();
        try {
            // Cleared under the lock so that the next getFileName derives its prefix from the new
            // url.
            filename = null;
        } finally {
            mutex.unlock();
        }
    }

    private String getStyleName() {
        String style = floor.getCurrentStyle();
        // For example, style "s" becomes "s_X2" at size 512 and "s_X4" at size 1024; other sizes
        // such as 256 keep "s", and a null style stays null.
        if (style != null && size == 512) {
            style += "_X2";
        }
        if (style != null && size == 1024) {
            style += "_X4";
        }

        return style;
    }

    public Floor getFloor() {
        return floor;
    }

    /**
     * Sets the floor and parses the URL so the correct floor is retrieved
     * 
     * @param newFloor the floor to show
     */
    public void setFloor(Floor newFloor) {
        // Rebuilds the url so that later tiles use the new floor's z-index and current style.
        floor = newFloor;
        parseUrl();
    }

    public URL getTileUrl(int x, int y, int zoom) {
        URL url = null;
        try {
            URITemplate t = new URITemplate(this.url);
            Map<String, String> parametersMap = new HashMap<String, String>();
            parametersMap.put("z", Integer.toString(zoom));
            parametersMap.put("x", Integer.toString(x));
            parametersMap.put("y", Integer.toString(y));
            parametersMap.put("floor", Integer.toString(floor.getZIndex()));
            String URI = t.generate(parametersMap);

            url = new URL(URI);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }

    public void setUrlTemplate(String tilesUrl) {
        urlTemplate = tilesUrl;
        // Reparses using the current floor, so a floor must already be set.
        parseUrl();
    }

    @Override
    public final Tile getTile(int x, int y, int zoom) {
        // The context is fetched again if construction got none, since the disk cache needs it to
        // locate getExternalFilesDir.
        if (context == null) {
            context = Convert.getContext(); // Not the nicest way (a bit clumsy) to
                                                // get access to the context, which is
                                                // needed to access getExternalFilesDir
        }
        Tile tile = null;
        URL src = getTileUrl(x, y, zoom);

        if (src == null) {
            return NO_TILE;
        } else {
            // Test if file/tile is cached
            String fileName = getFileName(x, y, zoom);
            switch (cacheScheme) {
            case 1: // In memory
                synchronized (tileCache) {
                    if (tileCache.containsKey(fileName)) {
                        tile = tileCache.get(fileName);
                        return tile;
                    }
                }
                break;
            // A disk hit returns the stored bytes; a miss falls through to default and on to the
            // download below.
            case 2: // Disk
                if (fileExists(fileName)) {
                    tile = new Tile(xSize, ySize, loadFile(fileName));
                    return tile;
                }
            default: // No cache
                break;
            }

            // The stream is closed in the finally block even when reading fails partway.
            try {
                InputStream in = src.openStream();
                byte[] data;
                try {
                    data = getData(in);
                } finally {
                    in.close();
                }
                tile = new Tile(xSize, ySize, data);
                // Scheme 1 stores the tile in memory; scheme 2 writes the bytes to disk only while
                // external storage is mounted, and otherwise still returns the tile uncached.
                if (cacheScheme == 1) {
                    synchronized (tileCache) {
                        tileCache.put(fileName, tile);
                    }
                } else if (cacheScheme == 2) {
                    if (isExternalStorageWritable()) {
                        saveFile(fileName, data);
                    }
                }
            } catch (IOException e) {
                tile = null;
            }
        }
        return tile;
    }

    /**
     * Builds a per-tile file name from a cached prefix followed by x, y, floor z-index and zoom.
     */
    private String getFileName(int x, int y, int zoom) {
        // x_y_l_z.png
        String prefix;
        mutex.lock();
        try {
            if (filename == null) {
                // Keeps the part of the url before the last occurrence of the style name, strips
                // the http or https scheme, turns "/", "." and "%20" into "_" and removes any
                // leftover x, y and z placeholders.
                filename = url.substring(0, url.lastIndexOf(getStyleName(), url.length()))
                        .replace("https://", "").replace("http://", "")
                        .replace("/", "_").replace(".", "_").replace("%20", "_")
                        .replace("{x}", "").replace("{y}", "").replace("{z}", "");
                filename += "_x";
            }
            prefix = filename;
        } finally {
            mutex.unlock();
        }
        
        // For example, with x 3, y 5, floor z-index 0 and zoom 12, the name ends in
        // "_x3_y5_l0_z12.png" after the prefix.
        return prefix + x + "_y" + y + "_l" + floor.getZIndex() + "_z" + zoom + ".png";
    }

    /**
     * Buffers the whole stream in memory and returns it as one array.
     */
    private static byte[] getData(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        readStream(inputStream, buffer);

        return buffer.toByteArray();
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1 and returns the total number of
     * bytes copied.
     */
    private static long readStream(InputStream inputStream, OutputStream outputStream)
            throws IOException {
        byte[] buffer = new byte[4096];

        long counter = 0;

        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);

            counter += bytesRead;
        }
        return counter;
    }

    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // MEDIA_MOUNTED is the only state counted as writable, so a read-only mount returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public boolean fileExists(String filename) {
        // Every disk-cache file sits directly in the app-specific external pictures directory,
        // identified by file name alone.
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                filename);
        return file.exists();
    }

    public void saveFile(String filename, byte[] data) {
        // Files that already exist are never overwritten.
        if (!fileExists(filename)) {
            try {
                File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), filename);
                OutputStream os = new FileOutputStream(file);
                try {
                    os.write(data);
                } finally {
                    os.close();
                }
            } catch (Exception e) {
                // Write failures are only logged; the caller still serves the downloaded tile.
                dbglog.Log("File " + filename + " not created");
            }
        }
    }

    public byte[] loadFile(String filename) {
        byte[] data = null;
        if (fileExists(filename)) {
            try {
                File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                        filename);
                FileInputStream is = new FileInputStream(file);
                // The array is sized from available() and filled with a single read call.
                data = new byte[is.available()];
                is.read(data);
                is.close();
            } catch (Exception e) {
                // On failure, the error is logged and null is returned, which then becomes the
                // tile's data.
                dbglog.Log("File " + filename + " not loaded");
            }
        }
        return data;
    }

}
