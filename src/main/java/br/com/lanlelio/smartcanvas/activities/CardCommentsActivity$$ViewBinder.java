/*
 * Wires the comment field into a CardCommentsActivity after the superclass binder has bound its
 * own views, and clears that reference again on unbind.
 */
package br.com.lanlelio.smartcanvas.activities;

import android.view.View;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.activities.base.BaseActivity$$ViewBinder;
import br.com.lanlelio.smartcanvas.views.CommentFieldView;

import butterknife.ButterKnife;

public class CardCommentsActivity$$ViewBinder<T extends CardCommentsActivity> extends BaseActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    // The description string names the target field, so the error raised when the layout lacks
    // R.id.comment_field_view points straight at mCommentFieldView.
    view = finder.findRequiredView(source, R.id.comment_field_view, "field 'mCommentFieldView'");
    target.mCommentFieldView = (CommentFieldView) finder.castView(view, R.id.comment_field_view, "field 'mCommentFieldView'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.mCommentFieldView = null;
  }
}
