/*
 * Stateless static helpers for Android bitmaps. Loading decodes a content uri twice, first for its
 * size only and then with a chosen sample size, and scales the result to a width cap. The rotation
 * helpers read degrees from EXIF or the media store for getRotatedBitmap to apply. Encoding maps a
 * compress format to an OkHttp media type, whose subtype becomes a file extension. Saving writes
 * to the cache directory, and downloadImageFromURL fetches over HTTP on a background thread and
 * answers through DownloadCallback on the main thread.
 */
package br.com.lanlelio.smartcanvas.utils;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.ConstantsHelper;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers to load, resize, rotate, crop, encode and save bitmaps.
 */
public class BitmapUtils {

    private static final String TAG = BitmapUtils.class.getSimpleName();

    /* ********************************************************************************************
     * Loading
     * ***************************************************************************************** */

    public static Bitmap getResizedBitmap(Uri imageUri, int maxWidth) {
        // Uses the app-wide sample list from ConstantsHelper.
        return getResizedBitmap(imageUri, ConstantsHelper.LOAD_BITMAP_SAMPLES, maxWidth);
    }

    /**
     * Decodes the image with the largest sample size in {@code samples} that keeps it at least
     * {@code maxWidth} wide (the last sample when none does), then scales it down to
     * {@code maxWidth} if it is still wider. Null when the image can't be read.
     */
    public static Bitmap getResizedBitmap(Uri imageUri, int[] samples, int maxWidth) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // This pass only fills bounds.outWidth and outHeight; it returns no pixels.
            decode(imageUri, bounds);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The last sample is the fallback when none fits, e.g. an 800 px wide image with
            // maxWidth 1080.
            options.inSampleSize = samples[samples.length - 1];
            // Takes the first sample in array order that fits, using integer division. With
            // samples {4, 2, 1}, width 4000 and maxWidth 1080: 4000/4 = 1000 is too narrow, 4000/2
            // = 2000 fits, so sample 2 is used.
            for (int sample : samples) {
                if (bounds.outWidth / sample >= maxWidth) {
                    options.inSampleSize = sample;
                    break;
                }
            }

            Bitmap bitmap = decode(imageUri, options);
            // The bitmap is null when the stream can't be decoded, and null is returned as is.
            if (bitmap != null && bitmap.getWidth() > maxWidth) {
                // Keeps the aspect ratio: a 2000x1500 decode gives 1080/2000 = 0.54, so the height
                // is round(810) = 810.
                int height = Math.round(bitmap.getHeight() * (maxWidth / (float) bitmap.getWidth()));
                bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, height, true);
            }
            return bitmap;
        } catch (IOException e) {
            Log.e(TAG, "getResizedBitmap: " + imageUri, e);
            return null;
        }
    }

    private static Bitmap decode(Uri imageUri, BitmapFactory.Options options) throws IOException {
        // A new stream is opened on each call because a decode uses up its stream, and the two
        // passes need two reads. The finally block closes it even when decoding throws.
        InputStream inputStream = AppHelper.getContext().getContentResolver().openInputStream(imageUri);
        try {
            return BitmapFactory.decodeStream(inputStream, null, options);
        } finally {
            inputStream.close();
        }
    }

    public static Bitmap getBitmapFromResource(Resources resources, int resourceId) {
        return getBitmapFromDrawable(resources.getDrawable(resourceId));
    }

    public static Bitmap getBitmapFromDrawable(Drawable drawable) {
        // Returns the drawable's own bitmap, so the caller shares it with the drawable.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // getIntrinsicWidth and getIntrinsicHeight give -1 for drawables with no intrinsic size,
        // and createBitmap rejects sizes below 1, so each side is clamped to at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1),
                Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The drawable is stretched to fill the whole bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /* ********************************************************************************************
     * Rotation
     * ***************************************************************************************** */

    /**
     * Degrees from the EXIF orientation of a file (camera) uri.
     */
    public static int getImageRotationFromExternalFile(Context context, Uri imageUri) {
        try {
            // The uri's path is read as a filesystem path, so this fits file uris; context is not
            // used.
            int orientation = new ExifInterface(imageUri.getPath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                // Flipped and transposed EXIF orientations give 0 as well.
                default:
                    return 0;
            }
        } catch (IOException e) {
            Log.w(TAG, "getImageRotationFromExternalFile: " + imageUri, e);
            return 0;
        }
    }

    /**
     * Degrees from the media store's orientation column of a gallery (content) uri; 0 when the
     * store has none.
     */
    public static int getImageRotationFromGallery(Context context, Uri imageUri) {
        int rotation = 0;
        Cursor cursor = context.getContentResolver().query(imageUri,
                new String[]{ MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
        // The query can return a null cursor, which leaves the result at 0.
        if (cursor != null) {
            // Only the first row is read; an empty result leaves 0.
            if (cursor.moveToFirst() && cursor.getColumnCount() > 0) {
                rotation = cursor.getInt(0);
            }
            cursor.close();
        }
        return rotation;
    }

    public static Bitmap getRotatedBitmap(Bitmap bitmap, int rotation) {
        // Any multiple of 360, including 0 and -360, returns the input unchanged. A negative value
        // such as -90 still rotates, counterclockwise.
        if (bitmap == null || rotation % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        // Makes a new filtered bitmap and leaves the input as it is.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /* ********************************************************************************************
     * Shapes
     * ***************************************************************************************** */

    /**
     * The largest centred circle of the bitmap, transparent around it.
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        // Example: 300x200 gives size 200, and the bitmap is drawn at (-50, 0), so its middle 200
        // columns are kept.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The opaque circle has to be drawn first: SRC_IN then keeps the bitmap's pixels only
        // where the circle already has alpha, and everything else stays transparent.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
        return output;
    }

    /* ********************************************************************************************
     * Encoding
     * ***************************************************************************************** */

    public static byte[] getBytes(Bitmap bitmap, Bitmap.CompressFormat compressFormat, int quality) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // PNG is lossless, so quality is ignored for it.
        bitmap.compress(compressFormat, quality, outputStream);
        return outputStream.toByteArray();
    }

    public static MediaType getMediaTypeFromCompressFormat(Bitmap.CompressFormat compressFormat) {
        switch (compressFormat) {
            case PNG:
                return MediaType.parse("image/png");
            case JPEG:
                return MediaType.parse("image/jpeg");
            // Covers WEBP and any other format.
            default:
                return MediaType.parse("image/webp");
        }
    }

    /**
     * "image/jpeg" gives "jpeg".
     */
    public static String getFileExtensionFromMediaType(MediaType mediaType) {
        // Returns the subtype as is, so "image/png" gives "png".
        return mediaType.subtype();
    }

    /* ********************************************************************************************
     * Files
     * ***************************************************************************************** */

    /**
     * Writes the bitmap as a JPEG named {@code fileName}.jpg in the app's cache directory. Null when
     * writing fails.
     */
    public static File saveBitmapInTemporaryFile(Bitmap bitmap, String fileName) {
        // A fixed name per fileName, so a second save with the same name overwrites the first
        // file.
        File file = new File(AppHelper.getContext().getCacheDir(), fileName + ".jpg");
        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            // Quality 100 is the least lossy JPEG.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.close();
            return file;
        } catch (IOException e) {
            Log.e(TAG, "saveBitmapInTemporaryFile: " + file, e);
            return null;
        }
    }

    /**
     * Downloads the image in the background into the public Downloads directory, lets the media
     * scanner know, and reports the saved path (or the error) on the main thread.
     */
    public static void downloadImageFromURL(final Context context, final String imageUrl, final DownloadCallback callback) {
        // Only the application context is captured, so the background work does not hold the
        // caller's context.
        final Context appContext = context.getApplicationContext();
        AppHelper.runInBackgroundThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = HttpHelper.getHttpClient().newCall(new Request.Builder().url(imageUrl).build()).execute();
                    // The body is closed to release the connection before throwing; the exception
                    // goes through the catch below to onError.
                    if (!response.isSuccessful()) {
                        response.body().close();
                        throw new IOException("HTTP " + response.code() + " for " + imageUrl);
                    }
                    MediaType mediaType = response.body().contentType();
                    // Falls back to "jpg" when the response has no content type.
                    String extension = mediaType != null ? getFileExtensionFromMediaType(mediaType) : "jpg";

                    File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    // The result of mkdirs is not checked; if the directory still does not exist,
                    // FileOutputStream throws and the error goes to onError.
                    directory.mkdirs();
                    // Millisecond timestamps keep file names distinct across downloads.
                    final File file = new File(directory, "image_" + System.currentTimeMillis() + "." + extension);
                    FileOutputStream outputStream = new FileOutputStream(file);
                    boolean written = false;
                    try {
                        // The whole body is read into memory before it is written.
                        outputStream.write(response.body().bytes());
                        written = true;
                    } finally {
                        outputStream.close();
                        if (!written) {
                            // A partly written file is removed, and the exception still reaches
                            // onError.
                            file.delete();
                        }
                    }

                    // Lets the media scanner index the new file so gallery apps can list it; no
                    // MIME type or scan callback is given.
                    MediaScannerConnection.scanFile(appContext, new String[]{ file.getAbsolutePath() }, null, null);
                    AppHelper.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(file.getAbsolutePath());
                        }
                    });
                } catch (final Exception e) {
                    AppHelper.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Both methods are called on the main thread.
     */
    public interface DownloadCallback {

        void onSuccess(String mediaPath);

        void onError(Exception exception);
    }
}
