package br.com.lanlelio.smartcanvas.utils;

import android.app.Activity;
import android.content.Intent;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.models.cards.Card;

/**
 * Utils regarding sharing.
 */
public class ShareUtils {

	/**
	 * Shares the card's title and link as plain text through the system chooser.
	 *
	 * @param activity the activity starting the chooser.
	 * @param card the card to share.
	 */
	public static void share(Activity activity, Card card) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND)
				.setType("text/plain")
				.putExtra(Intent.EXTRA_SUBJECT, card.getTitle())
				.putExtra(Intent.EXTRA_TEXT, card.getShareUrl());

		activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.menu_share)));
	}
}
