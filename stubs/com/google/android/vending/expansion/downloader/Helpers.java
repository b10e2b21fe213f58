package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/** Replacement for the helper of Google's APK expansion downloader library that places expansion files. */
public class Helpers {
	/** Where an expansion file lives: <external storage>/Android/obb/<package name>/<file name>. */
	public static String generateSaveFileName(Context c, String fileName) {
		return Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "obb"
				+ File.separator + c.getPackageName() + File.separator + fileName;
	}
}
