/*
 * Shows the list of files passed in the intent, sorted newest first by last-modified time, under
 * the title also passed in the intent. A tap opens the file through ActivityUtils, and a long
 * press asks for confirmation through DialogUtils before removing the entry and deleting the file
 * on disk. The adapter calls back onShare for its share action, which is forwarded to
 * ActivityUtils.shareMsg. The back image finishes the activity.
 */
package com.privolor.plugplay;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privolor.plugplay.adapter.FileDetailAdapter;
import com.privolor.plugplay.bean.FileModel;
import com.privolor.plugplay.utils.ActivityUtils;
import com.privolor.plugplay.utils.DialogUtils;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileDetailListViewActivity extends Activity implements View.OnClickListener, FileDetailAdapter.OnFileShareListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
	public final static String FILES = "files";
	public final static String TITLE = "title";
	ListView mListView;
	ImageView mIvback;
	TextView mTvTitle,mTvSize;
	List<FileModel> mData;
	String mTitle;
	FileDetailAdapter mAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_listviewcontent);
		// initDatas must run before initViews, because the adapter is built from mData and the
		// title view is filled from mTitle.
		initDatas();
		initViews();
	}
	
	private void initDatas(){
		mTitle = getIntent().getStringExtra(TITLE);
		mData = getIntent().getParcelableArrayListExtra(FILES);
		// The intent must carry the FILES extra, since the sort runs on the list straight away.
		Collections.sort(mData, new Comparator<FileModel>() {
			@Override
			public int compare(FileModel lhs, FileModel rhs) {
				Log.e("lhs   "+lhs.getLastmodified(), "rhs   "+rhs.getLastmodified());
				// Larger timestamps sort first, e.g. lhs 2000 and rhs 1000 gives -1, so lhs is
				// placed ahead and the newest file heads the list.
				if(lhs.getLastmodified()>rhs.getLastmodified()){
					return -1;
				}else if(lhs.getLastmodified()<rhs.getLastmodified()){
					return 1;
				}else{
					return 0;
				}
			}
		});
	}
	
	private void initViews(){
		mTvTitle = (TextView) findViewById(R.id.filelistViewTitle);
		mIvback = (ImageView) findViewById(R.id.fileContentbtn_return);
		mIvback.setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.fileContentListView);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mTvTitle.setText(mTitle);
		mAdapter = new FileDetailAdapter(this, mData);
		mListView.setAdapter(mAdapter);
		mAdapter.setOnFileShareListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list position indexes mData directly, so mData must stay in the order the adapter
		// displays.
		FileModel model = mData.get(position);
		ActivityUtils.callActionViewIntent(getApplicationContext(), model.getPath(), model.isPicture());
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		final FileModel f = mData.get(position);
		// Nothing changes until the user confirms in the dialog, and position is captured as final
		// at the time of the long press.
		DialogUtils.delete(this, new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The entry is removed and the adapter refreshed before the file itself is
				// deleted, so the row disappears even if the delete on disk does not succeed.
				mData.remove(position);
				mAdapter.notifyDataSetChanged();
				new File(f.getPath()).delete();
			}
		});
		// Returning true consumes the long press, so onItemClick does not also fire for the same
		// touch.
		return true;
	}

	@Override
	public void onShare(FileModel model) {
		ActivityUtils.shareMsg(this, null, model.getName(), model.getName(), model.getPath());
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.fileContentbtn_return) {
			finish();
		}
	}
	
}
