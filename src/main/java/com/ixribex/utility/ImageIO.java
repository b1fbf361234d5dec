/*
 * Stores and reads the app's images in a folder under the public DCIM directory. getFile joins the
 * DCIM path, the root and the name, and every method reaches the disk through it.
 * retrieveImageList lists the folder and makes it if needed, and copyDefaultImages fills an empty
 * folder from the assets. saveFile writes a JPEG and registers it with the media scanner.
 * getBitmap reads an image back and normalizeBitmap fits it to a given size.
 */
package com.ixribex.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Saved images live at DCIM + root + name, with root such as "/JapanImageGallery/".
 */
public class ImageIO {
	private static final String TAG = "ImageIO";
	/** Folder in the app's assets that holds the default wallpapers. */
	private static final String ASSET_FOLDER = "wallpaper";

	private static File getFile(String root, String name) {
		// Plain string joining: root must start and end with '/' (e.g. "/JapanImageGallery/"), or
		// the name runs into the folder name.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + root + name);
	}

	/**
	 * Names of the files in the folder, made when missing; null when storage is not mounted or the
	 * folder can't be made.
	 */
	public static List<String> retrieveImageList(String root) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return null;
		File folder = getFile(root, "");
		// An existing directory is used as it is; otherwise mkdirs must succeed.
		if (!folder.isDirectory() && !folder.mkdirs())
			return null;
		List<String> list = new ArrayList<String>();
		File[] files = folder.listFiles();
		// listFiles gives null on an I/O error; that case yields an empty list, not null.
		if (files != null) {
			for (File file : files) {
				if (file.isFile())
					list.add(file.getName());
			}
		}
		// Sorted by name, so the order does not depend on the file system.
		Collections.sort(list);
		return list;
	}

	public static boolean isFileExist(String root, String name) {
		return getFile(root, name).exists();
	}

	public static boolean saveFile(String root, Bitmap bitmap, String name, Context context) {
		File file = getFile(root, name);
		// The result of mkdirs is ignored; a folder that could not be made shows up as the
		// IOException from FileOutputStream.
		file.getParentFile().mkdirs();
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				// Always JPEG at quality 90, whatever extension the name has; compress's own
				// boolean result is not checked.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				// Closed in finally, so the stream is released even when compress throws.
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "save failed: " + file);
			return false;
		}
		// Runs only after a successful write, so the new file becomes visible to gallery apps; no
		// completion callback is awaited.
		MediaScannerConnection.scanFile(context, new String[] { file.getPath() }, null, null);
		return true;
	}

	public static Bitmap getBitmap(String root, String name) {
		File file = getFile(root, name);
		// A missing path, or a directory, gives null without decoding.
		return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	/**
	 * Scales the bitmap to cover height x width and crops the centre.
	 */
	public static Bitmap normalizeBitmap(Bitmap bitmap, int height, int width) {
		if (bitmap == null)
			return null;
		// The larger ratio makes both sides at least the target. E.g. 1000x500 to width 400,
		// height 400: scale = max(0.4, 0.8) = 0.8, giving 800x400.
		float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		// Math.max keeps rounding from leaving a side one pixel short, which would make the crop
		// below run past the bitmap.
		int scaledWidth = Math.max(width, Math.round(bitmap.getWidth() * scale));
		int scaledHeight = Math.max(height, Math.round(bitmap.getHeight() * scale));
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
		// The excess is split evenly: 800x400 cut to 400x400 starts the crop at x 200, y 0.
		return Bitmap.createBitmap(scaled, (scaledWidth - width) / 2, (scaledHeight - height) / 2, width, height);
	}

	/**
	 * Copies the default wallpapers from the assets when the folder holds none; true when the
	 * folder then holds images.
	 */
	public static boolean copyDefaultImages(String root, Context context) {
		List<String> list = retrieveImageList(root);
		if (list == null)
			return false;
		// A folder that already holds files is left untouched and counts as success.
		if (!list.isEmpty())
			return true;
		try {
			String[] names = context.getAssets().list(ASSET_FOLDER);
			for (String name : names) {
				InputStream in = context.getAssets().open(ASSET_FOLDER + "/" + name);
				OutputStream out = new FileOutputStream(getFile(root, name));
				try {
					byte[] buffer = new byte[8192];
					int n;
					// read returns -1 at the end of the asset; the buffer is never empty, so 0
					// does not occur.
					while ((n = in.read(buffer)) > 0)
						out.write(buffer, 0, n);
				} finally {
					in.close();
					out.close();
				}
			}
			// An asset folder with no files leaves the folder empty and reports false.
			return names.length > 0;
		} catch (IOException e) {
			Log.e(TAG, "copy failed");
			return false;
		}
	}
}
