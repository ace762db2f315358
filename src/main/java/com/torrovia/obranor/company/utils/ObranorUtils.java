package com.torrovia.obranor.company.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.torrovia.core.utils.EasyFile;
import com.torrovia.core.utils.UtilsHelper;
import com.torrovia.core.utils.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File helpers for the web package, the ad picture and their version files.
 */
public class ObranorUtils {

	public static final String OUT_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/obranor";
	public static final String AD_IMAGE_PATH = OUT_FILE_PATH + "/advert/ad_image.png";

	public static boolean fileIsExists(File file) {
		return file.exists();
	}

	public static Drawable getImageDrawable(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			return Drawable.createFromStream(in, path);
		} finally {
			in.close();
		}
	}

	public static boolean haveVersionFile(Context context) {
		return new File(ObranorUrls.getAppFilePath(context), "webapp_version.txt").exists();
	}

	/**
	 * The unpacked web package's version, "0" while none is stored.
	 */
	public static String readTxt() {
		return readTxt(ObranorUrls.OBRANOR_APP_FILE_PATH + "/webapp_version.txt");
	}

	public static String readTxt(String path) {
		try {
			return EasyFile.readFileAsText(new FileInputStream(path)).trim();
		} catch (IOException e) {
			return "0";
		}
	}

	/**
	 * Replaces folder + fileName with text; fileName starts with "/".
	 */
	public static void writeTxtToFile(String text, String folder, String fileName) {
		new File(folder).mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(folder + fileName);
			out.write(text.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unpacks the web package asset into the app folder.
	 */
	public static void openMsfile(String asset, Context context) {
		try {
			ZipUtils.unZip(context.getAssets().open(asset), ObranorUrls.OBRANOR_APP_FILE_PATH);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void deleteFile(File file) {
		if (file.exists()) {
			file.delete();
		}
	}

	public static boolean isDebuggable(Context context) {
		return UtilsHelper.isApkDebuggable(context, context.getPackageName());
	}
}
