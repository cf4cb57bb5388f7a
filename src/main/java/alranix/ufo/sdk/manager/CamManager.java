/*
 * Keeps the app's cameras in one in-memory list backed by CameraDatabase, and starts and stops the
 * PPPP P2P library. initManager must run first: it loads every stored camera and initializes the
 * library, and deInitManager undoes both. Adding and deleting change the list and the database
 * together, while editing writes only the database. Lookups search the list by uid or index, and
 * the file getters gather files from one camera or from all of them.
 */
package alranix.ufo.sdk.manager;

import android.content.Context;

import alranix.ufo.sdk.CAM;
import alranix.ufo.sdk.db.CameraDatabase;
import alranix.ufo.sdk.utils.FileUtil;

import com.p2p.pppp_api.PPPP_APIs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 设备管理器
 */
public final class CamManager {

	private List<CAM> mCamList;

	private CamManager() {
		this.mCamList = Collections.synchronizedList(new ArrayList<CAM>());
	}

	/**
	 * The holder class's static initializer creates the instance exactly once, on the first call.
	 */
	public static CamManager shareInstance() {
		return CameraManagerInstance.sCamManager;
	}

	public void initManager(Context ctx) {
		CameraDatabase database = CameraDatabase.shareInstance(ctx);
		List<CAM> cams = database.readAll();
		// Each call appends the stored cameras, so a second call without deInitManager lists every
		// camera twice.
		mCamList.addAll(cams);
		PPPP_APIs.PPPP_Initialize("EBGDEIBIKEJOGCJNEBGBFDEOHJNDHANKGEFCBNCJAPJILDLIDEABCLOKGMLNJBKDALMNLKDOONMGAFCJJKNHJN".getBytes());
	}

	public void deInitManager() {
		PPPP_APIs.PPPP_DeInitialize();
		mCamList.clear();
	}

	public void camsConnect(final Context ctx) {
		new Thread() {
			@Override
			public void run() {
				// The list lock is held while each camera connects in turn, so adds and removes on
				// other threads wait until every connect call returns.
				synchronized (mCamList) {
					for (CAM cam : mCamList) {
						cam.connect(ctx);
					}
				}
			}
		}.start();
	}

	public void camsDisconnect() {
		for (CAM cam : mCamList) {
			cam.disconnect();
		}
	}

	/**
	 * Returns the live list, not a copy; callers that iterate it should hold its lock, as
	 * camsConnect does.
	 */
	public List<CAM> loadCamList() {
		return mCamList;
	}

	/**
	 * The camera joins the list before the insert and stays there even when insert returns false.
	 */
	public boolean camAdd(CAM cam, Context ctx) {
		mCamList.add(cam);
		CameraDatabase database = CameraDatabase.shareInstance(ctx);
		return database.insert(cam);
	}

	public boolean camDelete(CAM cam, Context ctx) {
		cam.disconnect();
		mCamList.remove(cam);
		CameraDatabase database = CameraDatabase.shareInstance(ctx);
		return database.delete(cam.getUid());
	}

	public boolean camDeleteAtIndex(int idx, Context ctx) {
		if (idx >= 0 && idx < mCamList.size()) {
			return camDelete(mCamList.get(idx), ctx);
		}
		return false;
	}

	public boolean camExist(String uid) {
		for (CAM cam : mCamList) {
			if (cam.getUid().equals(uid)) {
				return true;
			}
		}
		return false;
	}

	public CAM camFromUID(String uid) {
		for (CAM cam : mCamList) {
			if (cam.getUid().equals(uid)) {
				return cam;
			}
		}

		return null;
	}

	public CAM camAtIndex(int idx) {
		if (idx >= 0 && idx < mCamList.size()) {
			return mCamList.get(idx);
		}
		return null;
	}

	/**
	 * Only the database row is written; the list is not touched.
	 */
	public boolean camEdit(CAM cam, Context ctx) {
		CameraDatabase database = CameraDatabase.shareInstance(ctx);
		return database.update(cam);
	}

	/**
	 * An index in range returns that camera's own list. Any other index, such as -1, merges all
	 * cameras' lists and skips null ones, so two cameras with 2 and 3 files give 5.
	 */
	public List<File> getAlarmPicFiles(int idx) {
		CAM cam = camAtIndex(idx);
		if (cam != null) {
			return cam.getAlarmPicFiles();
		} else {
			List<File> files = new ArrayList<File>();
			for (CAM c : mCamList) {
				List<File> alarmPicFiles = c.getAlarmPicFiles();
				if (alarmPicFiles != null) {
					files.addAll(alarmPicFiles);
				}
			}
			return files;
		}
	}

	public List<File> getPictureFiles(int idx) {
		CAM cam = camAtIndex(idx);
		if (cam != null) {
			return cam.getPictureFiles();
		} else {
			List<File> files = new ArrayList<File>();
			for (CAM c : mCamList) {
				List<File> pictureFiles = c.getPictureFiles();
				if (pictureFiles != null) {
					files.addAll(pictureFiles);
				}
			}
			return files;
		}
	}

	public List<File> getRecordFiles(int idx) {
		CAM cam = camAtIndex(idx);
		if (cam != null) {
			return cam.getRecordFiles();
		} else {
			List<File> files = new ArrayList<File>();
			for (CAM c : mCamList) {
				List<File> recordFiles = c.getRecordFiles();
				if (recordFiles != null) {
					files.addAll(recordFiles);
				}
			}
			return files;
		}
	}

	public String getUIDFilePath(String uid, String name) {
		return FileUtil.getCamUidPath(uid) + File.separator + name;
	}

	private static class CameraManagerInstance {
		public static CamManager sCamManager = new CamManager();
	}
}
