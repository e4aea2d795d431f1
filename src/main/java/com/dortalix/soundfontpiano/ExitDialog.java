/*
 * Shows a yes/no dialog over the given activity; the constructor settles the text once, and each
 * show() builds a fresh dialog from it. The answer is not returned: Yes hands the prepared Message
 * to the handler it targets, so the exit itself happens wherever that handler runs.
 */
package com.dortalix.soundfontpiano;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Message;

/**
 * Asks whether to exit. Yes sends yesMessage to its handler; No only closes the dialog. An empty
 * text asks the default question.
 */
public class ExitDialog {
	private final Activity activity;
	private final String text;
	private final Message yesMessage;

	public ExitDialog(Activity activity, Resources res, String text, Message yesMessage) {
		this.activity = activity;
		// Null counts as empty here too, so callers may pass either one.
		this.text = (text == null || text.length() == 0) ? res.getString(R.string.exit_question) : text;
		this.yesMessage = yesMessage;
	}

	public void show() {
		new AlertDialog.Builder(activity)
				.setMessage(text)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Delivery goes through the Message's own target handler, on that
						// handler's thread, after the click.
						yesMessage.sendToTarget();
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}
}
