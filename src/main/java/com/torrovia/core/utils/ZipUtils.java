package com.torrovia.core.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    /**
     * 把 zip 流解压到 folder，返回解出的文件
     */
    public static Collection<File> unZip(InputStream in, String folder) throws IOException {
        List<File> files = new ArrayList<>();
        ZipInputStream zin = new ZipInputStream(in);
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File file = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                try {
                    int len;
                    while ((len = zin.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    out.close();
                }
                files.add(file);
            }
        } finally {
            zin.close();
        }
        return files;
    }

    /**
     * 把 zip 文件解压到 folder，返回解出的文件（出错时为空）
     */
    public static Collection<File> unZip(File zipFile, String folder) {
        try {
            return unZip(new FileInputStream(zipFile), folder);
        } catch (IOException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }
}
