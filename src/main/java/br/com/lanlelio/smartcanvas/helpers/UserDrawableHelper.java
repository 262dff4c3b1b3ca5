/*
 * Builds circular user avatars as drawables and shows them on an ImageView, a MenuItem or a
 * Toolbar. Each loadUserPhoto first shows a tinted placeholder. If the user has a real photo URL,
 * it then loads the photo through ImagesLoaderHelper, and the callback swaps in a scaled,
 * circle-cropped bitmap or puts the placeholder back on error. The setUserPhoto overloads turn a
 * resource id, bitmap or drawable into this class through getDrawable, which applies the contrast
 * colour filter. The class is a BitmapDrawable tagged with an ImageType, and its setColorFilter
 * overrides clear any filter on photos, so only placeholders are ever tinted.
 */
package br.com.lanlelio.smartcanvas.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.models.themes.CustomColor;
import br.com.lanlelio.smartcanvas.models.themes.Theme;
import br.com.lanlelio.smartcanvas.models.user.User;
import br.com.lanlelio.smartcanvas.utils.BitmapUtils;
import br.com.lanlelio.smartcanvas.utils.DrawableUtils;
import br.com.lanlelio.smartcanvas.utils.WindowUtils;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * A BitmapDrawable that remembers whether it holds a real user photo or a placeholder, plus static
 * helpers that build and attach such drawables.
 */
public class UserDrawableHelper extends BitmapDrawable {

    /**
     * The ImageView variant uses the full-size placeholder and passes the extra option string
     * "sz=128" to the loader; the MenuItem and Toolbar variants use the mini placeholder and send
     * no such option.
     */
    public static void loadUserPhoto(final Context context, final ImageView imageView, User user, CustomColor.Contrast contrast, Theme.ViewType viewType, int size) {
        // The placeholder is built before any check on the user, so even a null or anonymous user
        // gets it, tinted whenever contrast and viewType are both non-null.
        final UserDrawableHelper placeholder = getDrawable(context, R.drawable.ic_placeholder_user, ImageType.UserPlaceholder, contrast, viewType);

        // Shown at once, so the view is never empty while the network load runs; if the guard
        // below fails, this placeholder stays as the final image.
        setUserPhoto(imageView, placeholder);

        // Only a non-null, non-anonymous user with a non-blank photo URL triggers a load; an empty
        // or whitespace-only URL falls through to the NULL log line.
        if (user != null && !user.isAnonymous() && !StringUtils.isBlank(user.getPhotoUrl())) {

            Log.i(UserDrawableHelper.class.getSimpleName(), "Loading User Photo: " + user.getPhotoUrl());

            // A new loader is made per call, holding one image, so onAllImagesLoaded fires for
            // that single image only.
            ImagesLoaderHelper imagesLoaderHelper = new ImagesLoaderHelper(context);

            // The placeholder is stored on the Image so the error callback can read it back with
            // getPlaceholder() and show it again.
            imagesLoaderHelper.add(
                    new ImagesLoaderHelper.Image(user.getPhotoUrl())
                            .placeholder(placeholder)
                            .size(WindowUtils.getInstance().getDimension(1, size))
                            .appEngineOptions(String.format("sz=%d", 128))
            );
            // The callbacks capture context, imageView, contrast and viewType, so the view
            // reference is held until the load finishes or fails.
            imagesLoaderHelper.load(new ImagesLoaderHelper.ImagesLoaderCallback() {
                @Override
                public void onImageLoaded(ImagesLoaderHelper.Image image, Bitmap bitmap) {
                    Log.i(UserDrawableHelper.class.getSimpleName(), "onImageLoaded: " + image.getFormattedImageUrl() + " ( " + image.getSizeStr() + " ) ");

                    // This local size hides the method's size parameter: the bitmap side comes
                    // from what the Image reports for the argument 64, not from the caller's
                    // value.
                    int size = image.getSize(64);

                    // createScaledBitmap stretches to a size-by-size square without keeping the
                    // aspect ratio, so a 200x100 source becomes square before getCircleBitmap
                    // crops it.
                    Bitmap bitmapResized = BitmapUtils.getCircleBitmap(Bitmap.createScaledBitmap(bitmap, size, size, true));

                    // Tagged as UserPhoto, so the contrast filter passed along is discarded by the
                    // setColorFilter override and the photo shows in its own colours.
                    setUserPhoto(context, imageView, bitmapResized, ImageType.UserPhoto, contrast, viewType);
                }

                @Override
                public void onAllImagesLoaded(HashMap<ImagesLoaderHelper.Image, Bitmap> map, boolean b) {
                    Log.i(UserDrawableHelper.class.getSimpleName(), "onAllImagesLoaded: " + b);
                }

                @Override
                public void onImageLoadError(ImagesLoaderHelper.Image image, Exception e) {
                    Log.e(UserDrawableHelper.class.getSimpleName(), "onImageLoadError: " + image.getFormattedImageUrl() + " ( " + image.getSizeStr() + " ) ", e);
                    // Re-wraps the stored placeholder as UserPlaceholder, so the contrast tint is
                    // applied to it again.
                    setUserPhoto(context, imageView, image.getPlaceholder(), ImageType.UserPlaceholder, contrast, viewType);
                }
            });

        } else {
            Log.i(UserDrawableHelper.class.getSimpleName(), "Loading User Photo: NULL");
        }
    }

    /**
     * Same flow as the ImageView variant, but the result becomes the menu item's icon.
     */
    public static void loadUserPhoto(final Context context, final MenuItem menuItem, User user, CustomColor.Contrast contrast, Theme.ViewType viewType, int size) {
        final UserDrawableHelper placeholder = getDrawable(context, R.drawable.ic_placeholder_user_mini, ImageType.UserPlaceholder, contrast, viewType);

        setUserPhoto(menuItem, placeholder);

        if (user != null && !user.isAnonymous() && !StringUtils.isBlank(user.getPhotoUrl())) {

            Log.i(UserDrawableHelper.class.getSimpleName(), "Loading User Photo: " + user.getPhotoUrl());

            ImagesLoaderHelper imagesLoaderHelper = new ImagesLoaderHelper(context);

            imagesLoaderHelper.add(
                    new ImagesLoaderHelper.Image(user.getPhotoUrl())
                            .placeholder(placeholder)
                            .size(WindowUtils.getInstance().getDimension(1, size))
            );
            imagesLoaderHelper.load(new ImagesLoaderHelper.ImagesLoaderCallback() {
                @Override
                public void onImageLoaded(ImagesLoaderHelper.Image image, Bitmap bitmap) {
                    Log.i(UserDrawableHelper.class.getSimpleName(), "onImageLoaded: " + image.getFormattedImageUrl() + " ( " + image.getSizeStr() + " ) ");

                    // As in the ImageView variant, the local size hides the parameter and the side
                    // length comes from the Image.
                    int size = image.getSize(64);

                    Bitmap bitmapResized = BitmapUtils.getCircleBitmap(Bitmap.createScaledBitmap(bitmap, size, size, true));

                    setUserPhoto(context, menuItem, bitmapResized, ImageType.UserPhoto, contrast, viewType);
                }

                @Override
                public void onAllImagesLoaded(HashMap<ImagesLoaderHelper.Image, Bitmap> map, boolean b) {
                    Log.i(UserDrawableHelper.class.getSimpleName(), "onAllImagesLoaded: " + b);
                }

                @Override
                public void onImageLoadError(ImagesLoaderHelper.Image image, Exception e) {
                    Log.e(UserDrawableHelper.class.getSimpleName(), "onImageLoadError: " + image.getFormattedImageUrl() + " ( " + image.getSizeStr() + " ) ", e);
                    setUserPhoto(context, menuItem, image.getPlaceholder(), ImageType.UserPlaceholder, contrast, viewType);
                }
            });

        } else {
            Log.i(UserDrawableHelper.class.getSimpleName(), "Loading User Photo: NULL");
        }
    }

    /**
     * Same flow again, with the avatar set as the toolbar's logo.
     */
    public static void loadUserPhoto(final Context context, final Toolbar toolbar, User user, CustomColor.Contrast contrast, Theme.ViewType viewType, int size) {
        final UserDrawableHelper placeholder = getDrawable(context, R.drawable.ic_placeholder_user_mini, ImageType.UserPlaceholder, contrast, viewType);

        setUserPhoto(toolbar, placeholder);

        if (user != null && !user.isAnonymous() && !StringUtils.isBlank(user.getPhotoUrl())) {

            Log.i(UserDrawableHelper.class.getSimpleName(), "Loading User Photo: " + user.getPhotoUrl());

            ImagesLoaderHelper imagesLoaderHelper = new ImagesLoaderHelper(context);

            imagesLoaderHelper.add(
                    new ImagesLoaderHelper.Image(user.getPhotoUrl())
                            .placeholder(placeholder)
                            .size(WindowUtils.getInstance().getDimension(1, size))
            );
            imagesLoaderHelper.load(new ImagesLoaderHelper.ImagesLoaderCallback() {
                @Override
                public void onImageLoaded(ImagesLoaderHelper.Image image, Bitmap bitmap) {
                    Log.i(UserDrawableHelper.class.getSimpleName(), "onImageLoaded: " + image.getFormattedImageUrl() + " ( " + image.getSizeStr() + " ) ");

                    int size = image.getSize(64);

                    Bitmap bitmapResized = BitmapUtils.getCircleBitmap(Bitmap.createScaledBitmap(bitmap, size, size, true));
                    // Replaces the placeholder logo with the circular photo, untinted because it
                    // is tagged UserPhoto.
                    setUserPhoto(context, toolbar, bitmapResized, ImageType.UserPhoto, contrast, viewType);
                }

                @Override
                public void onAllImagesLoaded(HashMap<ImagesLoaderHelper.Image, Bitmap> map, boolean b) {
                    Log.i(UserDrawableHelper.class.getSimpleName(), "onAllImagesLoaded: " + b);
                }

                @Override
                public void onImageLoadError(ImagesLoaderHelper.Image image, Exception e) {
                    Log.e(UserDrawableHelper.class.getSimpleName(), "onImageLoadError: " + image.getFormattedImageUrl() + " ( " + image.getSizeStr() + " ) ", e);
                    setUserPhoto(context, toolbar, image.getPlaceholder(), ImageType.UserPlaceholder, contrast, viewType);
                }
            });

        } else {
            Log.i(UserDrawableHelper.class.getSimpleName(), "Loading User Photo: NULL");
        }
    }

    /**
     * The MenuItem overloads differ only in source type (resource id, Bitmap or Drawable); each
     * builds a fresh drawable through the matching getDrawable and sets it as the icon.
     */
    public static void setUserPhoto(Context context, MenuItem menuItem, Integer imageResource, ImageType imageType, CustomColor.Contrast contrast, Theme.ViewType viewType) {
        setUserPhoto(menuItem, getDrawable(context, imageResource, imageType, contrast, viewType));
    }

    public static void setUserPhoto(Context context, MenuItem menuItem, Bitmap imageBitmap, ImageType imageType, CustomColor.Contrast contrast, Theme.ViewType viewType) {
        setUserPhoto(menuItem, getDrawable(context, imageBitmap, imageType, contrast, viewType));
    }

    public static void setUserPhoto(Context context, MenuItem menuItem, Drawable imageDrawable, ImageType imageType, CustomColor.Contrast contrast, Theme.ViewType viewType) {
        setUserPhoto(menuItem, getDrawable(context, imageDrawable, imageType, contrast, viewType));
    }

    /**
     * Keeps the existing drawable's ImageType, so a placeholder stays tintable and a photo stays
     * untinted; a null imageDrawable throws at getImageType().
     */
    public static void setUserPhoto(Context context, MenuItem menuItem, UserDrawableHelper imageDrawable, CustomColor.Contrast contrast, Theme.ViewType viewType) {
        setUserPhoto(menuItem, getDrawable(context, imageDrawable, imageDrawable.getImageType(), contrast, viewType));
    }

    /**
     * Final step of every MenuItem overload: the drawable is attached as the icon as is, with no
     * further filtering.
     */
    public static void setUserPhoto(MenuItem menuItem, UserDrawableHelper imageDrawable) {
        menuItem.setIcon(imageDrawable);
    }

    public static void setUserPhoto(Context context, Toolbar toolbar, Integer imageResource, ImageType imageType, CustomColor.Contrast contrast, Theme.ViewType viewType) {
        setUserPhoto(toolbar, getDrawable(context, imageResource, imageType, contrast, viewType));
    }

    public static void setUserPhoto(Context context, Toolbar toolbar, Bitmap imageBitmap, ImageType imageType, CustomColor.Contrast contrast, Theme.ViewType viewType) {
        setUserPhoto(toolbar, getDrawable(context, imageBitmap, imageType, contrast, viewType));
    }

    public static void setUserPhoto(Context context, Toolbar toolbar, Drawable imageDrawable, ImageType imageType, CustomColor.Contrast contrast, Theme.ViewType viewType) {
        setUserPhoto(toolbar, getDrawable(context, imageDrawable, imageType, contrast, viewType));
    }

    /**
     * A UserDrawableHelper is also a Drawable, so getDrawable's Drawable overload flattens it to a
     * new bitmap and wraps it again under the same type.
     */
    public static void setUserPhoto(Context context, Toolbar toolbar, UserDrawableHelper imageDrawable, CustomColor.Contrast contrast, Theme.ViewType viewType) {
        setUserPhoto(toolbar, getDrawable(context, imageDrawable, imageDrawable.getImageType(), contrast, viewType));
    }

    /**
     * Final step of every Toolbar overload: the avatar is set as the toolbar logo.
     */
    public static void setUserPhoto(Toolbar toolbar, UserDrawableHelper imageDrawable) {
        toolbar.setLogo(imageDrawable);
    }

    public static void setUserPhoto(Context context, ImageView imageView, Integer imageResource, ImageType imageType, CustomColor.Contrast contrast, Theme.ViewType viewType) {
        setUserPhoto(imageView, getDrawable(context, imageResource, imageType, contrast, viewType));
    }

    public static void setUserPhoto(Context context, ImageView imageView, Bitmap imageBitmap, ImageType imageType, CustomColor.Contrast contrast, Theme.ViewType viewType) {
        setUserPhoto(imageView, getDrawable(context, imageBitmap, imageType, contrast, viewType));
    }

    public static void setUserPhoto(Context context, ImageView imageView, Drawable imageDrawable, ImageType imageType, CustomColor.Contrast contrast, Theme.ViewType viewType) {
        setUserPhoto(imageView, getDrawable(context, imageDrawable, imageType, contrast, viewType));
    }

    public static void setUserPhoto(Context context, ImageView imageView, UserDrawableHelper imageDrawable, CustomColor.Contrast contrast, Theme.ViewType viewType) {
        setUserPhoto(imageView, getDrawable(context, imageDrawable, imageDrawable.getImageType(), contrast, viewType));
    }

    /**
     * Final step of every ImageView overload and of the initial placeholder in loadUserPhoto.
     */
    public static void setUserPhoto(ImageView imageView, UserDrawableHelper imageDrawable) {
        imageView.setImageDrawable(imageDrawable);
    }

    /**
     * Wraps an existing bitmap; the contrast filter is requested whenever contrast and viewType
     * are both set, but for a UserPhoto the override turns it into no filter.
     */
    public static UserDrawableHelper getDrawable(Context context, Bitmap userPhoto, ImageType imageType, CustomColor.Contrast contrast, Theme.ViewType viewType) {
        UserDrawableHelper userPhotoDrawable = new UserDrawableHelper(context.getResources(), userPhoto, imageType);

        // Both must be non-null because the tint colour is looked up from contrast for the given
        // viewType; if either is missing the drawable stays unfiltered.
        if (contrast != null && viewType != null) {
            userPhotoDrawable.setColorFilter(DrawableUtils.getColorFilter(contrast.getContrastColor(viewType)));
        }

        return userPhotoDrawable;
    }

    /**
     * Any Drawable, including a UserDrawableHelper, is first flattened to a bitmap by the
     * constructor, then tinted by the same rule as the bitmap overload.
     */
    public static UserDrawableHelper getDrawable(Context context, Drawable userPhoto, ImageType imageType, CustomColor.Contrast contrast, Theme.ViewType viewType) {
        UserDrawableHelper userPhotoDrawable = new UserDrawableHelper(context.getResources(), userPhoto, imageType);

        if (contrast != null && viewType != null) {
            userPhotoDrawable.setColorFilter(DrawableUtils.getColorFilter(contrast.getContrastColor(viewType)));
        }

        return userPhotoDrawable;
    }

    /**
     * Used for the placeholders in loadUserPhoto: the resource id is decoded to a bitmap and
     * tinted from the theme contrast.
     */
    public static UserDrawableHelper getDrawable(Context context, Integer placeholderId, ImageType imageType, CustomColor.Contrast contrast, Theme.ViewType viewType) {
        UserDrawableHelper userPlaceholderDrawable = new UserDrawableHelper(context.getResources(), placeholderId, imageType);

        if (contrast != null && viewType != null) {
            userPlaceholderDrawable.setColorFilter(DrawableUtils.getColorFilter(contrast.getContrastColor(viewType)));
        }

        return userPlaceholderDrawable;
    }

    /**
     * Variant taking a ready ColorFilter instead of a contrast and view type; a null filter leaves
     * the drawable untinted.
     */
    public static UserDrawableHelper getDrawable(Context context, Integer placeholderId, ImageType imageType, ColorFilter colorFilter) {
        UserDrawableHelper userPlaceholderDrawable = new UserDrawableHelper(context.getResources(), placeholderId, imageType);

        if (colorFilter != null) {
            userPlaceholderDrawable.setColorFilter(colorFilter);
        }

        return userPlaceholderDrawable;
    }

    /**
     * UserPhoto blocks colour filters; UserPlaceholder accepts them.
     */
    public enum ImageType {
        UserPhoto, UserPlaceholder
    }

    /**
     * Set once in every constructor right after super(), and read by the setColorFilter overrides
     * and copied by the setUserPhoto overloads that take a UserDrawableHelper.
     */
    private final ImageType mImageType;

    public UserDrawableHelper(Resources res, Bitmap bitmap, ImageType imageType) {
        super(res, bitmap);
        mImageType = imageType;
    }

    public UserDrawableHelper(Resources res, Drawable drawable, ImageType imageType) {
        // The drawable is rendered into a bitmap first, because BitmapDrawable can only hold a
        // bitmap.
        super(res, BitmapUtils.getBitmapFromDrawable(drawable));
        mImageType = imageType;
    }

    public UserDrawableHelper(Resources res, Integer resources, ImageType imageType) {
        // The Integer here is a drawable resource id, decoded against the same Resources passed to
        // super.
        super(res, BitmapUtils.getBitmapFromResource(res, resources));
        mImageType = imageType;
    }

    /**
     * For a UserPhoto, any filter passed in is replaced by null, which clears a filter set
     * earlier; every other type, including a null type, gets the filter passed in.
     */
    @Override
    public void setColorFilter(ColorFilter cf) {
        if (mImageType != ImageType.UserPhoto) {
            super.setColorFilter(cf);
        } else {
            super.setColorFilter(null);
        }
    }

    @Override
    public void setColorFilter(int color, PorterDuff.Mode mode) {
        if (mImageType != ImageType.UserPhoto) {
            super.setColorFilter(color, mode);
        } else {
            super.setColorFilter(null);
        }
    }

    /**
     * Lets the setUserPhoto overloads rebuild a drawable under its original type.
     */
    public ImageType getImageType() {
        return mImageType;
    }

}
