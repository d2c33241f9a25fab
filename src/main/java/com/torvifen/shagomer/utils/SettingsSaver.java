/*
 * Stores a single string in a private file in app storage and reads it back. SaveToFile overwrites
 * the file with the string's bytes in the default charset. GetFromFile joins the file's lines
 * without separators and returns an empty string if the file is missing or unreadable. IO errors
 * are swallowed in both methods.
 */
package com.torvifen.shagomer.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class SettingsSaver {
	private final String mFileName = "PepupSettings.log";
	private Context mContext;
	private String mFilePath;

	public SettingsSaver(Context context) {
		mContext = context;
		// This points at the same file that openFileOutput writes, because both resolve under
		// getFilesDir.
		mFilePath = mContext.getFilesDir().getAbsolutePath() + "/" + mFileName;
	}

	public void SaveToFile(String activity) {
		try (FileOutputStream os = mContext.openFileOutput(mFileName, Context.MODE_PRIVATE)) {
			os.write(activity.getBytes());
		} catch (IOException e) {

		}
	}

	public String GetFromFile() {
		String result = "";

		try {
			BufferedReader br = new BufferedReader(new FileReader(mFilePath));

			if (br != null) {
				try {
					String s;
					while ((s = br.readLine()) != null) {
						// Line breaks are dropped, so a saved "a\nb" reads back as "ab".
						result += s;
					}
				} finally {
					br.close();
				}
			}

		} catch (IOException e) {

		}

		return result;
	}
}
