package com.jieli.stream.dv.running2.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppUtils {

    /** The current time as yyyyMMddHHmmss, used as a file name. */
    public static String curTimeToFileName() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }
}
