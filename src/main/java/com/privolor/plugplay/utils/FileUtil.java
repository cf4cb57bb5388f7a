/*
 * Static file helpers for per-camera media stored under external storage. Each camera gets the
 * folder ROOT_DIR/camUid, with subfolders named by the *_DIR constants. Names can be built from
 * the current time, directory trees can be deleted recursively, and files can be listed. Bytes and
 * bitmaps can be written on the caller's thread or, for bitmaps, on a new thread that can also
 * rescale them first.
 */
package com.privolor.plugplay.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public final class FileUtil {
    public static String ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * The subfolder constants start with "/" because callers append them directly to
     * getCamUidPath.
     */
    public static String PIC_DIR = "/image";
    public static String VIDEO_DIR = "/video";
    public static String VIDEO_HEAD_DIR = "/thumbnails";
    public static String DOWNLOAD_DIR = "/download";

    /**
     * Creates the folder if needed and returns a path such as ROOT_DIR/camUid/image/ followed by a
     * 14-digit timestamp and the suffix. Names have one-second resolution, so two calls in the
     * same second return the same path.
     */
    public static String createMediaFileName(String camUid, String dir, String suffix) {
        File dirFile = new File(getCamUidPath(camUid) + dir);
        // The result of mkdirs is ignored, so the returned path may point into a folder that could
        // not be made.
        dirFile.mkdirs();
        return dirFile.getAbsolutePath() + File.separator + curTimeToFileName(suffix);
    }

    /**
     * Same as createMediaFileName, but the caller supplies the file name in place of a timestamp.
     */
    public static String createMediaFileName2(String camUid, String dir, String fileName) {
        File dirFile = new File(getCamUidPath(camUid) + dir);
        dirFile.mkdirs();
        return dirFile.getAbsolutePath() + File.separator + fileName;
    }

    /**
     * deleteFile 删除文件或文件夹
     *
     * @param filePath 文件路径
     * @return boolean true 则删除成功，false 则删除失败；
     */
    public static boolean deleteFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        return deleteFile(new File(filePath));
    }

    /**
     * deleteFile 删除文件或文件夹
     *
     * @param file 文件
     * @return boolean true 则删除成功，false 则删除失败；
     */
    public static boolean deleteFile(File file) {
        // Children are deleted first because File.delete fails on a non-empty directory. Only the
        // final delete decides the return value.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // null when the directory cannot be listed; deleting it then fails if it is not empty.
            if (files != null) {
                for (File f : files) {
                    deleteFile(f);
                }
            }
        }
        return file.delete();
    }

    /**
     * 查看摄像头的所有图片
     */
    public static List<File> getPictureFiles(String camUid) {
        File pictureDir = new File(getCamUidPath(camUid) + PIC_DIR);
        return getDirFiles(pictureDir);
    }

    /**
     * 查看当前目录的文件，不递归
     */
    private static List<File> getDirFiles(File dir) {
        // Returns null rather than an empty list when the folder is missing or empty, so callers
        // must check for null. A returned list has a fixed size.
        if (dir != null && dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                return Arrays.asList(files);
            }
        }
        return null;
    }

    public static String getCamUidPath(String camUid)
    {
        return ROOT_DIR + File.separator + camUid;
    }

    /**
     * Uses the default time zone, so "yyyyMMddHHmmss" yields local wall-clock time.
     */
    public static String curTimeToFileName(String suffix) {
        return longToFormatString(System.currentTimeMillis(), "yyyyMMddHHmmss") + suffix;
    }

    public static String longToFormatString(long t, String format) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(t);
        // A new formatter is made on each call, so nothing is shared between threads.
        DateFormat dateFormat = new SimpleDateFormat(format);
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Returns false when nothing was written: no path, no data, or an I/O error (printed).
     */
    public static boolean saveData(String filePath, byte[] data) {
        if (!TextUtils.isEmpty(filePath) && data != null) {
            try {
                File file = new File(filePath);
                // Makes missing parent folders so the stream can be opened.
                file.getParentFile().mkdirs();
                // try-with-resources closes the stream even when write throws.
                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    fileOutputStream.write(data, 0, data.length);
                    fileOutputStream.flush();
                }
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Writes on the caller's thread and reports nothing; failures are only printed. PNG is
     * lossless, so Android ignores the quality value 50.
     */
    public static void saveBitmap(String bitmapPath, Bitmap bitmap) {
        if (!TextUtils.isEmpty(bitmapPath) && bitmap != null) {
            try {
                File file = new File(bitmapPath);
                file.getParentFile().mkdirs();
                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 50, fileOutputStream);
                    fileOutputStream.flush();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns at once while a new thread writes the file as a full-quality JPEG. Unlike
     * saveBitmap, it does not create parent folders.
     */
    public static void saveBitmapInThread(String bitmapPath, Bitmap bitmap) {
        if (!TextUtils.isEmpty(bitmapPath) && bitmap != null) {
            final File bitmapFile = new File(bitmapPath);
            BitmapSaveRunnable bitmapSaveRunnable = new BitmapSaveRunnable(bitmapFile, bitmap);
            Thread thread = new Thread(bitmapSaveRunnable);
            thread.start();
        }
    }

    /**
     * Decoding happens on the caller's thread; only the rescale and write run in the background.
     * The file is rewritten in place, and nothing happens if decoding fails or the size already
     * matches.
     */
    public static void scaleImageInThread(String path, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null && (bitmap.getWidth() != width || bitmap.getHeight() != height)) {
            FileUtil.saveBitmapInThread(path, bitmap, width, height);
        }
    }

    public static void saveBitmapInThread(String bitmapPath, Bitmap bitmap, int width, int height) {
        if (!TextUtils.isEmpty(bitmapPath) && bitmap != null) {
            File bitmapFile = new File(bitmapPath);
            BitmapSaveRunnable bitmapSaveRunnable = new BitmapSaveRunnable(bitmapFile, bitmap, width, height);
            Thread thread = new Thread(bitmapSaveRunnable);
            thread.start();
        }
    }

    // Inner Class
    // =============================================================================================
    private static class BitmapSaveRunnable implements Runnable {

        private File mFile;
        private Bitmap mBitmap;
        private int mWidth;
        private int mHeight;
        boolean needScale;

        public BitmapSaveRunnable(File file, Bitmap bitmap) {
            mFile = file;
            mBitmap = bitmap;
            needScale = false;
        }

        public BitmapSaveRunnable(File file, Bitmap bitmap, int width, int height) {
            mFile = file;
            mBitmap = bitmap;
            mWidth = width;
            mHeight = height;
            // Computed once here. For example, a 640x480 bitmap with a requested size of 320x240
            // sets needScale.
            needScale = mBitmap.getWidth() != mWidth || mBitmap.getHeight() != mHeight;
        }

        @Override
        public void run() {
            try (FileOutputStream fileOutputStream = new FileOutputStream(mFile)) {
                if (needScale) {
                    // Filtering is off, so scaling samples the nearest pixels without smoothing.
                    mBitmap = Bitmap.createScaledBitmap(mBitmap, mWidth, mHeight, false);
                }
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
