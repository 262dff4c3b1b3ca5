package br.com.lanlelio.smartcanvas.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Person;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentPerson;

/**
 * Utils regarding phone calls.
 */
public class PhoneUtils {

	/**
	 * Opens the dialer with the phone of the card's person.
	 *
	 * @param context context.
	 * @param card card with a phone.
	 */
	public static void dialPhone(Context context, Card card) {

		// A null card, or a card whose main category is not Person, dials nothing.
		if (card != null && card.getMainCategory() == BlockContent.BlockContentCategory.Person) {

			// Uses the first person block, at index 0.
			BlockContentPerson personBlock = card.getBlock(Person.class, 0);
			Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", personBlock.getPersonPhone(), null));

			context.startActivity(Intent.createChooser(dialIntent, context.getString(R.string.menu_phone)));
		}
	}
}
