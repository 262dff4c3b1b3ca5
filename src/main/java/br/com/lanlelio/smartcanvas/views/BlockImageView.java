package br.com.lanlelio.smartcanvas.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentImage;

import com.bumptech.glide.Priority;

/**
 * Displays one BlockContentImage in the card details (root of view_block_image). It is a MediaView
 * that shows the placeholder when the image can't be loaded, and reports taps to its listener.
 */
public class BlockImageView extends MediaView {

	private BlockContentImage mImageBlock;

	private OnBlockContentImageClickListener mImageClickCallback;

	public interface OnBlockContentImageClickListener {
		void onBlockImageClick(BlockImageView imageView, BlockContentImage block);
	}

	public BlockImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBlockImage(final BlockContentImage blockImage,
			final OnBlockContentImageClickListener callback, boolean refresh) {
		mImageClickCallback = callback;
		mImageBlock = blockImage;
		// The image of the opened card comes before the list thumbnails still loading.
		setBlock(blockImage, refresh, AfterErrorBehavior.Placeholder, Priority.HIGH);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set, taps do nothing.
				if (mImageClickCallback != null) {
					mImageClickCallback.onBlockImageClick(BlockImageView.this, mImageBlock);
				}
			}
		});
	}

}
