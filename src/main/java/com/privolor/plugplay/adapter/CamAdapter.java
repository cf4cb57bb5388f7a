/*
 * Binds a list of camera entries to rows of the LAN list layout. Each row shows the camera's name,
 * status and thumbnail, and taps on its settings icon go to one listener the owner sets. Row views
 * are inflated once and their child views are cached in a holder stored as the row's tag, so
 * recycled rows skip the view lookups.
 */
package com.privolor.plugplay.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privolor.plugplay.R;
import com.privolor.plugplay.bean.CamModel;

import java.util.List;

public class CamAdapter extends SimpleBaseAdapter<CamModel> {

	public interface OnCamSettingListener {
		void onSetting(CamModel model);
	}

	/**
	 * Read when the icon is tapped, not when the row is bound, so a listener set after rows are
	 * shown still gets taps; with none set, taps do nothing.
	 */
	private OnCamSettingListener mSettingListener;

	public void setOnSettingListener(OnCamSettingListener l) {
		mSettingListener = l;
	}

	public CamAdapter(Context mContext, List<CamModel> mList) {
		super(mContext, mList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final CamModel model = mList.get(position);
		LanHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.lan_listview_item, null);
			holder = new LanHolder();
			holder.mTvStatus = (TextView) convertView.findViewById(R.id.camstatus);
			holder.mTvName = (TextView) convertView.findViewById(R.id.camname);
			holder.mIvThumbnail = (ImageView) convertView.findViewById(R.id.lanImageDefaultThumbnail);
			holder.mIvSetting = (ImageView) convertView.findViewById(R.id.lanImageSetting);
			convertView.setTag(holder);
		} else {
			holder = (LanHolder) convertView.getTag();
		}

		holder.mTvName.setText(model.getName());
		holder.mTvStatus.setText(model.getStatus());
		String path = model.getIconPath();
		// A recycled row may still show another camera's image, so a null path resets it to the
		// default drawable.
		if (path != null) {
			holder.mIvThumbnail.setImageURI(Uri.parse(path));
		} else {
			holder.mIvThumbnail.setImageResource(R.drawable.default_thumbnail);
		}
		// A new handler is set on every bind so it captures this row's model rather than the model
		// the recycled view showed last.
		holder.mIvSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSettingListener != null) {
					mSettingListener.onSetting(model);
				}
			}
		});

		return convertView;
	}

	private class LanHolder {
		TextView mTvStatus;
		TextView mTvName;
		ImageView mIvThumbnail;
		ImageView mIvSetting;
	}

}
