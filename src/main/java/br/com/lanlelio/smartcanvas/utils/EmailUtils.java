package br.com.lanlelio.smartcanvas.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.helpers.ConstantsHelper;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Person;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentPerson;

import org.apache.commons.lang3.StringUtils;

/**
 * Utils regarding email.
 */
public class EmailUtils {

	/**
	 * Send an email to the person with mail app.
	 *
	 * @param context context.
	 * @param card card with email.
	 */
	public static void sendEmail(Context context, Card card) {

		// A null card, or a card whose main category is not Person, sends nothing.
		if (card != null) {

			// only person cards have an email
			if (card.getMainCategory() == BlockContent.BlockContentCategory.Person) {

				// Uses the first person block, at index 0.
				BlockContentPerson personBlock = card.getBlock(Person.class, 0);
				EmailUtils.sendEmail(context, personBlock.getPersonEmail());
			}
		}
	}

	/**
	 * Send an email to provided addresses with mail app.
	 *
	 * @param context context.
	 * @param mailAddresses emails to send mail to.
	 */
	public static void sendEmail(Context context, String... mailAddresses) {

		try {

			// call the email intent
			Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", StringUtils.join(mailAddresses, "; "), null));
			// The addresses go both into the mailto URI, joined with "; " so that {"a", "b"} gives
			// "a; b", and into EXTRA_EMAIL.
			mailIntent.putExtra(Intent.EXTRA_EMAIL, mailAddresses);
			mailIntent.putExtra(Intent.EXTRA_SUBJECT, ConstantsHelper.DEFAULT_MAIL_SUBJECT);

			context.startActivity(Intent.createChooser(mailIntent, context.getString(R.string.menu_mail)));

		} catch (NullPointerException exception) {
			// A NullPointerException, for example from a null context, is only logged, and no
			// chooser opens.
			Log.e(exception.getMessage(), "Card content cannot be null.");
		}
	}
}
