package br.com.lanlelio.smartcanvas.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Singleton for the app's assets and resources: asset text, bucket names, placeholder images and
 * the action bar size.
 */
public class ResourceUtils {

    private static final String PLACEHOLDER_PREFIX = "placeholder_";
    private static final String PLACEHOLDER_DEFAULT = "placeholder_default";

    private static ResourceUtils sInstance;

    private final Context mContext;

    private ResourceUtils(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Replaces any existing instance.
     */
    public static void initInstance(Context context) {
        sInstance = new ResourceUtils(context);
    }

    public static ResourceUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ResourceUtils(context);
        }
        return sInstance;
    }

    /**
     * Null until initInstance or getInstance(Context) has run.
     */
    public static ResourceUtils getInstance() {
        return sInstance;
    }

    /* ********************************************************************************************
     * Assets
     * ***************************************************************************************** */

    /**
     * The whole asset at {@code path} (e.g. "settings/themes.json") as UTF-8 text.
     */
    public String getStringFromAsset(String path) throws IOException {
        InputStream inputStream = mContext.getAssets().open(path);
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            return outputStream.toString("UTF-8");
        } finally {
            inputStream.close();
        }
    }

    /* ********************************************************************************************
     * Resources
     * ***************************************************************************************** */

    /**
     * Bucket id to display name, from the items "id:name" of R.array.bucket_names.
     */
    public HashMap<String, String> getBucketsNames() {
        HashMap<String, String> bucketsNames = new HashMap<>();
        for (String item : mContext.getResources().getStringArray(R.array.bucket_names)) {
            int separator = item.indexOf(':');
            bucketsNames.put(item.substring(0, separator), item.substring(separator + 1));
        }
        return bucketsNames;
    }

    /**
     * An android.resource uri for the resource, e.g. ("logo_x", "drawable") gives
     * "android.resource://{package}/drawable/logo_x".
     */
    public Uri getResourcePath(String name, String type) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(mContext.getPackageName())
                .appendPath(type)
                .appendPath(name)
                .build();
    }

    /**
     * The uri of drawable "placeholder_{block type id}" when the app has one, else of
     * "placeholder_default".
     */
    public String getPlaceholderUrlForContent(BlockContent content) {
        String name = PLACEHOLDER_PREFIX + content.getContentBlockType().getId().toLowerCase();
        if (mContext.getResources().getIdentifier(name, "drawable", mContext.getPackageName()) == 0) {
            name = PLACEHOLDER_DEFAULT;
        }
        return getResourcePath(name, "drawable").toString();
    }

    /**
     * The theme's action bar height in pixels.
     */
    public int getActionBarSize() {
        TypedArray attributes = mContext.getTheme().obtainStyledAttributes(new int[]{ R.attr.actionBarSize });
        int actionBarSize = attributes.getDimensionPixelSize(0, 0);
        attributes.recycle();
        return actionBarSize;
    }
}
