package tech.zenvonia.wiencardvoucher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensWithTitleVersionAndSettingsOnTop() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        assertEquals("release: 1.2.28", ((TextView) activity.findViewById(R.id.toolbar_textfield)).getText().toString());
        assertEquals("1.2.28", activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("version", null));
        assertEquals(SettingsScreen.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().destroy();
    }
}
