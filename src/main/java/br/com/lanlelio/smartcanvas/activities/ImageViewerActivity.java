/*
 * Shows one block's image full screen, with an in-memory block entry passed through the intent.
 * onCreate reads that entry and wires tap and gesture handlers. onStart and refresh then call
 * setupMedia, which shows still formats in a zoomable PhotoView and GIFs as a looping VideoView.
 * Single taps toggle the toolbar and low-profile system UI, and double taps pause or resume the
 * GIF video. The menu offers a download, after the storage permission is granted, or opening the
 * image URL in an external app.
 */
package br.com.lanlelio.smartcanvas.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.VideoView;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment;
import br.com.lanlelio.smartcanvas.helpers.ImagesLoaderHelper;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentImage;
import br.com.lanlelio.smartcanvas.models.themes.CustomColor;
import br.com.lanlelio.smartcanvas.models.themes.Theme;
import br.com.lanlelio.smartcanvas.utils.BitmapUtils;
import br.com.lanlelio.smartcanvas.utils.PermissionUtils;
import br.com.lanlelio.smartcanvas.utils.SharedMemoryUtils;
import br.com.lanlelio.smartcanvas.utils.WindowUtils;
import br.com.lanlelio.smartcanvas.views.ToolbarView;

import butterknife.Bind;

import org.apache.commons.lang3.StringUtils;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageViewerActivity extends BaseActivity {

    public static final String EXTRA_BLOCK_CACHED_KEY = "block_cached_key";

    //PERMISSION TAGS
    private static final int STORAGE_PERMISSION_TAG = 100;

    @Bind(R.id.content_photo)
    protected PhotoView mPhotoView;
    @Bind(R.id.content_gif)
    protected VideoView mGifView;
    @Nullable
    @Bind(R.id.media_loading)
    protected ProgressBar mMediaLoading;

    /**
     * Intent payload holding the block; mBlockContent is taken from it once, and every media,
     * download and browser method reads the block only through mBlockContent.
     */
    private SharedMemoryUtils.SharedMemoryEntry<BlockContent> mBlockSharedMemoryEntry;
    private BlockContent mBlockContent;
    private PhotoViewAttacher mAttacher;
    /**
     * Captured once in onCreate, before any load sets the attacher's limits; setupImage multiplies
     * it by the bitmap-to-window ratio.
     */
    private float mBaseMaximumScale;
    /**
     * Only used through the GIF view's touch listener installed in setupVideo; the photo view
     * handles taps through the attacher instead.
     */
    private GestureDetector mGestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_viewer);

        /* PHOTO_VIEW */
        mAttacher = new PhotoViewAttacher(mPhotoView);
        mBaseMaximumScale = mAttacher.getMaximumScale();
        mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(final View view, final float x, final float y) {
                toggleLegacyToolbarVisibility(null, null);
                toggleSystemUIVisibility();
            }
        });
        // Returning false leaves the long press unconsumed, so it can reach other handlers.
        mAttacher.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        /* GIF_VIEW */
        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            // -1 means "not paused by a double tap"; otherwise it holds the playback position
            // saved at pause.
            private int mGifVideoPosition = -1;

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on the down event makes the touch listener consume it, so the
                // rest of the gesture reaches the detector and taps can be recognised.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                toggleLegacyToolbarVisibility(null, null);
                toggleSystemUIVisibility();
                return super.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Pauses only when playing and no position is saved. Any other double tap seeks to
                // the saved position, restarts playback and resets the sentinel. For example,
                // pausing at 1200 ms stores 1200, and the next double tap resumes from 1200.
                if (mGifView.isPlaying() && mGifVideoPosition == -1) {
                    mGifVideoPosition = mGifView.getCurrentPosition();
                    mGifView.pause();
                    Log.i(ImageViewerActivity.class.getSimpleName(), "VIDEO_PAUSED: " + mGifVideoPosition);
                } else {
                    Log.i(ImageViewerActivity.class.getSimpleName(), "VIDEO_RESUMED: " + mGifVideoPosition);
                    mGifView.seekTo(mGifVideoPosition);
                    mGifView.start();
                    mGifVideoPosition = -1;
                }

                return super.onDoubleTap(e);
            }
        });

        // A missing or wrongly typed extra throws here, and the activity finishes. mBlockContent
        // then stays null, so setupMedia, downloadMedia and openInBrowser all do nothing.
        try {
            mBlockSharedMemoryEntry = (SharedMemoryUtils.SharedMemoryEntry<BlockContent>) getIntent().getSerializableExtra(EXTRA_BLOCK_CACHED_KEY);
            mBlockContent = mBlockSharedMemoryEntry.getObjectFromSharedMemory();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the attacher created in onCreate; it outlives onStop so zoom keeps working
        // after the activity returns to the foreground.
        mAttacher.cleanup();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so media is reloaded each time the activity becomes visible again,
        // after onStop stopped the GIF player.
        setupMedia();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops the player while the activity is not visible; onStart restarts it through
        // setupMedia. The zoom handler is kept until onDestroy.
        mGifView.stopPlayback();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.i(getClass().getSimpleName(), "onConfigurationChanged: " + newConfig.orientation);
    }

    @Override
    protected void configToolbar(final ActionBar actionBar, final ToolbarView toolbar) {
        // Semi-transparent black toolbar with light contrast so controls stay readable over the
        // image.
        final CustomColor customColor = new CustomColor(getResources().getColor(R.color.black_alpha_55), CustomColor.Contrast.LIGHT);
        toolbar.setToolbarColor(customColor, true);
        toolbar.setToolbarDefaultViewType(Theme.ViewType.PRIMARY, true);
        toolbar.setEnabled(true);

        // No title is shown; only the up arrow, which onOptionsItemSelected handles as
        // android.R.id.home.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    @Override
    public void refresh() {
        // Forces the toolbar visible, then reloads the media exactly as onStart does.
        showLegacyToolbar(null, null, true);
        setupMedia();
    }

    @Override
    public BaseFragment getCurrentFragment() {
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_image_viewer, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                navigateUpToParent();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;

            case R.id.action_download_photo:
                // If the permission is already held, the callback downloads at once. Otherwise the
                // system result arrives in onRequestPermissionsResult under
                // STORAGE_PERMISSION_TAG.
                PermissionUtils.setupPermissions(
                        this, getStoragePermissions(), STORAGE_PERMISSION_TAG,
                        new PermissionUtils.PermissionCallback() {
                            @Override
                            public void onPermissionRationale() {

                            }

                            @Override
                            public void onPermissionsAlreadyGranted() {
                                downloadMedia();
                            }
                        }
                );
                break;

            case R.id.action_open_in_browser:
                try {
                    // Passing false keeps the viewer open behind the opened app; any exception
                    // from resolving or starting the intent is printed and ignored.
                    openInBrowser(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void setupScreenOrientation() {
        // Lets the viewer rotate to all four sensor orientations.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Only the storage request is handled; results for any other request code are ignored
        // here.
        switch (requestCode) {
            case STORAGE_PERMISSION_TAG:
                checkStoragePermissions(grantResults);
                break;
        }
    }

    private void checkStoragePermissions(final int[] grantResults) {
        // Grants lead straight to the download that triggered the request; a denial only shows a
        // toast.
        if (PermissionUtils.isPermissionTagGranted(STORAGE_PERMISSION_TAG, grantResults)) {
            showToast(R.string.general_permission_granted);
            downloadMedia();
        }
        else {
            showToast(R.string.general_permission_denied);
        }
    }

    /****************************************************************************************************
     *                                                                                                  *
     *                                   MEDIA METHODS                                                  *
     *                                                                                                  *
     ***************************************************************************************************/

    private synchronized void toggleSystemUIVisibility() {
        // Reads the low-profile bit. If it is set, all flags are replaced with VISIBLE; otherwise
        // they are replaced with LOW_PROFILE alone, so each tap alternates the two states.
        final int currentVisibility = getRootView().getSystemUiVisibility();
        if ((currentVisibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) == View.SYSTEM_UI_FLAG_LOW_PROFILE) {
            getRootView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        else {
            getRootView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    private void setLoadingVisibility(int visibility) {
        if (mMediaLoading != null) {
            mMediaLoading.setVisibility(visibility);
        }
    }

    /**
     * Any exception, including a failed cast when the block is not a BlockContentImage, is printed
     * and swallowed without user feedback. A blank URL silently does nothing.
     */
    private void downloadMedia() {
        try {
            if (mBlockContent != null && mBlockContent.getContentBlockType() != null) {
                BlockContentImage blockContentImage = (BlockContentImage) mBlockContent;
                final String imageUrl = blockContentImage.getImageUrl();

                if (!StringUtils.isBlank(imageUrl)) {
                    // The result arrives asynchronously; success and failure are both reported
                    // only through a snackbar.
                    BitmapUtils.downloadImageFromURL(this, imageUrl, new BitmapUtils.DownloadCallback() {

                        @Override
                        public void onSuccess(String mediaPath) {
                            showSnackbar(getString(R.string.media_downloaded));
                        }

                        @Override
                        public void onError(Exception exception) {
                            showSnackbar(getString(R.string.general_offline_error));
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openInBrowser(boolean finishActivity) {
        if (mBlockContent != null && mBlockContent.getContentBlockType() != null) {
            // The block type is only checked for null, not for being an image, before this cast.
            BlockContentImage blockContentImage = (BlockContentImage) mBlockContent;

            final String imageUrl = blockContentImage.getImageUrl();
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(imageUrl));

            startActivity(intent);
            if (finishActivity) {
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        }
    }

    /**
     * Chooses the display path by image type: still formats go to setupImage with the full URL,
     * and GIF goes to setupVideo. A null type falls back to the still-image path. Any other type
     * reaches the default branch and shows nothing.
     */
    private void setupMedia() {
        if (mBlockContent != null && mBlockContent.getContentBlockType() != null) {
            BlockContentImage blockContentImage = (BlockContentImage) mBlockContent;
            BlockContentImage.ImageType imageType = blockContentImage.getImageType();

            if (imageType != null) {
                switch (blockContentImage.getImageType()) {
                    case BMP:
                    case ICO:
                    case JPEG:
                    case PNG:
                    case TIFF:
                    case WEBP:
                        setupImage(blockContentImage.getFullImageUrl());
                        break;

                    case GIF:
                        // GIFs are played through the video player from a URL built with this
                        // option string, not decoded as an animated bitmap.
                        setupVideo(blockContentImage.getImageUrlWithOptions("rh"));
                        break;

                    default:
                        break;
                }
            } else {
                Log.w(getClass().getSimpleName(), "IMAGE_TYPE == NULL");
                setupImage(blockContentImage.getFullImageUrl());
            }
        }
    }

    private void setupImage(String imageUrl) {
        if (imageUrl != null) {
            Log.i(getClass().getSimpleName(), "IMAGE: " + imageUrl);
            // The loading bar stays visible until one of the loader callbacks hides it.
            setLoadingVisibility(View.VISIBLE);
            mPhotoView.setVisibility(View.VISIBLE);
            mGifView.setVisibility(View.GONE);
            mPhotoView.requestFocus();

            // Loads the image at the URL with the option string attached; completion comes through
            // the callback below.
            ImagesLoaderHelper.Image image = new ImagesLoaderHelper.Image(imageUrl).appEngineOptions("s0");
            ImagesLoaderHelper.load(getApplicationContext(), image, new ImagesLoaderHelper.ImageLoaderCallback() {

                @Override
                public void onImageLoaded(ImagesLoaderHelper.Image image, Bitmap bitmap) {
                    Log.d(ImageViewerActivity.class.getSimpleName(), "onImageLoaded -> " + bitmap.getWidth() + " x " + bitmap.getHeight());
                    setLoadingVisibility(View.GONE);
                    mPhotoView.setVisibility(View.VISIBLE);
                    mPhotoView.setImageBitmap(bitmap);

                    // Limits grow with how much larger the bitmap is than the window. For example,
                    // a 2160x3840 bitmap on a 1080x1920 window gives ratios 2 and 2. With a base
                    // maximum of 3, that yields max scale 6 and medium 3. A bitmap smaller than
                    // the window keeps the base maximum.
                    float hRatio = (float) bitmap.getWidth() / WindowUtils.getInstance().getWidth();
                    float vRatio = (float) bitmap.getHeight() / WindowUtils.getInstance().getHeight();
                    final float maxValue = Math.max(hRatio, vRatio);
                    // This starts from the attacher's initial maximum, so every load computes the
                    // same limits regardless of what a previous load set.
                    float maxScale = Math.max(mBaseMaximumScale, maxValue * mBaseMaximumScale);

                    // If the attacher rejects the computed values, it falls back to fixed limits
                    // 1, 2 and 3.
                    try {
                        mAttacher.setMinimumScale(1);
                        mAttacher.setMaximumScale(maxScale);
                        mAttacher.setMediumScale(maxScale/2);
                    } catch (Exception e) {
                        mAttacher.setMinimumScale(1);
                        mAttacher.setMaximumScale(3f);
                        mAttacher.setMediumScale(2f);

                    }
                    // Refreshes the attacher so it recomputes its layout for the new bitmap and
                    // limits.
                    mAttacher.update();

                    // Rebuilds the options menu now that an image is shown.
                    supportInvalidateOptionsMenu();
                }

                @Override
                public void onImageLoadError(ImagesLoaderHelper.Image image, Exception exception) {
                    Log.e(ImageViewerActivity.class.getSimpleName(), "onImageLoadError", exception);
                    setLoadingVisibility(View.GONE);
                    // On failure the photo view is hidden but the activity stays open, with an
                    // error snackbar.
                    mPhotoView.setVisibility(View.INVISIBLE);
                    mAttacher.update();
                    showSnackbar(getString(R.string.media_load_error));
                }
            });

            // Enable Zoom
            mAttacher.setZoomable(true);
        } else {
            // A null URL closes the viewer with the same fade used for other exits.
            setLoadingVisibility(View.GONE);
            mPhotoView.setVisibility(View.INVISIBLE);
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    public void setupVideo(String gifUrl) {
        if (gifUrl != null) {
            Log.i(getClass().getSimpleName(), "VIDEO: " + gifUrl);
            setLoadingVisibility(View.VISIBLE);
            mGifView.setVisibility(View.VISIBLE);
            mPhotoView.setVisibility(View.GONE);
            mGifView.requestFocus();

            // listen for events from the video player...
            mGifView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(final MediaPlayer mediaPlayer) {
                    Log.i(ImageViewerActivity.class.getSimpleName(), "VIDEO_PREPARED!!!");
                    setLoadingVisibility(View.GONE);
                    // Looping makes the video repeat like a GIF, so the completion listener below
                    // only logs.
                    mediaPlayer.setLooping(true);
                }
            });

            mGifView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(final MediaPlayer mp, int what, int extra) {
                    Log.e(ImageViewerActivity.class.getSimpleName(), String.format("VIDEO_ERROR: WHAT: %d | EXTRA: %d", what, extra));
                    setLoadingVisibility(View.GONE);
                    mGifView.setVisibility(View.INVISIBLE);
                    showSnackbar(getString(R.string.media_load_error));
                    // Returning false leaves VideoView's own error handling to run after this
                    // listener.
                    return false;
                }
            });

            mGifView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    Log.i(ImageViewerActivity.class.getSimpleName(), "VIDEO_COMPLETE!!!");
                }
            });

            mGifView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Sends the video view's touches to the shared gesture detector for single-tap
                    // UI toggling and double-tap pause/resume.
                    return mGestureDetector.onTouchEvent(event);
                }
            });

            // Prepare GifView
            mGifView.setVideoURI(Uri.parse(gifUrl));
            // Playback is requested before preparation finishes; VideoView starts once prepared,
            // and onPrepared then hides the loading bar.
            mGifView.start();
        } else {
            // A null URL closes the viewer, mirroring setupImage's null case.
            setLoadingVisibility(View.GONE);
            mGifView.setVisibility(View.INVISIBLE);
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    /****************************************************************************************************
     *                                                                                                  *
     *                                   PERMISSION METHODS                                             *
     *                                                                                                  *
     ***************************************************************************************************/

    private String[] getStoragePermissions() {
        // The single permission needed to save the downloaded image, passed to PermissionUtils as
        // the request set.
        return new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

}
