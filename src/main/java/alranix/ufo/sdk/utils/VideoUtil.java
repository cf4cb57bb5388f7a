/*
 * Shared constants for media file suffixes, byte-size divisors and a table of frame resolutions.
 */
package alranix.ufo.sdk.utils;

public final class VideoUtil {

    public static final String SUFFIX_MP4 = ".avi";
    public static final String SUFFIX_AVI = ".avi";
    public static final String SUFFIX_JPG = ".jpg";
    public static final String SUFFIX_PNG = ".png";

    public static final float SIZE_M = 1024 * 1024;
    public static final float SIZE_KB = 1024;

    /**
     * Each row is a {width, height} pair in pixels.
     */
    public static final int[][] RESOLUTIONS = new int[][]{{320, 240}, {640, 480}, {1280, 720}, {720, 480}, {1920, 1080}, {640, 360}};

    public static final float BIT_TO_BYTE = 1024;
}
