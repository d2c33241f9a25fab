/*
 * Keeps crash reports on disk until a later run can mail them. Init stores the app's files folder
 * and installs this object as the default uncaught-exception handler, remembering the handler it
 * replaces. On a crash, uncaughtException writes the stack trace to a new file and then hands the
 * crash to the remembered handler. IsThereAnyErrorFile and CheckErrorAndSendMail scan the same
 * folder for that extension, and the latter gathers, deletes and optionally mails the reports.
 * Init must run first, because every other method reads the folder it stores.
 */
package com.torvifen.shagomer.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Uncaught-exception handler: writes each crash to a *.stacktrace file in the app's files folder,
 * then passes it on. CheckErrorAndSendMail mails the stored reports and deletes them.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "ErrorReporter";
	private static final String EXTENSION = ".stacktrace";
	/**
	 * Null until Init finds a handler to replace; when it stays null, a crash is only written to a
	 * file.
	 */
	private Thread.UncaughtExceptionHandler mPreviousHandler;
	private File mFilesDir;

	public void Init(Context context) {
		mFilesDir = context.getFilesDir();
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// A reporter installed by an earlier Init stays, so one crash gives one file.
		if (!(current instanceof ErrorReporter)) {
			mPreviousHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		Log.v(TAG, "uncaughtException " + e);
		try {
			// Each report is named after the current time in milliseconds plus the extension, so
			// files from separate crashes sit side by side until they are collected.
			PrintWriter writer = new PrintWriter(new FileWriter(new File(mFilesDir, System.currentTimeMillis() + EXTENSION)));
			e.printStackTrace(writer);
			writer.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		if (mPreviousHandler != null)
			mPreviousHandler.uncaughtException(thread, e);
	}

	private File[] GetErrorFiles() {
		File[] files = mFilesDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(EXTENSION);
			}
		});
		// listFiles returns null when the folder cannot be listed, so callers get an empty array
		// there instead.
		return files != null ? files : new File[0];
	}

	public boolean IsThereAnyErrorFile() {
		return GetErrorFiles().length > 0;
	}

	public void CheckErrorAndSendMail(Context context, boolean send) {
		StringBuilder text = new StringBuilder();
		for (File file : GetErrorFiles()) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(file));
				String line;
				// Each report starts with its file name, so several crashes read apart in one mail
				// body.
				text.append(file.getName()).append(":\n");
				while ((line = reader.readLine()) != null)
					text.append(line).append("\n");
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Deletion runs even when reading failed, so an unreadable report is dropped, not read
			// again on the next call; with send false this loop only discards reports.
			file.delete();
		}
		// No chooser opens when no report file held any text.
		if (send && text.length() > 0) {
			Log.v(TAG, "sending error reports");
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@app.example" });
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Crash report");
			sendIntent.putExtra(Intent.EXTRA_TEXT, text.toString());
			// message/rfc822 limits the chooser to apps that handle mail.
			sendIntent.setType("message/rfc822");
			context.startActivity(Intent.createChooser(sendIntent, "Title:"));
		}
	}
}
