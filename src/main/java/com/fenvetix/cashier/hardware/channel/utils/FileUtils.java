/*
 * Copies an asset folder tree to the file system: it recurses into each entry that lists children
 * and streams every other entry into a file.
 */
package com.fenvetix.cashier.hardware.channel.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** File helpers of the hardware channel. */
public class FileUtils {
    /** Copies the asset folder srcDir, with its sub-folders, to the folder dstDir. */
    public static void copyAssetFolder(Context context, String srcDir, String dstDir) throws IOException {
        // A null listing stops the copy before any folder is created.
        String[] names = context.getAssets().list(srcDir);
        if (names == null) {
            return;
        }
        new File(dstDir).mkdirs();
        for (String name : names) {
            String src = srcDir + "/" + name;
            String[] children = context.getAssets().list(src);
            // An entry is treated as a folder only when it lists at least one child.
            if (children != null && children.length > 0) {
                copyAssetFolder(context, src, dstDir + "/" + name);
                continue;
            }
            // Both streams are closed even when a copy fails, and an existing target file is
            // overwritten.
            try (InputStream in = context.getAssets().open(src); OutputStream out = new FileOutputStream(new File(dstDir, name))) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        }
    }
}
