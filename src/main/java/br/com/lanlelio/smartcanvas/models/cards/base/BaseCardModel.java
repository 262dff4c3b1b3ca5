package br.com.lanlelio.smartcanvas.models.cards.base;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * Base of the models the cards screens list (Bucket, Card, Comment). A model marked deleted stays
 * in memory until a list drops it with filterDeletedModels.
 */
public abstract class BaseCardModel implements Serializable {
	private static final long serialVersionUID = -1290517266327045129L;

	protected boolean mDeleted;

	/*** Getters and Setters Methods ***/

	public boolean isDeleted() {
		return mDeleted;
	}

	/*** Business Methods ***/

	/**
	 * Removes the deleted models from the given list itself and returns that same list, so a
	 * Cards, Comments or Buckets comes back as what it was. A null list gives null.
	 */
	public static <T extends List<? extends BaseCardModel>> T filterDeletedModels(T models) {
		if (models != null) {
			final Iterator<? extends BaseCardModel> iterator = models.iterator();
			while (iterator.hasNext()) {
				final BaseCardModel model = iterator.next();
				if (model == null || model.isDeleted()) {
					iterator.remove();
				}
			}
		}

		return models;
	}
}
