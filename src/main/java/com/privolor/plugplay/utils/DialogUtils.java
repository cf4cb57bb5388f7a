/*
 * Static helpers that build and show an AlertDialog right away in the given context, with titles
 * taken from string resources.
 */
package com.privolor.plugplay.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.privolor.plugplay.R;

public class DialogUtils {

    /**
     * Delete confirmation with a fixed title. The caller's listener runs only on the confirm
     * button.
     */
    public static void delete(Context context, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.str_delfile_sure);
        builder.setPositiveButton(R.string.str_Sure, onClickListener);
        // A null listener means Cancel only dismisses the dialog.
        builder.setNegativeButton(R.string.str_Cancel, null);
        builder.show();
    }

    /**
     * Same as the fixed-title overload, but the caller supplies the title resource.
     */
    public static void delete(Context context, int titleId, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleId);
        builder.setPositiveButton(R.string.str_Sure, onClickListener);
        builder.setNegativeButton(R.string.str_Cancel, null);
        builder.show();
    }

    /**
     * Has only a positive button, so the listener is the only action the user can take.
     */
    public static void settingWIFI(Context context, int title,int message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.str_Sure, onClickListener);
        builder.show();
    }

}
