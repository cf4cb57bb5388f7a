/*
 * Checks CameraDatabase against a real SQLite store under Robolectric, starting each test from
 * fresh singletons. It inserts a CAM and reads it back by uid, then queries the raw table: the id
 * column holds something other than the plain uid, and the pwd column matches only after
 * CryptTools.decrypt. Inserting the same uid twice replaces the row. Update, delete and read
 * report false or null for a uid that is absent, while an empty or null uid throws.
 */
package alranix.ufo.sdk.db;

import android.content.Context;
import android.database.Cursor;

import alranix.ufo.sdk.CAM;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** CameraDatabase: rows encrypted by CryptTools, found again by uid. */
@RunWith(RobolectricTestRunner.class)
public class CameraStoreTest {

    private Context mContext;
    private CameraDatabase mDb;

    @Before
    public void freshDatabase() {
        // Clearing both singletons makes shareInstance build a new helper on this test's
        // application; otherwise the database opened for an earlier test's application would be
        // reused.
        ReflectionHelpers.setStaticField(CameraDatabase.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DBOpenHelper.class, "sInstance", null);
        mContext = RuntimeEnvironment.getApplication();
        mDb = CameraDatabase.shareInstance(mContext);
    }

    @Test
    public void insertReplacesReadUpdateOneColumnDelete() {
        CAM cam = new CAM("HBWY-1", "admin", "secret", "Door", "127.0.0.1", 6320);
        assertTrue(mDb.insert(cam));
        cam.setPwd("changed");
        // A second insert with the same uid replaces the row instead of adding one, so readAll
        // still holds one camera and the changed password is read back.
        assertTrue(mDb.insert(cam));
        assertEquals(1, mDb.readAll().size());
        CAM read = mDb.read("HBWY-1");
        assertEquals("changed", read.getPwd());
        assertEquals(6320, read.getPort());
        assertEquals("127.0.0.1", read.getHost());

        // Reads past CameraDatabase to see what is stored: the id is not the plain uid, and the
        // password is stored encrypted.
        Cursor c = DBOpenHelper.getInstance(mContext).getReadableDatabase()
                .rawQuery("select id, pwd from cam_tb", null);
        assertTrue(c.moveToFirst());
        assertNotEquals("HBWY-1", c.getString(0));
        assertEquals("changed", CryptTools.decrypt(c.getString(1)));
        c.close();

        assertTrue(mDb.update("HBWY-1", CameraDatabase.COL_ALIAS, "Gate"));
        read = mDb.read("HBWY-1");
        assertEquals("Gate", read.getAlias());
        assertEquals("admin", read.getUser());
        // An update of an unknown uid returns false and creates no row.
        assertFalse(mDb.update("HBWY-9", CameraDatabase.COL_ALIAS, "Gate"));

        assertTrue(mDb.delete("HBWY-1"));
        assertNull(mDb.read("HBWY-1"));
        assertTrue(mDb.readAll().isEmpty());
    }

    @Test
    public void emptyUidThrows() {
        try {
            // An empty uid on insert and a null uid on read both throw IllegalStateException, but
            // isExist on a null CAM returns false.
            mDb.insert(new CAM("", "admin", "pw", "Door", "127.0.0.1", 6320));
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            mDb.read(null);
            fail();
        } catch (IllegalStateException expected) {
        }
        assertFalse(mDb.isExist((CAM) null));
    }
}
