/*
 * Crops a picked image with the android-crop library and decodes the result into a scaled, rotated
 * bitmap. cropImage builds an instance and, on the main thread, starts a crop activity that
 * getCrop configures with a fixed cache destination and the requested aspect ratio. When the
 * activity result arrives, the caller passes it to getImageFromResult on the same instance. That
 * method reads the output Uri, loads a downsampled bitmap from it and rotates it by the angle read
 * from the original image, using the image type given at construction.
 */
package br.com.lanlelio.smartcanvas.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.ConstantsHelper;

import com.soundcloud.android.crop.Crop;

import java.io.File;

public class ImageCutterUtils {


  private static final String TAG = "ImageCutterUtils";
  /**
   * Every crop writes to this one name in the external cache, so each new crop overwrites the
   * previous output.
   */
  private static final String TEMP_IMAGE_NAME = "croppedImage";
  private final Context mContext;
  private final ImagePickerUtils.ImageType mImageType;

  private AspectRatio mAspectRatio;

  public ImageCutterUtils(Context context, ImagePickerUtils.ImageType imageType, AspectRatio aspectRatio) {
    // Only the application context is kept, so holding this instance until the result arrives does
    // not hold on to the activity.
    mContext = context.getApplicationContext();
    mImageType = imageType;
    mAspectRatio = aspectRatio;
  }

  /**
   * Returns at once while the crop starts later on the main thread. The caller must keep the
   * returned instance to decode the result, because it carries the image type and aspect ratio.
   * With a null Uri no activity is started, but an instance is still returned.
   */
  public static ImageCutterUtils cropImage(final Activity activity, final Uri imageUri, ImagePickerUtils.ImageType imageType, final AspectRatio aspectRatio) {
    final ImageCutterUtils imageCrop = new ImageCutterUtils(activity, imageType, aspectRatio);

    // start the crop activity on the main thread
    AppHelper.runOnMainThread(new Runnable() {
      @Override
      public void run() {
        if (imageUri != null) {

          Crop crop = imageCrop.getCrop(imageUri);

          crop.start(activity);
        }
      }
    });


    return imageCrop;
  }

  public ImagePickerUtils.ImageType getImageType() {
    return mImageType;
  }

  public AspectRatio getAspectRatio() {
    return mAspectRatio;
  }

  public Crop getCrop(Uri imageUri) {
    Uri destination = Uri.fromFile(new File(mContext.getExternalCacheDir(), TEMP_IMAGE_NAME));

    Crop crop = Crop.of(imageUri, destination);

    // set aspect ratio to crop
    if (mAspectRatio != null && !mAspectRatio.isFree()) {
      if (mAspectRatio.isSquare()) {
        crop = crop.asSquare();
      } else {
        crop = crop.withAspect(mAspectRatio.getWidth(), mAspectRatio.getHeight());
      }
    }
    // setup max size to resize image if is necessary
    crop = crop.withMaxSize(Integer.MAX_VALUE, Integer.MAX_VALUE);

    return crop;
  }

  /**
   * Yields null unless the result code is RESULT_OK; in that case the output Uri is taken from the
   * returned intent through Crop.getOutput.
   */
  public Uri getImageUriFromResult(int resultCode, Intent imageReturnedIntent) {
    Log.d(TAG, "getImageFromResult, ResultCode: " + resultCode);
    Uri selectedImage = null;

    if (resultCode == Activity.RESULT_OK) {
      selectedImage = Crop.getOutput(imageReturnedIntent);
    }


    return selectedImage;
  }

  /**
   * originalImageUri is the picked image, not the cropped file, and is used only to find the
   * rotation.
   */
  public Bitmap getImageFromResult(int resultCode, Uri originalImageUri, Intent imageReturnedIntent) {

    Log.d(TAG, "getImageFromResult, ResultCode: " + resultCode);
    Bitmap bm = null;

    if (resultCode == Activity.RESULT_OK) {

      Uri selectedImageUri = getImageUriFromResult(resultCode, imageReturnedIntent);
      bm = getImageFromUri(originalImageUri, selectedImageUri);
    }

    return bm;
  }

  /**
   * Decodes the cropped file but takes the rotation from the original image, then rotates the
   * downscaled bitmap by that angle.
   */
  public Bitmap getImageFromUri(Uri originalImageUri, Uri croppedImageUri) {

    Bitmap bm = getImageResized(croppedImageUri);
    int rotation = getRotation(originalImageUri, mImageType);

    bm = BitmapUtils.getRotatedBitmap(bm, rotation);

    return bm;
  }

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
   * Picks the rotation lookup by source: camera images are read as files and gallery images
   * through the gallery. A null type gives 0 degrees.
   */
  private int getRotation(Uri imageUri, ImagePickerUtils.ImageType imageType) {
    int rotation = 0;

    if ( imageType != null ) {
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
   * Width and height of -1 mark a free ratio, and either one being -1 counts as free. So (-1, 5)
   * is free, (3, 3) is square and (16, 9) is a fixed ratio.
   */
  public static class AspectRatio {
    private int mWidth = -1, mHeight = -1;

    public AspectRatio() {
      mWidth = -1;
      mHeight = -1;
    }

    public AspectRatio(int width, int height) {
      mWidth = width;
      mHeight = height;
    }

    public static AspectRatio getFreeAspectRatio() {
      return new AspectRatio();
    }

    public static AspectRatio getSquareAspectRatio() {
      return new AspectRatio(1, 1);
    }

    public static AspectRatio getAspectRatio(int width, int height) {
      return new AspectRatio(width, height);
    }

    public int getWidth() {
      return mWidth;
    }

    public void setWidth(int mWidth) {
      this.mWidth = mWidth;
    }

    public int getHeight() {
      return mHeight;
    }

    public void setHeight(int mHeight) {
      this.mHeight = mHeight;
    }

    public boolean isFree() {
      return mWidth == -1 || mHeight == -1;
    }

    public boolean isSquare() {
      return !isFree() && mWidth == mHeight;
    }
  }
}
