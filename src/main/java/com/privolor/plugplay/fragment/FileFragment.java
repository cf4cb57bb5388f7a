/*
 * Builds a date-grouped list of the recordings and pictures under DCIM/PlugPlay on external
 * storage. initDatas scans the video folder (names containing ".avi") and the picture folder into
 * mAllFilesData, and gathers each distinct time category into mDateData, which the list shows in
 * descending string order. Tapping a date row sends that date's files to the detail screen, and a
 * confirmed long press deletes those files from disk and drops the row. Every handler shares the
 * two lists, so a row position means something only while both come from the same scan.
 */
package com.privolor.plugplay.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.privolor.plugplay.FileDetailListViewActivity;
import com.privolor.plugplay.R;
import com.privolor.plugplay.adapter.FileAdapter;
import com.privolor.plugplay.bean.FileModel;
import com.privolor.plugplay.utils.DialogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 文件Fragment,展示视频和图片信息
 */
public class FileFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Relative to the external storage root; PIC_DIR or VIDEO_DIR is appended to it, giving for
     * example <root>/DCIM/PlugPlay/video.
     */
    private String fileDir = "/DCIM/PlugPlay";
    public static String PIC_DIR = "/image";
    public static String VIDEO_DIR = "/video";
    ListView mListView;

    /**
     * Each scanned file, videos first and then pictures; filterFiles and deleteDateDir match
     * entries against a row by time category.
     */
    ArrayList<FileModel> mAllFilesData = new ArrayList<FileModel>();
    FileAdapter mAdapter;
    /**
     * Distinct time categories, one per list row; the adapter is built on this list, so row
     * positions index into it.
     */
    List<String> mDateData = new ArrayList<String>();

    @Override
    protected void initFragmentLayout() {
        mLayoutId = R.layout.fragment_file;
    }

    @Override
    protected void initFragmentParas() {
        initDatas();
        initListView();
    }

    /**
     * 读取目录下的视频(.avi)和图片信息
     */
    private void initDatas() {
        // Both lists are cleared first so that a repeat scan does not append duplicates.
        mDateData.clear();
        mAllFilesData.clear();
        String videoPath = Environment.getExternalStorageDirectory().getPath() + fileDir
                + VIDEO_DIR;
        File videoDir = new File(videoPath);
        List<File> files = new ArrayList<File>();
        // If the video directory is missing or cannot be listed, files stays an empty list and the
        // loop below adds nothing.
        File[] listed = videoDir.listFiles();
        if (listed != null) {
            files = Arrays.asList(listed);
            List<File> livefileFilter = new ArrayList<>();
            for (File file : files) {
                // A plain case-sensitive substring test: "a.avi" and "a.avi.bak" pass, "A.AVI"
                // does not.
                if (file.getName().contains(".avi")) {
                    livefileFilter.add(file);
                }
            }
            files = livefileFilter;
        }
        for (File file : files) {
            FileModel lanFileModel = new FileModel(file);
            lanFileModel.setPicture(false);
            mAllFilesData.add(lanFileModel);
            dateDataHandler(lanFileModel);
        }

        String picPath = Environment.getExternalStorageDirectory().getPath() + fileDir
                + PIC_DIR;
        File picDir = new File(picPath);
        // Reset to null so that a missing or unlistable picture directory skips the loop below
        // instead of adding the video files a second time.
        files = null;
        listed = picDir.listFiles();
        if (listed != null) {
            files = Arrays.asList(listed);
        }
        if (files != null) {
            for (File file : files) {
                FileModel lanFileModel = new FileModel(file);
                lanFileModel.setPicture(true);
                mAllFilesData.add(lanFileModel);
                dateDataHandler(lanFileModel);
            }
        }


        // Sorting and then reversing gives descending string order, so categories "b", "a", "c"
        // end up as c, b, a.
        Collections.sort(mDateData);
        Collections.reverse(mDateData);
    }

    private void dateDataHandler(FileModel fm) {
        // Keeps mDateData free of duplicates, so ten files that share one category produce a
        // single row.
        if (!mDateData.contains(fm.getTimeCategory())) {
            mDateData.add(fm.getTimeCategory());
        }
    }

    private void initListView() {
        mListView = (ListView) mView.findViewById(R.id.fileListView);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mAdapter = new FileAdapter(mActivity, mDateData);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onStart() {
        // Empties the file list before the superclass's onStart runs; until initDatas runs again,
        // filterFiles and deleteDateDir find nothing.
        mAllFilesData.clear();
        super.onStart();

    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        Intent intent = new Intent(mActivity, FileDetailListViewActivity.class);
        // The row position only picks the date; the files are then matched by that date, not by
        // position.
        String srcTime = mDateData.get(position);
        intent.putExtra("title", srcTime);
        ArrayList<FileModel> values = filterFiles(srcTime);
        intent.putParcelableArrayListExtra("files", values);
        startActivityForResult(intent,1);
    }

    /**
     * 过滤当前日期的所有文件
     */
    private ArrayList<FileModel> filterFiles(String time) {
        ArrayList<FileModel> arrayList=new ArrayList<>();
        for (FileModel file:mAllFilesData){
            if (time.equals(file.getTimeCategory())){
                arrayList.add(file);
            }
        }
        return arrayList;
    }

    /**
     * 删除本地文件
     */
    private void deleteDateDir(String time) {
        // Matches are gathered first and removed with one removeAll afterwards, because removing
        // from mAllFilesData inside the for-each would throw ConcurrentModificationException.
        List<FileModel> values=new ArrayList<>();
        for (FileModel file:mAllFilesData){
            if (time.equals(file.getTimeCategory())){
                values.add(file);
            }
        }
        for(int i=0;i<values.size();i++){
            File file=new File(values.get(i).getPath());
            file.delete();
        }
        mAllFilesData.removeAll(values);
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
        DialogUtils.delete(getActivity(),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Order matters: the date is read at position before remove(position) shifts the
                // later rows down. This is the int overload, so it removes by index, not by value.
                deleteDateDir(mDateData.get(position));
                mDateData.remove(position);
                mAdapter.notifyDataSetChanged();
            }
        });
        // Returning true consumes the long press, so the item click does not also fire.
        return true;
    }

}
