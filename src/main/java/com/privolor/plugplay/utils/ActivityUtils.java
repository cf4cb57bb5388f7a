package com.privolor.plugplay.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.net.URLConnection;

public class ActivityUtils {

    /**
     * Opens the file in a viewer app. Started in a new task, so the application context will do.
     */
    public static void callActionViewIntent(Context context, String path, boolean isPicture) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), isPicture ? "image/*" : "video/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Shares through a chooser titled activityTitle: text only when imgPath is null, else the file
     * as a stream with msgTitle as its subject and msgText as its text.
     */
    public static void shareMsg(Context context, String activityTitle, String msgTitle, String msgText,
                                String imgPath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (imgPath == null) {
            intent.setType("text/plain");
        } else {
            String type = URLConnection.guessContentTypeFromName(imgPath);
            intent.setType(type != null ? type : "*/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imgPath)));
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
        intent.putExtra(Intent.EXTRA_TEXT, msgText);
        context.startActivity(Intent.createChooser(intent, activityTitle));
    }
}
