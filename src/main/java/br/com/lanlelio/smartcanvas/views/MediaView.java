package br.com.lanlelio.smartcanvas.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentAttachment;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentEvent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentImage;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentPerson;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows the picture of a block: the thumbnail of an image, attachment or event block, or the cover
 * of a person block. What happens when there is no picture, or it fails to load, is chosen per
 * call with AfterErrorBehavior.
 */
public class MediaView extends ImageView {

    /**
     * CollapseParent hides the parent view, so the space kept for the picture goes away.
     * Placeholder shows the default placeholder instead of the picture.
     */
    public enum AfterErrorBehavior {
        CollapseParent, Placeholder
    }

    private BlockContent mBlock;
    private AfterErrorBehavior mAfterErrorBehavior = AfterErrorBehavior.Placeholder;
    private Priority mPriority = Priority.NORMAL;

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * With refresh false the block is only kept, and the picture is loaded on the next refresh.
     */
    public void setBlock(BlockContent block, boolean refresh, AfterErrorBehavior afterErrorBehavior, Priority priority) {
        mBlock = block;
        mAfterErrorBehavior = afterErrorBehavior != null ? afterErrorBehavior : AfterErrorBehavior.Placeholder;
        mPriority = priority != null ? priority : Priority.NORMAL;
        if (refresh) {
            refreshMedia();
        }
    }

    /**
     * Cancels a pending load and empties the view, so a reused view never shows the previous
     * block's picture while the next one loads.
     */
    public void clearThumbnail() {
        Glide.clear(this);
        setImageDrawable(null);
    }

    private void refreshMedia() {
        String mediaUrl = getMediaUrl(mBlock);
        // A reused view may have collapsed its parent for an earlier block.
        if (mAfterErrorBehavior == AfterErrorBehavior.CollapseParent) {
            setParentVisibility(VISIBLE);
        }

        if (StringUtils.isBlank(mediaUrl)) {
            clearThumbnail();
            if (mAfterErrorBehavior == AfterErrorBehavior.CollapseParent) {
                setParentVisibility(GONE);
            } else {
                setImageResource(R.drawable.placeholder_default);
            }
            return;
        }

        Glide
                .with(getContext())
                .load(mediaUrl)
                .priority(mPriority)
                .placeholder(R.drawable.placeholder_default)
                .error(R.drawable.placeholder_default)
                .dontAnimate()
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        // false lets Glide show the error drawable, the placeholder.
                        if (mAfterErrorBehavior == AfterErrorBehavior.CollapseParent) {
                            setParentVisibility(GONE);
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(this);
    }

    private void setParentVisibility(int visibility) {
        if (getParent() instanceof View) {
            ((View) getParent()).setVisibility(visibility);
        }
    }

    /**
     * Person blocks show their cover; the other blocks their thumbnail. Other blocks have none.
     */
    private static String getMediaUrl(BlockContent block) {
        if (block instanceof BlockContentImage) {
            return ((BlockContentImage) block).getThumbnailUrl();
        } else if (block instanceof BlockContentAttachment) {
            return ((BlockContentAttachment) block).getThumbnailUrl();
        } else if (block instanceof BlockContentEvent) {
            return ((BlockContentEvent) block).getThumbnailUrl();
        } else if (block instanceof BlockContentPerson) {
            return ((BlockContentPerson) block).getPersonCoverUrl();
        }
        return null;
    }
}
