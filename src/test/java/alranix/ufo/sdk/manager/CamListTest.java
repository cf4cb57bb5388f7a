/*
 * Runs CamManager over a fresh CameraDatabase under Robolectric. The first test seeds a row before
 * initManager, then adds, edits and deletes cameras through the manager, checks that the database
 * follows each change, and lists files placed under one uid's picture and video folders. The
 * second test holds the first camera's monitor so the connect loop blocks inside CAM.connect, adds
 * a camera from another thread meanwhile, and checks that the second camera still gets its connect
 * attempt. deInitManager empties the shared manager before and after each test, and clear deletes
 * the uid folder.
 */
package alranix.ufo.sdk.manager;

import android.content.Context;

import alranix.ufo.sdk.CAM;
import alranix.ufo.sdk.db.CameraDatabase;
import alranix.ufo.sdk.db.DBOpenHelper;
import alranix.ufo.sdk.utils.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;

import static com.privolor.plugplay.DvLiveViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** CamManager's camera list over the encrypted database, and its file lists. */
@RunWith(RobolectricTestRunner.class)
public class CamListTest {

    /**
     * Folder of the UFO-2 camera, which the file-list checks fill and clear deletes.
     */
    private final File mDir = new File(FileUtil.getCamUidPath("UFO-2"));

    @Before
    public void freshDatabase() {
        // the singletons would keep the database of an earlier test's application
        ReflectionHelpers.setStaticField(CameraDatabase.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DBOpenHelper.class, "sInstance", null);
        // The manager is a process-wide singleton, so its camera list is emptied before each test
        // as well as after it.
        CamManager.shareInstance().deInitManager();
    }

    @After
    public void clear() {
        CamManager.shareInstance().deInitManager();
        FileUtil.deleteFile(mDir);
    }

    @Test
    public void listStartsFromDatabaseAndKeepsItInStep() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        CameraDatabase db = CameraDatabase.shareInstance(ctx);
        db.insert(new CAM("HBWY-1", "admin", "pw", "Door", "127.0.0.1", 6320));
        CamManager m = CamManager.shareInstance();
        // initManager loads the list from the database, so the row inserted before it is already
        // found by uid.
        m.initManager(ctx);
        assertEquals("Door", m.camFromUID("HBWY-1").getAlias());

        CAM yard = new CAM("UFO-2", "admin", "pw2", "Yard", "127.0.0.1", 6320);
        assertTrue(m.camAdd(yard, ctx));
        yard.setAlias("Garden");
        assertTrue(m.camEdit(yard, ctx));
        assertEquals("Garden", db.read("UFO-2").getAlias());
        // camAtIndex returns the very object passed to camAdd, at index 1 behind the seeded camera
        // at 0.
        assertSame(yard, m.camAtIndex(1));

        assertTrue(m.camDeleteAtIndex(0, ctx));
        assertFalse(m.camExist("HBWY-1"));
        assertNull(db.read("HBWY-1"));
        // Index 5 is past the one remaining camera, so the delete returns false.
        assertFalse(m.camDeleteAtIndex(5, ctx));

        File pic = new File(mDir, FileUtil.PIC_DIR + "/a.jpg");
        File avi = new File(mDir, FileUtil.VIDEO_DIR + "/b.avi");
        pic.getParentFile().mkdirs();
        avi.getParentFile().mkdirs();
        assertTrue(pic.createNewFile() && avi.createNewFile()
                && new File(avi.getParentFile(), "c.txt").createNewFile());
        // With UFO-2 now the only camera, index 0 lists a.jpg from its picture folder, and the
        // video list asked for with -1 holds b.avi but not c.txt. The alarm picture list is empty.
        assertEquals(Collections.singletonList(pic), m.getPictureFiles(0));
        assertEquals(Collections.singletonList(avi), m.getRecordFiles(-1));
        assertTrue(m.getAlarmPicFiles(-1).isEmpty());
    }

    @Test
    public void cameraAddedWhileConnectingLeavesTheRestConnecting() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        CamManager m = CamManager.shareInstance();
        CAM first = new CAM("UFO-3", "admin", "pw", "A", "127.0.0.1", 6320);
        CAM second = new CAM("UFO-4", "admin", "pw", "B", "127.0.0.1", 6320);
        m.camAdd(first, ctx);
        m.camAdd(second, ctx);
        Thread add = new Thread(() -> m.camAdd(new CAM("UFO-5", "admin", "pw", "C", "127.0.0.1", 6320), ctx));
        synchronized (first) { // the connect loop waits at the first camera
            m.camsConnect(ctx);
            // Waits until some thread's top frame is inside CAM.connect, so the loop is truly
            // parked on the first camera before camAdd starts on its own thread.
            waitFor(() -> Thread.getAllStackTraces().values().stream()
                    .anyMatch(s -> s.length > 0 && s[0].toString().contains("CAM.connect(")));
            add.start();
            // camAdd may finish or stay blocked while the monitor is held. Either state lets the
            // block end, which releases the connect loop.
            waitFor(() -> add.getState() == Thread.State.TERMINATED || add.getState() == Thread.State.BLOCKED);
        }
        add.join();
        // Passes only if growing the list did not stop the loop before it reached the second
        // camera.
        waitFor(() -> second.getConnectState() == 1); // tried, not in the LAN
    }
}
