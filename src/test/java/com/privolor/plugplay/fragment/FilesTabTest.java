/*
 * Drives the Files tab of FragmentsActivity (fragmentNUM 1) over files made under external storage
 * in DCIM/PlugPlay with fixed modification times. It checks the date list, then builds
 * FileDetailListViewActivity from the intent that the date click started. That list is walked
 * through row recycling, opening, sharing and a confirmed delete, and finally a whole date is
 * deleted from the first list. Each step reads the next started activity off the shadow
 * application, so the order of clicks matters.
 */
package com.privolor.plugplay.fragment;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privolor.plugplay.FileDetailListViewActivity;
import com.privolor.plugplay.FragmentsActivity;
import com.privolor.plugplay.R;
import com.privolor.plugplay.bean.FileModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Files tab lists DCIM/PlugPlay's videos and images by date; the detail list opens, shares and deletes. */
@RunWith(RobolectricTestRunner.class)
public class FilesTabTest {

    /**
     * Creates an empty file in March 2024 at the given day and hour; the date list groups by this
     * modification time, not by the name. setLastModified is asserted because a failed set would
     * leave today's time and break the grouping.
     */
    private static File file(String name, int day, int hour) throws IOException {
        File f = new File(Environment.getExternalStorageDirectory(), "DCIM/PlugPlay/" + name);
        f.getParentFile().mkdirs();
        new FileOutputStream(f).close();
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.MARCH, day, hour, 0, 0);
        assertTrue(f.setLastModified(c.getTimeInMillis()));
        return f;
    }

    /**
     * Presses the positive button of the latest dialog, then idles the main looper so the deletion
     * and list refresh posted after it run before the asserts.
     */
    private static void confirmDelete() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void datesListedFilesShownNewestFirstOpenedSharedAndDeleted() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File video = file("video/REC_1.avi", 2, 10);
        File image = file("image/IMG_2.jpg", 2, 12);
        // The .txt file falls on March 2 but is neither video nor image, so the detail list for
        // that date must still hold only 2 entries.
        file("video/notes.txt", 2, 9);
        // Day 1 gives a second date; the list then has 2 rows, with March 2 ahead of March 1,
        // newest first.
        File older = file("image/IMG_0.jpg", 1, 8);

        Intent tab = new Intent(app, FragmentsActivity.class).putExtra("fragmentNUM", 1);
        ActivityController<FragmentsActivity> c = Robolectric.buildActivity(FragmentsActivity.class, tab).setup();
        ListView dates = (ListView) c.get().findViewById(R.id.fileListView);
        assertEquals(2, dates.getAdapter().getCount());
        TextView row = (TextView) dates.getAdapter().getView(0, null, dates).findViewById(R.id.fileDateText);
        assertEquals("2024-03-02", row.getText().toString());
        assertEquals("2024-03-01", dates.getAdapter().getItem(1));

        dates.performItemClick(null, 0, 0);
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals("2024-03-02", detail.getStringExtra("title"));
        FileDetailListViewActivity d = Robolectric.buildActivity(FileDetailListViewActivity.class, detail)
                .setup().get();
        ListView files = (ListView) d.findViewById(R.id.fileContentListView);
        assertEquals(2, files.getAdapter().getCount());
        // Within a date the order is also newest first: IMG_2 at 12:00 comes ahead of REC_1 at
        // 10:00.
        assertEquals(image.getName(), ((FileModel) files.getAdapter().getItem(0)).getName());
        assertEquals(video.getName(), ((FileModel) files.getAdapter().getItem(1)).getName());

        View imageRow = files.getAdapter().getView(0, null, files);
        ImageView thumb = (ImageView) imageRow.findViewById(R.id.FileImageDefaultThumbnail);
        // Handing the image's row to the video as convertView must reset the thumbnail to
        // default_thumbnail, so a recycled row does not keep the previous picture.
        files.getAdapter().getView(1, imageRow, files); // the image's row recycled for the video
        assertEquals(R.drawable.default_thumbnail, shadowOf(thumb.getDrawable()).getCreatedFromResId());

        files.performItemClick(null, 0, 0);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals(Uri.fromFile(image), view.getData());
        // The view intent must carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        files.performItemClick(null, 1, 1);
        assertEquals("video/*", shadowOf(app).getNextStartedActivity().getType());

        files.getAdapter().getView(1, null, files).findViewById(R.id.fileImageShare).performClick();
        // Sharing starts a chooser, so the ACTION_SEND intent is read from the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(video), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Position 1 is now the video; after confirming, the file is gone and the adapter drops to
        // one entry.
        files.getOnItemLongClickListener().onItemLongClick(files, null, 1, 1);
        confirmDelete();
        assertFalse(video.exists());
        assertEquals(1, files.getAdapter().getCount());

        // a long press on a date deletes that date's files
        dates.getOnItemLongClickListener().onItemLongClick(dates, null, 1, 1);
        // Position 1 of the date list is March 1, so only IMG_0 is deleted. March 2's image stays
        // and the date list shrinks to one row.
        confirmDelete();
        assertFalse(older.exists());
        assertTrue(image.exists());
        assertEquals(1, dates.getAdapter().getCount());
        // Takes the activity through pause, stop and destroy.
        c.pause().stop().destroy();
    }
}
