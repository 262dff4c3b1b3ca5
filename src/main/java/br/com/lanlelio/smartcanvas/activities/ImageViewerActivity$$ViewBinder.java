/*
 * Generated ButterKnife binder that connects the image viewer's three views to their fields after
 * the base binder runs, and clears them on unbind. The photo and GIF views are required and fail
 * binding if absent; the loading bar is optional.
 */
package br.com.lanlelio.smartcanvas.activities;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.VideoView;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.activities.base.BaseActivity$$ViewBinder;

import butterknife.ButterKnife;

import uk.co.senab.photoview.PhotoView;

public class ImageViewerActivity$$ViewBinder<T extends ImageViewerActivity> extends BaseActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.content_photo, "field 'mPhotoView'");
    target.mPhotoView = finder.castView(view, R.id.content_photo, "field 'mPhotoView'");
    view = finder.findRequiredView(source, R.id.content_gif, "field 'mGifView'");
    target.mGifView = finder.castView(view, R.id.content_gif, "field 'mGifView'");
    // The layout may lack this view, so mMediaLoading can be null; ImageViewerActivity's
    // setLoadingVisibility checks for that before using it.
    view = finder.findOptionalView(source, R.id.media_loading, null);
    target.mMediaLoading = finder.castView(view, R.id.media_loading, "field 'mMediaLoading'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.mPhotoView = null;
    target.mGifView = null;
    target.mMediaLoading = null;
  }
}
