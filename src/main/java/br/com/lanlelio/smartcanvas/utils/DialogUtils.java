package br.com.lanlelio.smartcanvas.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.TimePicker;

import br.com.lanlelio.smartcanvas.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Creates AlertDialog-based dialogs in one Context. Get an instance through with(Context). Every
 * getter builds a new dialog and leaves showing it to the caller.
 */
public class DialogUtils {

	/**
	 * Helper method to get the calendar's default values.
	 *
	 * @return default calendar to be shown by a dialog.
	 */
	private static Calendar getDefaultCalendar() {

		// Returns the next 7:00:00 from now. At 06:30 that is today at 7:00. At 09:15 it is
		// tomorrow at 7:00, and add rolls over month and year, so 31 December becomes 1 January.
		// At exactly 7:00:00.000, before() is false and today is kept.
		Calendar currentCalendar = Calendar.getInstance();

		// today at 7 a.m.
		Calendar defaultCalendar = new GregorianCalendar(currentCalendar.get(Calendar.YEAR),
				currentCalendar.get(Calendar.MONTH), currentCalendar.get(Calendar.DAY_OF_MONTH),
				7, 0, 0);

		// if that time has already passed, use the next day
		if (defaultCalendar.before(currentCalendar))
			defaultCalendar.add(Calendar.DATE, 1);

		return defaultCalendar;
	}

	/**
	 * Context in which dialogs are created.
	 */
	private Context mContext;

	/**
	 * Private so that instances come only from with(Context).
	 */
	private DialogUtils(Context context) {
		mContext = context;
	}

	/**
	 * Gets a simple dialog.
	 *
	 * @param titleResource
	 *            title of dialog.
	 * @param viewResource
	 *            view to be shown.
	 * @param ok
	 *            default dismiss button action.
	 * @param dismissListener
	 *            any action taken on dismiss.
	 * @param cancelListener
	 *            any action taken on cancel.
	 * @return a simple instantiated dialog prepared to be used.
	 */
	public AppCompatDialog getDialog(int titleResource, int viewResource, int ok, DialogInterface.OnClickListener dismissListener, DialogInterface.OnCancelListener cancelListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		// A resource id of 0 or below leaves the dialog untitled, since 0 is never a valid
		// resource id.
		if (titleResource > 0) {
			builder.setTitle(titleResource);
		}

		if (viewResource > 0) {
			builder.setView(viewResource);
		}

		// Unlike the title, the button text id is not checked, so ok must name an existing string
		// resource.
		builder.setPositiveButton(ok, dismissListener);
		builder.setOnCancelListener(cancelListener);
		// A back press cancels the dialog and calls cancelListener. The positive button calls only
		// dismissListener.
		builder.setCancelable(true);

		return builder.create();
	}

	/**
	 * Gets an alert dialog.
	 *
	 * @param titleResource
	 *            resource for title of dialog.
	 * @param okResource
	 *            resource for ok button of dialog.
	 * @param message
	 *            message of dialog.
	 * @param dismissListener
	 *            any action taken on OK button.
	 * @param cancelListener
	 *            any action taken on cancel.
	 * @return an instantiated dialog prepared to be used.
	 */
	public AppCompatDialog getAlertDialog(int titleResource, int okResource, String message, DialogInterface.OnClickListener dismissListener,
			DialogInterface.OnCancelListener cancelListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		if (titleResource > 0)
			builder.setTitle(titleResource);

		// A null message leaves out the message area.
		if (message != null) {
			builder.setMessage(message);
		}

		builder.setPositiveButton(okResource, dismissListener);
		builder.setOnCancelListener(cancelListener);
		builder.setCancelable(true);

		return builder.create();
	}

	/**
	 * Gets an alert dialog.
	 *
	 * @param titleResource
	 *            resource for title of dialog.
	 * @param message
	 *            message dialog value.
	 * @param dismissListener
	 *            any action taken on dismiss.
	 * @param cancelListener
	 *            any action taken on cancel.
	 * @return an instantiated dialog prepared to be used.
	 */
	public AppCompatDialog getMessageDialog(int titleResource, String message, DialogInterface.OnClickListener dismissListener, DialogInterface.OnCancelListener cancelListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		if (titleResource > 0)
			builder.setTitle(titleResource);

		if (message != null) {
			builder.setMessage(message);
		}

		builder.setPositiveButton(R.string.general_ok, dismissListener);
		builder.setOnCancelListener(cancelListener);
		builder.setCancelable(true);

		return builder.create();
	}

	/**
	 * Gets an alert dialog.
	 *
	 * @param titleResource
	 *            resource for title of dialog.
	 * @param message
	 *            message dialog value.
	 * @param dismissListener
	 *            any action taken on dismiss.
	 * @param cancelListener
	 *            any action taken on cancel.
	 * @return an instantiated dialog prepared to be used.
	 */
	public AppCompatDialog getYesOrNoAlertDialog(int titleResource, String message, DialogInterface.OnClickListener dismissListener, DialogInterface.OnCancelListener cancelListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		if (titleResource > 0)
			builder.setTitle(titleResource);

		if (message != null) {
			builder.setMessage(message);
		}

		// Both buttons share one listener. Tell them apart by which: BUTTON_POSITIVE for yes and
		// BUTTON_NEGATIVE for no.
		builder.setPositiveButton(R.string.general_yes, dismissListener);
		builder.setNegativeButton(R.string.general_no, dismissListener);
		builder.setOnCancelListener(cancelListener);
		builder.setCancelable(true);

		return builder.create();
	}

	/**
	 * Gets an alert dialog.
	 *
	 * @param titleResource
	 *            resource for title of dialog.
	 * @param message
	 *            message dialog value.
	 * @param dismissListener
	 *            any action taken on dismiss.
	 * @param cancelListener
	 *            any action taken on cancel.
	 * @return an instantiated dialog prepared to be used.
	 */
	public AppCompatDialog getYesOrCancelAlertDialog(int titleResource, String message, DialogInterface.OnClickListener dismissListener, DialogInterface.OnCancelListener cancelListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		if (titleResource > 0)
			builder.setTitle(titleResource);

		if (message != null) {
			builder.setMessage(message);
		}

		// Yes and cancel share one listener and are told apart by which. Pressing this cancel
		// button calls dismissListener, not cancelListener.
		builder.setPositiveButton(R.string.general_yes, dismissListener);
		builder.setNegativeButton(R.string.general_cancel, dismissListener);
		builder.setOnCancelListener(cancelListener);
		builder.setCancelable(true);

		return builder.create();
	}

	/**
	 * Gets a listed dialog.
	 *
	 * @param titleResource
	 *            resource for title of dialog.
	 * @param cancelResource
	 *            resource for cancel button of dialog.
	 * @param items
	 *            items to be listed in the dialog.
	 * @param listener
	 *            any action taken on dismiss.
	 * @return a simple instantiated dialog prepared to be used.
	 */
	public AppCompatDialog getListDialog(int titleResource, int cancelResource, String[] items, DialogInterface.OnClickListener listener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		if (titleResource > 0)
			builder.setTitle(titleResource);

		// The items and the neutral button share the listener. An item click passes its index, 0
		// and up, while the neutral button passes BUTTON_NEUTRAL, which is negative.
		builder.setItems(items, listener);

		builder.setNeutralButton(cancelResource, listener);
		builder.setCancelable(true);

		return builder.create();
	}



	/**
	 * Gets a listed dialog.
	 *
	 * @param titleResource
	 *            resource for title of dialog.
	 * @param cancelResource
	 *            resource for cancel button of dialog.
	 * @param listAdapter
	 *            adapter of itens to be shown in the dialog.
	 * @param listener
	 *            any action taken on dismiss.
	 * @return a simple instantiated dialog prepared to be used.
	 */
	public AppCompatDialog getListDialog(int titleResource, int cancelResource, ListAdapter listAdapter, DialogInterface.OnClickListener listener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		if (titleResource > 0)
			builder.setTitle(titleResource);

		builder.setAdapter(listAdapter, listener);

		builder.setNeutralButton(cancelResource, listener);
		builder.setCancelable(true);

		return builder.create();
	}

	/**
	 * Gets a listed dialog where only one item can be selected.
	 *
	 * @param titleResource
	 *            resource for title of dialog.
	 *
	 * @param items
	 *            itens to be listed in the dialog.
	 *
	 * @param checkedItem
	 * 			  Item to be checked by default.
	 *
	 * @param listener
	 *            any action taken on dismiss.
	 *
	 * @return a simple instantiated dialog prepared to be used.
	 */
	public AppCompatDialog getSingleChoiceDialog(int titleResource, String[] items, int checkedItem, DialogInterface.OnClickListener listener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		if (titleResource > 0)
			builder.setTitle(titleResource);

		// A checkedItem of -1 starts with nothing checked. The dialog has no buttons, and the
		// listener receives the index of each selection.
		builder.setSingleChoiceItems(items, checkedItem, listener);

		builder.setCancelable(true);

		return builder.create();
	}

	/**
	 * Gets a date dialog.
	 *
	 * @param titleResource
	 *            resource for title of dialog.
	 * @param message
	 *            message to be displayed.
	 * @param dateTime
	 *            default date and time to be set in the time picker.
	 * @param dateListener
	 *            any action taken on date picker setting.
	 * @param clearListener
	 *          any action taken on clicking clear button.
	 * @return a simple instantiated dialog prepared to be used.
	 */
	public Dialog getDateDialog(int titleResource, String message, Calendar dateTime, DatePickerDialog.OnDateSetListener dateListener, DialogInterface.OnCancelListener clearListener) {

		// A null dateTime opens the picker on the day returned by getDefaultCalendar().
		IBSDatePickerDialog dialog = new IBSDatePickerDialog(
				mContext,
				dateListener,
				dateTime == null ? getDefaultCalendar() : dateTime);

		if (titleResource > 0)
			dialog.setPermanentTitle(mContext.getText(titleResource));

		if (message != null)
			dialog.setMessage(message);

		// The dialog is its own OK listener, so its onClick override is what passes this button on
		// to dateListener.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(R.string.general_ok), dialog);

		// The clear button exists only when a clearListener is given. It reports through onCancel
		// instead of setting a date.
		if (clearListener != null)
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.general_clear), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (clearListener != null)
						clearListener.onCancel(dialog);
				}
			});

		// Without a clearListener the picker cannot be cancelled and is left only through OK. With
		// one, a back press dismisses it without calling clearListener, which is attached to the
		// clear button only.
		dialog.setCancelable(clearListener != null);

		return dialog;
	}

	/**
	 * Gets a time dialog.
	 *
	 * @param titleResource
	 *            resource for title of dialog.
	 * @param message
	 *            message to be displayed.
	 * @param dateTime
	 *            default date and time to be set in the time picker.
	 * @param timeListener
	 *            any action taken on time picker setting.
	 * @param clearListener
	 *          any action taken on clicking clear button.
	 * @return a simple instantiated dialog prepared to be used.
	 */
	public Dialog getTimeDialog(int titleResource, String message, Calendar dateTime, TimePickerDialog.OnTimeSetListener timeListener, DialogInterface.OnCancelListener clearListener) {

		// A null dateTime opens the picker at 7:00, the time from getDefaultCalendar().
		IBSTimePickerDialog dialog = new IBSTimePickerDialog(
				mContext,
				timeListener,
				dateTime == null ? getDefaultCalendar() : dateTime);

		if (titleResource > 0)
			dialog.setPermanentTitle(mContext.getText(titleResource));

		if (message != null)
			dialog.setMessage(message);

		// As in getDateDialog, OK is routed through the dialog's own onClick, which passes it on
		// to timeListener.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(R.string.general_ok), dialog);

		if (clearListener != null)
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.general_clear), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (clearListener != null)
						clearListener.onCancel(dialog);
				}
			});

		// Same cancel rules as getDateDialog: cancellable only when a clear button exists.
		dialog.setCancelable(clearListener != null);

		return dialog;
	}

	/**
	 * Custom date picker dialog with a permanent custom title.
	 */
	private class IBSDatePickerDialog extends DatePickerDialog {

		/**
		 * Title kept across date changes.
		 */
		private CharSequence mTitle;

		/**
		 * Calendar.MONTH is 0-based, as DatePickerDialog expects, and DATE is the day of the
		 * month.
		 */
		public IBSDatePickerDialog(Context context, OnDateSetListener callBack, Calendar calendar) {
			super(context, callBack, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
		}

		public IBSDatePickerDialog(Context context, int theme, OnDateSetListener callBack, Calendar calendar) {
			super(context, theme, callBack, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
		}

		/**
		 * Stored so that onDateChanged can set it again after every date change. If this is never
		 * called, mTitle stays null and each change clears the title.
		 */
		public void setPermanentTitle(CharSequence title) {
			mTitle = title;
			setTitle(mTitle);
		}

		@Override
		protected void onStart() {
			super.onStart();
		}

		@Override
		protected void onStop() {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button reaches the superclass, which reports the picked date to
			// the listener. Any other button does nothing here.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				super.onClick(dialog, which);
			}
		}

		@Override
		public void onDateChanged(DatePicker view, int year, int month, int day) {
			// The title is set after super so that the custom title is the one left shown.
			super.onDateChanged(view, year, month, day);
			setTitle(mTitle);
		}

	}

	/**
	 * Custom time picker dialog with a permanent custom title.
	 */
	private class IBSTimePickerDialog extends TimePickerDialog {

		/**
		 * Title kept across time changes.
		 */
		private CharSequence mTitle;

		public IBSTimePickerDialog(Context context, OnTimeSetListener callBack, Calendar calendar) {
			// Always in 24-hour mode. Only hour and minute are taken from the calendar.
			super(context, callBack, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
		}

		public IBSTimePickerDialog(Context context, int theme, OnTimeSetListener callBack, Calendar calendar) {
			super(context, theme, callBack, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
		}

		/**
		 * If this is never called, mTitle stays null and each time change clears the title.
		 */
		public void setPermanentTitle(CharSequence title) {
			mTitle = title;
			setTitle(mTitle);
		}


		@Override
		protected void onStart() {
			super.onStart();
		}

		@Override
		protected void onStop() {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button reaches the superclass, which reports the picked time to
			// the listener.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				super.onClick(dialog, which);
			}
		}

		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			super.onTimeChanged(view, hourOfDay, minute);
			setTitle(mTitle);
		}
	}

	/**
	 * Each call returns a new instance holding the given context.
	 */
	public static DialogUtils with(Context context) {
		return new DialogUtils(context);
	}
}
