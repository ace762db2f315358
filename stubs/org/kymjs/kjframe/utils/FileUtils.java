/* Stand-in for KJFrame's FileUtils (org.kymjs.kjframe.utils): bitmapToFile writes a bitmap as PNG. */
package org.kymjs.kjframe.utils;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    public static boolean bitmapToFile(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }
}
