/*
 * Shows a live camera stream from the device connected through ClientManager, and lets the user
 * listen to its audio, record it locally and take snapshots. On resume it registers for device
 * notifications and asks the device, after a short delay, to open a realtime stream. When the
 * OPEN_RT_STREAM notification arrives, createStream binds a local RealtimeStream whose listener
 * gets every frame. Each video frame goes to the active recording and snapshot, then to FFDecoder
 * and the GL view; each audio frame goes to the recording and, while listening is on, to a queue
 * that a background thread plays through AudioTrack. On pause, listening and recording stop, the
 * stream is released and the device is asked to close it.
 */
package com.privolor.plugplay;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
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
import alranix.ufo.sdk.codec.FFDecoder;
import alranix.ufo.sdk.view.GLRGBView;

import com.privolor.plugplay.utils.DialogUtils;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.player.OnRealTimeListener;
import com.jieli.lib.dv.control.player.RealtimeStream;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;
import com.jieli.stream.dv.running2.data.OnRecordStateListener;
import com.jieli.stream.dv.running2.data.OnVideoCaptureListener;
import com.jieli.stream.dv.running2.data.VideoCapture;
import com.jieli.stream.dv.running2.data.VideoRecord;
import com.jieli.stream.dv.running2.util.AppUtils;
import com.jieli.stream.dv.running2.util.ClientManager;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class VCRActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "VCRActivity";
    /**
     * Left and right volume for the shutter sound, on MediaPlayer's 0 to 1 scale.
     */
    private static final float BEEP_VOLUME = 0.10f;


    private MediaPlayer mediaPlayer; // 嘀嘀声对象
    RelativeLayout mRelativeLayout;

    FrameLayout mFrameLayout;
    GLRGBView glrgbView;
    private VideoRecord mRecordVideo;
    private VideoCapture mVideoCapture;
    public boolean isRecordPrepared = false;
    private boolean isCapturePrepared = false;
    ImageButton mControlQuality, mConfig, mScreenChange, imgBtn;
    String mAlias;
    TextView mName, mRate;
    ImageView mSubPanelPlayrecord;
    /**
     * Used only to delay openRTS, so it runs a second after the notify listener is registered in
     * openVideo.
     */
    Handler sHandler = new Handler();
    int x, y;
    boolean isLanscape;


    /**
     * Runs on the main looper, so recording and snapshot state changes from button taps happen on
     * the UI thread, in the order they were sent.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Toggle on isRecordPrepared. That flag becomes true only in the recorder's
                // onPrepared callback, so a tap stops a recording only once it has reported ready.
                case MSG_TAKE_VIDEO:
                    Log.e(TAG, "handleMessage: video");
                    if (isRecordPrepared) {
                        mSubPanelPlayrecord.setVisibility(View.GONE);
                        stopLocalRecording();
                    }else{
                        mSubPanelPlayrecord.setVisibility(View.VISIBLE);
                        startLocalRecording();
                    }
                    break;
                case MSG_TAKE_PHOTO:
                    Log.e(TAG, "handleMessage: photo");
                    // One VideoCapture is built on the first snapshot and reused after. Its
                    // callbacks clear isCapturePrepared once a frame has been saved or has failed.
                    if (mVideoCapture == null) {
                        mVideoCapture = new VideoCapture();
                        mVideoCapture.setOnCaptureListener(new OnVideoCaptureListener() {
                            @Override
                            public void onCompleted() {
                                isCapturePrepared = false;
                            }

                            @Override
                            public void onFailed() {
                                isCapturePrepared = false;
                                Toast.makeText(VCRActivity.this, "snap failed", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    // Arms the capture, so the next frame in onVideo is handed to mVideoCapture
                    // until a callback disarms it.
                    isCapturePrepared = true;
                    break;
            }
        }
    };


    /**
     * Rewinds the shutter sound when it finishes, so the next start() plays it from the beginning.
     */
    private final MediaPlayer.OnCompletionListener ringListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };

    FFDecoder mDecoder;
    AudioTrack audioTrack;
    /**
     * Volatile because the main thread flips it, and the playback thread reads it on every loop
     * pass to decide when to exit.
     */
    volatile boolean isStartAudio;
    Thread mAudioThread;
    /**
     * Filled in onAudio and drained by AudioPlayThread, so it has to be a concurrent queue.
     */
    ConcurrentLinkedQueue<byte []> audioQueue = new ConcurrentLinkedQueue<>();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /**
         * 窗口常亮
         * */
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        /**
         * 布局
         * */
        setContentView(R.layout.record_fx);

        initViews();
        CAM.shareInstance();
        // The decoder's 1280 by 720 size is the same size used in displayVideo, so both must be
        // changed together.
        mDecoder = FFDecoder.getDecoder(0,0,1280,720);

        int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

        // Raw PCM at 8000 Hz, mono, 16 bit, with the smallest buffer the platform allows for that
        // format. In stream mode, the playback thread writes data as it arrives.
        int bufferSizeInBytes = AudioTrack.getMinBufferSize(8000, channelConfig, audioFormat);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                8000, channelConfig, audioFormat,
                bufferSizeInBytes, AudioTrack.MODE_STREAM);

    }

    boolean mIsVisiable;

    @Override
    protected void onResume() {
        super.onResume();
        glrgbView.onResume();
        mIsVisiable = true;
        // Always starts with the listen icon off, which matches onPause having turned isStartAudio
        // off.
        imgBtn.setImageResource(R.drawable.live_listen);
        openVideo();
    }

    boolean isIJKPlayerOpen;
    /**
     * Also called again from onStateChanged. Each call re-registers the notify listener and
     * schedules another open request one second later.
     */
    private void openVideo() {
            ClientManager.getClient().registerNotifyListener(onNotifyResponse);
            sHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "run: " );
                    openRTS();
                }
            },1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        glrgbView.onPause();
        imgBtn.setImageResource(R.drawable.live_listen);
        // Clearing the flag first lets the playback thread leave its loop, so the join below can
        // return.
        isStartAudio = false;
        joinAudioThread();
        mIsVisiable = false;
        // Only stops a recording if the stream is still receiving, which is checked before the
        // stream is released just below.
        if (isPlaying()) {
            stopLocalRecording();
        }
        if (mRealtimeStream != null) {
            mRealtimeStream.unregisterStreamListener(realtimePlayerListener);
            mRealtimeStream.release();
            mRealtimeStream = null;
        }

        ClientManager.getClient().unregisterNotifyListener(onNotifyResponse);
        // At this point mRealtimeStream is already null, so the close callback finds nothing left
        // to close on this path.
        closeRTS();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The decoder, the audio track and the shutter sound are released only here.
        mDecoder.deinitDecoder();
        audioTrack.release();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        exitActivity();
    }

    /**
     * Used by back and by the confirmed return dialog, so a running recording is closed before the
     * activity finishes.
     */
    private void exitActivity() {
        if(isPlaying()){
            stopLocalRecording();
        }
        finish();
    }


    private void initViews() {
        mFrameLayout = findViewById(R.id.fx_frameLayout);
        x = mFrameLayout.getWidth();
        y = mFrameLayout.getHeight();
        mRelativeLayout = findViewById(R.id.fx_relativeLayout);
        mName = findViewById(R.id.tvName);
        mName.setText(getIntent().getStringExtra("deviceName"));
        mRate = findViewById(R.id.rateView);

        mSubPanelPlayrecord = findViewById(R.id.SubPanelPlayrecord);
        mControlQuality = findViewById(R.id.BtnControlQuality_);
        mConfig = findViewById(R.id.Btn_Config_);
        mScreenChange = findViewById(R.id.BtnScreenChange);

        findViewById(R.id.BtnScreenChange).setOnClickListener(this);
        findViewById(R.id.BtnReturn).setOnClickListener(this);
        findViewById(R.id.root).setOnClickListener(this);
        mControlQuality.setOnClickListener(this);
        mConfig.setOnClickListener(this);
        mScreenChange.setOnClickListener(this);
        findViewById(R.id.BtnControlPTZ_).setOnClickListener(this);
        findViewById(R.id.BtnPTZ_MV).setOnClickListener(this);
        findViewById(R.id.BtnControlPresetposition_).setOnClickListener(this);
        findViewById(R.id.BtnControlAudio_).setOnClickListener(this);
        findViewById(R.id.BtnControlScreens_).setOnClickListener(this);
        findViewById(R.id.BtnControlVideo_).setOnClickListener(this);
        findViewById(R.id.BtnControlLayout_).setOnClickListener(this);

        imgBtn = findViewById(R.id.BtnHeadsetOfAudio);
        imgBtn.setOnClickListener(this);

        glrgbView = findViewById(R.id.glView);

    }


    /**
     * Builds the player once, from the raw camera resource, at BEEP_VOLUME. If reading the
     * resource fails, the field is set back to null.
     */
    private void initRingSound() {
        if (mediaPlayer == null) {
            // ring
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(ringListener);

            // The descriptor is closed only after setDataSource has taken its offset and length.
            AssetFileDescriptor file = getResources().openRawResourceFd(
                    R.raw.camera);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(),
                        file.getStartOffset(), file.getLength());
                file.close();
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaPlayer.prepare();
            } catch (IOException e) {
                mediaPlayer = null;
            }

        }
    }

    /**
     * Initialises lazily on the first snapshot tap, then restarts the same prepared player on each
     * tap after that.
     */
    private void playRingSound() {
        if (mediaPlayer == null) {
            initRingSound();
        }
        mediaPlayer.start();

    }

    /**
     * Message codes for mHandler, matched in handleMessage.
     */
    private static final int MSG_TAKE_VIDEO = 0x0a00;
    private static final int MSG_TAKE_PHOTO = 0x0a01;
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.BtnScreenChange:
                break;
            case R.id.Btn_Config_:
                // showView hides all five option panels before showing the chosen one, so at most
                // one panel is visible at a time.
                showView(R.id.layout_fxo);
                break;
            case R.id.BtnPTZ_MV:
                // Sends quality value 0 to the device and ignores the reply.
                ClientManager.getClient().tryToSetPhotoQuality(0, new SendResponse() {
                    @Override
                    public void onResponse(Integer object) {

                    }
                });
                break;
            case R.id.BtnControlPTZ_:
                showView(R.id.layout_fxp);
                break;
            case R.id.BtnControlPresetposition_:
                showView(R.id.layout_fxpp);
                break;
            case R.id.BtnControlQuality_:
                showView(R.id.layout_fxc);
                break;
            case R.id.BtnControlAudio_:
                showView(R.id.layout_fxa);
                break;
            case R.id.BtnControlVideo_: {
                mHandler.sendEmptyMessage(MSG_TAKE_VIDEO);break;
            }
            case R.id.BtnControlScreens_: {
                // Arms the snapshot through the handler, and plays the shutter sound straight away
                // on the click.
                mHandler.sendEmptyMessage(MSG_TAKE_PHOTO);
                playRingSound();
                break; }
            case R.id.BtnControlLayout_:
                break;

            case R.id.BtnReturn:
                // Exits only if the user confirms the close dialog.
                DialogUtils.delete(this, R.string.str_Close_Dialog_Content,(dialog, which) -> {exitActivity();});
                break;
            case R.id.root:
                // Id 0 hides every panel, so tapping the root area closes whatever panel is open.
                showView(0);break;
            case R.id.BtnHeadsetOfAudio:
                // Each enable starts a new playback thread; disabling waits for the running one to
                // exit on its next loop check, so only one thread plays. The device microphone
                // setting follows the toggle in both cases.
                isStartAudio = !isStartAudio;
                if(isStartAudio){
                    imgBtn.setImageResource(R.drawable.live_listen_s);
                    AudioPlayThread thread = new AudioPlayThread();
                    mAudioThread = new Thread(thread);
                    mAudioThread.start();
                }else{
                    imgBtn.setImageResource(R.drawable.live_listen);
                    joinAudioThread();
                }

                ClientManager.getClient().tryToSetVideoMic(isStartAudio, new SendResponse() {
                    @Override
                    public void onResponse(Integer object) {
                        Log.e(TAG, "onResponse:tryToSetVideoMic "+object );
                    }
                });

                break;
        }

    }

    /**
     * Waits for the playback thread, once isStartAudio is off, to end on its next loop check.
     */
    private void joinAudioThread() {
        if (mAudioThread != null) {
            try {
                mAudioThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it. In that case the
                // thread may still be running.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Any id other than 0 must be one of the panel layouts or another view in this layout, since
     * it is shown unchecked.
     */
    private void showView(int id) {
        findViewById(R.id.layout_fxa).setVisibility(View.GONE);
        findViewById(R.id.layout_fxc).setVisibility(View.GONE);
        findViewById(R.id.layout_fxo).setVisibility(View.GONE);
        findViewById(R.id.layout_fxp).setVisibility(View.GONE);
        findViewById(R.id.layout_fxpp).setVisibility(View.GONE);
        if(id!=0)
            findViewById(id).setVisibility(View.VISIBLE);
    }

    void showShortToast(String ss) {
        Toast toast = Toast.makeText(this, ss, Toast.LENGTH_SHORT);
        toast.show();
    }


    private RealtimeStream mRealtimeStream;

    /**
     * Only sends the request and logs the reply. The local stream is built later, when
     * OPEN_RT_STREAM comes in through onNotifyResponse.
     */
    private void openRTS() {
        int fItem = 0;
        int sParam[] = new int[]{640, 480};
        // Asks for a 640 by 480 stream on stream type 1, the same type that closeRTS closes.
        ClientManager.getClient().tryToOpenRTStream(1, fItem, sParam[0], sParam[1], 20, new SendResponse() {
            @Override
            public void onResponse(Integer integer) {
                Log.e(TAG, "onResponse: "+integer );
            }
        });
    }

    private void closeRTS() {
        deinitPlayer();
        ClientManager.getClient().tryToCloseRTStream(1, new SendResponse() {
            @Override
            public void onResponse(Integer integer) {
                // A reply of 1 is logged as a successful close. Anything else is logged as a send
                // failure.
                if(integer!=1){
                    Log.e(TAG, "Send failed!!!");
                }else{
                    Log.e(TAG, "close=1" );
                }
                // Runs on every reply, so the local stream is closed whether or not the device
                // accepted the request.
                if(mRealtimeStream!=null) {
                    mRealtimeStream.close();
                    mRealtimeStream = null;
                }
            }
        });
    }
    // mode 0 connects to the device address, mode 1 only binds the port
    private void createStream(int mode,int mDevicePort) {
        Log.i(TAG, "createStream==========mode=" + mode);
        // Any other mode only logs an error and leaves mRealtimeStream unchanged.
        if (mode == 0 || mode == 1) {
            // An existing stream object and its listener are reused, so the listener is registered
            // only once per stream object.
            if (mRealtimeStream == null) {
                mRealtimeStream = new RealtimeStream(mode);
                mRealtimeStream.registerStreamListener(realtimePlayerListener);
            }
            // The socket is set up only when the stream is not already receiving. The else branch
            // is reached when it already is.
            if (!mRealtimeStream.isReceiving()) {
                if (mode == 0) {
                    mRealtimeStream.create(mDevicePort, ClientManager.getClient().getAddress());
                } else {
                    mRealtimeStream.create(mDevicePort);
                }
                // Sets a 5000 ms receive timeout and tells the stream to use the device's own
                // timestamps.
                mRealtimeStream.setSoTimeout(5000);
                mRealtimeStream.useDeviceTimestamp(true);
                mRealtimeStream.configure(6666,1234);
            } else {
                Log.w(TAG, "stream not receiving");
            }
        } else {
            Log.e(TAG, "Create stream failed!!!");
        }
    }


    private void deinitPlayer() {
        Log.w(TAG, "deinit Player");
    }



    private void startLocalRecording() {
        if (mRecordVideo == null) {
            mRecordVideo = new VideoRecord();
        }
        // Each recording gets a new name built from the current time. prepare gets this same name.
        videoFileName = AppUtils.curTimeToFileName();
        isVideoFirstPic = true;
        // Frames are not written until onPrepared sets isRecordPrepared. Stop and error callbacks
        // tear the recorder down through stopLocalRecording.
        mRecordVideo.prepare(false, new OnRecordStateListener() {
            @Override
            public void onPrepared() {
                Log.i(TAG, "LocalRecord: onPrepared");
                isRecordPrepared = true;
            }

            @Override
            public void onCompletion(String videoFileName) {
                Log.i(TAG, "LocalRecord: onCompletion");
            }

            @Override
            public void onStop() {
                Log.i(TAG, "LocalRecord: onStop");
                stopLocalRecording();
            }

            @Override
            public void onError(String message) {
                Log.e(TAG, "Record error:" + message);
                stopLocalRecording();
            }
        }, videoFileName);
    }

    int num;
    String videoFileName;
    boolean isVideoFirstPic;
    /**
     * Safe to call more than once. It is called from the handler, onPause, exitActivity and the
     * recorder's own onStop and onError callbacks.
     */
    public void stopLocalRecording() {
        if (mRecordVideo != null) {
            mRecordVideo.close();
            mRecordVideo = null;
        }
        isRecordPrepared = false;
    }





    /**
     * True only while a stream object exists and reports that it is receiving.
     */
    private boolean isPlaying() {
        return mRealtimeStream != null && mRealtimeStream.isReceiving();
    }

    class AudioPlayThread extends Thread{
        @Override
        public void run() {
            super.run();
            // Playback starts before the loop and stops after it, so each thread run is one play
            // and stop cycle on the shared AudioTrack.
            audioTrack.play();
            while (isStartAudio){
                // Chunks are written in the order they were received. An empty queue just loops
                // again until data arrives or the flag is cleared.
                if(!audioQueue.isEmpty()){
                    byte [] bytes = audioQueue.poll();
                    audioTrack.write(bytes,0,bytes.length);
                }
            }
            // Leftover chunks are dropped on exit, so the next listening session does not play
            // stale audio.
            audioQueue.clear();
            audioTrack.stop();
        }
    }
    private OnRealTimeListener realtimePlayerListener = new OnRealTimeListener() {
        @Override
        public void onVideo(int frameType, int frameRate, byte[] data, long pts, long timestamp) {
            // Reads the field once, so the null check and the write use the same recorder even if
            // stopLocalRecording clears the field meanwhile.
            VideoRecord record = mRecordVideo;
            if (record != null && isRecordPrepared) {
                if (!record.write(frameType, data)) {
                    Log.e(TAG, "Write video failed");
                }
            }
            // Passes frames only while a snapshot is armed. The capture's callbacks clear the flag
            // once it finishes or fails.
            if (mVideoCapture != null && isCapturePrepared) {
                mVideoCapture.capture(data);
            }
            /**
             * 像素
             * */
            mDecoder.decode(data, data.length);
            // Every frame is decoded, whether or not it is recorded. The decoded buffer is drawn
            // at the decoder's 1280 by 720 size.
            glrgbView.displayVideo(mDecoder.getDecodedDataPtr(),1280,720);
        }
        @Override
        public void onAudio(int frameType, int frameRate, byte[] data, long pts, long timestamp) {

            VideoRecord record = mRecordVideo;
            // Audio goes into the same recording as video, tagged by frameType.
            if (record != null && isRecordPrepared) {
                if (!record.write(frameType, data)) {
                    Log.e(TAG, "Write audio failed");
                }
            }
            // Queues only while listening, so the queue does not grow when no thread is draining
            // it.
            if (isStartAudio) {
                audioQueue.add(data);
            }

        }
        @Override
        public void onStateChanged(int state) {
            Log.e(TAG, "onStateChanged:state="+state );
            // Any state other than 2 starts a new open cycle through openVideo.
            if(state!=2){
                openVideo();
            }
        }

        @Override
        public void onError(int frameworkErr, String implErr) {
            Log.e(TAG, "code=" + frameworkErr + ", message=" + implErr);
        }
    };


    private final OnNotifyListener onNotifyResponse = new  OnNotifyListener() {
        @Override
        public void onNotify(NotifyInfo notifyInfo) {
            if (null == notifyInfo) return;
            String topic = notifyInfo.getTopic();
            Log.e(TAG, "onNotify: " +notifyInfo.getTopic() );
            // Null, empty and keep-alive notifications are ignored before the topic switch.
            if (TextUtils.isEmpty(topic) || topic.equals("CTP_KEEP_ALIVE")) {
                return;
            }
            switch (topic) {
                case "OPEN_RT_STREAM": {
                    Log.i(TAG, "port : 2224, Open result:" + notifyInfo);
                    Log.e(TAG, "open=ok="+topic );
                    Map<String, String> param = notifyInfo.getParams();
                    if (param != null) {
                        String w = param.get("w");
                        String h = param.get("h");
                        String format = param.get("format");
                        // Missing or non-numeric parameters keep these defaults. For example, w
                        // "640", h "480" and format "0" give 640, 480 and 0, while a missing
                        // format leaves fmt at -1.
                        int wid = 0, heg = 0, fmt = -1;
                        if (!TextUtils.isEmpty(w) && TextUtils.isDigitsOnly(w)) {
                            wid = Integer.valueOf(w);
                        }
                        if (!TextUtils.isEmpty(h) && TextUtils.isDigitsOnly(h)) {
                            heg = Integer.valueOf(h);
                        }
                        if (!TextUtils.isEmpty(format) && TextUtils.isDigitsOnly(format)) {
                            fmt = Integer.valueOf(format);
                        }
                        // Mode 1 binds local port 2224 without connecting to the device address,
                        // and leaves mRealtimeStream set for the lines below.
                        createStream(1,2224);

                        // The reported resolution is applied only when format is 0. Otherwise the
                        // stream keeps its own settings.
                        if (fmt == 0) {
                            mRealtimeStream.setResolution(wid, heg);
                        }
                        initPlayer("tcp://127.0.0.1:6789");
                        Log.e(TAG, "finish=========================" );
                    }
                    break;
                }
                case "CLOSE_PULL_RT_STREAM": {
                    // When the device reports the stream closed, a new open request is sent
                    // straight away, without the one-second delay that openVideo uses.
                    openRTS();break;
                }
            }
        }
    };

    private void initPlayer(String url) {

    }

}
