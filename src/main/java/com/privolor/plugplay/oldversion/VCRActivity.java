/*
 * Shows a live camera feed from the shared CAM instance and offers snapshot, recording and listen
 * controls. onCreate binds the views and registers this activity as the SDK's connect and video
 * callback. It then connects directly, over UDP or not according to the "UDP" extra.
 * camStateConnect opens channel 0 and reveals the GL view once connected, and schedules a
 * reconnect 3 seconds after a drop, while onVideoData hands each frame to that view. mIsVisiable,
 * set in onResume and cleared in onPause, gates video opening and reconnects. exitActivity cancels
 * any pending reconnect, closes audio, recording and video and disconnects before finishing, and
 * onDestroy then unregisters the callbacks and tears down the SDK.
 */
package com.privolor.plugplay.oldversion;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import alranix.ufo.sdk.CAM;
import alranix.ufo.sdk.view.GLRGBView;

import com.privolor.plugplay.R;
import com.privolor.plugplay.utils.DialogUtils;
import com.jieli.stream.dv.running2.ui.MainApplication;

import java.io.IOException;

public class VCRActivity extends Activity implements CAM.CAMSDKConnectCallback, CAM.CAMSDKVideoCallback, View.OnClickListener{
	private final static String TAG = "VCRActivity";
	

	   FrameLayout mFrameLayout;
	   RelativeLayout mRelativeLayout;
	   ImageButton mControlQuality;
	   ImageButton mConfig;
	   ImageButton mScreenChange;  
	   TextView mRate;
	   ImageView mSubPanelPlayrecord;
       GLRGBView mGlView;
       ImageButton imgBtn;
       /**
        * Mirrors whether the listen button has opened audio; flipped on each tap of that button
        * and reset to false in onPause.
        */
       boolean isStartAudio = false;
       /**
        * Read from the launching intent's "UDP" extra (false when absent) and passed to every
        * connectDirect call, including the delayed reconnects.
        */
       boolean isUDP = false;
       
       String mAlias;
       CAM mCam;
       /**
        * Width and height of the frame layout as read in initViews, which runs before the first
        * layout pass, when a view still reports 0.
        */
       int x;
       int y;
       /**
        * Static handler through which the camera callbacks change the GL view's visibility and
        * schedule mConnectRunnable; exitActivity removes pending reconnects from it.
        */
       static   Handler sHandler = new Handler();
       /**
        * True between onResume and onPause; camStateConnect and mConnectRunnable open video or
        * reconnect only while it holds.
        */
       boolean mIsVisiable;
	   TextView  mName;
	
	   @Override
	   protected void onCreate(Bundle savedInstanceState) {
	       super.onCreate(savedInstanceState);
	       getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
	               WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	       setContentView(R.layout.record_fx_old);
	       initViews();
	       initCams();
	   }
	   
	   @Override
	   protected void onResume() {
	       super.onResume();
	       // The GL view has to follow the activity lifecycle, paired with its onPause call in
	       // onPause.
	       mGlView.onResume();
	       mIsVisiable = true;
	       imgBtn.setImageResource(R.drawable.live_listen);
	       // Reopens channel 0 if the connection survived a pause; if not yet connected,
	       // camStateConnect opens it when the connection comes up.
	       if(mCam.isConnected()){
       		mCam.openVideo(0);
       		}
	   }
	
	   @Override
	   protected void onPause() {
	       super.onPause();
	       // Closes the audio the listen button opened and puts the button back to its off state,
	       // so the next tap opens audio again.
	       imgBtn.setImageResource(R.drawable.live_listen);
	       if (isStartAudio) mCam.closeAudio();
	       isStartAudio = false;
	       
	       mIsVisiable = false;
	       mGlView.onPause();
	       // The snapshot is taken to the path from getUIDImagePath before closeVideo, while
	       // isVideoOpened still reports true.
	       if(mCam.isVideoOpened()){
	       	String path = mCam.getUIDImagePath();
	       	mCam.snapshot(path);
	       }
	       mCam.closeVideo();
	   }
	   
	   
	   @Override
	   protected void onDestroy() {
	       super.onDestroy();
	       // Callbacks are cleared before deInit so the shared instance no longer holds this
	       // destroyed activity; the beep player exists only if a snapshot with sound was taken,
	       // hence the null check.
	       mCam.setSDKConnectCallback(null);
	       mCam.setSDKVideoCallback(null);
	       mCam.deInit();
	       if (mediaPlayer != null) {
	           mediaPlayer.release();
	       }
	   }
	
	   @Override
	   public void onBackPressed() {
	       super.onBackPressed();
	       // exitActivity runs after the default back handling, so the camera is still closed and
	       // disconnected when leaving by back.
	       exitActivity();
	   }
	
	   private void exitActivity() {
		   
	       // Cancels a reconnect scheduled after a drop, so it cannot call connectDirect once the
	       // activity is leaving.
	       sHandler.removeCallbacks(mConnectRunnable);
	       
	   	if(mCam.isAudioOpened()){
	   		mCam.closeAudio();
	  }
	   	if(mCam.isRecordOpened()){
	   		mCam.closeRecord();
	   }
	       mCam.closeVideo();
	       mCam.disconnect();
	       VCRActivity.this.finish();
	   }
	
	
	@Override
	public void camStateConnect(CAM cam, int connectState, int nSID) {   //摄像头连接状态变化
		Log.e(TAG, "camStateConnect: "+connectState  );
		// Channel 0 is opened on every connect while the screen is visible (else onResume opens
		// it), and the player view is shown through sHandler.
		if(cam.isConnected()){
			if (mIsVisiable) cam.openVideo(0);
			sHandler.post(new Runnable() {
				@Override
				public void run() {
	                mGlView.setVisibility(View.VISIBLE);      //显示播放器

				}
			});
		}else if(connectState == 0&&mIsVisiable){
			// 断开连接
			sHandler.post(new Runnable() {
				@Override
				public void run() {
					mGlView.setVisibility(View.GONE);
				}
			});

			// Retries 3000 ms after the drop; a drop while not visible schedules nothing, and
			// mConnectRunnable checks mIsVisiable again when it runs, so a retry that falls due
			// after onPause does nothing.
			sHandler.postDelayed(mConnectRunnable,3000);
		}
	}

	/**
	 * Reconnect task posted by camStateConnect; if the SDK reports another drop with state 0 while
	 * visible, camStateConnect schedules it again, giving a retry every 3 seconds.
	 */
	private  Runnable mConnectRunnable = new Runnable() {
		@Override
		public void run() {
			Log.e(TAG, "run: "+mIsVisiable );
			if (mIsVisiable){
				mCam.connectDirect(isUDP);
			}
		}
	};
	
	@Override
	public void onVideoData(long rgb, byte[] bytes, int nWidth, int nHeight) {   //视频数据绘制
			mGlView.displayVideo(rgb,nWidth,nHeight);    //glview绘制视频
	}
	   
	
	private void initCams() {
        // The SDK instance is shared; this activity stays registered for connect and video
        // callbacks until onDestroy sets them to null.
        mCam = CAM.shareInstance();
        mCam.setSDKConnectCallback(this);
        mCam.setSDKVideoCallback(this);
        Intent intent = getIntent();
        isUDP = intent.getBooleanExtra("UDP",false);
        Log.e(TAG, "initCams: "+mCam.getConnectState() );
        // Starts the connection; its result is reported through camStateConnect, which then opens
        // video.
        mCam.connectDirect(isUDP);
    }
	
	
	private void initViews() {
        mFrameLayout = (FrameLayout)findViewById(R.id.fx_frameLayout);
        x = mFrameLayout.getWidth();
        y = mFrameLayout.getHeight();
        mRelativeLayout = (RelativeLayout)findViewById(R.id.fx_relativeLayout);
        mGlView = (GLRGBView) findViewById(R.id.glView);
        mName = (TextView) findViewById(R.id.tvName);
        Intent intent = getIntent();
        // The "model" extra is the name shown in the title text.
        mAlias = intent.getStringExtra("model");
        mName.setText(mAlias);
        
        mRate =(TextView) findViewById(R.id.rateView);
        mSubPanelPlayrecord = (ImageView) findViewById(R.id.SubPanelPlayrecord);
        mControlQuality = (ImageButton) findViewById(R.id.BtnControlQuality_);
        mConfig = (ImageButton) findViewById(R.id.Btn_Config_);
        mScreenChange = (ImageButton) findViewById(R.id.BtnScreenChange);

        // BtnScreenChange gets the same listener twice, here and through mScreenChange below; the
        // second call simply sets it again.
        findViewById(R.id.BtnScreenChange).setOnClickListener(this);
        findViewById(R.id.BtnReturn).setOnClickListener(this);
        // Tapping the root view hides every control panel through showView(0).
        findViewById(R.id.root).setOnClickListener(this);
        mControlQuality.setOnClickListener(this);
        mConfig.setOnClickListener(this);
        mScreenChange.setOnClickListener(this);
        findViewById(R.id.BtnControlPTZ_).setOnClickListener(this);
        findViewById(R.id.BtnControlPresetposition_).setOnClickListener(this);
        findViewById(R.id.BtnControlAudio_).setOnClickListener(this);
        findViewById(R.id.BtnControlScreens_).setOnClickListener(this);
        findViewById(R.id.BtnControlVideo_).setOnClickListener(this);
        findViewById(R.id.BtnControlLayout_).setOnClickListener(this);
        
        imgBtn = (ImageButton) findViewById(R.id.BtnHeadsetOfAudio);
        imgBtn.setOnClickListener(this);
    }
	
	 private void record() {
	        String msg;
	        // Acts as a toggle: a running recording is stopped first; a new one starts only when
	        // video is open, and because of the short-circuit && openRecord is not called
	        // otherwise.
	        if (mCam.isRecordOpened()) {
	            mCam.closeRecord();
	            mSubPanelPlayrecord.setVisibility(View.GONE);
	            msg = "stop recording!";
	        } else if (mCam.isVideoOpened() && mCam.openRecord()) {
	            mSubPanelPlayrecord.setVisibility(View.VISIBLE);
	            msg = "start to record!";
	        } else {
	            // Also reached when video is open but openRecord returns false.
	            msg = "video is not open !";
	        }
	        showShortToast(msg);
	    }
	
	 	private MediaPlayer mediaPlayer;
	    /**
	     * Scale applied to both left and right channels, as a fraction (0.0 to 1.0) of the music
	     * stream volume.
	     */
	    private static final float BEEP_VOLUME = 0.10f;
	    private final MediaPlayer.OnCompletionListener ringListener = new MediaPlayer.OnCompletionListener() {
	
	        @Override
	        public void onCompletion(MediaPlayer m) {
	            // Rewinds after each play so the next start() plays the beep from its beginning.
	            m.seekTo(0);
	        }
	
	    };
	    private void initRingSound() {
	        // Built once and reused for every later beep; loading and prepare() both run here,
	        // before the first start().
	        if (mediaPlayer == null) {
	            // Play on the music stream.
	            setVolumeControlStream(AudioManager.STREAM_MUSIC);
	            mediaPlayer = new MediaPlayer();
	            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	            mediaPlayer.setOnCompletionListener(ringListener);
	
	            // The raw resource is read through its file descriptor with start offset and
	            // length because it lies inside the package file; the descriptor is closed once
	            // setDataSource has been given it.
	            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.camera);
	            try {
	                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
	                        file.getLength());
	                file.close();
	                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
	                mediaPlayer.prepare();
	            } catch (IOException e) {
	                // On a load failure the player is dropped, so the next call tries to build it
	                // again.
	                mediaPlayer = null;
	            }
	        }
	    }
	    
	    private void playRingSound() {
	        if (mediaPlayer == null) {
	            initRingSound();
	        }
	        mediaPlayer.start();
	    }
	
	private void snapshot() {
        String msg = null;
        // snapshot() without a path returns whether a picture was taken, and false is reported as
        // no device connected; the beep plays only when MainApplication.isvoice is set.
        if (mCam.snapshot()) {
            if (MainApplication.isvoice)
                playRingSound();
            msg = "take picture OK !";
        } else {
            msg = "Please connect to device !";
        }
        showShortToast(msg);
    }

	
	@Override
	public void onClick(View v) {
		// Every registered view routes here by id; where default sits among the cases does not
		// affect matching, and ids whose case is empty do nothing.
		switch (v.getId())
		{
		case R.id.root:
			showView(0);
			break;
		case R.id.BtnHeadsetOfAudio: // 声音
			// Flips first, then opens or closes audio to match the new state and swaps the icon;
			// onPause puts it back to off.
			isStartAudio = !isStartAudio;
			if (isStartAudio) {
				mCam.openAudio();
				imgBtn.setImageResource(R.drawable.live_listen_s);
			} else {
				mCam.closeAudio();
				imgBtn.setImageResource(R.drawable.live_listen);
				}
			break;
		case R.id.BtnControlQuality_:   //监控
			showView(R.id.layout_fxc);
			break;
		case R.id.Btn_Config_:    //配置
			showView(R.id.layout_fxo);
			break;
		case R.id.BtnScreenChange:   //切换
			break;
		case R.id.BtnControlPTZ_:  //云台
			showView(R.id.layout_fxp);
			break;
		case R.id.BtnControlPresetposition_:  //预置位
			showView(R.id.layout_fxpp);
			break;
		case R.id.BtnControlAudio_: //音频
			showView(R.id.layout_fxa);
			break;
		case R.id.BtnControlScreens_://拍照
			snapshot();
			break;
		case R.id.BtnControlVideo_://录制
			record();
			break;
		default:
			break;
		case R.id.BtnControlLayout_:
			
			break;
		case R.id.BtnReturn:
			// Leaving needs confirmation: exitActivity runs only from the dialog's click listener.
			DialogUtils.delete(this, R.string.str_Close_Dialog_Content, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					exitActivity();
				}
			});
			break;
		
		
		}
		
		
		
	}

	
	/**
	 * The five panels are exclusive: all are hidden, then only the requested one is shown, and 0
	 * leaves them all hidden.
	 */
	private void showView(int layoutId) {
        findViewById(R.id.layout_fxa).setVisibility(View.GONE);
        findViewById(R.id.layout_fxc).setVisibility(View.GONE);
        findViewById(R.id.layout_fxo).setVisibility(View.GONE);
        findViewById(R.id.layout_fxp).setVisibility(View.GONE);
        findViewById(R.id.layout_fxpp).setVisibility(View.GONE);
        if (layoutId != 0) {
            findViewById(layoutId).setVisibility(View.VISIBLE);
        }
    }

    void showShortToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }


	
}
