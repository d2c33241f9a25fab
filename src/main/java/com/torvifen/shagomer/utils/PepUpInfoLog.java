/*
 * Collects tagged debug lines in memory and, on Send, hands them to an email chooser started from
 * the application object. Collecting and sending both do nothing unless the debug flag is set.
 * Callers use ToLog any number of times, then Send, which sends the buffer and clears it.
 */
package com.torvifen.shagomer.utils;

import android.content.Context;
import android.content.Intent;

import java.io.File;

public class PepUpInfoLog {
	private String text = "";
	File logFile;
	private Boolean DEBUG_MODE = false;

	public static String GetStorageDirectory(Context context) {
		// perhaps, save in another place, not in memory!?
		return context.getFilesDir().getAbsolutePath();
	}

	public void Send() {
		if (!DEBUG_MODE)
			return;
		if (text != null && text != "")
			SendInfoText(text);
		text = "";
	}

	public void ToLog(int id, String tag, String value) {
		if (!DEBUG_MODE)
			return;
		// Each entry is preceded by a blank line, so tag "T" with value "5" adds "\n\nT:5" to the
		// buffer.
		text += "\n\n" + tag + ":" + value;
	}

	private void SendInfoText(String info_text) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		String sendError = "Info log for Sending Error";
		String mess = "The debug log of sending error: \n\n" + info_text
				+ "\n\n";
		sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { "support@app.example" });
		sendIntent.putExtra(Intent.EXTRA_TEXT, mess);
		sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, sendError);
		sendIntent.setType("message/rfc822");
		ShagomerApplication.getApplication().startActivity(
				Intent.createChooser(sendIntent, "Title:"));
	}

	/**
	 * Formats the number as decimal text and passes it to the string overload.
	 */
	public void ToLog(int id, String tag, long time) {
		if (!DEBUG_MODE)
			return;
		ToLog(id, tag, Long.toString(time));
	}
}
