/*
 * Fills the view fields of a CardCreateActivity from its layout and clears them again. bind first
 * lets the base activity's binder fill the inherited fields. It then looks up each required id in
 * source and casts the view to the type of the field it is stored in. unbind undoes this, base
 * class first, by setting every field it assigned to null.
 */
package br.com.lanlelio.smartcanvas.activities;

import android.view.View;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.activities.base.BaseActivity$$ViewBinder;

import butterknife.ButterKnife;

public class CardCreateActivity$$ViewBinder<T extends CardCreateActivity> extends BaseActivity$$ViewBinder<T> {
  /**
   * Each pair of calls handles one field: findRequiredView looks up the id and castView converts
   * the view to the field's type. The quoted field name is used only in the error ButterKnife
   * raises when the id is missing or the view has another type, so a layout without one of these
   * ids makes binding fail rather than leave a field null.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // The inherited views are bound before this class's fields, so the base class's views are
    // already set when the assignments below run.
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.layout_card_image, "field 'mCardImageContainer'");
    target.mCardImageContainer = finder.castView(view, R.id.layout_card_image, "field 'mCardImageContainer'");
    view = finder.findRequiredView(source, R.id.layout_card_content, "field 'mCardContentContainer'");
    target.mCardContentContainer = finder.castView(view, R.id.layout_card_content, "field 'mCardContentContainer'");
    view = finder.findRequiredView(source, R.id.buttons_container, "field 'mImageButtonsContainer'");
    target.mImageButtonsContainer = finder.castView(view, R.id.buttons_container, "field 'mImageButtonsContainer'");
    view = finder.findRequiredView(source, R.id.add_image, "field 'mInsertImage'");
    target.mInsertImage = finder.castView(view, R.id.add_image, "field 'mInsertImage'");
    view = finder.findRequiredView(source, R.id.retry_image, "field 'mRetryImage'");
    target.mRetryImage = finder.castView(view, R.id.retry_image, "field 'mRetryImage'");
    view = finder.findRequiredView(source, R.id.crop_image, "field 'mCropImage'");
    target.mCropImage = finder.castView(view, R.id.crop_image, "field 'mCropImage'");
    view = finder.findRequiredView(source, R.id.remove_image, "field 'mRemoveImage'");
    target.mRemoveImage = finder.castView(view, R.id.remove_image, "field 'mRemoveImage'");
    view = finder.findRequiredView(source, R.id.selected_image, "field 'mSelectedImageContainer'");
    target.mSelectedImageContainer = finder.castView(view, R.id.selected_image, "field 'mSelectedImageContainer'");
    view = finder.findRequiredView(source, R.id.media_uploading_progress, "field 'mUploadingProgress'");
    target.mUploadingProgress = finder.castView(view, R.id.media_uploading_progress, "field 'mUploadingProgress'");
    view = finder.findRequiredView(source, R.id.media_downloading_loading, "field 'mDownloadingLoading'");
    target.mDownloadingLoading = finder.castView(view, R.id.media_downloading_loading, "field 'mDownloadingLoading'");
    view = finder.findRequiredView(source, R.id.card_title_field, "field 'mCardTitleField'");
    target.mCardTitleField = finder.castView(view, R.id.card_title_field, "field 'mCardTitleField'");
    view = finder.findRequiredView(source, R.id.card_text_field, "field 'mCardTextField'");
    target.mCardTextField = finder.castView(view, R.id.card_text_field, "field 'mCardTextField'");
    view = finder.findRequiredView(source, R.id.post_card_loading_overlay, "field 'mPostingCardOverlay'");
    target.mPostingCardOverlay = finder.castView(view, R.id.post_card_loading_overlay, "field 'mPostingCardOverlay'");
    view = finder.findRequiredView(source, R.id.post_card_loading, "field 'mPostingCardLoading'");
    target.mPostingCardLoading = finder.castView(view, R.id.post_card_loading, "field 'mPostingCardLoading'");
    view = finder.findRequiredView(source, R.id.load_card_loading, "field 'mLoadingCardLoading'");
    target.mLoadingCardLoading = finder.castView(view, R.id.load_card_loading, "field 'mLoadingCardLoading'");
  }

  /**
   * Sets to null the same fifteen fields that bind assigns, after the base binder clears its own,
   * so the activity keeps no view references once unbound.
   */
  @Override public void unbind(T target) {
    super.unbind(target);

    target.mCardImageContainer = null;
    target.mCardContentContainer = null;
    target.mImageButtonsContainer = null;
    target.mInsertImage = null;
    target.mRetryImage = null;
    target.mCropImage = null;
    target.mRemoveImage = null;
    target.mSelectedImageContainer = null;
    target.mUploadingProgress = null;
    target.mDownloadingLoading = null;
    target.mCardTitleField = null;
    target.mCardTextField = null;
    target.mPostingCardOverlay = null;
    target.mPostingCardLoading = null;
    target.mLoadingCardLoading = null;
  }
}
