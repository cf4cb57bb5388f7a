/*
 * Shows each date string of the list in one text row.
 */
package com.privolor.plugplay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privolor.plugplay.R;

import java.util.List;

/**
 * FileFragment's list: one row per date category (yyyy-MM-dd).
 */
public class FileAdapter extends SimpleBaseAdapter<String> {

	public FileAdapter(Context mContext, List<String> mList) {
		super(mContext, mList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.file_date_item, null);
		}
		// A recycled row is reused as it is and only its text is replaced, so the row holds no
		// other per-item state.
		TextView tvDate = (TextView) convertView.findViewById(R.id.fileDateText);
		tvDate.setText(mList.get(position));
		return convertView;
	}

}
