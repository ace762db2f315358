/*
 * Reads files kept in the app's internal files directory. getInstance stores the application
 * context in a static field, which the instance methods and the one-argument fullFileName rely on,
 * so getInstance must be called before them. readFileAsText reads a whole stream as UTF-8 text and
 * returns null on an I/O error.
 */
package com.torrovia.core.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 应用 files 目录下的文件
 */
public class EasyFile {

    private static EasyFile easyFile;
    private static Context staticContext;

    public static EasyFile getInstance(Context context) {
        synchronized (EasyFile.class) {
            // Each call refreshes the stored context. Keeping the application context rather than
            // the given one avoids holding an Activity, and the files directory stays the same
            // either way.
            staticContext = context.getApplicationContext();
            if (easyFile == null) {
                easyFile = new EasyFile();
            }
        }
        return easyFile;
    }

    /**
     * files 目录下 name 的绝对路径
     */
    public static String fullFileName(Context context, String name) {
        return new File(context.getFilesDir(), name).getAbsolutePath();
    }

    public static String fullFileName(String name) {
        // Relies on the context stored by getInstance.
        return fullFileName(staticContext, name);
    }

    public boolean isFileExists(String name) {
        return new File(fullFileName(name)).exists();
    }

    public String readTextFile(String name) {
        return readFileAsText(staticContext, name);
    }

    /**
     * 读出整个流的 UTF-8 文本，出错时为 null
     */
    public static String readFileAsText(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads at most 8192 bytes per call until read returns -1; for example, a 20000-byte
            // file may take 8192, 8192 and 3616.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            // The text is decoded once at the end, so multi-byte characters split across chunks
            // still decode correctly.
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String readFileAsText(Context context, String name) {
        try {
            // A missing file throws FileNotFoundException, which is an IOException, so it also
            // gives null.
            return readFileAsText(new FileInputStream(fullFileName(context, name)));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
