/*
 * Lets the user compose a new card or edit an existing one: a title, body text and an optional
 * image that is picked, optionally cropped, uploaded through GCSUploadImageUtils and then posted
 * through the jobs manager. The screen state lives in the m-prefixed fields (image URIs, decoded
 * bitmap, uploaded image, title and text), and changes to it are redrawn through the
 * configCardImage, configCardImageButtons and configCardContent methods, with
 * supportInvalidateOptionsMenu re-evaluating whether posting is allowed. On save, state is written
 * into the bundle and also back onto the launching intent, and onCreate restores it from the
 * intent. A serializable PostCardFeedback tracks each post started here: it receives the job's
 * result and closes the screen, offers a retry or shows a notification.
 */
package br.com.lanlelio.smartcanvas.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.ConstantsHelper;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.helpers.ImagesLoaderHelper;
import br.com.lanlelio.smartcanvas.helpers.behaviors.ScrollingAppBarBehavior;
import br.com.lanlelio.smartcanvas.managers.CardsManager;
import br.com.lanlelio.smartcanvas.managers.JobsManager;
import br.com.lanlelio.smartcanvas.managers.jobs.CardJob;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Content;
import br.com.lanlelio.smartcanvas.models.cards.Photo;
import br.com.lanlelio.smartcanvas.models.cards.collections.Cards;
import br.com.lanlelio.smartcanvas.models.cards.helpers.PostCardHelper;
import br.com.lanlelio.smartcanvas.models.menus.Category;
import br.com.lanlelio.smartcanvas.tracker.Tracker;
import br.com.lanlelio.smartcanvas.utils.BitmapUtils;
import br.com.lanlelio.smartcanvas.utils.DialogUtils;
import br.com.lanlelio.smartcanvas.utils.GCSUploadImageUtils;
import br.com.lanlelio.smartcanvas.utils.ImageCutterUtils;
import br.com.lanlelio.smartcanvas.utils.ImagePickerUtils;
import br.com.lanlelio.smartcanvas.utils.NetworkUtils;
import br.com.lanlelio.smartcanvas.utils.NotificationUtils;
import br.com.lanlelio.smartcanvas.utils.SharedMemoryUtils;
import br.com.lanlelio.smartcanvas.views.ToolbarView;
import br.com.lanlelio.smartcanvas.views.UploadImageButtonView;

import butterknife.Bind;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

public class CardCreateActivity extends BaseActivity implements GCSUploadImageUtils.ImageUploadCallback {

    /**
     * Intent key holding a SharedMemoryUtils.SharedMemoryEntry whose object is the PostCardHelper
     * to show or edit. getPostCardFromIntent reads it without removing it, and
     * popPostCardFromIntent reads it and then removes it.
     */
    public static final String EXTRA_POST_CARD_CACHED_KEY   = "post_card_cached_key";
    /**
     * Intent key for the serialized Category.PostCardConfiguration. Share intents ignore it and
     * build their own configuration in getPostCardConfigurationFromIntent.
     */
    public static final String EXTRA_CREATE_CARD_CONFIGURATION = "create_card_configuration";

    /**
     * Keys for the state that onSaveInstanceState writes to both the bundle and the intent.
     * onCreate reads them back from the intent, and refresh treats the presence of the title key
     * as the sign that state was saved before.
     */
    private static final String PRIVATE_EXTRA_POST_IMAGE_ORIGINAL    = "post_image_original";
    private static final String PRIVATE_EXTRA_POST_IMAGE_EDITED      = "post_image_edited";
    private static final String PRIVATE_EXTRA_POST_IMAGE_UPLOADED    = "post_image_uploaded";
    private static final String PRIVATE_EXTRA_POST_TITLE      = "post_title";
    private static final String PRIVATE_EXTRA_POST_TEXT       = "post_text";
    private static final String PRIVATE_EXTRA_POST_FEEDBACK   = "post_feedback";

    /**
     * Request codes that onActivityResult routes to the crop and pick handlers; results with any
     * other code go to the base class.
     */
    public static final int REQUEST_CODE_IMAGE_CROPPER      = 6709;
    public static final int REQUEST_CODE_IMAGE_SELECTOR     = 9162;

    @Bind(R.id.layout_card_image)           protected ViewGroup mCardImageContainer;
    @Bind(R.id.layout_card_content)         protected ViewGroup mCardContentContainer;

    @Bind(R.id.buttons_container)           protected ViewGroup mImageButtonsContainer;
    @Bind(R.id.add_image)                   protected UploadImageButtonView mInsertImage;
    @Bind(R.id.retry_image)                 protected UploadImageButtonView mRetryImage;
    @Bind(R.id.crop_image)                  protected UploadImageButtonView mCropImage;
    @Bind(R.id.remove_image)                protected UploadImageButtonView mRemoveImage;

    @Bind(R.id.selected_image)              protected ImageView mSelectedImageContainer;
    @Bind(R.id.media_uploading_progress)    protected ProgressBar mUploadingProgress;
    @Bind(R.id.media_downloading_loading)   protected ProgressBar mDownloadingLoading;

    @Bind(R.id.card_title_field)            protected EditText mCardTitleField;
    @Bind(R.id.card_text_field)             protected EditText mCardTextField;

    /**
     * One overlay serves both posting and loading. configPostingProgress and configLoadingProgress
     * each show it with their own spinner and hide the other spinner.
     */
    @Bind(R.id.post_card_loading_overlay)   protected ViewGroup mPostingCardOverlay;
    @Bind(R.id.post_card_loading)           protected ProgressBar mPostingCardLoading;
    @Bind(R.id.load_card_loading)           protected ProgressBar mLoadingCardLoading;

    /**
     * True when the intent's card is valid, meaning this screen edits an existing card. It selects
     * the save menu item instead of post and the slide transition used when leaving.
     */
    private boolean mExistingCard;
    private Category.PostCardConfiguration mPostCardConfiguration;
    private ImageCutterUtils.AspectRatio mAspectRatio;
    private ImagePickerUtils.ImageType mImageType;

    /**
     * Set only while a pick or crop is in progress. isSelectingOrCroppingImage tests them to hide
     * the image buttons, so each is reset to null once its result has been applied.
     */
    private ImagePickerUtils mImagePickerUtils;
    private ImageCutterUtils mImageCutterUtils;

    /**
     * Upload helper configured with this activity as the callback in onCreate; the onImageUpload
     * methods at the end receive its progress and results.
     */
    private GCSUploadImageUtils mGCSUploadImageUtils;

    /**
     * The picked image, the cropped result (null until a crop succeeds) and the decoded bitmap
     * that is shown and uploaded. When configCardImage has no bitmap, it decodes the edited URI in
     * preference to the original one.
     */
    private Uri mOriginalImageUri;
    private Uri mEditedImageUri;
    private Bitmap mCurrentImageBitmap;
    /**
     * Result of a finished upload. Non-null means the image is ready to post, and uploadImage
     * compares its bitmap id to skip uploading the same bitmap again.
     */
    private GCSUploadImageUtils.GCSImage mPostGCSImage;

    /**
     * Copies of the two text fields, kept current by the text watchers and by
     * retrieveCardContentsFromScreen, so they can be saved and posted without reading the views.
     */
    private String mPostTitle;
    private String mPostText;

    /**
     * Feedback for the last post started here. It is saved with the other state so onStart can
     * still report a post that finished while the screen was away.
     */
    private PostCardFeedback mPostCardFeedback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the fields are read from the intent and the upload helper is configured
        // before the layout is set and refresh draws it, so a recreated screen shows its restored
        // image and text.
        super.onCreate(savedInstanceState);

        Log.i(getClass().getSimpleName(), "PostCardConfiguration: " + mPostCardConfiguration);

        // Get saved information
        mOriginalImageUri           = getIntent().getParcelableExtra(PRIVATE_EXTRA_POST_IMAGE_ORIGINAL);
        mEditedImageUri             = getIntent().getParcelableExtra(PRIVATE_EXTRA_POST_IMAGE_EDITED);
        mPostTitle                  = getIntent().getStringExtra(PRIVATE_EXTRA_POST_TITLE);
        mPostText                   = getIntent().getStringExtra(PRIVATE_EXTRA_POST_TEXT);
        // These serializable extras are absent on a first launch, so both fields start as null.
        // They appear only after onSaveInstanceState has copied them onto the intent.
        mPostGCSImage               = (GCSUploadImageUtils.GCSImage) getIntent().getSerializableExtra(PRIVATE_EXTRA_POST_IMAGE_UPLOADED);
        mPostCardFeedback           = (PostCardFeedback) getIntent().getSerializableExtra(PRIVATE_EXTRA_POST_FEEDBACK);

        // Get UploadImageInstance
        mGCSUploadImageUtils        = GCSUploadImageUtils.getAndConfigInstance(getCurrentUser(), this);

        // Loading content
        setContentView(R.layout.activity_card_create);

        // Bring the posting overlay to the front
        bringViewToFront((View) mPostingCardLoading.getParent());

        // Init listeners
        configListeners();

        // Refresh content
        refresh();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The overlay shows while a post started by this instance is still waiting. The branches
        // below act only once that post has finished.
        configPostingProgress(getPostCardFeedback() != null && !isCardPosted());

        // Both checks need a finished post and then test opposite outcomes, so at most one of them
        // runs. A success shows the message and closes the screen; an error keeps the screen open
        // with a retry action.
        if (isCardPostedWithSuccess()) {
            showSnackbar(R.string.post_card_created_success);
            finish();
        }

        if (isCardPostedWithError()) {
            View.OnClickListener retryClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reposts the same helper; postCard(PostCardHelper) creates a new
                    // PostCardFeedback for it, which replaces the finished one.
                    postCard(getPostCardFeedback().getPostCard());
                }
            };
            showSnackbar(R.string.post_card_error, R.string.general_retry, retryClickListener);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the helper that onCreate configured with this activity as its callback.
        GCSUploadImageUtils.clearInstance();
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        // Both image results follow the same three steps through execInBackground. On the main
        // thread, the image buttons are hidden and the helper is obtained. Off the main thread,
        // the result is read and the bitmap is decoded. Back on the main thread, the helper is
        // cleared, the image and buttons are redrawn and an upload is started.
        switch (requestCode) {
            case REQUEST_CODE_IMAGE_CROPPER:
                execInBackground(new Runnable() {
                    @Override
                    public void run() {
                        configReadingProgress(true);
                        // getImageCutterUtils creates a helper when none is kept, for example
                        // after the activity was recreated during the crop, so the result can
                        // still be read.
                        mImageCutterUtils = getImageCutterUtils();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // On success, the cropped URI becomes the edited image and the bitmap is
                        // read from both URIs. If the crop is cancelled and nothing was cropped
                        // before, the original image stands as the edited one with the default
                        // aspect ratio. A cancel after an earlier crop matches neither branch and
                        // leaves everything as it was.
                        if (resultCode == RESULT_OK && mImageCutterUtils != null) {
                            mEditedImageUri = mImageCutterUtils.getImageUriFromResult(resultCode, data);
                            mCurrentImageBitmap = mImageCutterUtils.getImageFromUri(mOriginalImageUri, mEditedImageUri);
                            mImageType = mImageCutterUtils.getImageType();
                            mAspectRatio = mImageCutterUtils.getAspectRatio();
                        } else if (resultCode == RESULT_CANCELED && mEditedImageUri == null) {
                            mEditedImageUri = mOriginalImageUri;
                            mCurrentImageBitmap = mCurrentImageBitmap;
                            mImageType = mImageType;
                            mAspectRatio = ConstantsHelper.POST_IMAGE_ASPECT_RATIO;
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // The helper must be cleared before redrawing, because
                        // isSelectingOrCroppingImage must be false for the image buttons to show
                        // again.
                        mImageCutterUtils = null;
                        configReadingProgress(false);

                        configCardImage(mCurrentImageBitmap, mOriginalImageUri, mEditedImageUri);
                        configCardImageButtons(mCurrentImageBitmap, mPostGCSImage, mOriginalImageUri, mEditedImageUri);

                        // The upload is not forced, so uploadImage does nothing when this exact
                        // bitmap is already uploaded, and a null bitmap cancels any running upload
                        // instead.
                        uploadImage(mCurrentImageBitmap, false);
                    }
                });
                break;
            case REQUEST_CODE_IMAGE_SELECTOR:
                execInBackground(new Runnable() {
                    @Override
                    public void run() {
                        configReadingProgress(true);
                        mImagePickerUtils = getImagePickerUtils();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // A cancelled pick with no earlier image clears the image fields.
                        // Cancelling while an image is already chosen matches neither branch, so
                        // that image is kept.
                        if (resultCode == RESULT_OK && mImagePickerUtils != null) {
                            mOriginalImageUri = mImagePickerUtils.getImageUriFromResult(resultCode, data);
                            mCurrentImageBitmap = mImagePickerUtils.getImageFromUri(mOriginalImageUri);
                            mImageType = mImagePickerUtils.getImageType();
                        } else if (resultCode == RESULT_CANCELED && mOriginalImageUri == null) {
                            mOriginalImageUri = null;
                            mCurrentImageBitmap = null;
                            mImageType = null;
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // Cleared for the same reason as the crop helper above, so the insert and
                        // crop buttons can reappear.
                        mImagePickerUtils = null;
                        configReadingProgress(false);

                        configCardImage(mCurrentImageBitmap, mOriginalImageUri, mEditedImageUri);
                        configCardImageButtons(mCurrentImageBitmap, mPostGCSImage, mOriginalImageUri, mEditedImageUri);

                        uploadImage(mCurrentImageBitmap, false);
                    }
                });
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The text is read from the fields first, so the saved copies match what is on screen.
        retrieveCardContentsFromScreen();

        // Each value goes to the intent as well as the bundle because onCreate restores only from
        // the intent. Afterwards the title key is present on the intent, which refresh takes as
        // the sign to keep this state instead of reloading the card.
        outState.putParcelable(PRIVATE_EXTRA_POST_IMAGE_ORIGINAL, mOriginalImageUri);
        getIntent().putExtra(PRIVATE_EXTRA_POST_IMAGE_ORIGINAL, mOriginalImageUri);

        outState.putParcelable(PRIVATE_EXTRA_POST_IMAGE_EDITED, mEditedImageUri);
        getIntent().putExtra(PRIVATE_EXTRA_POST_IMAGE_EDITED, mEditedImageUri);

        outState.putString(PRIVATE_EXTRA_POST_TITLE, mPostTitle);
        getIntent().putExtra(PRIVATE_EXTRA_POST_TITLE, mPostTitle);

        outState.putString(PRIVATE_EXTRA_POST_TEXT, mPostText);
        getIntent().putExtra(PRIVATE_EXTRA_POST_TEXT, mPostText);

        outState.putSerializable(EXTRA_CREATE_CARD_CONFIGURATION, mPostCardConfiguration);
        getIntent().putExtra(EXTRA_CREATE_CARD_CONFIGURATION, mPostCardConfiguration);

        outState.putSerializable(PRIVATE_EXTRA_POST_IMAGE_UPLOADED, mPostGCSImage);
        getIntent().putExtra(PRIVATE_EXTRA_POST_IMAGE_UPLOADED, mPostGCSImage);

        outState.putSerializable(PRIVATE_EXTRA_POST_FEEDBACK, mPostCardFeedback);
        getIntent().putExtra(PRIVATE_EXTRA_POST_FEEDBACK, mPostCardFeedback);


        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Leaving goes through confirmExit, which may first ask to discard a ready post or to
        // cancel a running upload. An existing card slides back out; a new card's screen closes
        // without animation.
        confirmExit(new Runnable() {
            @Override
            public void run() {
                CardCreateActivity.super.onBackPressed();
                if (mExistingCard) {
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                } else {
                    overridePendingTransition(0, 0);
                }
            }
        });
    }

    @Override
    protected void configToolbar(ActionBar actionBar, ToolbarView toolbar) {
        toolbar.setPadding(0, 0, 16, 0);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(true);

        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        // getScreenTitle can return null when neither the field nor the intent has a
        // configuration.
        toolbar.setTitle(getScreenTitle());

        toolbar.configView(new ToolbarView.ToolbarTitleViewCallback() {
            @Override
            public void onToolbarClicked(ToolbarView toolbar) {}

            @Override
            public void onToolbarLongClicked(ToolbarView toolbar) {}
        });

        // The toolbar is set not to scroll and is locked, so it does not move with the content.
        setToolbarScrollType(ScrollingAppBarBehavior.ScrollType.NEVER_SCROLL);
        expandToolbar(false);
        lockToolbar();
    }

    @Override
    public void refresh() {
        // Resets the progress views, redraws from the fields, then, unless state was saved before,
        // applies the intent's card or share. Any exception from that step, such as a share intent
        // with no type, is only printed, so the screen still opens.
        expandToolbar(true);

        // Configure interface progressing
        configUploadingProgress(false, 0);
        // Hides the posting overlay on each refresh, and onStart shows it again if a post started
        // here is still waiting.
        configPostingProgress(false);

        // Configure screen content
        configCardImage(mCurrentImageBitmap, mOriginalImageUri, mEditedImageUri);
        configCardImageButtons(mCurrentImageBitmap, mPostGCSImage, mOriginalImageUri, mEditedImageUri);
        configCardContent(mPostTitle, mPostText);

        // The cached card is read without removing it from the intent, so the same card is
        // available again on later refreshes.
        PostCardHelper savedPostCard = getPostCardFromIntent(getIntent());
        Card savedCard = savedPostCard != null ? savedPostCard.getCard() : null;
        // Saved state counts only when the intent has no card or its card was already loaded. For
        // a card that still needs loading, the intent path runs so it gets fetched.
        if (getIntent().hasExtra(PRIVATE_EXTRA_POST_TITLE) && (savedCard == null || savedCard.isLoaded())) {
            // Saved state was restored: keep it, and only read the configuration and card kind.
            mPostCardConfiguration = getPostCardConfigurationFromIntent(getIntent());
            // The menu is rebuilt so it shows save or post for the card kind just read.
            mExistingCard = savedCard != null && savedCard.isValid();
            supportInvalidateOptionsMenu();
        } else {
            try {
                restorePostFromIntent(getIntent());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public BaseFragment getCurrentFragment() {
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_card_create, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_post:
            case R.id.action_save:
                // Post and save behave the same; only one of them is visible. The ready and
                // not-posting checks run again here, so a tap cannot start a second post while one
                // is running.
                if (isCardReadyToUpload() && !isPostingCardToBrain()) {
                    postCard();
                }
                return true;
            case android.R.id.home:
                confirmExit(new Runnable() {
                    @Override
                    public void run() {
                        // The Up button uses the same confirmation and transitions as the back
                        // button.
                        navigateUpToParent();
                        if (mExistingCard) {
                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                        } else {
                            overridePendingTransition(0, 0);
                        }
                    }
                });
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem postMenuItem = menu.findItem(R.id.action_post);
        MenuItem saveMenuItem = menu.findItem(R.id.action_save);

        // Exactly one of post and save is shown: save for an existing card, post for a new one. It
        // is enabled only when isCardReadyToUpload holds and hidden while a post or load is
        // running; the other item stays disabled and hidden.
        MenuItem visibleMenuItem    = mExistingCard ? saveMenuItem : postMenuItem;
        MenuItem invisibleMenuItem  = mExistingCard ? postMenuItem : saveMenuItem;

        // isCardReadyToUpload also copies both text fields into mPostTitle and mPostText.
        visibleMenuItem.setEnabled(isCardReadyToUpload());
        visibleMenuItem.setVisible(!isPostingCardToBrain());

        invisibleMenuItem.setEnabled(false);
        invisibleMenuItem.setVisible(false);

        // adjustMenuItemColor returns true here, so the result is whatever the base class returns;
        // subclasses may override it.
        return adjustMenuItemColor(menu) && super.onPrepareOptionsMenu(menu);
    }

    public boolean adjustMenuItemColor(Menu menu) {
        return true;
    }

    public String getScreenTitle() {
        // Falls back to the intent when mPostCardConfiguration is not set yet; the result is null
        // if neither source has a configuration.
        Category.PostCardConfiguration postCardConfiguration = ObjectUtils.firstNonNull(mPostCardConfiguration, getPostCardConfigurationFromIntent(getIntent()));
        return postCardConfiguration != null ? postCardConfiguration.getActivityTitle() : null;
    }

    protected void configListeners() {
        mInsertImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Redraws the image and buttons, then opens the picker. When an image is already
                // uploaded, the user must first confirm replacing it.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        configCardImage(mCurrentImageBitmap, mOriginalImageUri, mEditedImageUri);
                        configCardImageButtons(mCurrentImageBitmap, mPostGCSImage, mOriginalImageUri, mEditedImageUri);

                        selectImage();
                    }
                };

                if (mPostGCSImage != null) {
                    showReplaceImageDialog(runnable);
                } else {
                    runnable.run();
                }
            }
        });

        mRetryImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // forceUpload makes uploadImage drop the uploaded image and upload the
                        // current bitmap again, even when it is the same bitmap.
                        uploadImage(mCurrentImageBitmap, true);
                        configCardImage(mCurrentImageBitmap, mOriginalImageUri, mEditedImageUri);
                        configCardImageButtons(mCurrentImageBitmap, mPostGCSImage, mOriginalImageUri, mEditedImageUri);
                    }
                };

                runnable.run();
            }
        });

        mCropImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        configCardImage(mCurrentImageBitmap, mOriginalImageUri, mEditedImageUri);
                        configCardImageButtons(mCurrentImageBitmap, mPostGCSImage, mOriginalImageUri, mEditedImageUri);

                        // Cropping always starts from the original image, not from an earlier
                        // crop, and uses the type recorded when that image was read.
                        cropImage(mOriginalImageUri, mImageType);
                    }
                };
                runnable.run();
            }
        });

        mRemoveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Clearing the fields and calling uploadImage with a null bitmap cancels
                        // any running upload and hides its progress. The confirmation asks to
                        // cancel the upload if one is still running, or otherwise to remove the
                        // image.
                        mOriginalImageUri = null;
                        mEditedImageUri = null;
                        mCurrentImageBitmap = null;
                        mPostGCSImage = null;

                        uploadImage(mCurrentImageBitmap, true);
                        configCardImage(mCurrentImageBitmap, mOriginalImageUri, mEditedImageUri);
                        configCardImageButtons(mCurrentImageBitmap, mPostGCSImage, mOriginalImageUri, mEditedImageUri);
                    }
                };

                if (isUploadingImageToGCS()) {
                    showCancelImageUploadDialog(runnable);
                } else {
                    showRemoveImageDialog(runnable);
                }
            }
        });

        mCardTitleField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit updates the copy and re-evaluates the menu, so the post item enables
                // as soon as the title is not blank.
                mPostTitle = s.toString();
                supportInvalidateOptionsMenu();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        mCardTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same for the body text, which alone is also enough to make a card without a
                // required photo ready.
                mPostText = s.toString();
                supportInvalidateOptionsMenu();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * A share intent always gets a new configuration with the share title and a fixed hashtag. Any
     * other intent uses the serialized extra, which is null when absent.
     */
    public Category.PostCardConfiguration getPostCardConfigurationFromIntent(Intent intent) {
        Category.PostCardConfiguration postCardConfiguration;
        String action = intent.getAction();

        if (Intent.ACTION_SEND.equals(action)) {
            postCardConfiguration = new Category.PostCardConfiguration();
            postCardConfiguration.setActivityTitle(getString(R.string.create_card_title_share));
            postCardConfiguration.setHashtags("socialmedia");
        } else {
            postCardConfiguration = (Category.PostCardConfiguration) intent.getSerializableExtra(EXTRA_CREATE_CARD_CONFIGURATION);
        }

        return postCardConfiguration;
    }

    /**
     * Share intents are turned into a new draft; any other intent shows the cached card, if there
     * is one.
     */
    public void restorePostFromIntent(Intent intent) throws Exception {
        String action = intent.getAction();

        if (Intent.ACTION_SEND.equals(action)) {
            showShareFromIntent(intent);
        } else {
            showCardFromIntent(intent);
        }
    }

    /**
     * Builds a draft from shared text or a shared image and shows it. Text is split at the first
     * "http": everything before it becomes the title and the rest becomes the content. For
     * example, "See this http" has length 13 and "http" starts at index 9, giving the title "See
     * this " and the content "http". Text without "http" goes wholly into the title, with empty
     * content.
     */
    public void showShareFromIntent(Intent intent) throws Exception {
        mPostCardConfiguration = getPostCardConfigurationFromIntent(intent);
        PostCardHelper postCard = null;

        String type = intent.getType();

        if (type.equals("text/plain")) {
            String sharedString = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (sharedString != null) {
                int urlIndex = sharedString.indexOf("http");
                if (urlIndex < 0) {
                    // No link in the shared text: keep it all as the title
                    urlIndex = sharedString.length();
                }
                String title = sharedString.substring(0, urlIndex);
                String content = sharedString.substring(urlIndex, sharedString.length());

                postCard = new PostCardHelper(mPostCardConfiguration, getCurrentUser(), null, title, content);
            }
        }

        // A remote image (scheme starting with http) is wrapped as an already uploaded image, so
        // it is posted by URL without uploading. A content URI is decoded in the background and
        // then uploaded like a picked image. Only one of the two scheme tests can match.
        if (type.startsWith("image/")) {
            final Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            String scheme = imageUri != null ? imageUri.getScheme() : null;

            if (imageUri != null && scheme != null) {
                if (scheme.startsWith("http")) {
                    Photo image = new Photo(null);
                    image.setOriginalImageUrl(imageUri.toString());
                    image.setImageUrl(imageUri.toString());
                    image.setImageType(type);

                    GCSUploadImageUtils.GCSImage gcsImage = new GCSUploadImageUtils.GCSImage(image);
                    postCard = new PostCardHelper(mPostCardConfiguration, getCurrentUser(), gcsImage, null, null);
                }

                if (scheme.startsWith("content")) {
                    execInBackground(new Runnable() {
                        @Override
                        public void run() {
                            // Both URIs point at the shared image, so the crop button has an
                            // original image to use.
                            mOriginalImageUri = imageUri;
                            mEditedImageUri = imageUri;
                            configReadingProgress(true);
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            mCurrentImageBitmap = BitmapUtils.getResizedBitmap(mOriginalImageUri, ConstantsHelper.UPLOAD_WIDTH_QUALITY);
                            // No type or aspect ratio is known for a shared image.
                            mImageType = null;
                            mAspectRatio = null;
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            mImagePickerUtils = null;
                            mImageCutterUtils = null;
                            configReadingProgress(false);

                            configCardImage(mCurrentImageBitmap, mOriginalImageUri, mEditedImageUri);
                            configCardImageButtons(mCurrentImageBitmap, mPostGCSImage, mOriginalImageUri, mEditedImageUri);

                            uploadImage(mCurrentImageBitmap, false);
                        }
                    });
                }
            }
        }

        // For a content image, postCard is still null here, so the screen is cleared now and the
        // image appears when the background steps above finish.
        configScreenWithPostCard(postCard);
    }

    /**
     * Shows the card passed in the intent. A loaded card is drawn at once; an unloaded one is
     * fetched first while the overlay shows. With no card, only the spinner is hidden and the
     * fields set earlier remain.
     */
    public void showCardFromIntent(final Intent intent) throws Exception {
        mPostCardConfiguration = getPostCardConfigurationFromIntent(intent);
        final PostCardHelper postCard = getPostCardFromIntent(intent);
        Card card = postCard != null ? postCard.getCard() : null;
        mExistingCard = card != null && card.isValid();

        if (card == null || card.isLoaded()) {
            configLoadingProgress(false);
            if (card != null && card.isLoaded()) {
                configScreenWithPostCard(postCard);
            }
        } else {
            configLoadingProgress(true);
            // On load, the fetched card is merged into the helper before drawing. A cancel or an
            // error closes the screen and shows the load error on the next front screen after
            // twice the default animation time. Each callback acts only while the front activity
            // is a CardCreateActivity.
            getCardsManager().updateCard(card, ConstantsHelper.OPENED_CARD_RELATED_LIMIT, ConstantsHelper.OPENED_CARD_COMMENTS_LIMIT, new CardsManager.CardCallback() {
                @Override
                public void onCardLoaded(final Card card) throws Exception {
                    if (isSameScreen()) {
                        configLoadingProgress(false);
                        if (card.isLoaded()) {
                            configScreenWithPostCard(postCard.updateCard(card));
                        }
                    }
                }

                @Override
                public void onCancel(HttpHelper.HttpCall httpCall) {
                    if (isSameScreen()) {
                        configLoadingProgress(false);
                        AppHelper.runOnMainThreadWithDelay(new Runnable() {
                            @Override
                            public void run() {
                                getCurrentActivity().showSnackbar(R.string.post_card_load_error);
                            }
                        }, getResources().getInteger(R.integer.animation_time_default) * 2);
                        finish();
                    }
                }

                @Override
                public void onError(HttpHelper.HttpCall httpCall, Exception e) {
                    if (isSameScreen()) {
                        configLoadingProgress(false);
                        AppHelper.runOnMainThreadWithDelay(new Runnable() {
                            @Override
                            public void run() {
                                getCurrentActivity().showSnackbar(R.string.post_card_load_error);
                            }
                        }, getResources().getInteger(R.integer.animation_time_default) * 2);
                        finish();
                    }
                }

                private BaseActivity getCurrentActivity() {
                    return AppHelper.getCurrentActivity();
                }

                private boolean isSameScreen() {
                    return isSameScreen(getCurrentActivity());
                }

                private boolean isSameScreen(BaseActivity currentActivity) {
                    return currentActivity instanceof CardCreateActivity ;
                }
            }, true, null);
        }
    }

    /**
     * Draws the card's first photo and first content block and copies them into the fields. A
     * posted photo becomes mPostGCSImage, so posting does not upload it again. With a null helper,
     * the image and text are cleared instead. The configuration keeps a value already set, then
     * tries the helper's, and finally the intent's.
     */
    public void configScreenWithPostCard(PostCardHelper postCard) throws Exception {
        if (postCard != null) {
            Card card = postCard.getCard();
            Photo photo = card != null ? card.getBlock(Photo.class, 0) : null;
            Content content = card != null ? card.getBlock(Content.class, 0) : null;

            configCardImage(photo);
            // The bitmap is null here, so retry and remove stay hidden until configCardImage's
            // download finishes and redraws the buttons.
            configCardImageButtons(null, photo, null, null);
            configCardContent(content);

            mPostCardConfiguration = ObjectUtils.firstNonNull(mPostCardConfiguration, postCard.getPostCardConfiguration(), getPostCardConfigurationFromIntent(getIntent()));
            mPostGCSImage = photo != null ? new GCSUploadImageUtils.GCSImage(photo) : null;

            mPostTitle = content != null ? content.getTitle() : null;
            mPostText = content != null ? content.getContent() : null;
        } else {
            configCardImage((Photo) null);
            configCardImageButtons(null, (Photo) null, null, null);
            configCardContent((Content) null);

            mPostCardConfiguration = ObjectUtils.firstNonNull(mPostCardConfiguration, getPostCardConfigurationFromIntent(getIntent()));
            mPostGCSImage = null;
            mPostTitle = null;
            mPostText = null;
        }

        invalidateToolbar();
        supportInvalidateOptionsMenu();
    }


    /**
     * Returns the cached card, or null when it is missing or unreadable, and removes the key from
     * the intent in both cases.
     */
    public PostCardHelper popPostCardFromIntent(Intent intent) {
        PostCardHelper postCard;

        try {
            postCard = getPostCardFromIntent(intent);
            intent.removeExtra(EXTRA_POST_CARD_CACHED_KEY);
        } catch (Exception e) {
            intent.removeExtra(EXTRA_POST_CARD_CACHED_KEY);
            postCard = null;
        }

        return postCard;
    }

    /**
     * Any failure yields null. A missing extra makes getSerializableExtra return null, so the call
     * on it throws and is caught; an object of another type fails the cast the same way.
     */
    public PostCardHelper getPostCardFromIntent(Intent intent) {
        PostCardHelper postCard = null;

        try {
            SharedMemoryUtils.SharedMemoryEntry postCardCacheEntry = (SharedMemoryUtils.SharedMemoryEntry) intent.getSerializableExtra(EXTRA_POST_CARD_CACHED_KEY);
            postCard = (PostCardHelper) postCardCacheEntry.getObjectFromSharedMemory();
        } catch (Exception e) {
            // Do nothing
        }

        return postCard;
    }

    /**
     * Builds a new helper from the current fields; returns null if the constructor throws.
     */
    public PostCardHelper getPostCardFromScreen() {
        PostCardHelper postCard = null;

        try {
            postCard = new PostCardHelper(mPostCardConfiguration, getCurrentUser(), mPostGCSImage, mPostTitle, mPostText);
        } catch (Exception e) {
            // Do nothing
        }

        return postCard;
    }

    /**
     * When the intent carries a card, that card is given the current image, title and text through
     * updateCard, and the intent's helper is returned even if the update fails. Otherwise the
     * helper built from the screen is returned. The screen helper is built in both cases.
     */
    public PostCardHelper getPostCardFromIntentAndScreen(Intent intent) {
        PostCardHelper postCard = getPostCardFromIntent(intent);

        PostCardHelper postCardHelper = getPostCardFromScreen();

        if (postCard != null) {
            Card card = postCard.getCard();

            if (card != null) {
                try {
                    card.updateCard(mPostGCSImage, mPostTitle, mPostText);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            postCard = postCardHelper;
        }

        return postCard;
    }

    public PostCardHelper getPostCardFromFeedback() {
        return mPostCardFeedback != null ? mPostCardFeedback.getPostCard() : null;
    }

    /**
     * Posts only when ready. It hides the keyboard first, then posts the helper that merges the
     * intent's card with the screen.
     */
    protected void postCard() {
        if (isCardReadyToUpload()) {
            removeFocusAndHideKeyboard();

            try {
                PostCardHelper postCard = getPostCardFromIntentAndScreen(getIntent());
                postCard(postCard);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a post unless one is already running. A new PostCardFeedback is stored and handed to
     * the jobs manager, and then a network check runs. When there is no connection, the screen
     * closes and an offline message appears on the next screen.
     */
    protected void postCard(PostCardHelper postCard) {
        if (postCard != null && !isPostingCardToBrain()) {
            // Tracking runs only when hasCardDefined is false. Content length comes from the first
            // Content block, or is "0" when there is none; a body of 120 characters is sent as
            // "120".
            if (!postCard.hasCardDefined()) {
                Card card = postCard.getCard();
                HashMap<String, String> properties = new HashMap<>();
                properties.put("Type", TextUtils.join(", ", postCard.getPostCardConfiguration().getHashtags()));
                properties.put("Title", card.getTitle());
                properties.put("Has Image", String.valueOf(!card.getBlocks(Photo.class).isEmpty()));
                properties.put("Content length", !card.getBlocks(Content.class).isEmpty() ? String.valueOf(((Content) card.getBlocks(Content.class).get(0)).getContent().length()) : "0");

                Tracker.getInstance().track("[TW16] Card Created", properties);
            }

            configPostingProgress(true);
            // The assignment is evaluated as an argument, so mPostCardFeedback is set before
            // postOrEditCard runs. isPostingCardToBrain then sees a waiting feedback.
            getJobsManager().postOrEditCard(postCard, mPostCardFeedback = new PostCardFeedback(postCard));
            NetworkUtils.getInstance(this).isInternetAvailable(new NetworkUtils.NetworkAvailabilityListener() {
                @Override
                public void onNetworkAvailabilityChecked(boolean isAvaliable, int responseCode, final String host) {
                    // The result is ignored once the screen is finishing. Offline hides the
                    // overlay, closes the screen, and after twice the default animation time shows
                    // a message that stays until dismissed, if an activity is in front.
                    if (!isFinishing()) {
                        if (!isAvaliable) {
                            Log.w(CardCreateActivity.class.getSimpleName(), "!isNetworkAvailable!");
                            configPostingProgress(false);
                            AppHelper.runOnMainThreadWithDelay(new Runnable() {
                                @Override
                                public void run() {
                                    BaseActivity activity = AppHelper.getCurrentActivity();
                                    if (activity != null) {
                                        activity.showSnackbar(R.string.post_card_offline, Snackbar.LENGTH_INDEFINITE);
                                    }
                                }
                            }, getResources().getInteger(R.integer.animation_time_default) * 2);
                            finish();
                        } else {
                            Log.i(CardCreateActivity.class.getSimpleName(), "isNetworkAvailable");
                        }
                    }
                }
            });
        }

        // Runs whether or not a post started, so the menu reflects the current state.
        supportInvalidateOptionsMenu();
    }

    protected void retrieveCardContentsFromScreen() {
        mPostTitle = mCardTitleField.getText().toString();
        mPostText = mCardTextField.getText().toString();
    }

    /**
     * Insert shows whenever no pick or crop is in progress. Crop needs an original image, and
     * remove needs a bitmap. Retry needs a bitmap that is neither uploading nor uploaded: after a
     * failed upload, the bitmap is set and the uploaded image is null, so retry appears once the
     * helper no longer reports uploading.
     */
    protected void configCardImageButtons(Bitmap bitmap, GCSUploadImageUtils.GCSImage uploadedImage, Uri originalImageUri, Uri editedImageUri) {
        mInsertImage.setVisibility(!isSelectingOrCroppingImage() ? VISIBLE : GONE);
        mRetryImage.setVisibility(!isSelectingOrCroppingImage() && bitmap != null && !isUploadingImageToGCS() && uploadedImage == null ? VISIBLE : GONE);
        mCropImage.setVisibility(!isSelectingOrCroppingImage() && originalImageUri != null ? VISIBLE : GONE);
        mRemoveImage.setVisibility(isSelectingOrCroppingImage() || bitmap == null ? GONE : VISIBLE);

        supportInvalidateOptionsMenu();
    }

    /**
     * Same rules, with a posted Photo standing for the uploaded image; used when drawing a card
     * taken from the intent.
     */
    protected void configCardImageButtons(Bitmap bitmap, Photo uploadedImage, Uri originalImageUri, Uri editedImageUri) {
        mInsertImage.setVisibility(!isSelectingOrCroppingImage() ? VISIBLE : GONE);
        mRetryImage.setVisibility(!isSelectingOrCroppingImage() && bitmap != null && !isUploadingImageToGCS() && uploadedImage == null ? VISIBLE : GONE);
        mCropImage.setVisibility(!isSelectingOrCroppingImage() && originalImageUri != null ? VISIBLE : GONE);
        mRemoveImage.setVisibility(isSelectingOrCroppingImage() || bitmap == null ? GONE : VISIBLE);

        supportInvalidateOptionsMenu();
    }

    /**
     * The menu is refreshed only at 0 and 100, the start and end of an upload, not on every
     * progress callback.
     */
    protected void configUploadingProgress(boolean isUploadInProgress, int percentage) {
        mUploadingProgress.setVisibility(isUploadInProgress ? VISIBLE : GONE);

        mUploadingProgress.setProgress(percentage);

        if (percentage == 0 || percentage == 100) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Swaps the image buttons for a spinner while the card's photo downloads.
     */
    protected void configDownloadingProgress(boolean isDownloadInProgress) {
        mDownloadingLoading.setVisibility(isDownloadInProgress ? VISIBLE : GONE);
        mImageButtonsContainer.setVisibility(isDownloadInProgress ? GONE : VISIBLE);

        supportInvalidateOptionsMenu();
    }

    /**
     * Hides the image buttons while an image is read or decoded; no spinner is shown for this.
     */
    protected void configReadingProgress(boolean isReadingInProgress) {
        mImageButtonsContainer.setVisibility(isReadingInProgress ? GONE : VISIBLE);

        supportInvalidateOptionsMenu();
    }

    /**
     * The overlay's visibility is one of the signals isPostingCardToBrain reads, so showing it
     * hides the post item and hiding it allows posting again once the feedback has finished.
     */
    protected void configPostingProgress(boolean isPostingInProgress) {
        mPostingCardOverlay.setVisibility(isPostingInProgress ? VISIBLE : GONE);
        mPostingCardLoading.setVisibility(isPostingInProgress ? VISIBLE : GONE);
        mLoadingCardLoading.setVisibility(GONE);

        supportInvalidateOptionsMenu();
    }

    /**
     * This uses the same overlay, so isPostingCardToBrain also reads true while a card loads and
     * the post item stays hidden.
     */
    protected void configLoadingProgress(boolean isLoadingInProgress) {
        mPostingCardOverlay.setVisibility(isLoadingInProgress ? VISIBLE : GONE);
        mLoadingCardLoading.setVisibility(isLoadingInProgress ? VISIBLE : GONE);
        mPostingCardLoading.setVisibility(GONE);

        supportInvalidateOptionsMenu();
    }

    /**
     * A given bitmap is shown at once. Without one, the edited image, or else the original, is
     * decoded off the main thread into mCurrentImageBitmap, and this method runs again on the main
     * thread with the result. With neither a bitmap nor a URI, the image view is just hidden.
     */
    protected void configCardImage(Bitmap bitmap, final Uri originalImageUri, final Uri editedImageUri) {
        mSelectedImageContainer.setVisibility(bitmap != null ? VISIBLE : GONE);

        if (bitmap != null) {
            configReadingProgress(false);
            mSelectedImageContainer.setImageBitmap(bitmap);
        } else {
            final Uri imageUri = ObjectUtils.firstNonNull(editedImageUri, originalImageUri);

            if (imageUri != null) {
                configReadingProgress(true);
                AppHelper.runInBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        // Writes the shared field from the background thread; the main-thread step
                        // below reads it back.
                        mCurrentImageBitmap = BitmapUtils.getResizedBitmap(imageUri, ConstantsHelper.UPLOAD_WIDTH_QUALITY);

                        AppHelper.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                configReadingProgress(false);
                                if (mCurrentImageBitmap != null) {
                                    // Redraws from the current fields rather than the URIs
                                    // captured when decoding started.
                                    configCardImage(mCurrentImageBitmap, mOriginalImageUri, mEditedImageUri);
                                    configCardImageButtons(mCurrentImageBitmap, mPostGCSImage, mOriginalImageUri, mEditedImageUri);
                                }
                            }
                        });
                    }
                });
            }
        }

        supportInvalidateOptionsMenu();
    }

    /**
     * Downloads the photo's full image and saves it in a temporary file named after the hash code
     * of its image URL. That file becomes the original image, so crop can work on it, and the
     * edited URI is reset. On error the bitmap is cleared and the image is redrawn from whatever
     * URIs remain.
     */
    protected void configCardImage(final Photo photo) {
        mSelectedImageContainer.setVisibility(photo != null ? VISIBLE : GONE);

        if (photo != null) {
            configDownloadingProgress(true);
            ImagesLoaderHelper.load(this, new ImagesLoaderHelper.Image(photo.getFullImageUrl()), new ImagesLoaderHelper.ImageLoaderCallback() {
                @Override
                public void onImageLoaded(ImagesLoaderHelper.Image image, Bitmap bitmap) {
                    File tempFile = BitmapUtils.saveBitmapInTemporaryFile(bitmap, String.valueOf(photo.getImageUrl().hashCode()));
                    configDownloadingProgress(false);
                    mOriginalImageUri = Uri.fromFile(tempFile);
                    mEditedImageUri = null;
                    mCurrentImageBitmap = bitmap;
                    configCardImage(mCurrentImageBitmap, mOriginalImageUri, mEditedImageUri);
                    configCardImageButtons(mCurrentImageBitmap, photo, mOriginalImageUri, mEditedImageUri);
                    supportInvalidateOptionsMenu();
                }

                @Override
                public void onImageLoadError(ImagesLoaderHelper.Image image, Exception e) {
                    configDownloadingProgress(false);
                    mCurrentImageBitmap = null;
                    configCardImage(mCurrentImageBitmap, mOriginalImageUri, mEditedImageUri);
                    configCardImageButtons(mCurrentImageBitmap, photo, mOriginalImageUri, mEditedImageUri);
                    supportInvalidateOptionsMenu();
                }
            });
        }

        supportInvalidateOptionsMenu();
    }

    /**
     * Both fields are filled from HTML. Setting them fires the text watchers, which copy the
     * values back into mPostTitle and mPostText.
     */
    protected void configCardContent(String title, String text) {
        mCardTitleField.setText(br.com.lanlelio.smartcanvas.utils.TextUtils.fromHtml(title));
        mCardTextField.setText(br.com.lanlelio.smartcanvas.utils.TextUtils.fromHtml(text));

        supportInvalidateOptionsMenu();
    }

    /**
     * A null content empties both fields, and the watchers then store empty strings.
     */
    protected void configCardContent(Content content) {
        mCardTitleField.setText(content != null ? br.com.lanlelio.smartcanvas.utils.TextUtils.fromHtml(content.getTitle()) : null);
        mCardTextField.setText(content != null ? br.com.lanlelio.smartcanvas.utils.TextUtils.fromHtml(content.getContent()) : null);

        supportInvalidateOptionsMenu();
    }

    protected void selectImage() {
        // Keeps the returned helper, so isSelectingOrCroppingImage holds and the buttons stay
        // hidden until the result arrives.
        mImagePickerUtils = ImagePickerUtils.pickImage(this, R.string.card_create_select_image, REQUEST_CODE_IMAGE_SELECTOR);
    }

    protected void cropImage(Uri imageUri, ImagePickerUtils.ImageType imageType) {
        // Crops to the fixed post aspect ratio and keeps the helper for the same reason as
        // selectImage.
        mImageCutterUtils = ImageCutterUtils.cropImage(this, imageUri, imageType, ConstantsHelper.POST_IMAGE_ASPECT_RATIO);
    }

    /**
     * Creates a helper only when none is kept, which happens when a result arrives after the one
     * from selectImage is gone.
     */
    protected ImagePickerUtils getImagePickerUtils() {
        if (mImagePickerUtils == null) {
            mImagePickerUtils = new ImagePickerUtils(this);
        }

        return mImagePickerUtils;
    }

    protected ImageCutterUtils getImageCutterUtils(){
        if (mImageCutterUtils == null) {
            mImageCutterUtils = new ImageCutterUtils(this, mImageType, ConstantsHelper.POST_IMAGE_ASPECT_RATIO);
        }

        return mImageCutterUtils;
    }

    /**
     * Starts, restarts or cancels the upload. It acts when forced, when the bitmap is null, when
     * nothing is uploaded yet, or when the uploaded image came from another bitmap. Acting always
     * drops mPostGCSImage first, so the post stays unready until onImageUploaded sets it again.
     * For example, with this bitmap already uploaded and forceUpload false, all four tests fail
     * and nothing happens.
     */
    protected void uploadImage(Bitmap bitmap, boolean forceUpload) {
        if (forceUpload || bitmap == null || mPostGCSImage == null || !mPostGCSImage.isSameBitmap(bitmap)) {
            mPostGCSImage = null;
            if (bitmap != null) {
                mCurrentImageBitmap = bitmap;
                mGCSUploadImageUtils.uploadBitmap(mCurrentImageBitmap, ConstantsHelper.GCS_IMAGE_UPLOAD_FORMAT, ConstantsHelper.GCS_IMAGE_UPLOAD_QUALITY);
                configUploadingProgress(true, 0);
                configCardImageButtons(mCurrentImageBitmap, mPostGCSImage, mOriginalImageUri, mEditedImageUri);
            } else {
                mCurrentImageBitmap = null;
                mGCSUploadImageUtils.cancelCurrentUpload();
                configUploadingProgress(false, 0);
                configCardImageButtons(mCurrentImageBitmap, mPostGCSImage, mOriginalImageUri, mEditedImageUri);
            }
        }
    }

    protected boolean isSelectingOrCroppingImage() {
        return mImagePickerUtils != null || mImageCutterUtils != null;
    }

    /**
     * Counts as uploading while the progress bar shows or the helper reports an upload, but only
     * when a bitmap is present; with no image it is false.
     */
    protected boolean isUploadingImageToGCS() {
        return (mCurrentImageBitmap != null) && (mUploadingProgress.getVisibility() == VISIBLE || mGCSUploadImageUtils.isUploading());
    }

    /**
     * Needs a configuration and no upload in progress. If the configuration requires a photo, only
     * an uploaded image counts. Otherwise a non-blank title or text, or an uploaded image, is
     * enough. A title of two spaces with empty text and no image is not ready, since isBlank
     * treats whitespace as blank.
     */
    protected boolean isCardReadyToUpload() {
        retrieveCardContentsFromScreen();

        boolean postReady = false;

        // Check screen content
        if (mPostCardConfiguration != null && !isUploadingImageToGCS()) {
            if (mPostCardConfiguration.isPhotoRequired()){
                postReady = mPostGCSImage != null;
            } else {
                postReady = !StringUtils.isBlank(mPostTitle) || !StringUtils.isBlank(mPostText) || mPostGCSImage != null;
            }
        }

        return postReady;
    }

    /**
     * True while the overlay or the posting spinner shows, or while the last feedback has not
     * finished.
     */
    protected boolean isPostingCardToBrain(){
        PostCardFeedback postCardFeedback = getPostCardFeedback();
        return mPostingCardOverlay.getVisibility() == VISIBLE || mPostingCardLoading.getVisibility() == VISIBLE || (postCardFeedback != null && postCardFeedback.isWaitingResponse());
    }

    protected boolean isCardPosted() {
        PostCardFeedback postCardFeedback = getPostCardFeedback();
        return postCardFeedback != null && postCardFeedback.isFinished();
    }

    protected boolean isCardPostedWithSuccess() {
        // Once isCardPosted holds, the feedback exists and isSuccessful is non-null, so unboxing
        // it cannot meet null.
        return isCardPosted() && getPostCardFeedback().isSuccessful();
    }

    protected boolean isCardPostedWithError() {
        return isCardPosted() && !getPostCardFeedback().isSuccessful();
    }

    /**
     * Asks before discarding a ready post. If an upload is running instead, it asks to cancel it,
     * clears the image and then leaves. Otherwise, including while a post is running, it leaves at
     * once.
     */
    private void confirmExit(final Runnable runnable) {
        if (isCardReadyToUpload() && !isPostingCardToBrain()) {
            showYesOrNoDialog(R.string.discard_post_dialog_title, getString(R.string.discard_post_dialog_message), runnable);
        } else if (isUploadingImageToGCS() && !isPostingCardToBrain()) {
            showCancelImageUploadDialog(new Runnable() {
                @Override
                public void run() {
                    mOriginalImageUri = null;
                    mEditedImageUri = null;
                    mCurrentImageBitmap = null;
                    mPostGCSImage = null;

                    uploadImage(mCurrentImageBitmap, true);
                    configCardImage(mCurrentImageBitmap, mOriginalImageUri, mEditedImageUri);
                    configCardImageButtons(mCurrentImageBitmap, mPostGCSImage, mOriginalImageUri, mEditedImageUri);

                    runnable.run();
                }
            });
        } else {
            runnable.run();
        }
    }

    /**
     * The action runs only on the positive button; any other button, or cancelling the dialog,
     * just dismisses it.
     */
    private void showYesOrNoDialog(int title, String message, final Runnable runnable) {
        DialogUtils.with(this).getYesOrNoAlertDialog(title, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    runnable.run();
                }
            }
        },new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog){
                dialog.dismiss();
            }
        }
        ).show();
    }

    private void showRemoveImageDialog(final Runnable runnable) {
        showYesOrNoDialog(0, getString(R.string.remove_image_dialog_message), runnable);
    }

    private void showCancelImageUploadDialog(final Runnable runnable) {
        showYesOrNoDialog(0, getString(R.string.cancel_image_dialog_message), runnable);
    }

    private void showReplaceImageDialog(final Runnable runnable) {
        showYesOrNoDialog(0, getString(R.string.replace_image_dialog_message), runnable);
    }

    private PostCardFeedback getPostCardFeedback() {
        return mPostCardFeedback;
    }

    /**
     * Runs the first step on the main thread, the second on a worker of a parallel AsyncTask, and
     * the third back on the main thread; any step may be null. The task is created and started
     * from inside runOnMainThread, because AsyncTask must be started on the main thread for its
     * pre and post steps to run there.
     */
    private void execInBackground(final Runnable preMainThreadExec, final Runnable backgroundExec, final Runnable posMainThreadExec) {
        AppHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                AsyncTaskCompat.executeParallel(new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        if (preMainThreadExec != null) {
                            preMainThreadExec.run();
                        }
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        if (backgroundExec != null) {
                            backgroundExec.run();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        if (posMainThreadExec != null) {
                            posMainThreadExec.run();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onImageUploadProgress(long bytesWritten, long contentLength, float percentage) {
        Log.i(CardCreateActivity.class.getSimpleName(), "onImageUploadProgress: " + percentage);
        configUploadingProgress(true, (int) percentage);
    }

    @Override
    public void onImageUploaded(GCSUploadImageUtils.GCSImage gcsImage) {
        Log.d(CardCreateActivity.class.getSimpleName(), "onImageUploaded: " + gcsImage.getMediaLink());
        mPostGCSImage = gcsImage;
        mPostGCSImage.setBitmapId(mCurrentImageBitmap);
        configUploadingProgress(false, 100);
        configCardImageButtons(mCurrentImageBitmap, mPostGCSImage, mOriginalImageUri, mEditedImageUri);
    }

    @Override
    public void onImageUploadFailed(Exception e) {
        Log.e(CardCreateActivity.class.getSimpleName(), "onImageUploadFailed: " + e.getMessage(), e);
        mPostGCSImage = null;
        configUploadingProgress(false, 0);
        configCardImageButtons(mCurrentImageBitmap, mPostGCSImage, mOriginalImageUri, mEditedImageUri);

        View.OnClickListener retryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadImage(mCurrentImageBitmap, true);
            }
        };
        showSnackbar(R.string.general_upload_error, R.string.general_retry, retryClickListener);
    }

    @Override
    public void onImageUploadCanceled() {
        Log.w(CardCreateActivity.class.getSimpleName(), "onImageUploadCanceled");
        mPostGCSImage = null;
        configUploadingProgress(false, 0);
        configCardImageButtons(mCurrentImageBitmap, mPostGCSImage, mOriginalImageUri, mEditedImageUri);
    }

    /**
     * Serializable listener handed to the jobs manager for one post. It records whether the job
     * has ended and with which error. It reports the result on the screen if the activity in front
     * is a CardCreateActivity holding this object, and otherwise as a notification.
     */
    public static class PostCardFeedback implements JobsManager.CardsJobsCallback<JobsManager.CardJobIndicator>, Serializable {
        private static final long serialVersionUID = 8060132291446164340L;

        /**
         * The helper's card at creation time; a post counts as successful only when it is
         * non-null.
         */
        private final PostCardHelper mPostCard;
        private final Card mCard;
        private Exception mThrowedException;

        private boolean mFinishedProcessing;
        private boolean mExistingCard;

        public PostCardFeedback(PostCardHelper postCard) {
            mPostCard = postCard;
            mCard = postCard.getCard();
            mFinishedProcessing = false;
            // Decides whether the messages speak of an edited card or a created one.
            mExistingCard = mCard != null && mCard.isValid();
        }

        public PostCardHelper getPostCard() {
            return mPostCard;
        }

        public Card getCard() {
            return mCard;
        }


        public boolean isExistingCard() {
            return mExistingCard;
        }

        public Exception getThrowedException() {
            return mThrowedException;
        }

        public boolean isWaitingResponse() {
            return !isFinished();
        }

        public boolean isFinished() {
            return mFinishedProcessing;
        }

        /**
         * Null until finished; then true only when the card exists and no exception was stored.
         */
        public Boolean isSuccessful() {
            return isFinished() ? Boolean.valueOf(mCard != null && mThrowedException == null) : null;
        }

        private BaseActivity getCurrentActivity() {
            return AppHelper.getCurrentActivity();
        }

        private boolean isSameScreen() {
            return isSameScreen(getCurrentActivity());
        }

        private boolean isSameScreen(BaseActivity currentActivity) {
            // Compares the feedback by identity, so the front screen must hold this very object.
            return currentActivity instanceof CardCreateActivity && ((CardCreateActivity) currentActivity).getPostCardFeedback() == this;
        }

        private boolean isSameCard(PostCardHelper postCard) {
            // Matches on provider content id, and a result for another card is ignored; two null
            // ids count as equal.
            return StringUtils.equals(mPostCard.getProviderContentId(), postCard.getProviderContentId());
        }

        /**
         * Merges the job's card into the kept card. If this screen is in front, it hides the
         * overlay and closes the screen, then after twice the default animation time shows a
         * success message with a View action on the next front screen. If no screen is in front at
         * that point, or this screen was not in front at all, a notification is shown instead.
         */
        private void finishWithSuccess(final PostCardHelper postCard, final Card card) throws Exception {
            if (isSameCard(postCard)) {
                mCard.updateCard(postCard.getCard(), true);

                final BaseActivity currentActivity = getCurrentActivity();
                Log.d(getClass().getSimpleName(), "finishWithSuccess -> SAME_SCREEN: " + isSameScreen(currentActivity));
                if (currentActivity != null && isSameScreen(currentActivity)) {
                    final CardCreateActivity activity = (CardCreateActivity) currentActivity;
                    activity.configPostingProgress(false);
                    AppHelper.runOnMainThreadWithDelay(new Runnable() {
                        @Override
                        public void run() {
                            final BaseActivity activity = getCurrentActivity();
                            if (activity != null) {
                                View.OnClickListener viewClickListener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Card card = postCard.getCard();
                                        Cards cards = new Cards(card.getBucket(), card);
                                        Intent intent = new Intent(activity, CardsDetailsActivity.class);
                                        // The card and a collection holding only it are passed as
                                        // shared-memory entries rather than as direct extras.
                                        intent.putExtra("cards_cached_key", SharedMemoryUtils.SharedMemoryEntry.createCustomSharedMemoryEntryWithObject(cards));
                                        intent.putExtra("card_cached_key", SharedMemoryUtils.SharedMemoryEntry.createCustomSharedMemoryEntryWithObject(card));
                                        intent.putExtra("android.support.PARENT_ACTIVITY", CardCreateActivity.class.getName());
                                        activity.startActivity(intent);
                                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                    }
                                };
                                activity.showSnackbar(isExistingCard() ? R.string.post_card_edited_success : R.string.post_card_created_success, R.string.general_view, viewClickListener);
                            } else {
                                NotificationUtils.getNewInstace(AppHelper.getApplication()).showPostCardNotification(mPostCard, isExistingCard());
                            }
                        }
                    }, activity.getResources().getInteger(R.integer.animation_time_default) * 2);
                    activity.finish();
                } else {
                    NotificationUtils.getNewInstace(AppHelper.getApplication()).showPostCardNotification(mPostCard, isExistingCard());
                }
            }
        }

        /**
         * Stores the error so isSuccessful becomes false, then offers a retry on the screen, or
         * shows an error notification when this screen is not in front.
         */
        private void finishWithError(final PostCardHelper postCard, final Exception error) {
            if (isSameCard(postCard)) {
                mThrowedException = error;

                final BaseActivity currentActivity = getCurrentActivity();
                Log.e(getClass().getSimpleName(), "onCancel -> SAME_SCREEN: " + isSameScreen(currentActivity), error);
                if (currentActivity != null && isSameScreen(currentActivity)) {
                    final CardCreateActivity activity = (CardCreateActivity) currentActivity;
                    activity.configPostingProgress(false);

                    View.OnClickListener retryClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reposts the same helper through the screen that was in front when
                            // the error arrived.
                            activity.postCard(getPostCard());
                        }
                    };
                    activity.showSnackbar(R.string.post_card_error, R.string.general_retry, retryClickListener);
                } else {
                    NotificationUtils.getNewInstace(AppHelper.getApplication()).showPostCardNotification(mPostCard, error);
                }
            }
        }

        @Override
        public void onJobStatusUpdated(JobsManager.CardJobIndicator cardJobIndicator) throws Exception {
            Log.i(getClass().getSimpleName(), "onJobStatusUpdatedMessage -> " + cardJobIndicator.getStatus() + " | ERROR -> " + (cardJobIndicator.getStatus() == JobsManager.JobStatusIndicator.JobStatus.ERROR ? (Object) cardJobIndicator.getException() : "NULL"));
        }

        @Override
        public void onJobTerminated(JobsManager.CardJobIndicator cardJobIndicator) throws Exception {
            Log.i(getClass().getSimpleName(), "onJobTerminated -> " + cardJobIndicator.getStatus() + " | ERROR -> " + (cardJobIndicator.getStatus() == JobsManager.JobStatusIndicator.JobStatus.CANCELED ? (Object) cardJobIndicator.getException() : "NULL"));
            mFinishedProcessing = true;
            CardJob job = cardJobIndicator.getJobManager();
            switch (cardJobIndicator.getStatus()) {
                case SUCCESS:
                    finishWithSuccess(job.getPostCard(), job.getCard());
                    break;
                case CANCELED:
                    finishWithError(job.getPostCard(), cardJobIndicator.getException());
                    break;
                default:
                    break;
            }
        }
    }
}
