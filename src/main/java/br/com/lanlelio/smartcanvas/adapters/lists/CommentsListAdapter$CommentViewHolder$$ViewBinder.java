/*
 * Binds CommentsListAdapter.CommentViewHolder's mCommentView to the required R.id.comment_view
 * view found in the source, casting it to the field's type, and unbind clears the field.
 */
package br.com.lanlelio.smartcanvas.adapters.lists;

import android.view.View;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.views.CommentView;

import butterknife.ButterKnife;

public class CommentsListAdapter$CommentViewHolder$$ViewBinder<T extends CommentsListAdapter.CommentViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.comment_view, "field 'mCommentView'");
    target.mCommentView = finder.castView(view, R.id.comment_view, "field 'mCommentView'");
  }

  /**
   * Clearing the field drops the holder's reference to the view.
   */
  @Override public void unbind(T target) {
    target.mCommentView = null;
  }
}
