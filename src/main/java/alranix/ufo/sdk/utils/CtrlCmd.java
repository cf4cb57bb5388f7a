/*
 * Command codes for the device control protocol, written into the two code bytes of each framed
 * message by DataUtil.packageData. Each response code is its request code with the top bit set,
 * e.g. C_CONNECT 0x0F10 becomes C_CONNECT_RES 0x8F10. The small values 0x01 to 0x06 in the detect
 * and SD groups repeat across the two groups, so a value such as 0x02 alone does not tell which
 * group it comes from.
 */
package alranix.ufo.sdk.utils;

public interface CtrlCmd {

    short C_SHUTDOWN = 0x0F00;

    short C_RESET = 0x0F01;

    short C_REBOOT = 0x0F02;

    short C_AUTH_SET = 0x0F18;
    /**
     * The cast is required because 0x8F18 (36632) is beyond the short range as an int literal; it
     * wraps to the negative value -28904.
     */
    short C_AUTH_SET_RES = (short) 0x8F18;

    short C_VIDEO_TRIGGER = 0x0F19;
    short C_VIDEO_TRIGGER_RES = (short) 0x8F19;

    short C_CONNECT = 0x0F10;
    short C_CONNECT_RES = (short) 0x8F10;

    short C_ALIVE = 0x0F17;
    short C_ALIVE_RES = (short) 0x8F17;

    short C_VIDEO = 0x0F11;
    short C_VIDEO_RES = (short) 0x8F11;

    short C_AUDIO = 0x0F12;
    short C_AUDIO_RES = (short) 0x8F12;

    short C_TALK = 0x0F13;
    short C_TALK_RES = (short) 0x8F13;

    short C_SEARCH = 0x0F16;
    short C_SEARCH_RES = (short) 0x8F16;

    short C_TF_SNAPSHOT = 0x0F15;

    short C_DEVICE_RECORD = 0x0F14;
    short C_DEVICE_RECORD_RES = (short) 0x8F14;

    short C_TF_PALY = 0x0F46;
    short C_TF_PALY_RES = (short) 0x8F46;
    short C_TF_PALY_CTRL = 0x0F47;

    short C_SD_GET = 0x0F44;
    short C_SD_GET_RES = (short) 0x8F44;
    short C_SD_SET = 0x0F43;
    short C_SD_SET_RES = (short) 0x8F43;
    short C_SD_FORMAT = 0x0F45;
    short C_SD_FORMAT_RES = (short) 0x8F45;

    short C_GET_FILES = 0x0F40;
    short C_GET_FILES_RES = (short) 0x8F40;
    short C_DOWNLOAD_FILE = 0x0F42;
    short C_DOWNLOAD_FILE_RES = (short) 0x8F42;
    short C_DELETE_FILE = 0x0F41;
    short C_DELETE_FILE_RES = (short) 0x8F41;

    short C_FLIP = 0x0F22;
    short C_MIRROR = 0x0F23;
    short C_LED = 0x0F24;
    short C_LED2 = 0x0F25;

    short C_OSD = 0x0F28;

    short C_BRIGHTNESS_SET = 0X0F32;
    short C_BRIGHTNESS_SET_RES = (short) 0x8F32;
    short C_CONTRAST_SET = 0X0F33;
    short C_CONTRAST_SET_RES = (short) 0x8F33;

    short C_WIFI_SET = 0x0F19;
    short C_WIFI_SET_RES = (short) 0x8F19;
    short C_CHNL_SET = 0x0F31;
    short C_SSID_SET = 0x0F30;
    short C_WIFI_PWD_SET = 0x0F26;
    short C_WIFI_PWD_SET_RES = (short) 0x8F26;

    /**
     * Sub-item values for the detect commands; they share numbers with the SD record items further
     * down.
     */
    short C_DETECT_SENSITIVITY = 0x01;
    short C_DETECT_INTEVAL = 0x02;
    short C_DETECT_SCHEDULE = 0x03;
    short C_DETECT_SET = 0x0F48;
    short C_DETECT_SET_RES = (short) 0x8F48;
    short C_DETECT_GET = 0x0F49;
    short C_DETECT_GET_RES = (short) 0x8F49;

    short C_DETECT_IMAGE = 0x0F50;
    short C_DETECT_IMAGE_RES = (short) 0x8F50;

    short C_SD_RECORD_MODE = 0x01;
    short C_SD_RECORD_TIME = 0x02;
    short C_SD_RECORD_RESOLUTION = 0x03;
    short C_SD_RECORD_AUDIO = 0x04;
    short C_SD_RECORD_LOOP = 0x05;
    short C_SD_INFO = 0x06;

    short C_SCANE_WIFI = 0x0F60;
    short C_SCANE_WIFI_RES = (short) 0x8F60;

    /**
     * These two codes exist only in the top-bit response form, with no matching request constant
     * here.
     */
    short C_PHONE_RECOED = (short) 0x8F52;
    short C_PHONE_SNAPSHOT = (short) 0x8F51;
}
