/*
 * Binds file entries to rows that show a thumbnail, a name and a size label, plus a share icon
 * that hands the row's file to a listener the owner sets. Each row is inflated once and its child
 * views are cached in a static holder stored as the view's tag; later binds reuse that holder.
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
import com.privolor.plugplay.bean.FileModel;

import java.util.List;

public class FileDetailAdapter extends SimpleBaseAdapter<FileModel> {

	public interface OnFileShareListener {
		void onShare(FileModel model);
	}

	interface OnItemDeleteListener {
		void onDelete(int position);
	}
	/**
	 * Both listeners are read only when an event happens, so either may be set or replaced after
	 * the adapter is attached; a null share listener makes the click a no-op.
	 */
	private OnFileShareListener mShareListner;
	private OnItemDeleteListener mDeleteListner ;
	public void setOnFileShareListener(OnFileShareListener l) {
		mShareListner = l;
	}

	public void setOnItemDeleteListener(OnItemDeleteListener l) {
		mDeleteListner = l;
	}

	public FileDetailAdapter(Context mContext, List<FileModel> mList) {
		super(mContext, mList);
	}
	

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final FileModel file = mList.get(position);
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.file_listviewcontent_item, null);
			holder.ivThumbnail = (ImageView) convertView.findViewById(R.id.FileImageDefaultThumbnail);
			holder.ivShare = (ImageView) convertView.findViewById(R.id.fileImageShare);
			holder.tvName = (TextView) convertView.findViewById(R.id.fileTextName);
			holder.tvSize = (TextView) convertView.findViewById(R.id.fileTextImageSize);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Only files flagged as pictures load a thumbnail from their path; others get the default
		// back, as a recycled row may still show a picture.
		if (file.isPicture()) {
			holder.ivThumbnail.setImageURI(Uri.parse(file.getPath()));
		} else {
			holder.ivThumbnail.setImageResource(R.drawable.default_thumbnail);
		}
		// A new handler is made per bind so the click refers to this row's file, not the file a
		// recycled view last held.
		holder.ivShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mShareListner != null) {
					mShareListner.onShare(file);
				}
			}
		});
		holder.tvName.setText(file.getName());
		// The size is already text, such as "2.00KB", built when the file model was created, so no
		// formatting happens here.
		holder.tvSize.setText(file.getSize());
		return convertView;
	}

	/**
	 * Static, so holders keep no reference to the adapter.
	 */
	private static class ViewHolder {
		ImageView ivThumbnail;
		ImageView ivShare;
		TextView tvName;
		TextView tvSize;
	}

}
