/*
 * Drives one networked camera: it opens a socket either directly on the LAN or through a
 * peer-to-peer socket, logs in, and then turns device replies into local decoders, players and
 * recorders. Bytes read from the socket flow into DataHandle, which calls back onData and
 * onVideoInfoChange, and command packets go on to handlerCmd, which updates the connect, video,
 * audio and talk states and starts or stops the matching worker thread. Most requests are packed
 * by DataUtil and sent only while connected, and a device reply or video-info callback, not the
 * request, moves a stream to S_PLAYING. Most listener callbacks are posted through one shared
 * static Handler.
 */
package alranix.ufo.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import alranix.ufo.sdk.codec.AdpcmCodec;
import alranix.ufo.sdk.manager.LANCamManager;
import alranix.ufo.sdk.socket.ASocket;
import alranix.ufo.sdk.socket.NIOSocket;
import alranix.ufo.sdk.socket.PPPSocket;
import alranix.ufo.sdk.socket.VideoSocket;
import alranix.ufo.sdk.thread.AudioPlayerThread;
import alranix.ufo.sdk.thread.FFDecodeThread;
import alranix.ufo.sdk.thread.SpeakerThread;
import alranix.ufo.sdk.thread.VideoRecordThread;
import alranix.ufo.sdk.utils.CtrlCmd;
import alranix.ufo.sdk.utils.DataHandle;
import alranix.ufo.sdk.utils.DataUtil;
import alranix.ufo.sdk.utils.FileUtil;
import alranix.ufo.sdk.utils.SocketUtil;
import alranix.ufo.sdk.utils.UDPVideoHandle;
import alranix.ufo.sdk.utils.VideoUtil;

import java.io.File;
import java.util.List;

/**
 * Acts as the sink for socket events, parsed packets and microphone data, so one instance holds
 * all per-camera state.
 */
public final class CAM implements ASocket.ASocketCallback,
        DataHandle.DataHandleCallback, SpeakerThread.SpeakerCallback {

    public static final String SDK_LOG_TAG = "SDK_LOG_TAG: ";
    private static final String TAG = "CAM SDK LOG";

    /**
     * Invoked through sHandler with the state and error captured at the moment
     * doConnectStateChanged ran.
     */
    public static interface CAMSDKConnectCallback {
        /**
         * Please write LOGIC which is connection state changed.
         *
         * @param cam          Instance
         * @param connectState S_CONNECTING
         *                     S_CONNECTED
         *                     S_CONNECT_FAIL
         *                     S_DISCONNECTED
         * @param error        If you want to know detail error about connect, please read it.
         */
        void camStateConnect(CAM cam, int connectState, int error);
    }

    /**
     * Called with the byte length of each video or audio packet that arrives while TF playback is
     * S_PLAYING, so callers can total the data received.
     */
    public static interface CAMSDKPlaybackSizeCallback {
        void tfPlaybackSize(int bytes);
    }

    /**
     * Handed to each new FFDecodeThread in doStartDecode; a callback set after decoding has
     * started reaches only the next decoder.
     */
    public static interface CAMSDKVideoCallback {
        /**
         * @param timestamp video timestamp
         * @param data      video data
         */
        void onVideoData(long timestamp, byte[] data, int width, int height);
    }

    /**
     * Receives device command replies that handlerCmd does not consume, and also file and download
     * packets; those two kinds arrive synchronously on the parsing thread.
     */
    public static interface CAMSDKStateEventCallback {
        void camStateEvent(CAM cam, Message msg);
    }

    /**
     * Created at class load with no Looper argument, so it is bound to the Looper of the thread
     * that first loads CAM.
     */
    private static Handler sHandler = new Handler();

    /**
     * Holder class, so the shared instance is built on the first shareInstance call; its host
     * comes from the ufo.cam.host system property when that is set.
     */
    private static class CAMInstance {
        public static CAM sCam = new CAM("UID", "camuser", "PASSWORD_PLACEHOLDER", "MD81", System.getProperty("ufo.cam.host", "203.0.113.1"), SocketUtil.TCP_PORT);
    }

    /**
     * Leaves every connection field null or zero; uid must be set before connect, which calls
     * uid.contains when the camera is not found on the LAN.
     */
    public CAM() {
    }

    public CAM(String uid, String user, String password,
               String alias, String host, int port) {
        this.uid = uid;
        this.user = user;
        this.pwd = password;
        this.alias = alias;
        this.host = host;
        this.port = port;
    }

    /**
     * Returns the one lazily built holder instance; objects made with the constructors are
     * separate from it.
     */
    public static CAM shareInstance() {
        return CAMInstance.sCam;
    }

    private String uid;
    private String user;
    private String pwd;
    private String alias;
    private String host;
    private int port;

    public String getUid() {
        return uid;
    }

    public String getUser() {
        return user;
    }

    public String getPwd() {
        return pwd;
    }

    public String getAlias() {
        return alias;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Error byte from the last state change: 0 for local changes, otherwise the byte that follows
     * the state in the device's login reply.
     */
    public int getConnectError() {
        return connectError;
    }

    /**
     * Filled from bit 0 of the login reply's flag byte; setIndicator changes only this local copy
     * and sends nothing.
     */
    public boolean isIndicator() {
        return isIndicator;
    }

    public void setIndicator(boolean indicator) {
        isIndicator = indicator;
    }

    /**
     * Filled from bit 1 of the same flag byte; setNightLight likewise sends nothing to the device.
     */
    public boolean isNightLight() {
        return isNightLight;
    }

    public void setNightLight(boolean nightLight) {
        isNightLight = nightLight;
    }

    public void deInit() {
        doDeinit();
    }

    public void setSDKConnectCallback(CAMSDKConnectCallback callback) {
        this.mSDKCallback = callback;
    }

    public void setSDKVideoCallback(CAMSDKVideoCallback callback) {
        this.mVideoCallback = callback;
    }

    public void setSDKStateEventCallback(CAMSDKStateEventCallback callback) {
        this.mStateCallback = callback;
    }

    public void setSDKPlaybackCallback(CAMSDKPlaybackSizeCallback callback) {
        this.mSizeCallback = callback;
    }

    public void setSDKAlarmImagePushCallback(CAMSDKPUSHIMAGECallback callback) {
        this.mPushImageCallback = callback;
    }

    /**
     * Connect the camera in the LAN, or by P2P otherwise.
     */
    public synchronized boolean connect(Context context) {
        // S_CONNECTING is 2, so only S_DISCONNECTED (0) and S_CONNECT_FAIL (1) pass, and a call
        // while connecting or connected returns false with no side effects. The state is set
        // before the thread starts, so a later call already sees it.
        if (connectState < S_CONNECTING) {
            doConnectStateChanged(S_CONNECTING, 0);
            // The LAN lookup and socket open run off the caller's thread; the outcome arrives
            // later through socketDidConnected or the connect callback.
            new Thread() {
                @Override
                public void run() {
                    if (LANCamManager.shareInstance().isCamInLAN(CAM.this))
                        lanConnect();
                    else {
                        // Outside the LAN, only a uid containing "HBWY" is tried over the
                        // peer-to-peer socket; any other uid is reported as S_CONNECT_FAIL with
                        // error 0, which leaves connect callable again.
                        if (uid.contains("HBWY")) {
                            p2pConnect();
                        } else {
                            doConnectStateChanged(S_CONNECT_FAIL, 0);
                        }
                    }
                }
            }.start();
            return true;
        }
        return false;
    }

    /**
     * Skips the LAN lookup and always opens the direct socket; the video transport choice is
     * stored even when the state check stops the connect.
     */
    public void connectDirect(boolean videoUdp) {
        isVideoFromUDP = videoUdp;
        Log.e(TAG, "connectDirect: " + this.connectState);
        if (connectState < S_CONNECTING) {
            doConnectStateChanged(S_CONNECTING, 0);
            new Thread() {
                @Override
                public void run() {
                    lanConnect();
                }
            }.start();
        }
    }

    private void lanConnect() {

        // A new socket replaces mSocket on every connect, with this object as its callback target,
        // so all its events land in the ASocketCallback methods below.
        mSocket = new NIOSocket(
                this,
                uid,
                host,
                port,
                tcpAliveTime);

        mSocket.socketOpen();
    }

    private void p2pConnect() {

        mSocket = new PPPSocket(
                this,
                uid,
                host,
                port,
                tcpAliveTime);

        mSocket.socketOpen();
    }

    /**
     * Sends the logout form of C_CONNECT (second field 1). When a socket takes it the method
     * returns true without tearing anything down here; doDeinit runs only when there is no socket
     * to write to, and the result is then false.
     */
    public boolean disconnect() {
        if (isConnected()) {
            byte[] cmd = DataUtil.packageData(
                    CtrlCmd.C_CONNECT,
                    1);
            if (doWrite(cmd))
                return true;
            doDeinit();
        }
        return false;
    }

    public boolean isConnected() {
        return connectState == S_CONNECTED;
    }

    public int getConnectState() {
        return connectState;
    }

    public void setVideoFromUDP(boolean video) {
        isVideoFromUDP = video;
    }

    public boolean openVideo(int resolution) {
        // Only a stopped stream is requested; S_REQUESTING blocks repeat calls until a device
        // reply or video-info callback moves the state. resolution is sent in the request as
        // given.
        if (isConnected() && videoState == S_STOP) {
            videoState = S_REQUESTING;
            byte[] cmd = DataUtil.packageData(
                    CtrlCmd.C_VIDEO,
                    0, // open
                    resolution);
            boolean flag = doWrite(cmd);
            // Under UDP video handlerCmd ignores the C_VIDEO_RES reply, so decoding starts from
            // onVideoInfoChange. The VideoSocket is built once and reused across open and close
            // cycles.
            if (isVideoFromUDP) {
                if (mUDPSocket == null)
                    mUDPSocket = new VideoSocket(
                            new UDPVideoHandle(this),
                            host);
                mUDPSocket.openUDPVideo();
            }
            return flag;
        }
        return false;
    }

    public boolean closeVideo() {
        if (isConnected())
            doWrite(DataUtil.packageData(
                    CtrlCmd.C_VIDEO,
                    1)); // close
        // State and frame size are reset here only when a UDP socket exists; otherwise they change
        // when a device stop reply reaches doVideoStateChanged, or in doDeinit. The method returns
        // true in every case.
        if (mUDPSocket != null) {
            mUDPSocket.closeUDPVideo();
            videoState = S_STOP;
            videoHeight = 0;
            videoWidth = 0;
        }
        return true;
    }

    public boolean isVideoOpened() {
        return videoState == S_PLAYING;
    }

    public boolean openAudio() {
        // A device reply of S_PLAYING creates and starts an AudioPlayerThread in
        // doAudioStateChanged; this request alone plays nothing.
        if (isConnected() && audioState == S_STOP) {
            audioState = S_REQUESTING;
            byte[] cmd = DataUtil.packageData(
                    CtrlCmd.C_AUDIO,
                    0); // open

            return doWrite(cmd);
        }
        return false;
    }

    public void closeAudio() {
        if (isConnected())
            doWrite(DataUtil.packageData(
                    CtrlCmd.C_AUDIO,
                    1)); // close
        // The local player closes at once without waiting for the reply, while audioState keeps
        // its value until a reply or doDeinit sets it.
        if (mAudioThread != null) {
            mAudioThread.audioClose();
            mAudioThread = null;
        }
    }

    public boolean isAudioOpened() {
        return audioState == S_PLAYING;
    }

    public boolean openTalk() {
        // A device reply of S_PLAYING starts a SpeakerThread, whose captured data comes back
        // through onSpeak.
        if (isConnected() && talkState == S_STOP) {
            talkState = S_REQUESTING;
            byte[] cmd = DataUtil.packageData(
                    CtrlCmd.C_TALK,
                    0); // open

            return doWrite(cmd);
        }
        return false;
    }

    public void closeTalk() {
        if (isConnected())
            doWrite(DataUtil.packageData(
                    CtrlCmd.C_TALK,
                    1));  // close
        // doStopSpeak sets talkState to S_STOP locally, so openTalk can be called again right
        // away.
        doStopSpeak();
    }

    public boolean isTalkOpened() {
        return talkState == S_PLAYING;
    }

    public String getUIDImagePath() {
        // Builds the uid folder path followed by the uid and ".png"; nothing checks that the file
        // exists.
        String path = FileUtil.getCamUidPath(uid) + File.separator
                + uid + ".png";

        return path;
    }

    /**
     * 需在视频打开后调用
     */
    public boolean videoFlip() {
        // Sent only while video plays; any reply reaches the state callback through handlerCmd's
        // default path.
        if (isVideoOpened()) {
            doWrite(DataUtil.packageData(
                    CtrlCmd.C_FLIP,
                    1));

            return true;
        }

        return false;
    }

    /**
     * 需在视频打开后调用
     */
    public boolean videoMirror() {
        if (isVideoOpened()) {
            doWrite(DataUtil.packageData(
                    CtrlCmd.C_MIRROR,
                    1));

            return true;
        }
        return false;
    }

    /**
     * 需在视频打开后调用
     */
    public boolean snapshot() {
        // mDecodeThread is created whenever videoState becomes S_PLAYING and cleared when it
        // leaves, so the isVideoOpened check keeps it non-null here.
        if (isVideoOpened()) {
            String file = FileUtil.createMediaFileName(uid, FileUtil.PIC_DIR, ".jpg");
            mDecodeThread.snapshot(file);
            return true;
        }

        return false;
    }

    /**
     * 需在视频打开后调用,
     * 自定义文件名
     */
    public boolean snapshot(String file) {
        if (isVideoOpened()) {
            mDecodeThread.snapshot(file);
            return true;
        }

        return false;
    }

    public boolean tfSnapshot() {
        // Sends C_TF_SNAPSHOT with no fields; this call writes no local file.
        if (isConnected()) {
            doWrite(DataUtil.packageData(
                    CtrlCmd.C_TF_SNAPSHOT));
            return true;
        }
        return false;
    }

    public boolean tfFileOpen(String fileName) {
        // The file name bytes, in the platform default charset, follow a zero open flag. The
        // device's C_TF_PALY_RES reply then sets tfPlayState and drives both video and audio
        // through didTFPlayStateChanged.
        if (isConnected() && tfPlayState == S_STOP) {
            tfPlayState = S_REQUESTING;

            byte[] cmd = DataUtil.packageData(
                    CtrlCmd.C_TF_PALY,
                    (byte) 0, fileName.getBytes()); // open

            doWrite(cmd);
            return true;
        }
        return false;
    }

    public void tfFileClose() {
        // tfPlayState is not reset here; it follows the device's C_TF_PALY_RES reply or doDeinit.
        if (isConnected())
            doWrite(DataUtil.packageData(
                    CtrlCmd.C_TF_PALY,
                    1)); // close
    }

    private VideoRecordThread mRecordThread;

    public boolean openRecord() {
        // Needs running video, so the codec id and frame size from onVideoInfoChange are known;
        // audio is included only when audio is already playing at this moment. The decoder also
        // writes a snapshot under the recording's thumbnail name.
        if (isVideoOpened() && !isRecordOpened()) {

            mRecordThread = new VideoRecordThread(uid, videoCodeID, videoWidth,
                    videoHeight, isAudioOpened());
            mRecordThread.start();
            mDecodeThread.snapshot(mRecordThread.getVideoThumbnailName());
            recordState = S_PLAYING;
            return true;
        }
        return false;
    }

    public boolean closeRecord() {
        // Returns true even when nothing was recording.
        if (isRecordOpened()) {
            mRecordThread.stopRecordThread();
            recordState = S_STOP;

        }
        return true;
    }

    public boolean isRecordOpened() {
        return recordState == S_PLAYING;
    }

    public boolean tfOpenRecord() {
        // Unlike openRecord, this needs only a connection, not local video.
        if (isConnected()) {
            byte[] cmd = DataUtil.packageData(
                    CtrlCmd.C_DEVICE_RECORD,
                    0); // open
            doWrite(cmd);
            return true;
        }
        return false;
    }

    public boolean tfCloseRecord() {
        if (isConnected()) {
            doWrite(DataUtil.packageData(
                    CtrlCmd.C_DEVICE_RECORD,
                    1)); // close
            return true;
        }
        return false;
    }


    public List<File> getAlarmPicFiles() {
        return FileUtil.getAlarmPicFiles(uid);
    }

    public List<File> getPictureFiles() {
        return FileUtil.getPictureFiles(uid);
    }

    public List<File> getRecordFiles() {
        return FileUtil.getVideoFiles(uid);
    }

    public boolean deleteFile(File file) {
        return FileUtil.deleteFile(file);
    }

    public boolean deleteFilesArray(List<File> files) {
        // Returns false for null or empty input; otherwise true whatever each single deletion
        // returned.
        if (files == null || files.size() <= 0)
            return false;

        for (File f : files) {
            FileUtil.deleteFile(f);
        }

        return true;

    }


    public boolean otherCmdSend(byte[] cmd) {
        if (isConnected() && cmd != null) {
            doWrite(cmd);
            return true;
        }
        return false;
    }

    /**
     * cmd and open are narrowed to short and byte, so for example 0x10005 is sent as 0x0005 and an
     * open value of 256 as 0.
     */
    public boolean otherCmdSend(int cmd, int open) {
        if (isConnected()) {
            doWrite(DataUtil.packageData(
                    (short) cmd,
                    (byte) open));
            return true;
        }
        return false;
    }

    public boolean otherCmdSend(int cmd, int open, byte[] data) {
        if (isConnected()) {
            doWrite(DataUtil.packageData(
                    (short) cmd,
                    (byte) open,
                    data));
            return true;
        }
        return false;
    }

    private void setVideoOutputType(int type) {
        // videoOutputID is passed to each new FFDecodeThread, so a change applies from the next
        // doStartDecode.
        this.videoOutputID = type;
    }

    /**
     * Alarm-picture assembly state: handlerCmd sets the name, expected length and buffer from a
     * header packet, and onData fills oneImageData chunk by chunk, counting in curImageLen.
     */
    String sName;
    byte[] oneImageData;
    int curImageLen;
    int imageLen;

    @Override
    public void socketDidConnected() {
        // doInitDataHandle runs before the login is written, so the parser exists when the reply
        // bytes arrive. The login request carries user and password, and a 3-second check follows
        // that closes the socket if no valid login reply has arrived.
        Log.e(SDK_LOG_TAG, "socketDidConnected !");

        // Init data parser
        doInitDataHandle();

        // Request auther
        byte[] cmd = DataUtil.packageData(
                CtrlCmd.C_CONNECT,
                (byte) 0,
                DataUtil.auther2Byte(user, pwd));
        this.mSocket.socketWrite(cmd, true);

        sHandler.postDelayed(mCheckConnected, 3 * 1000);
    }

    @Override
    public void socketDidDisconnected() {
        // Cancels the login timeout first, then tears everything down and reports S_DISCONNECTED.
        sHandler.removeCallbacks(mCheckConnected);
        Log.e(SDK_LOG_TAG, "socketDidDisconnected !");
        doDeinit();
    }

    @Override
    public void socketDidError(int error) {
        // Only logs; the connection state is left to the disconnect path.
        Log.e(SDK_LOG_TAG, "Socket did error : " + error);
    }

    @Override
    public void socketDidReadData(byte[] buf, int readLen) {
        // Hands raw bytes to DataHandle, which splits them into packets and calls onData or
        // onVideoInfoChange.
        mDataHandle.addToParse(buf, readLen);
    }

    @Override
    public void socketKeepAlive() {
        // Called by the socket's timer, started when the state becomes S_CONNECTED; each ping
        // carries the current time from DataUtil.getCurTime.
        doWrite(DataUtil.packageData(
                CtrlCmd.C_ALIVE,
                (byte) 0,
                DataUtil.getCurTime()));
    }

    // ***** 设备上行数据回调 *****
    // Device -> Client
    @Override
    public void onData(int dataType,
                       int camSeq,
                       byte[] array,
                       int err) {
        // Dispatches one parsed packet by its RTP head byte; types not listed are dropped.
        switch (dataType) {
            // Video data
            case DataUtil.RTP_HEAD_BYTE_TWO_VIDEO:
            case DataUtil.RTP_HEAD_BYTE_VIDEO_MJPEG: {
                // The same video packet feeds the decoder, the local recorder and the playback
                // byte count, each only when present.
                if (mDecodeThread != null) {
                    mDecodeThread.doDecode(array);
                }
                if (mRecordThread != null) {
                    mRecordThread.record(array);
                }

                if (tfPlayState == S_PLAYING
                        && mSizeCallback != null) {
                    mSizeCallback.tfPlaybackSize(array.length);
                }
                break;
            }
            // Audio data
            case DataUtil.RTP_HEAD_BYTE_TWO_AUDIO: {
                if (mAudioThread != null) {
                    // During TF playback audio is played as received; live audio is ADPCM, decoded
                    // into a buffer four times the input size, so 256 bytes in give 1024 out, and
                    // that buffer also goes to the recorder.
                    if (tfPlayState == S_PLAYING) {
                        mAudioThread.audioPlay(array);
                        if (mSizeCallback != null) {
                            mSizeCallback.tfPlaybackSize(array.length);
                        }
                    } else {
                        Log.e(TAG, "onData: PCM");
                        byte[] buff = new byte[array.length * 4];
                        AdpcmCodec.decode(array, array.length, buff);
                        mAudioThread.audioPlay(buff);

                        // ADPCM
                        if (isRecordOpened()) {
                            mRecordThread.recordAudio(buff);
                        }
                    }
                }
                break;
            }
            // Command
            case DataUtil.RTP_HEAD_BYTE_CMD: {
                handlerCmd(array);
                break;
            }
            case DataUtil.RTP_HEAD_BYTE_FILE: {
                // File-list and download packets go to the state callback synchronously on this
                // thread, with arg1 and arg2 left unset.
                sendMsg(DataUtil.RTP_HEAD_BYTE_FILE, array);
                break;
            }
            case DataUtil.RTP_HEAD_BYTE_DOWNLOAD: {
                sendMsg(DataUtil.RTP_HEAD_BYTE_DOWNLOAD, array);
                break;
            }
            // Alarm picture data
            case DataUtil.RTP_HEAD_BYTE_IMAGE_JPEG: {
                Log.e(SDK_LOG_TAG, "jpeg data len=" + array.length);

                // Chunks are appended while the image stays unfinished. With imageLen 1000 and
                // 400-byte chunks, 400 then 800 bytes are stored, and the third chunk copies only
                // its first 200 bytes and completes the image; a chunk that exactly fills the
                // image also takes the completing branch.
                if (imageLen > curImageLen + array.length) {
                    System.arraycopy(array, 0, oneImageData, curImageLen, array.length);
                    curImageLen += array.length;
                    Log.e(SDK_LOG_TAG, "curImageLen = " + curImageLen);
                } else {
                    System.arraycopy(array, 0, oneImageData, curImageLen, imageLen - curImageLen);
                    // The picture is saved under the alarm folder only when the device-given name
                    // passes isPlainFileName, but the push callback fires either way.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(oneImageData, 0, oneImageData.length);
                    if (isPlainFileName(sName)) {
                        String filePath = FileUtil.createMediaFileName(uid, FileUtil.ALARM_PIC_DIR);
                        filePath += File.separator + sName;
                        FileUtil.saveBitmap(filePath, bitmap);
                    }

                    if (mPushImageCallback != null) {
                        mPushImageCallback.alarmImageRefresh();
                    }
                    Log.e(SDK_LOG_TAG, "curImageLen end= " + curImageLen);
                    // Resetting the count lets the next header start a fresh image; the header
                    // resets it too.
                    curImageLen = 0;

                }

                break;
            }
        }
    }

    /**
     * Cuts the name at its first NUL, then rejects empty, ".", ".." and any name holding "/" or
     * the platform separator, so a saved file stays directly inside the alarm folder: A01.jpg
     * passes, ../x.jpg fails.
     */
    private static boolean isPlainFileName(String name) {
        if (name == null)
            return false;
        int end = name.indexOf('\0');
        String n = end >= 0 ? name.substring(0, end) : name;
        return !n.isEmpty() && !".".equals(n) && !"..".equals(n)
                && n.indexOf('/') < 0 && n.indexOf(File.separatorChar) < 0;
    }

    @Override
    public void onVideoInfoChange(int codecId, int resolution) {

        // resolution is 1-based: a value of 1 selects row 0 of VideoUtil.RESOLUTIONS. Each call
        // builds a fresh decoder with the new codec and size, which also sets videoState to
        // S_PLAYING.
        videoWidth = VideoUtil.RESOLUTIONS[resolution - 1][0];
        videoHeight = VideoUtil.RESOLUTIONS[resolution - 1][1];
        this.videoCodeID = codecId;
        Log.e(SDK_LOG_TAG, " codeID "
                + codecId + " resolution: " + resolution + ", " + videoWidth + " X " + videoHeight);
        doStopDecode(); // Maybe

        // Adjust decoder
        doStartDecode();
    }

    @Override
    public void didLostVideoData() {
    }

    @Override
    public void onSpeak(byte[] data) {
        // Microphone data from SpeakerThread goes out unchanged on the socket.
        if (mSocket != null)
            mSocket.socketWrite(data, true);
    }

    // Device -> Client command
    private void handlerCmd(byte[] buf) {
        // The command id is read starting at byte 1; the default path at the end forwards bytes 5
        // and 6 as arg1 and arg2 together with the whole packet.
        short cmd = (short) DataUtil.bytesToShort2(buf, 1);
        // Alarm-picture headers carry an 18-byte name at offset 6, logged here before the header
        // is parsed below.
        if (CtrlCmd.C_DETECT_IMAGE_RES == cmd) {
            byte[] a = new byte[18];
            System.arraycopy(buf, 6, a, 0, 18);
            Log.e(SDK_LOG_TAG, "imageName :" + new String(a));
        }
        if (CtrlCmd.C_TF_PALY_RES == cmd) { // TF playback state
            didTFPlayStateChanged(buf[4 + 1]);
        } else if (CtrlCmd.C_DETECT_IMAGE_RES == cmd) { // Alarm picture header
            curImageLen = 0;
            byte[] a = new byte[18];
            System.arraycopy(buf, 6, a, 0, 18);
            sName = new String(a).trim();
            // The image size is a big-endian 32-bit value at offsets 26 to 29; bytes 00 00 04 00
            // give 1024. Each mask drops the sign extension of its byte.
            imageLen = buf[26 + 0] << 24 & 0xff00_0000;
            imageLen |= buf[26 + 1] << 16 & 0x00ff_0000;
            imageLen |= buf[26 + 2] << 8 & 0x0000_ff00;
            imageLen |= buf[26 + 3] & 0x0000_00ff;
            Log.e(SDK_LOG_TAG, "imageLen = " + imageLen);
            oneImageData = new byte[imageLen];
            return;
        } else if (CtrlCmd.C_ALIVE == cmd) { // Keep alive
            // not handler.
            return;
        } else if (CtrlCmd.C_CONNECT_RES == cmd) {//设备登录
            // A valid login reply is longer than 9 bytes: offset 5 is the new connect state,
            // offset 6 its error and offset 7 a flag byte, where a value of 3 sets both indicator
            // (bit 0) and night light (bit 1). Shorter replies leave the login timeout running.
            if (buf.length > 4 + 5) {
                sHandler.removeCallbacks(mCheckConnected);
                doConnectStateChanged(buf[4 + 1],
                        buf[4 + 2]);
                isIndicator = (buf[4 + 3] & 0x01) != 0;
                isNightLight = (buf[4 + 3] & 0x02) != 0;
            }
            return;
        } else if (CtrlCmd.C_VIDEO_RES == cmd) { // Video
            // Only 10-byte replies count, and under UDP video the reply is ignored.
            if (buf.length == 10
                    && !isVideoFromUDP)
                doVideoStateChanged(buf[4 + 1]);
            return;
        } else if (CtrlCmd.C_AUDIO_RES == cmd) { // Audio
            if (buf.length == 10)
                doAudioStateChanged(buf[4 + 1]);
            return;
        } else if (CtrlCmd.C_TALK_RES == cmd) { // Talk
            if (buf.length == 10)
                doTalkStateChanged(buf[4 + 1]);
            return;
        }

        // Every other command, including C_TF_PALY_RES after its state change, is posted to the
        // state callback.
        sendMsg(cmd, buf[4 + 1], buf[4 + 2], buf);
    }

    // De-init
    private void doDeinit() {
        // A local copy: the socket's thread ends its loop on close and comes here too.
        ASocket socket = this.mSocket;
        if (socket != null) {
            socket.socketClose();
            socket.stopTimer();
            this.mSocket = null;
        }
        doStopDecode();
        doStopAudio();
        doStopSpeak();
        doConnectStateChanged(S_DISCONNECTED, 0);

        tfPlayState = S_STOP;
    }

    // Write data
    private boolean doWrite(byte[] buf) {
        // Reports whether a socket existed to take the data, not whether it was sent.
        if (this.mSocket != null) {
            this.mSocket.socketWrite(buf);
            return true;
        }
        return false;
    }

    // State cb
    private void doConnectStateChanged(int state, int error) {
        // The keep-alive timer starts on S_CONNECTED. state and error are captured by the posted
        // Runnable, so listeners see the values of this change even if another one follows before
        // it runs.
        this.connectState = state;
        connectError = error;
        if (this.connectState == S_CONNECTED) {
            if (mSocket != null)
                mSocket.startTimer();
        }
        if (mSDKCallback != null)
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSDKCallback.camStateConnect(
                            CAM.this,
                            state,
                            error);
                }
            });
    }

    // Notify start decode
    private void didTFPlayStateChanged(int state) {
        Log.e(SDK_LOG_TAG, " didTFPlayStateChanged " + state);
        // One device reply drives video and audio together, so opening a card file starts both the
        // decoder and the audio player.
        this.tfPlayState = state;
        this.doVideoStateChanged(state);
        this.doAudioStateChanged(state);
    }

    private void doStartDecode() {
        Log.e(SDK_LOG_TAG, " doStartDecode " + videoState);
        // Any earlier decoder is closed first, so one FFDecodeThread at most runs per camera.
        if (mDecodeThread != null)
            mDecodeThread.closeDecoder();
        mDecodeThread = new FFDecodeThread(
                videoCodeID,
                videoOutputID,
                videoWidth,
                videoHeight);
        if (mVideoCallback != null)
            mDecodeThread.setVideoDataCallback(mVideoCallback);
        videoState = S_PLAYING;
        mDecodeThread.start();
    }

    private void doStopDecode() {
        if (mDecodeThread != null) {
            mDecodeThread.closeDecoder();
            mDecodeThread = null;
        }

        videoState = S_STOP;
        Log.e(SDK_LOG_TAG, " doStopDecode " + videoState);
    }

    private void doStopAudio() {
        if (mAudioThread != null) {
            mAudioThread.audioClose();
            mAudioThread = null;
        }
        audioState = S_STOP;
    }

    private void doStopSpeak() {
        if (mSpeakerThread != null) {
            mSpeakerThread.deinit();
            mSpeakerThread = null;
        }
        talkState = S_STOP;
    }

    private void doAudioStateChanged(int state) {
        // The device's state is stored as received; on S_PLAYING any existing player is replaced,
        // so a repeated reply restarts output instead of opening a second one.
        this.audioState = state;
        if (state == S_PLAYING) {
            if (mAudioThread != null)
                mAudioThread.audioClose();
            mAudioThread = new AudioPlayerThread();
            mAudioThread.audioOpen();
            mAudioThread.start();
        } else if (state == S_STOP) {
            doStopAudio();
        }
    }

    private void doTalkStateChanged(int state) {
        this.talkState = state;
        if (talkState == S_PLAYING) {
            mSpeakerThread = new SpeakerThread(this);
            // The thread starts only if init succeeds; talkState stays S_PLAYING either way.
            if (mSpeakerThread.init())
                mSpeakerThread.start();
        } else if (talkState == S_STOP) {
            doStopSpeak();
        }
    }

    private void doVideoStateChanged(int state) {
        Log.e(SDK_LOG_TAG, " doVideoStateChanged " + state);
        // S_PLAYING starts decoding only once the frame size is known (videoHeight above 0); until
        // then onVideoInfoChange starts it. Other values, such as S_REQUESTING, change nothing
        // here.
        if (state == S_PLAYING && videoHeight > 0) {
            doStartDecode();
        } else if (state == S_STOP) {
            doStopDecode();
        }
    }

    // Reparse
    void doInitDataHandle() {
        // One parser is kept across reconnects and reInit'd instead of rebuilt.
        if (this.mDataHandle == null)
            this.mDataHandle = new DataHandle(this);
        else
            this.mDataHandle.reInit();
    }

    private void sendMsg(int what, byte[] obj) {
        // Unlike the four-argument form, this calls the listener directly on the caller's thread.
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        if (mStateCallback != null)
            mStateCallback.camStateEvent(this, msg);
    }

    private void sendMsg(final int what,
                         final int param1,
                         final int param2,
                         final Object object) {
        // With no listener nothing is built; otherwise the pooled Message is filled here and
        // delivered on the handler thread.
        if (mStateCallback == null)
            return;
        final Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = param1;
        msg.arg2 = param2;
        msg.obj = object;
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                mStateCallback.camStateEvent(CAM.this, msg);
            }
        });
    }

    public static String getSDKVersion() {
        return VERSION;
    }

    /**
     * UDP is the default video transport; openVideo and the C_VIDEO_RES handling both branch on
     * it.
     */
    private boolean isVideoFromUDP = true;

    /**
     * Stream states use S_STOP, S_REQUESTING and S_PLAYING, but values from device replies are
     * stored as received.
     */
    private int audioState;
    private int videoState;
    private int talkState;
    private int tfPlayState;
    private int recordState;
    private int connectState;
    private int connectError;
    private int videoOutputID = 0;

    private int videoWidth;
    private int videoHeight;
    private int videoCodeID;

    private boolean isIndicator;
    private boolean isNightLight;

    private DataHandle mDataHandle;
    private ASocket mSocket;
    private VideoSocket mUDPSocket;

    private FFDecodeThread mDecodeThread;
    private AudioPlayerThread mAudioThread;
    private SpeakerThread mSpeakerThread;

    private CAMSDKConnectCallback mSDKCallback;
    private CAMSDKVideoCallback mVideoCallback;
    private CAMSDKPlaybackSizeCallback mSizeCallback;
    private CAMSDKStateEventCallback mStateCallback;
    private CAMSDKPUSHIMAGECallback mPushImageCallback;

    /**
     * Passed as the last constructor argument to both socket types.
     */
    private int tcpAliveTime = 2;

    /**
     * Connect states skip 3: S_CONNECTED is 4, so the connectState < S_CONNECTING checks in
     * connect and connectDirect treat only 0 and 1 as idle.
     */
    private static final int S_DISCONNECTED = 0;
    private static final int S_CONNECT_FAIL = S_DISCONNECTED + 1;
    private static final int S_CONNECTING = S_DISCONNECTED + 2;
    private static final int S_CONNECTED = S_DISCONNECTED + 4;

    private static final int S_STOP = 0;
    private static final int S_REQUESTING = 1;
    private static final int S_PLAYING = 2;

    private static final String VERSION = "V3.0.0";

    static {
        // The native library loads when the class initializes, before any instance exists.
        System.loadLibrary("UFOSDK");
    }

    /**
     * Login timeout, posted 3 seconds after the socket connects and removed by a valid login reply
     * or a disconnect. If the state is still S_CONNECTING it closes and drops the socket; it does
     * not change connectState itself.
     */
    private Runnable mCheckConnected = new Runnable() {
        @Override
        public void run() {
            if (connectState == S_CONNECTING) {
                if (mSocket != null) {
                    mSocket.socketClose();
                    mSocket = null;
                }
            }
        }
    };

    /**
     * Fired after each completed alarm picture, whether or not the picture was saved.
     */
    public interface CAMSDKPUSHIMAGECallback {

        void alarmImageRefresh();

    }
}
