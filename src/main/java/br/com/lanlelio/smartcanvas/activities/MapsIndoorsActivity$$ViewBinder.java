/*
 * Binds the map loading ProgressBar into MapsIndoorsActivity after the base binder has bound its
 * own views, and clears that field again on unbind.
 */
package br.com.lanlelio.smartcanvas.activities;

import android.view.View;
import android.widget.ProgressBar;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.activities.base.BaseActivity$$ViewBinder;

import butterknife.ButterKnife;

@SuppressWarnings("unchecked")
public class MapsIndoorsActivity$$ViewBinder<T extends MapsIndoorsActivity> extends BaseActivity$$ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);
    View view;
    // findRequiredView fails when the layout has no view with this id, and the quoted field
    // description is the text used in that failure.
    view = (View) finder.findRequiredView(source, R.id.map_loading, "field 'mMapLoading'");
    target.mMapLoading = (ProgressBar) finder.castView(view, R.id.map_loading, "field 'mMapLoading'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);
    target.mMapLoading = null;
  }
}
