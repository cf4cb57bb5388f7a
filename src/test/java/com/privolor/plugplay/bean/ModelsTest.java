/*
 * Checks the model beans under Robolectric. A FileModel built from a real cache file is written to
 * a Parcel, rewound and rebuilt through CREATOR, and each field is compared with the original.
 * CamModel equality and hashing are probed with case variants, null names and other types. One
 * model then goes through saveCamModel and getCamModel to show which fields the saved entry keeps.
 */
package com.privolor.plugplay.bean;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** FileModel's parcel and CamModel's equality and saved entry. */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    @Test
    public void fileModelSurvivesAParcel() throws IOException {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_1.jpg");
        FileOutputStream out = new FileOutputStream(f);
        // 2560 bytes is 2.5 KB at 1024 bytes per KB, so getSize must give 2.50 followed by KB. The
        // expected text uses the same String.format call, so the decimal mark of the default
        // locale does not matter.
        out.write(new byte[2560]);
        out.close();
        FileModel model = new FileModel(f);
        model.setPicture(true);
        Parcel p = Parcel.obtain();
        model.writeToParcel(p, 0);
        // writeToParcel leaves the position at the end of the data, so reading would find nothing
        // unless it is reset to 0.
        p.setDataPosition(0);
        FileModel back = FileModel.CREATOR.createFromParcel(p);
        p.recycle();
        assertEquals("IMG_1.jpg", back.getName());
        assertEquals(f.getAbsolutePath(), back.getPath());
        assertEquals(model.getTimeCategory(), back.getTimeCategory());
        assertEquals(model.getLastmodified(), back.getLastmodified());
        assertEquals(String.format("%.2f", 2.5f) + "KB", back.getSize());
        assertTrue(back.isPicture());
    }

    @Test
    public void camModelsAreEqualByNameIgnoringCase() {
        CamModel a = cam("Cam1");
        CamModel b = cam("CAM1");
        assertTrue(a.equals(b));
        Set<CamModel> set = new HashSet<>();
        set.add(a);
        // The HashSet lookup only succeeds if hashCode also agrees for names that differ only in
        // case, not just equals.
        assertTrue(set.contains(b));
        assertFalse(a.equals(cam("Cam2")));
        assertFalse(a.equals(cam(null)));
        // Two models with null names are unequal, so a null name never matches anything, even
        // another null name.
        assertFalse(cam(null).equals(cam(null)));
        assertFalse(a.equals(new CamModel() { }));
        assertFalse(a.equals("Cam1"));

        // A fresh Robolectric application has nothing saved yet, so getCamModel gives null.
        assertNull(CamModel.getCamModel(RuntimeEnvironment.getApplication()));
        a.setUID("UID1");
        CamModel.saveCamModel(RuntimeEnvironment.getApplication(), a);
        CamModel saved = CamModel.getCamModel(RuntimeEnvironment.getApplication());
        assertEquals("Cam1", saved.getName());
        assertEquals("UID1", saved.getUID());
        // The status set in cam() does not come back; the saved entry keeps only the name and the
        // UID.
        assertNull(saved.getStatus());
    }

    private static CamModel cam(String name) {
        CamModel m = new CamModel();
        m.setName(name);
        m.setStatus("Online");
        return m;
    }
}
