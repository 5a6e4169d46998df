/*
 * Reads and writes whole files: writeFile replaces a file's contents, readFile decodes a file as
 * UTF-8, and readText wraps readFile to log and return null on failure. readAll drains a stream
 * into memory for readFile.
 */
package com.lanviza.util;

import android.util.Log;

import com.lanviza.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Whole-file reads and writes; text is UTF-8.
 */
public class FileUtils {

    public static void writeFile(String path, byte[] data) throws IOException {
        // Opening without append mode truncates an existing file.
        FileOutputStream out = new FileOutputStream(path);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    public static String readFile(String path) throws IOException {
        FileInputStream in = new FileInputStream(path);
        try {
            return new String(readAll(in), "UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Returns null when the file cannot be read.
     */
    public static String readText(File file) {
        try {
            return readFile(file.getPath());
        } catch (IOException e) {
            Log.e(Config.TAG, "Could not read " + StringTable.firstLine(file.getPath()), e);
            // A missing file also lands here, as FileNotFoundException is an IOException.
            return null;
        }
    }

    /**
     * The stream is not closed here; the caller closes it, as readFile does.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
