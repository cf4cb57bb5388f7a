/*
 * Builds media paths on external storage and reads, writes and deletes files there. Every camid
 * parameter is accepted but getCamUidPath ignores it, so all cameras share ROOT_DIR + APP_DIR,
 * with subfolders from PIC_DIR, VIDEO_DIR, ALARM_PIC_DIR and VIDEO_HEAD_DIR. File names come from
 * the current time. The directory fields are public and not final, so reassigning one changes
 * every path built afterwards.
 */
package alranix.ufo.sdk.utils;

import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public final class FileUtil {

    /**
     * Resolved once at class initialization and kept until reassigned.
     */
    public static String ROOT_DIR = android.os.Environment
            .getExternalStorageDirectory().getAbsolutePath();
    public static String APP_DIR = "/DCIM/PlugPlay/";
    public static String PIC_DIR = "/image";
    public static String VIDEO_DIR = "/video";

    public static String ALARM_PIC_DIR = "/alarm image" ;
    public static String VIDEO_HEAD_DIR = "/thumbnails" ;

    public static String createMediaFileName(String camid, String stype, String postfix) {
        File f = new File(FileUtil.getCamUidPath(camid)+stype);
        f.mkdirs();
        // Names have one-second resolution (yyyyMMddHHmmss plus postfix), so two calls in the same
        // second give the same path, and saveData would overwrite that file.
        return f.getAbsolutePath() + File.separator + FileUtil.curTimeToFileName(postfix);
    }

    public static String createMediaFileName(String camid, String stype) {
        File f = new File(FileUtil.getCamUidPath(camid)+stype);
        f.mkdirs();
        return f.getAbsolutePath();
    }

    public static boolean deleteFile(String path) {
        if (!TextUtils.isEmpty(path)) {
            return deleteFile(new File(path));
        }
        return false;
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory; the result
     * reflects only the deletion of path itself.
     */
    public static boolean deleteFile(File path) {
        if (path.isDirectory()) {
            File[] files = path.listFiles();
            if (files != null) {
                for (File f : files) {
                    deleteFile(f);
                }
            }
        }
        return path.delete();
    }

    public static List<File> getPictureFiles(String camuid) {
        return getDirFiles(new File(getCamUidPath(camuid) + PIC_DIR));
    }

    public static List<File> getAlarmPicFiles(String camuid) {
        return getDirFiles(new File(getCamUidPath(camuid) + ALARM_PIC_DIR));
    }

    public static List<File> getVideoFiles(String camuid) {
        List<File> videoFiles = getDirFiles(new File(getCamUidPath(camuid) + VIDEO_DIR));
        if (videoFiles != null) {
            List<File> tmp = new ArrayList<File>();
            for (File file : videoFiles) {
                // The check uses contains, not endsWith, so any path with ".avi" anywhere, such as
                // a.avi.tmp, is kept.
                if (file.getPath().contains(".avi")) {
                    tmp.add(file);
                }
            }
            return tmp;
        }
        return null;
    }

    /**
     * Returns null for a missing or empty directory; otherwise it returns a fixed-size list in
     * whatever order listFiles gives.
     */
    private static List<File> getDirFiles(File dir) {
        if (dir != null && dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                return Arrays.asList(files);
            }
        }
        return null;
    }

    public static String getCamUidPath(String camid) {
        return ROOT_DIR + APP_DIR;
    }

    public static String curTimeToFileName(String postfix) {
        return FileUtil.longToFormatString(System.currentTimeMillis(), "yyyyMMddHHmmss") + postfix;
    }

    public static String longToFormatString(long timesamp, String format) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timesamp);
        // Uses the default locale and time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        return dateFormat.format(cal.getTime());
    }

    public static void saveData(String filePath, byte[] data) {
        saveData(filePath, data, data.length);
    }

    public static void saveData(String filePath, byte[] data, int length) {
        // Does nothing for a null or empty path or for null data.
        if (!TextUtils.isEmpty(filePath) && data != null) {
            try {
                File file = new File(filePath);
                file.getParentFile().mkdirs();
                // The file is opened with append false, so an existing file is replaced; only the
                // first length bytes are written.
                try (FileOutputStream resultFile = new FileOutputStream(file, false)) {
                    resultFile.write(data, 0, length);
                    resultFile.flush();
                }
            } catch (FileNotFoundException e) {
                // Failures are printed and swallowed, so callers get no signal that the write
                // failed.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void saveBitmap(String filePath, Bitmap bitmap) {
        if (!TextUtils.isEmpty(filePath) && bitmap != null) {
            try {
                File file = new File(filePath);
                file.getParentFile().mkdirs();
                try (FileOutputStream resultFile = new FileOutputStream(file)) {
                    // Writes JPEG at quality 100; the return value of compress is not checked.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, resultFile);
                    resultFile.flush();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
}
