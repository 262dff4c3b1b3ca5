package br.com.lanlelio.smartcanvas.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentAttachment;

import com.bumptech.glide.Priority;

/**
 * Displays one BlockContentAttachment (root of view_block_attachment): its thumbnail and its
 * description. A tap anywhere on it is reported to the listener.
 */
public class BlockAttachmentView extends LinearLayout {

	private MediaView mThumbnail;
	private TextView mDescription;

	private BlockContentAttachment mAttachmentBlock;

	private OnBlockContentAttachmentClickListener mAttachmentClickCallback;

	public interface OnBlockContentAttachmentClickListener {
		void onBlockAttachmentClick(BlockAttachmentView attachmentView,
				BlockContentAttachment block);
	}

	public BlockAttachmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initView();
	}

	/**
	 * Method to initialize the views
	 * */
	private void initView() {
		mThumbnail = (MediaView) findViewById(R.id.block_attachment_thumbnail);
		mDescription = (TextView) findViewById(R.id.block_attachment_description);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set, taps do nothing.
				if (mAttachmentClickCallback != null) {
					mAttachmentClickCallback.onBlockAttachmentClick(BlockAttachmentView.this, mAttachmentBlock);
				}
			}
		});
	}

	public void setBlockAttachment(final BlockContentAttachment blockAttachment,
			final OnBlockContentAttachmentClickListener callback, boolean refresh) {
		mAttachmentClickCallback = callback;
		mAttachmentBlock = blockAttachment;
		if (refresh) {
			refreshContent();
		}
	}

	/**
	 * Expects a View visibility constant.
	 */
	public void setDescriptionVisibility(int visibility) {
		mDescription.setVisibility(visibility);
	}

	/**
	 * The icon goes before the description text; null removes it.
	 */
	public void setDescriptionDrawableIcon(Drawable icon) {
		mDescription.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
	}

	private void refreshContent() {
		if (mAttachmentBlock != null) {
			setVisibility(View.VISIBLE);
			// A missing thumbnail shows the placeholder, so the attachment keeps its tap target.
			mThumbnail.setBlock(mAttachmentBlock, true, MediaView.AfterErrorBehavior.Placeholder, Priority.HIGH);
			mDescription.setText(mAttachmentBlock.getDescription());
		} else {
			setVisibility(View.GONE);
		}
	}

}
