/*
 * Holds one camera's name, status, identifier and icon path, with equality decided by name alone,
 * ignoring case. It also saves or restores one model in a private shared-preferences file. Only
 * name, identifier and icon path are written, so a restored model has no status until one is set.
 */
package com.privolor.plugplay.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Locale;

public class CamModel implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String status;
	private String id;
	private String iconPath;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String state) {
		this.status = state;
	}

	public String getUID() {
		return id;
	}

	public void setUID(String id) {
		this.id = id;
	}

	public String getIconPath() {
		return iconPath;
	}

	@Override
	public boolean equals(Object o) {
		if(o == null || o.getClass() != this.getClass()) {
			return false;
		}
		CamModel model = (CamModel) o;
		// If either model has no name, the two are never equal, even when both names are missing.
		if(model.getName() == null || name == null) {
			return false;
		}
		return name.equalsIgnoreCase(model.getName());
	}

	@Override
	public int hashCode() {
		// Lowercasing with Locale.ROOT keeps the hash in line with the case-insensitive equals:
		// "Cam_A" and "cam_a" both hash as "cam_a".
		if(name != null) {
			return name.toLowerCase(Locale.ROOT).hashCode();
		}
		return 0;
	}

	public static final String CAM_MODE = "model";

	public static void saveCamModel(Context mContext, CamModel model) {
		final SharedPreferences sp = mContext.getSharedPreferences(CAM_MODE, 0);
		// commit() writes before returning; its success result is not checked here.
		sp.edit().putString("name", model.name).putString("id", model.id).putString("iconPath", model.iconPath)
				.commit();
	}

	public static CamModel getCamModel(Context mContext) {
		CamModel model = null;
		final SharedPreferences sp = mContext.getSharedPreferences(CAM_MODE, 0);
		String name = sp.getString("name", "");
		// A missing or empty stored name is taken to mean nothing was saved, so null is returned;
		// a missing id or icon path comes back as an empty string.
		if (!TextUtils.isEmpty(name)) {
			model = new CamModel();
			model.name = name;
			model.id = sp.getString("id", "");
			model.iconPath = sp.getString("iconPath", "");
		}
		return model;
	}
}
