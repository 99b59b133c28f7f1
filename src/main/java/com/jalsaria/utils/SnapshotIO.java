/*
 * Saves a Bitmap as a JPEG under DCIM/Camera on external storage and creates the folder when it is
 * missing. saveExternal gives false on any failure rather than throwing.
 */
package com.jalsaria.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

/** Writes snapshots to the external DCIM/Camera folder, where ChannelView has them scanned as <name>.jpg. */
public class SnapshotIO {
	public boolean checkExternalStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public boolean saveExternal(Bitmap bitmap, String filename) {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return false;
		}
		// ".jpg" is always appended, so a filename of "snap1" is written as DCIM/Camera/snap1.jpg,
		// and "snap1.jpg" would become snap1.jpg.jpg.
		try (FileOutputStream out = new FileOutputStream(new File(dir, filename + ".jpg"))) {
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		} catch (Exception e) {
			return false;
		}
	}
}
