package alranix.ufo.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.test.InstrumentationTestCase;
import android.text.TextUtils;
import android.util.Log;

import alranix.ufo.sdk.CAM;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stores CAM records in cam_tb. Every column, the id included, holds the CryptTools.encrypt form
 * of its value, so a lookup by uid finds a row only if encrypt returns the same text for the same
 * input on every call.
 */
public class CameraDatabase extends InstrumentationTestCase {

    public static final String TABLE_NAME = "cam_tb";
    public static final String COL_ID = "id";
    public static final String COL_HOST = "host";
    public static final String COL_PORT = "port";
    public static final String COL_ALIAS = "alias";
    public static final String COL_USER = "user";
    public static final String COL_PWD = "pwd";

    private static CameraDatabase sInstance;
    private DBOpenHelper mDbOpenHelper;
    private ReentrantLock mLock;

    /**
     * Returns one shared instance. The context is passed only to DBOpenHelper, which keeps the
     * application context.
     */
    public static CameraDatabase shareInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CameraDatabase(context);
        }
        return sInstance;
    }

    private CameraDatabase(Context context) {
        if (mDbOpenHelper == null) {
            mDbOpenHelper = DBOpenHelper.getInstance(context);
            // All access here takes the helper's single fair lock, so reads and writes run one at
            // a time, in the order threads asked for the lock.
            mLock = mDbOpenHelper.getLock();
        }
    }

    /**
     * A null camera gives false. A camera with a null or empty uid makes the String overload
     * throw.
     */
    public boolean isExist(CAM camera) {
        String mid = null;
        if (camera == null)
            return false;
        mid = camera.getUid();

        return isExist(mid);
    }

    /**
     * Throws on a null or empty id. Any failure during the query is printed and reported as false.
     */
    public boolean isExist(String mid) {
        if (TextUtils.isEmpty(mid)) {
            throw new IllegalStateException("id must not be null and size must > zero");
        }

        String cols[] = new String[]{COL_ID};
        String where = COL_ID + "=?";
        SQLiteDatabase db = null;
        Cursor mCursor = null;
        try {
            mLock.lock();
            db = mDbOpenHelper.getReadableDatabase();
            // The key is encrypted because COL_ID holds the encrypted uid, not the plain one.
            String args[] = new String[]{CryptTools.encrypt(mid)};
            mCursor = db.query(TABLE_NAME /* Table name */, cols /* columns */, where  /* where statement, in this statement,
             you can define the why clause which value will be rewrite by args[].
             For example if you wanna update the column which name
             XXX and the value is YYY, you can define the where
             like XXX=? OK*/, args /* where clause used args, this value will be rewrite to the where
             clause which value is ? */, null /* no group by need, so I make null */,
                    null /* no need having clause, so null */,
                    null); // no sort.

            if (mCursor.moveToFirst()) {
                // has the resource.
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
            if (db != null) {
                db.close();
            }
            mLock.unlock();
        }
        return false;
    }

    /**
     * Adds the camera, or replaces the stored row when one with the same uid exists. Returns true
     * only if a row was written. The IllegalStateException that isExist throws for an empty uid is
     * not caught here.
     */
    public boolean insert(CAM camera) {
        boolean ret = false;
        if (camera == null) {
            return false;
        }

        // check is exist?
        String mid = null;
        mid = camera.getUid();
        if (isExist(mid)) {
            return update(camera);
        } else {
            SQLiteDatabase db = null;
            try {
                mLock.lock();
                db = mDbOpenHelper.getWritableDatabase();
                long id = db.insert(TABLE_NAME, null, createValues(camera));
                // db.insert returns -1 on failure, including a clash on the primary key id.
                ret = id == -1 ? false : true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.close();
                }
                mLock.unlock();
            }
        }
        return ret;
    }

    public boolean delete(String id) {
        int deleted = -1;
        SQLiteDatabase db = null;
        try {
            mLock.lock();
            db = mDbOpenHelper.getWritableDatabase();
            String where = COL_ID + "=?";
            String whereArgs[] = new String[]{CryptTools.encrypt(id)};
            // db.delete returns the number of rows removed, so no match gives 0 and still true.
            // False only follows an exception.
            deleted = db.delete(TABLE_NAME, where, whereArgs);
            return deleted == -1 ? false : true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
            mLock.unlock();
        }

        return false;

    }

    /**
     * Returns the camera with this uid, or null if none matches or reading fails. Throws on a null
     * or empty uid.
     */
    public CAM read(String mid) {
        if (TextUtils.isEmpty(mid)) {
            throw new IllegalStateException("id must not be null and size must > zero");
        }
        SQLiteDatabase db = null;
        Cursor mCursor = null;
        CAM camera = null;
        try {
            mLock.lock();
            db = mDbOpenHelper.getReadableDatabase();
            String whereClause = COL_ID + "=?";
            String whereArgs[] = new String[]{CryptTools.encrypt(mid)};
            mCursor = db.query(TABLE_NAME /* Table name */, null /* columns */,
                    whereClause /* where statement, in this statement,
             you can define the why clause which value will be rewrite by whereArgs[].
             For example if you wanna update the column which name
             XXX and the value is YYY, you can define the where
             like XXX=? OK*/, whereArgs /* where clause used whereArgs, this value will be rewrite to the where
             clause which value is ? */, null /* no group by need, so I make null */,
                    null /* no need having clause, so null */,
                    null); // no sort.
            // COL_ID is the primary key, so at most one row matches and the first is returned.
            while (mCursor.moveToNext()) {
                camera = createCamearaDBModel(mCursor);
                return camera;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
            if (db != null) {
                db.close();
            }
            mLock.unlock();
        }
        return camera;
    }

    /**
     * Returns every stored camera. An empty table gives an empty list. If a row fails to convert,
     * the cameras read before it are still returned.
     */
    public ArrayList<CAM> readAll() {
        ArrayList<CAM> cameras = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor mCursor = null;
        try {
            mLock.lock();
            db = mDbOpenHelper.getReadableDatabase();
            mCursor = db.query(TABLE_NAME /* Table name */, null /* columns */,
                    null /* where statement, in this statement,
             you can define the why clause which value will be rewrite by whereArgs[].
             For example if you wanna update the column which name
             XXX and the value is YYY, you can define the where
             like XXX=? OK*/, null /* where clause used whereArgs, this value will be rewrite to the where
             clause which value is ? */, null /* no group by need, so I make null */,
                    null /* no need having clause, so null */,
                    null); // no sort.
            mCursor.moveToFirst();
            while (!mCursor.isAfterLast()) {
                CAM camera = createCamearaDBModel(mCursor);
                cameras.add(camera);
                mCursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
            if (db != null) {
                db.close();
            }
            mLock.unlock();
        }
        return cameras;
    }

    /**
     * Sets one column of the row with this uid to the encrypted value. col is used as the column
     * name, so it must be one of the COL_ constants. Returns false when no row matched or on
     * failure.
     */
    public boolean update(String id, String col, String value) {
        if (TextUtils.isEmpty(id)) {
            throw new IllegalStateException("uid can not be null");
        }

        isExist(id);

        SQLiteDatabase db = null;
        try {
            mLock.lock();
            db = mDbOpenHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(col, CryptTools.encrypt(value));
            String where = COL_ID + "=?";
            String whereArgs[] = new String[]{CryptTools.encrypt(id)};
            long effetNum = db.update(TABLE_NAME, cv, where, whereArgs);

            return effetNum == 0 ? false : true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
            mLock.unlock();
        }
        return false;
    }


    /**
     * Rewrites every column of the row whose encrypted id matches the camera's uid. Returns false
     * if none matched. A null camera throws.
     */
    public boolean update(CAM camera) {
        if (camera == null) {
            throw new IllegalStateException("CameraDBModel can not be null");
        }

        SQLiteDatabase db = null;
        try {
            mLock.lock();
            db = mDbOpenHelper.getWritableDatabase();
            long effectNum = db.update(TABLE_NAME, createValues(camera), COL_ID + "=?", new String[]{CryptTools.encrypt(camera.getUid())});
            return effectNum == 0 ? false : true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
            mLock.unlock();
        }

        return false;
    }

    /**
     * Builds a CAM from the current cursor row, decrypting every column.
     */
    private CAM createCamearaDBModel(Cursor cursor) {
        CAM camera = new CAM();
        String id = cursor.getString(cursor.getColumnIndex(COL_ID));
        String alias = cursor.getString(cursor.getColumnIndex(COL_ALIAS));
        String user = cursor.getString(cursor.getColumnIndex(COL_USER));
        String pwd = cursor.getString(cursor.getColumnIndex(COL_PWD));
        String host = cursor.getString(cursor.getColumnIndex(COL_HOST));
        String port = cursor.getString(cursor.getColumnIndex(COL_PORT));

        camera.setUid(CryptTools.decrypt(id));
        camera.setAlias(CryptTools.decrypt(alias));
        camera.setUser(CryptTools.decrypt(user));
        camera.setPwd(CryptTools.decrypt(pwd));
        camera.setHost(CryptTools.decrypt(host));
        String p = CryptTools.decrypt(port);

        // The port is stored as encrypted text and becomes a number only after decryption. Text
        // that does not parse throws NumberFormatException, which the calling method catches.
        camera.setPort(Integer.valueOf(p));

        return camera;
    }

    /**
     * Builds the row for insert and update. The id column is set too, so an update writes back the
     * same encrypted key.
     */
    private ContentValues createValues(CAM camera) {

        ContentValues cv = new ContentValues();

        cv.put(COL_ID, CryptTools.encrypt(camera.getUid()));
        cv.put(COL_ALIAS, CryptTools.encrypt(camera.getAlias()));
        cv.put(COL_HOST, CryptTools.encrypt(camera.getHost()));
        cv.put(COL_PORT, CryptTools.encrypt(camera.getPort()));
        cv.put(COL_USER, CryptTools.encrypt(camera.getUser()));
        cv.put(COL_PWD, CryptTools.encrypt(camera.getPwd()));
        // only the column names are logged, the values hold credentials
        Log.e("createValues ", "value :" + cv.keySet().toString());
        return cv;
    }
}
