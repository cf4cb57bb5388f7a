/*
 * Checks FileUtil's naming and listing on Robolectric's file system. A media name is a 14-digit
 * timestamp under ROOT_DIR/uid/image, and getPictureFiles gives null for a missing or empty folder
 * and lists only direct entries. deleteFile removes a camera folder together with its contents.
 */
package com.privolor.plugplay.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The app's media file names and folder lists. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

    @Test
    public void mediaNamesAreTimestampsUnderTheCameraFolder() {
        // before is cut to whole seconds. The name may carry the second the call started in or a
        // later one, so both are accepted.
        long before = System.currentTimeMillis() / 1000 * 1000;
        String path = FileUtil.createMediaFileName("UID7", FileUtil.PIC_DIR, ".jpg");
        File dir = new File(FileUtil.ROOT_DIR + "/UID7/image");
        assertTrue(dir.isDirectory());
        assertEquals(dir.getAbsolutePath(), new File(path).getParent());
        String name = new File(path).getName();
        assertTrue(name, name.matches("\\d{14}\\.jpg"));
        String now = FileUtil.longToFormatString(System.currentTimeMillis(), "yyyyMMddHHmmss");
        String then = FileUtil.longToFormatString(before, "yyyyMMddHHmmss");
        assertTrue(name.startsWith(then) || name.startsWith(now));
        // createMediaFileName2 joins the camera folder, the subfolder and the given name as is,
        // with no timestamp.
        assertEquals(dir.getAbsolutePath() + "/a.png", FileUtil.createMediaFileName2("UID7", "/image", "a.png"));
    }

    @Test
    public void pictureListIsNullWhenMissingOrEmptyAndDeleteIsRecursive() throws IOException {
        assertNull(FileUtil.getPictureFiles("NOCAM"));
        File dir = new File(FileUtil.getCamUidPath("UID8") + FileUtil.PIC_DIR);
        assertTrue(dir.mkdirs());
        assertNull(FileUtil.getPictureFiles("UID8"));
        File pic = new File(dir, "1.jpg");
        assertTrue(pic.createNewFile());
        // saveData must create the missing sub folder before writing the 3 bytes.
        FileUtil.saveData(new File(dir, "sub/2.jpg").getPath(), new byte[]{1, 2, 3});
        List<File> files = FileUtil.getPictureFiles("UID8");
        assertEquals(2, files.size()); // not recursive: 1.jpg and the folder sub
        assertEquals(3, new File(dir, "sub/2.jpg").length());

        assertFalse(FileUtil.deleteFile(""));
        // Deleting the camera folder succeeds although it still holds 1.jpg and sub/2.jpg, and the
        // folder is gone afterwards.
        assertTrue(FileUtil.deleteFile(FileUtil.getCamUidPath("UID8")));
        assertFalse(new File(FileUtil.getCamUidPath("UID8")).exists());
    }
}
