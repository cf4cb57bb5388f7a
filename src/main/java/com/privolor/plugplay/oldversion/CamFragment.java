/*
 * Lists the cameras found on the local network from a list that the caller supplies through
 * setData. A tap opens the live view, and the adapter's setting callback opens the settings
 * screen. initFragmentParas runs from BaseFragment.onStart, binding the views and building a new
 * CamAdapter on that same list each time, so setData must be called before the fragment first
 * starts. Search results arrive through onSearched, which only triggers a redraw of the shared
 * list.
 */
package com.privolor.plugplay.oldversion;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.privolor.plugplay.R;
import com.privolor.plugplay.SettingActivity;
import com.privolor.plugplay.adapter.CamAdapter;
import com.privolor.plugplay.bean.CamModel;

import java.util.List;

/**
 * 设备列表
 */
public class CamFragment extends BaseFragment implements CamAdapter.OnCamSettingListener,
        AdapterView.OnItemClickListener {
    ListView mListView;

    /**
     * 内网设备适配器
     */
    CamAdapter mAdapter;

    /**
     * 用于存放内网设备
     */
    List<CamModel> mData;


    /**
     * 刷新按钮
     */
    ImageView mIvRefresh;

    @Override
    protected void initFragmentLayout() {
        mLayoutId = R.layout.fragment_cam;
    }

    @Override
    protected void initFragmentParas() {
        initViwes(mView);
        mAdapter = new CamAdapter(getActivity(), mData);
        mListView.setAdapter(mAdapter);
        mAdapter.setOnSettingListener(this);
    }

    /**
     * 初始化控件
     */
    private void initViwes(View view) {
        mListView = (ListView) view.findViewById(R.id.lanListView);
        mIvRefresh = (ImageView) view.findViewById(R.id.refresh_btn_record);
        mIvRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only redraws the current list; it starts no new search.
                mAdapter.notifyDataSetChanged();
            }
        });
        mListView.setOnItemClickListener(this);

    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        Intent intent = new Intent(getActivity(), VCRActivity.class);
        CamModel model = mData.get(position);
        intent.putExtra("model", model.getName());
        // Passes true when the UID contains the text "UDP" anywhere.
        intent.putExtra("UDP", model.getUID().contains("UDP"));
        startActivity(intent);
    }

    public void setData(List<CamModel> mData) {
        this.mData = mData;
    }

    /**
     * 设备搜索到时的回调
     */
    public void onSearched(List<CamModel> cams) {
        // The list view is null until the first onStart, so notifications that arrive before then
        // are dropped; the list is read when the adapter is built.
        if (mListView!=null){
            // post runs the redraw on the UI thread whatever thread delivered the result. The cams
            // argument is not used, because the list given to setData is the one the adapter was
            // built on.
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
        }

    }

    @Override
    public void onSetting(CamModel model) {
        Intent intent = new Intent(getActivity(), SettingActivity.class);
        intent.putExtra("model", model);
        startActivity(intent);

    }

}
