/*
 * Opens each settings screen on its own with Robolectric and checks that its controls change what
 * PreferenceKeyConfig, VSGService and the resources report afterwards. All tests share the
 * application context, so a value one screen writes is what the next activity built in the same
 * test shows. The language test relies on this when it reopens MyBaseSettingActivity after
 * switching to Chinese.
 */
package com.torbezo.trustaccess.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Switch;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.sdks.VSGService;
import com.torbezo.trustaccess.tools.LanguageManager;
import com.torbezo.trustaccess.tools.PreferenceKeyConfig;
import com.torbezo.trustaccess.ui.vsgcustom.VsgLongmaiDeviceDropText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The settings screens MySettingActivity opens change what the rest of the app reads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * The application context that the preference reads below use.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void baseSwitchesChangeBootReconnectAndDisconnectPreferences() {
        // One click flips each switch. The asserts show the defaults as on, on and off.
        MyBaseSettingActivity activity = Robolectric.setupActivity(MyBaseSettingActivity.class);
        ((Switch) activity.findViewById(R.id.boot_auto_start_switch)).performClick();
        ((Switch) activity.findViewById(R.id.auto_start_switch)).performClick();
        ((Switch) activity.findViewById(R.id.disconnect_login_again_switch)).performClick();
        assertFalse(PreferenceKeyConfig.IsBootAutoStart(app));
        assertFalse(PreferenceKeyConfig.IsAutoStart(app));
        assertTrue(PreferenceKeyConfig.IsDisconnectLoginAgain(app));
    }

    @Test
    public void languageChoiceIsStoredToldToTheSdkAndShownAfterRestart() {
        MultiLanguageActivity activity = Robolectric.setupActivity(MultiLanguageActivity.class);
        activity.findViewById(R.id.language_chinese).performClick();
        // Chinese is stored as 1, both in the preferences and in the SDK's language type.
        assertEquals(1, PreferenceKeyConfig.getLanguage(app));
        assertEquals(1, VSGService.getInstance().getLanguageType());
        // The choice restarts the app at InitActivity and finishes this screen, so the new
        // language applies to screens built after it.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(InitActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        MyBaseSettingActivity next = Robolectric.setupActivity(MyBaseSettingActivity.class);
        // A screen built after the restart shows the boot switch label in Chinese, so the stored
        // language reaches the resources.
        assertEquals("开机自动连接", ((Switch) next.findViewById(R.id.boot_auto_start_switch)).getText().toString());

        activity = Robolectric.setupActivity(MultiLanguageActivity.class);
        activity.findViewById(R.id.language_english).performClick();
        assertEquals(LanguageManager.LANGUAGE_ENGLISH, PreferenceKeyConfig.getLanguage(app));
        // English goes to the preferences as LanguageManager.LANGUAGE_ENGLISH and to the SDK as
        // type 2.
        assertEquals(2, VSGService.getInstance().getLanguageType());
    }

    @Test
    public void advancedChoiceStoresTheLongmaiDevice() {
        MyAdvanceSettingActivity activity = Robolectric.setupActivity(MyAdvanceSettingActivity.class);
        VsgLongmaiDeviceDropText drop = activity.findViewById(R.id.longmai_device);
        // The drop-down list is private to VsgLongmaiDeviceDropText, so it is reached through
        // mPopSearchView by reflection.
        ListView list = ReflectionHelpers.getField(drop, "mPopSearchView");
        // Position 1 and id 1 pick the second entry of the longmai_devices array.
        list.performItemClick(null, 1, 1);
        String device = app.getResources().getStringArray(R.array.longmai_devices)[1];
        // The chosen device is both stored and shown as the drop text.
        assertEquals(device, PreferenceKeyConfig.getLongmaiDevice(app));
        assertEquals(device, drop.getText());
    }
}
