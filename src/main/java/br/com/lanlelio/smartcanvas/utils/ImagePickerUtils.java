/*
 * Lets the user choose an image from the gallery or take one with the camera, then decodes it into
 * a downscaled bitmap rotated upright. pickImage creates an instance and, on the main thread,
 * starts a chooser built by getPickImageIntent, which lists each installed app able to pick or
 * capture images. The capture variant writes into a fixed file in the external cache. When the
 * result returns, getImageUriFromResult on the same instance tells camera from gallery, stores
 * that as mImageType and returns the image Uri. getImageFromUri then uses that type to decide how
 * the rotation is read.
 */
package br.com.lanlelio.smartcanvas.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;

import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.ConstantsHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImagePickerUtils {


    private static final String TAG = "ImagePickerUtils";
    /**
     * Camera shots are written to this single cache file, so each capture replaces the previous
     * one. The file is also how a camera result is recognised.
     */
    private static final String TEMP_IMAGE_NAME = "pickedImage";
    private final Context mContext;
    /**
     * Null until a successful result is read. It is set by getImageUriFromResult and read by
     * getImageFromUri.
     */
    private ImageType mImageType;

    public ImagePickerUtils(Context context) {
        mContext = context.getApplicationContext();
        mImageType = null;
    }


    /**
     * Returns immediately. The caller keeps the instance and later passes the activity result to
     * it, since the detected image type is stored on it.
     */
    public static ImagePickerUtils pickImage(final Activity activity, final int dialogTitleResource, final int requestCode) {

        final ImagePickerUtils imagePicker = new ImagePickerUtils(activity);

        // start the picker activity on the main thread
        AppHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = imagePicker.getPickImageIntent(dialogTitleResource);
                activity.startActivityForResult(intent, requestCode);
            }
        });

        return imagePicker;
    }

    public ImageType getImageType() {
        return mImageType;
    }

    public Intent getPickImageIntent(int dialogTitleResource) {
        return getPickImageIntent(mContext.getString(dialogTitleResource));
    }

    /**
     * Returns null when no installed activity handles either intent.
     */
    public Intent getPickImageIntent(String dialogTitleStr) {
        Intent chooserIntent = null;

        List<Intent> intentList = new ArrayList<>();

        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The camera app saves the full image to the temp file instead of returning it in the
        // result intent.
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile()));

        takePhotoIntent.putExtra("return-data", false);

        // Pick targets are added first and capture targets after. With one gallery app and one
        // camera app, the camera intent is therefore the one removed below.
        intentList = addIntentsToList(intentList, pickIntent);
        intentList = addIntentsToList(intentList, takePhotoIntent);

        if (!intentList.isEmpty()) {
            // The chooser needs one base intent, so the last targeted intent becomes it and the
            // rest are offered as extra entries. For example, three targets give one base plus two
            // initial intents.
            chooserIntent = Intent.createChooser(intentList.remove(intentList.size() - 1), dialogTitleStr);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[0]));
        }

        return chooserIntent;
    }

    private List<Intent> addIntentsToList(List<Intent> list, Intent intent) {
        // One copy of the intent is added per resolving activity, each pinned to that activity's
        // package. An app with two matching activities therefore yields two entries with the same
        // package.
        List<ResolveInfo> resInfo = mContext.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resInfo) {
            String packageName = resolveInfo.activityInfo.packageName;
            Intent targetedIntent = new Intent(intent);
            targetedIntent.setPackage(packageName);
            list.add(targetedIntent);
            Log.d(TAG, "Intent: " + intent.getAction() + " Package: " + packageName);
        }
        return list;
    }

    public Uri getImageUriFromResult(int resultCode, Intent imageReturnedIntent) {
        Log.d(TAG, "getImageUri, ResultCode: " + resultCode);
        File imageFile = getTempFile();
        Uri selectedImage = null;

        if (resultCode == Activity.RESULT_OK) {
            // A camera result is assumed when there is no returned intent, no data, or the data
            // equals the temp file Uri. Any other data Uri is treated as a gallery pick.
            boolean isCamera = (imageReturnedIntent == null || imageReturnedIntent.getData() == null || imageReturnedIntent.getData().equals(Uri.fromFile(imageFile)));

            if (isCamera) {     /** CAMERA **/
                selectedImage = Uri.fromFile(imageFile);
                mImageType = ImageType.CAMERA;
            } else {            /** ALBUM **/
                selectedImage = imageReturnedIntent.getData();
                mImageType = ImageType.GALLERY;
            }
            Log.d(TAG, "Selected Image: " + selectedImage);


        }

        return selectedImage;
    }

    /**
     * Decoding happens only on RESULT_OK. Otherwise null is returned and mImageType is left
     * unchanged.
     */
    public Bitmap getImageFromResult(int resultCode, Intent imageReturnedIntent) {

        Log.d(TAG, "getImageFromResult, ResultCode: " + resultCode);
        Bitmap bm = null;

        if (resultCode == Activity.RESULT_OK) {

            Uri selectedImage = getImageUriFromResult(resultCode, imageReturnedIntent);

            bm = getImageFromUri(selectedImage);


        }

        return bm;
    }


    /**
     * On an instance that has not yet read a result, mImageType is null and the rotation is 0.
     * Call getImageUriFromResult first to get a correct angle.
     */
    public Bitmap getImageFromUri(Uri imageUri) {

        Bitmap bm = getImageResized(imageUri);
        int rotation = getRotation(imageUri, mImageType);

        bm = BitmapUtils.getRotatedBitmap(bm, rotation);

        return bm;
    }


    private File getTempFile() {
        File imageFile = new File(mContext.getExternalCacheDir(), TEMP_IMAGE_NAME);
        // Creates the cache directory if it does not exist yet, so the camera app has a place to
        // write.
        imageFile.getParentFile().mkdirs();
        return imageFile;
    }

    /**
     * Downsamples using the shared sample count and width limit from ConstantsHelper, and logs the
     * resulting size when decoding succeeds.
     */
    private Bitmap getImageResized(Uri selectedImage) {
        // Load a scaled-down bitmap
        Bitmap bitmap = BitmapUtils.getResizedBitmap(selectedImage, ConstantsHelper.LOAD_BITMAP_SAMPLES,
                ConstantsHelper.UPLOAD_WIDTH_QUALITY);

        if (bitmap != null) {
            Log.i(this.getClass().getSimpleName(), "BITMAP_SIZE: " + String.format("%d x %d", bitmap.getWidth(), bitmap.getHeight()));
        }

        return bitmap;
    }

    /**
     * Camera captures are looked up as external files and gallery picks through the gallery; a
     * null type gives 0 degrees.
     */
    private int getRotation(Uri imageUri, ImageType imageType) {
        int rotation = 0;
        if (imageType != null) {
            switch (imageType) {
                case CAMERA:
                    rotation = BitmapUtils.getImageRotationFromExternalFile(mContext, imageUri);
                    break;
                case GALLERY:
                    rotation = BitmapUtils.getImageRotationFromGallery(mContext, imageUri);
                    break;
            }
        }
        Log.d(TAG, "Image Rotation: " + rotation);
        return rotation;
    }



    /**
     * Maps the EXIF orientation of a file Uri to degrees: ROTATE_90 gives 90, ROTATE_180 gives 180
     * and ROTATE_270 gives 270. Any other value, or an exception while reading, gives 0.
     */
    private int getRotationFromCamera(Uri imageFile) {
        int rotate = 0;
        try {
            mContext.getContentResolver().notifyChange(imageFile, null);
            ExifInterface exif = new ExifInterface(imageFile.getPath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }

    /**
     * Reads the ORIENTATION column from the first row of the media query. A null cursor returns 0,
     * and the finally block closes the cursor after reading.
     */
    public int getRotationFromGallery(Uri imageUri) {
        String[] columns = {MediaStore.Images.Media.ORIENTATION};
        Cursor cursor = mContext.getContentResolver().query(imageUri, columns, null, null, null);
        if (cursor == null) {
            return 0;
        }

        try {
            cursor.moveToFirst();

            int orientationColumnIndex = cursor.getColumnIndex(columns[0]);
            return cursor.getInt(orientationColumnIndex);
        } finally {
            cursor.close();
        }
    }

    public enum ImageType {
        CAMERA, GALLERY;
    }

}
