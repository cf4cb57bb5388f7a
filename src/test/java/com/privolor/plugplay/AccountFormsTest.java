/*
 * Builds activities with Robolectric and clicks their buttons. On the forgot-password and register
 * forms, confirm leaves the activity open, while cancel or return finishes it. SD_QueryActivity
 * and SensorActivity must stay open with an empty content view, and every layout in R.layout is
 * inflated into a throwaway FrameLayout.
 */
package com.privolor.plugplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.privolor.plugplay.settingactivity.SD_QueryActivity;
import com.privolor.plugplay.settingactivity.SensorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** The account forms and the two empty screens; and every layout of the app inflates. */
@RunWith(RobolectricTestRunner.class)
public class AccountFormsTest {

    @Test
    public void cancelAndReturnCloseTheFormsAndConfirmDoesNot() {
        ForgetPwdActivity forget = Robolectric.buildActivity(ForgetPwdActivity.class).setup().get();
        ((EditText) forget.findViewById(R.id.loginname_edit)).setText("bob");
        ((EditText) forget.findViewById(R.id.forgetpassword_edit)).setText("bob@example.com");
        // Both fields are filled, so the confirm click runs with complete input and must still
        // leave the form open.
        forget.findViewById(R.id.forget_sure).performClick();
        assertFalse(forget.isFinishing());
        forget.findViewById(R.id.forget_cancle).performClick();
        assertTrue(forget.isFinishing());

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // All four register fields get the same text, so the password and its check match.
        for (int id : new int[] {R.id.name_edit, R.id.password_edit, R.id.verifypwd_edit, R.id.email_edit}) {
            ((EditText) register.findViewById(id)).setText("x");
        }
        register.findViewById(R.id.btn_addUser).performClick();
        assertFalse(register.isFinishing());
        register.findViewById(R.id.btn_return).performClick();
        assertTrue(register.isFinishing());
    }

    @Test
    public void sdQueryAndSensorOpenEmpty() {
        for (Class<? extends Activity> c : new Class[] {SD_QueryActivity.class, SensorActivity.class}) {
            Activity a = Robolectric.buildActivity(c).setup().get();
            assertFalse(a.isFinishing());
            // android.R.id.content is the parent of any content view that is set, so zero children
            // means no layout was set.
            assertEquals(0, ((ViewGroup) a.findViewById(android.R.id.content)).getChildCount());
        }
    }

    @Test
    public void everyLayoutInflates() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(a);
        // Each static field of R.layout is a layout id, and the field's name labels a null result.
        // Inflating with attachToRoot false into a new FrameLayout gives each layout its root
        // parameters without attaching it.
        for (Field f : R.layout.class.getFields()) {
            assertNotNull(f.getName(), inflater.inflate(f.getInt(null), new FrameLayout(a), false));
        }
    }
}
