/*
 * Alert dialog built from a Bundle of arguments that the nested Builder fills with a title, an
 * optional message and up to three button string resource ids. onCreateDialog adds only the
 * buttons whose id is not 0, and each click is passed to the host activity, which must implement
 * LicenseDialogListener or the cast fails. Any dismissal while attached also reports
 * onNegativeClick.
 */
package com.renratia.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class LicenseDialogFragment extends DialogFragment {
	private static final String DIALOG_TITLE = "title";
	private static final String DIALOG_MESSAGE = "message";
	private static final String DIALOG_POSITIVE_BUTTON = "positive";
	private static final String DIALOG_NEGATIVE_BUTTON = "negative";
	private static final String DIALOG_NEUTRAL_BUTTON = "neutral";

	public interface LicenseDialogListener {
		public void onPositiveClick();

		public void onNegativeClick();

		public void onNeutralClick();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Each dismissal reports onNegativeClick, including one that follows a button click, so
		// the host can receive it right after a button's own callback; the null check skips it
		// once the fragment is detached.
		if (getActivity() != null) {
			((LicenseDialogListener) getActivity()).onNegativeClick();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final Bundle args = getArguments();
		// Keys never set read as 0 from getInt, which for the buttons means no button is added; a
		// missing message reads as null and is left out.
		final int title = args.getInt(DIALOG_TITLE);
		final String message = args.getString(DIALOG_MESSAGE);
		final int positive = args.getInt(DIALOG_POSITIVE_BUTTON);
		final int negative = args.getInt(DIALOG_NEGATIVE_BUTTON);
		final int neutral = args.getInt(DIALOG_NEUTRAL_BUTTON);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		if (message != null) {
			builder.setMessage(message);
		}
		if (positive != 0) {
			builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					((LicenseDialogListener) getActivity()).onPositiveClick();
				}
			});
		}
		if (negative != 0) {
			builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					((LicenseDialogListener) getActivity()).onNegativeClick();
				}
			});
		}
		if (neutral != 0) {
			builder.setNeutralButton(neutral, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					((LicenseDialogListener) getActivity()).onNeutralClick();
				}
			});
		}

		return builder.create();
	}

	public static class Builder {
		private Bundle args;

		public Builder() {
			args = new Bundle();
		}

		public Builder setTitle(int titleId) {
			args.putInt(DIALOG_TITLE, titleId);
			return this;
		}

		public Builder setMessage(String message) {
			args.putString(DIALOG_MESSAGE, message);
			return this;
		}

		public Builder setPositiveButton(int textId) {
			args.putInt(DIALOG_POSITIVE_BUTTON, textId);
			return this;
		}

		public Builder setNegativeButton(int textId) {
			args.putInt(DIALOG_NEGATIVE_BUTTON, textId);
			return this;
		}

		public Builder setNeutralButton(int textId) {
			args.putInt(DIALOG_NEUTRAL_BUTTON, textId);
			return this;
		}

		public LicenseDialogFragment create() {
			final LicenseDialogFragment fragment = new LicenseDialogFragment();
			// The settings travel as fragment arguments, which onCreateDialog reads back when the
			// dialog is built.
			fragment.setArguments(args);
			return fragment;
		}
	}

}
