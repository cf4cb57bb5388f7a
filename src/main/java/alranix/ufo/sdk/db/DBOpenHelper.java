/*
 * Opens the single SQLite database that holds the camera table and builds that table from
 * CameraDatabase's column names on first creation. One instance per process is kept, and its fair
 * lock is shared with CameraDatabase, which holds it around each open, query and close.
 */
package alranix.ufo.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.locks.ReentrantLock;

public class DBOpenHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "cam_db";
    private static final int DATABASE_VERSION = 1;
    private static DBOpenHelper sInstance;
    private SQLiteDatabase mDatabase;
    /**
     * Fair mode (true) hands the lock to the longest-waiting thread, so queued database calls run
     * in arrival order.
     */
    private final ReentrantLock mReentrantLock = new ReentrantLock(true);

    public ReentrantLock getLock() {
        return mReentrantLock;
    }

    private DBOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized DBOpenHelper getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept so the singleton does not pin a short-lived
            // Activity.
            sInstance = new DBOpenHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    public SQLiteDatabase getDatabase() {
        // Reopens when the cached handle was closed, since CameraDatabase closes its handle after
        // every call.
        if (mDatabase == null || !mDatabase.isOpen()) {
            mDatabase = getWritableDatabase();
        }
        return mDatabase;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createCameraDatabase(db);
    }

    private void createCameraDatabase(SQLiteDatabase db) {
        // The primary key on the encrypted id permits one row per camera, which is why
        // CameraDatabase.insert updates an existing id instead of inserting.
        String sql = "CREATE TABLE IF NOT EXISTS " + CameraDatabase.TABLE_NAME + "("
                + CameraDatabase.COL_ID + " varchar(128) primary key, "
                + CameraDatabase.COL_HOST + " varchar(512), "
                + CameraDatabase.COL_PORT + " integer, "
                + CameraDatabase.COL_ALIAS + " varchar(512), "
                + CameraDatabase.COL_USER + " varchar(512), "
                + CameraDatabase.COL_PWD + " varchar(512)" + ")";
        db.execSQL(sql);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
