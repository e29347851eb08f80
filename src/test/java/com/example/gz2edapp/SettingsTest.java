/*
 * Covers the settings screen and the small screens it leads to. Choices stored through
 * SharePreferenceUtil are read back by other screens. The orientation switch decides
 * ControlActivity's requested orientation, and the picked background image is shown on settings
 * and on home. Other tests check the tap counter on the register text, the buttons that open each
 * screen, and setting and changing the password. They also cover the privacy screen's accept and
 * cancel, and the licence gate on the older MainActivityDeleted home.
 */
package com.example.gz2edapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.example.gz2edapp.activity.ControlActivity;
import com.example.gz2edapp.activity.MainActivity;
import com.example.gz2edapp.activity.MainActivityDeleted;
import com.example.gz2edapp.activity.PasswordActivity;
import com.example.gz2edapp.activity.PrivacyActivity;
import com.example.gz2edapp.activity.SetActivity;
import com.example.gz2edapp.utils.SharePreferenceUtil;
import com.luck.picture.lib.PictureSelectorActivity;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * These are the same preferences the screens use, so the test reads back what they store.
     */
    private final SharePreferenceUtil preferences = SharePreferenceUtil.getInstance(context);

    /**
     * Fills the EditText with the given id on the given screen.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void theOrientationSwitchIsStoredAndControlFollowsIt() {
        SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        SwitchCompat switcher = set.findViewById(R.id.btn_switcher);
        // By default the switch is on and the stored value is "h".
        assertTrue(switcher.isChecked());
        assertEquals("h", preferences.getScreenOrientation());
        // With "h", the control screen asks for portrait. No project is passed, because only the
        // orientation matters here.
        ControlActivity control = Robolectric.buildActivity(ControlActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, control.getRequestedOrientation());

        switcher.performClick();
        // Clicking the switch stores "l" at once.
        assertEquals("l", preferences.getScreenOrientation());
        SetActivity again = Robolectric.buildActivity(SetActivity.class).setup().get();
        // A newly opened settings screen shows the stored value, so the switch is now off.
        assertTrue(!((SwitchCompat) again.findViewById(R.id.btn_switcher)).isChecked());
        control = Robolectric.buildActivity(ControlActivity.class).setup().get();
        // With "l", the control screen leaves the orientation unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, control.getRequestedOrientation());
    }

    @Test
    public void theSixthTapOnTheRegisterTextShowsTheAuthorizationState() {
        SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        TextView register = set.findViewById(R.id.register_text);
        String before = register.getText().toString();
        // Five taps leave the text unchanged.
        for (int i = 0; i < 5; i++) {
            register.performClick();
        }
        assertEquals(before, register.getText().toString());
        register.performClick();
        // The sixth tap shows the authorisation state, which here is not authorised.
        assertEquals("尚未授权", register.getText().toString());
    }

    @Test
    public void theButtonsOpenTheirScreens() {
        SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        // buttons and screens are parallel arrays, so button i must start screen i.
        int[] buttons = {R.id.btn_qr, R.id.btn_code, R.id.btn_link, R.id.btn_setpassword, R.id.to_privacy};
        String[] screens = {"CustomActivity", "CodeActivity", "LinkActivity", "PasswordActivity", "PrivacyActivity"};
        for (int i = 0; i < buttons.length; i++) {
            set.findViewById(buttons[i]).performClick();
            assertEquals("com.example.gz2edapp.activity." + screens[i],
                    shadowOf(set).getNextStartedActivity().getComponent().getClassName());
        }
        set.findViewById(R.id.btn_back).performClick();
        // The back button only finishes the screen.
        assertTrue(set.isFinishing());
    }

    @Test
    public void thePickedBackgroundIsSavedAndShownOnSettingsAndHome() throws Exception {
        File image = new File(context.getCacheDir(), "bg.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // An 8 by 8 PNG in the cache folder is enough for a decodable image.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        set.findViewById(R.id.btn_background).performClick();
        // The background button opens the picture selector library's screen.
        assertEquals(PictureSelectorActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
        LocalMedia picked = new LocalMedia();
        picked.setRealPath(image.getPath());
        // Delivers the pick through the library's static result listener, as the picker does when
        // the user chooses an image.
        PictureSelectionConfig.listener.onResult(Collections.singletonList(picked));

        // The stored value is the image's file path.
        assertEquals(image.getPath(), preferences.getBG());
        // Settings shows the image at once. Home shows it when it starts, from the same stored
        // path.
        assertTrue(set.findViewById(R.id.background).getBackground() instanceof BitmapDrawable);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(home.findViewById(R.id.background).getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void thePasswordIsSetThenChangedOnlyWithTheOldOne() {
        PasswordActivity first = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        // With no password stored, the old-password field is hidden.
        assertEquals(View.GONE, first.findViewById(R.id.before_password).getVisibility());
        type(first, R.id.new_password, "111");
        type(first, R.id.confirm_password, "112");
        first.findViewById(R.id.btn_sure).performClick();
        // Mismatched fields are refused and nothing is stored.
        assertEquals("新密码填写不一致", ShadowToast.getTextOfLatestToast());
        type(first, R.id.confirm_password, "111");
        first.findViewById(R.id.btn_sure).performClick();
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        assertEquals("111", preferences.getPassword());

        PasswordActivity change = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        // Once a password exists, the screen asks for the old one.
        assertEquals(View.VISIBLE, change.findViewById(R.id.before_password).getVisibility());
        type(change, R.id.before_password, "000");
        type(change, R.id.new_password, "222");
        type(change, R.id.confirm_password, "222");
        change.findViewById(R.id.btn_sure).performClick();
        // A wrong old password is refused even though the new pair matches.
        assertEquals("原密码错误", ShadowToast.getTextOfLatestToast());
        type(change, R.id.before_password, "111");
        type(change, R.id.confirm_password, "223");
        change.findViewById(R.id.btn_sure).performClick();
        // With the right old password, the new pair must still match.
        assertEquals("新密码填写不一致", ShadowToast.getTextOfLatestToast());
        type(change, R.id.confirm_password, "222");
        change.findViewById(R.id.btn_sure).performClick();
        assertEquals("222", preferences.getPassword());
        // A successful change stores the new password and closes the screen.
        assertTrue(change.isFinishing());
    }

    @Test
    public void acceptingThePrivacyPolicyOpensHome() {
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        assertTrue(((TextView) privacy.findViewById(R.id.privacy_text)).getText().toString().startsWith("隐私政策"));
        privacy.findViewById(R.id.btnOk).performClick();
        // Accepting opens home and closes the privacy screen.
        assertEquals(MainActivity.class.getName(), shadowOf(privacy).getNextStartedActivity().getComponent().getClassName());
        assertTrue(privacy.isFinishing());

        PrivacyActivity cancelled = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        cancelled.findViewById(R.id.btn_cancel).performClick();
        assertTrue(cancelled.isFinishing());
        // Cancelling closes the screen without opening anything.
        assertNull(shadowOf(cancelled).getNextStartedActivity());
    }

    @Test
    public void theOldHomeGatesItsControlButton() {
        MainActivityDeleted home = Robolectric.buildActivity(MainActivityDeleted.class).setup().get();
        // Removes whatever the old home starts while it is being created, so the null check below
        // sees only what the control button starts.
        shadowOf(home).getNextStartedActivity();
        assertEquals("请完成授权操作！", ((TextView) home.findViewById(R.id.main_text)).getText().toString());
        home.findViewById(R.id.btn_control).performClick();
        // Without a licence, the control button only shows a toast.
        assertEquals("请先完成授权", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
        home.findViewById(R.id.btn_set_btn).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        // The settings button is not gated and opens SetActivity.
        assertEquals(SetActivity.class.getName(), next.getComponent().getClassName());
    }
}
