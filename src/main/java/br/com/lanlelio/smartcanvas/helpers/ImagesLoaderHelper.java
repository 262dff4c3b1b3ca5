/*
 * Loads remote images into bitmaps through Glide and reports each result plus a final summary.
 * Callers queue Image keys with add, where a null bitmap means "not loaded yet", and then call the
 * instance load. That method starts one Glide request per unloaded key on the main thread and
 * counts every key down on a shared CountDownLatch. A background thread waits on the latch and
 * posts onAllImagesLoaded back to the main thread. Bitmaps that arrive are written back into the
 * map, so a later load reports them at once; release clears the Glide targets and empties the map,
 * while the static load fetches a single image with no map or latch.
 */
package br.com.lanlelio.smartcanvas.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentImage;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang3.StringUtils;

public class ImagesLoaderHelper {
	private final Context mContext;
	/**
	 * Keys are the requested images; a value stays null until its bitmap arrives and also stays
	 * null after a failure.
	 */
	private volatile HashMap<ImagesLoaderHelper.Image, Bitmap> mImages;
	private SimpleTarget<Bitmap> mTarget;
	private final List<SimpleTarget<Bitmap>> mTargets = new ArrayList<>();
	private CountDownLatch mLock;

	public ImagesLoaderHelper() {
		this(AppHelper.getApplication());
	}

	public ImagesLoaderHelper(Context context) {
		this(context, new HashMap<ImagesLoaderHelper.Image, Bitmap>());
	}

	private ImagesLoaderHelper(Context context, HashMap<ImagesLoaderHelper.Image, Bitmap> images) {
		mContext = context.getApplicationContext();
		mImages = images;
	}

	/**
	 * Only URLs whose text contains googleusercontent or ggpht are changed. A null URL, a null or
	 * empty options array, or any other host logs a warning and returns the URL unchanged. The
	 * extension checks below match anywhere in the URL, not only at its end.
	 */
	public static String appendAppEngineOptionsInImageUrl(String url, String... options) {
		if (url != null && options != null && options.length > 0 &&
			(url.contains("googleusercontent") || url.contains("ggpht"))) {
			StringBuilder newUrlBuilder = new StringBuilder(url);
			// Without an image extension, the options go into the path: "…/abc" with options
			// "s200","c" becomes "…/abc=s200-c", and "…/abc=s100" becomes "…/abc=s100-s200-c".
			// With an extension, they become query text: "…/a.jpg" becomes "…/a.jpg?s200&c", or
			// the options are added after "&" when a "?" is already present.
			if (!url.contains("png") && !url.contains("jpg") &&
				!url.contains("jpeg") && !url.contains("gif")) {
				newUrlBuilder.append(url.contains("=") ? "-" : "=");
				newUrlBuilder.append(StringUtils.join(options, '-'));
			} else {
				newUrlBuilder.append(url.contains("?") ? "&" : "?");
				newUrlBuilder.append(StringUtils.join(options, '&'));
			}
			url = newUrlBuilder.toString();
		} else {
			Log.w(BlockContentImage.class.getSimpleName(), String
				.format("'%s' Is Not A AppEngine URL!", url != null ? url : "NULL"));
		}
		return url;
	}

	/**
	 * A one-shot fetch for a single image that touches no shared state; the callback may be null.
	 * A null bitmap from Glide is reported as an error carrying the generic error message, and
	 * that error is logged first.
	 */
	public static void load(final Context context, final Image image, final ImageLoaderCallback callback) {
		Glide.with(context).load(image.getFormattedImageUrl()).asBitmap()
			.error(image.getPlaceholder()).placeholder(image.getPlaceholder())
			.into(new SimpleTarget<Bitmap>(image.getWidth(), image.getHeight()) {
				@Override public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
					if (resource != null) {
						if (callback != null)
							callback.onImageLoaded(image, resource);
					} else {
						if (callback != null) {
							Exception e = new Exception(context.getString(R.string.general_generic_error));
							AppHelper.logExceptionInCrashlytics(e);
							callback.onImageLoadError(image, e);
						}
					}
				}

				@Override public void onLoadFailed(Exception e, Drawable errorDrawable) {
					if (callback != null)
						callback.onImageLoadError(image, e);
				}
			});
	}

	public HashMap<ImagesLoaderHelper.Image, Bitmap> getImages() {
		return mImages;
	}

	/**
	 * An empty map counts as fully loaded and returns true.
	 */
	public boolean isAllImagesLoaded() {
		for (ImagesLoaderHelper.Image image : mImages.keySet())
			if (mImages.get(image) == null) return false;
		return true;
	}

	public ImagesLoaderHelper add(ImagesLoaderHelper.Image image) {
		// Re-adding an Image equal to one already loaded replaces its bitmap with null, so the
		// next load fetches it again.
		mImages.put(image, null);
		return this;
	}

	public ImagesLoaderHelper remove(ImagesLoaderHelper.Image image) {
		mImages.remove(image);
		return this;
	}

	public void load(final ImagesLoaderCallback callback) {
		if (AppHelper.currentThreadIsMainThread()) {
			// The latch counts every key, including those already loaded, which count down at
			// once. An empty map gives a count of zero, so onAllImagesLoaded fires straight away.
			final CountDownLatch lock = new CountDownLatch(mImages.size());
			mLock = lock;
			for (final ImagesLoaderHelper.Image image : mImages.keySet()) {
				Bitmap alreadyLoadedBitmap = mImages.get(image);
				if (alreadyLoadedBitmap != null) {
					if (callback != null)
						callback.onImageLoaded(image, alreadyLoadedBitmap);
					lock.countDown();
				} else {
					// Holds only the most recently started target; release clears every started
					// target.
					mTarget = Glide.with(mContext).load(image.getFormattedImageUrl())
						.asBitmap().error(image.getPlaceholder()).placeholder(image.getPlaceholder())
						.into(new SimpleTarget<Bitmap>(image.getWidth(), image.getHeight()) {
							@Override public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
								if (resource != null) {
									// Only a real bitmap is stored. A null resource leaves the
									// entry null, so isAllImagesLoaded later reports false.
									mImages.put(image, resource);
									if (callback != null)
										callback.onImageLoaded(image, resource);
								} else {
									if (callback != null) {
										Exception e = new Exception(mContext.getString(R.string.general_generic_error));
										AppHelper.logExceptionInCrashlytics(e);
										callback.onImageLoadError(image, e);
									}
								}
								// Each request counts down exactly once, on either success or
								// failure, so the waiting thread can finish.
								lock.countDown();
							}

							@Override public void onLoadFailed(Exception e, Drawable errorDrawable) {
								if (callback != null)
									callback.onImageLoadError(image, e);
								lock.countDown();
							}
						});
					mTargets.add(mTarget);
				}
			}
			// Waiting happens off the main thread, because awaiting there would block the Glide
			// callbacks that count the latch down.
			AppHelper.runInBackgroundThread(new Runnable() {
				@Override public void run() {
					try {
						lock.await();
						AppHelper.runOnMainThread(new Runnable() {
							@Override public void run() {
								if (callback != null)
									callback.onAllImagesLoaded(mImages, isAllImagesLoaded());
							}
						});
					} catch (final InterruptedException e) {
						// An interrupted wait is reported as an error with a null image, because
						// it belongs to no single request.
						AppHelper.runOnMainThread(new Runnable() {
							@Override public void run() {
								if (callback != null)
									callback.onImageLoadError(null, e);
							}
						});
					}
				}
			});
		} else {
			// Glide requests must start on the main thread, so a call made from any other thread
			// re-posts itself there.
			AppHelper.runOnMainThread(new Runnable() {
				@Override public void run() {
					load(callback);
				}
			});
		}
	}

	/**
	 * Passing true recycles the loaded bitmaps, so callers must not draw those bitmaps afterwards.
	 * The map is emptied in both cases.
	 */
	public void release(boolean recycleBitmaps) {
		if (mTarget != null)
			Glide.clear(mTarget);
		for (SimpleTarget<Bitmap> target : mTargets)
			Glide.clear(target);
		mTargets.clear();
		if (recycleBitmaps)
			for (ImagesLoaderHelper.Image image : mImages.keySet()) {
				Bitmap bitmap = mImages.get(image);
				// images not loaded yet have no bitmap
				if (bitmap != null)
					bitmap.recycle();
			}
		mImages.clear();
	}

	/**
	 * Describes one request in builder style. A non-positive size is stored as Integer.MIN_VALUE
	 * and passed unchanged to the Glide target.
	 */
	public static class Image {
		private String mImageUrl;
		private int mWidth = Integer.MIN_VALUE;
		private int mHeight = Integer.MIN_VALUE;
		private String[] mAppEngineOptions = null;
		private Drawable mPlaceholder = null;

		public Image(String url) {
			mImageUrl = url;
		}

		public Image size(int size) {
			mWidth = size > 0 ? size : Integer.MIN_VALUE;
			mHeight = size > 0 ? size : Integer.MIN_VALUE;
			return this;
		}

		public Image size(int width, int height) {
			mWidth = width > 0 ? width : Integer.MIN_VALUE;
			mHeight = height > 0 ? height : Integer.MIN_VALUE;
			return this;
		}

		public Image appEngineOptions(String... options) {
			mAppEngineOptions = options;
			return this;
		}

		public Image placeholder(Drawable placeholder) {
			mPlaceholder = placeholder;
			return this;
		}

		public String getImageUrl() {
			return mImageUrl;
		}

		/**
		 * Options are applied only when they are set, so an Image without options loads its raw
		 * URL.
		 */
		public String getFormattedImageUrl() {
			return mAppEngineOptions != null ? ImagesLoaderHelper.
				appendAppEngineOptionsInImageUrl(mImageUrl, mAppEngineOptions) : mImageUrl;
		}

		public int getWidth() {
			return mWidth;
		}

		public int getHeight() {
			return mHeight;
		}

		/**
		 * Averages the two sides when both are set; for example, 100 x 200 gives 150. Otherwise it
		 * returns minSize.
		 */
		public int getSize(int minSize) {
			return mWidth > 0 && mHeight > 0 ? (mWidth + mHeight) / 2 : minSize;
		}

		public String getSizeStr() {
			return String.format("%d x %d", mWidth, mHeight);
		}

		public String[] getAppEngineOptions() {
			return mAppEngineOptions;
		}

		public Drawable getPlaceholder() {
			return mPlaceholder;
		}

		/**
		 * Both branches give the same hash value. The placeholder is left out, so two Images that
		 * differ only in their placeholder are the same map key.
		 */
		@Override public int hashCode() {
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
				Objects.hash(mImageUrl, mWidth, mHeight, mAppEngineOptions) :
				Arrays.hashCode(new Object[]{mImageUrl, mWidth, mHeight, mAppEngineOptions});
		}

		@Override public boolean equals(final Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			final ImagesLoaderHelper.Image image = (ImagesLoaderHelper.Image) o;
			// Equality compares the same fields as hashCode, the options array by identity.
			return StringUtils.equals(mImageUrl, image.mImageUrl) && mWidth == image.mWidth &&
				mHeight == image.mHeight && mAppEngineOptions == image.mAppEngineOptions;
		}

		/**
		 * True only for a URL that is non-null and contains a character that is not whitespace.
		 */
		public boolean isValid() {
			return !StringUtils.isBlank(mImageUrl);
		}
	}

	/**
	 * Callback for the instance load: one result per image, then one summary.
	 */
	public interface ImagesLoaderCallback {
		void onAllImagesLoaded(final HashMap<ImagesLoaderHelper.Image, Bitmap> images, final boolean loadedAllImages);

		void onImageLoaded(final ImagesLoaderHelper.Image image, final Bitmap bitmap);

		void onImageLoadError(final ImagesLoaderHelper.Image image, final Exception error);
	}

	/**
	 * Callback for the static single-image load, which has no summary step.
	 */
	public interface ImageLoaderCallback {
		void onImageLoaded(final ImagesLoaderHelper.Image image, final Bitmap bitmap);

		void onImageLoadError(final ImagesLoaderHelper.Image image, final Exception error);
	}
}
