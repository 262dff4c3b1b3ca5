/*
 * Binds MakeConnectionsFragment's four view fields to views found by id in the given source, after
 * the base binder has bound the inherited fields, and clears those same fields again on unbind.
 */
package br.com.lanlelio.smartcanvas.fragments;

import android.view.View;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment$$ViewBinder;

import butterknife.ButterKnife;

public class MakeConnectionsFragment$$ViewBinder<T extends MakeConnectionsFragment> extends BaseFragment$$ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    // The base binder runs first so inherited fields are set before these; findRequiredView fails
    // with the quoted field description if an id is absent from the layout.
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.make_connections_container, "field 'mCardsStackView'");
    target.mCardsStackView = finder.castView(view, R.id.make_connections_container, "field 'mCardsStackView'");
    view = finder.findRequiredView(source, R.id.actions_container, "field 'mActionsContainer'");
    target.mActionsContainer = finder.castView(view, R.id.actions_container, "field 'mActionsContainer'");
    view = finder.findRequiredView(source, R.id.action_dislike, "field 'mDislikeButton'");
    target.mDislikeButton = finder.castView(view, R.id.action_dislike, "field 'mDislikeButton'");
    view = finder.findRequiredView(source, R.id.action_like, "field 'mLikeButton'");
    target.mLikeButton = finder.castView(view, R.id.action_like, "field 'mLikeButton'");
  }

  @Override public void unbind(T target) {
    // Each field is nulled after the base unbind so the fragment keeps no references to views that
    // are being torn down.
    super.unbind(target);

    target.mCardsStackView = null;
    target.mActionsContainer = null;
    target.mDislikeButton = null;
    target.mLikeButton = null;
  }
}
