/*
 * Exercises the personal settings screen under Robolectric against TuyaCloud. setUp resets the
 * cloud and logs in a phone account with country code "49". The screen is built once per test
 * through a controller, so a test can pause and resume it. Helpers read its texts, the resource
 * the push switch image came from, and the push flag straight from the push API. Each flow leaves
 * through a started activity: the language list, the time-zone list, the password change, or the
 * splash after logging out or closing the account.
 */
package com.valbenia.wifiibsm1.jobs;

import static com.valbenia.wifiibsm1.jobs.WifiJobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tuya.smart.android.user.api.ILoginCallback;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.bean.push.PushStatusBean;
import com.tuya.smart.standin.TuyaCloud;
import com.valbenia.engbird.module.settings.SettingsLanguageActivity;
import com.valbenia.wifiibsm1.R;
import com.valbenia.wifiibsm1.base.base.activity.SplashActivity;
import com.valbenia.wifiibsm1.base.base.activity.WifiActivity;
import com.valbenia.wifiibsm1.base.login.activitys.LoginForgotPwdActivity;
import com.valbenia.wifiibsm1.base.setting.activity.PersonalSettingsActivity;
import com.valbenia.wifiibsm1.base.setting.activity.PersonalTimeZoneActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PersonalSettingsJobTest {
    /**
     * Kept so the time-zone test can pause and resume the same screen after a zone is picked.
     */
    private ActivityController<PersonalSettingsActivity> controller;
    private PersonalSettingsActivity settings;

    @Before
    public void setUp() {
        TuyaCloud.reset();
        logIn("49", "15112345678");
        controller = Robolectric.buildActivity(PersonalSettingsActivity.class).setup();
        settings = controller.get();
        idle(0);
    }

    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    private int switchImage(Activity activity) {
        // Robolectric records which resource a drawable was created from, so the on and off images
        // are told apart by resource id rather than by pixels.
        return shadowOf(((ImageView) activity.findViewById(R.id.iv_push_switch)).getDrawable()).getCreatedFromResId();
    }

    private Object pushStatus() {
        List<Object> got = new ArrayList<>();
        TuyaHomeSdk.getPushInstance().getPushStatus(callback(ITuyaResultCallback.class, got));
        idle(0);
        // The first answer collected into got is a PushStatusBean. Its flag comes back as a
        // string, "0" once push is off.
        return ((PushStatusBean) got.get(0)).getIsPushEnable();
    }

    private void assertBackAtTheSplash() {
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        // The flags must be exactly new-task plus clear-task, so the splash starts a fresh task
        // with nothing behind it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        assertFalse(TuyaHomeSdk.getUserInstance().isLogin());
    }

    @Test
    public void settingsShowTheAccountAndSwitchPush() {
        assertEquals("15112345678", text(R.id.personal_info_phone));
        // Country code "49" shows as region Germany, and the time zone shows the JVM default until
        // one is chosen.
        assertEquals("Germany", text(R.id.personal_info_region));
        assertEquals(TimeZone.getDefault().getID(), text(R.id.personal_info_timezone));
        assertEquals(R.mipmap.family_switch_on, switchImage(settings));

        settings.findViewById(R.id.iv_push_switch).performClick();
        idle(0);
        assertEquals(R.mipmap.family_switch_off, switchImage(settings));
        assertEquals("0", pushStatus());
        // A freshly built screen also shows the switch off, so the state is read from the push
        // settings rather than kept in the first screen.
        PersonalSettingsActivity again = Robolectric.buildActivity(PersonalSettingsActivity.class).setup().get();
        idle(0);
        assertEquals(R.mipmap.family_switch_off, switchImage(again));

        settings.findViewById(R.id.person_language).performClick();
        assertEquals(SettingsLanguageActivity.class.getName(), next(settings));
        settings.findViewById(R.id.profile_change_layout).performClick();
        assertEquals(LoginForgotPwdActivity.class.getName(), next(settings));
    }

    @Test
    public void aLanguageChoiceRestartsTheWifiPartInIt() {
        pings(null);
        settings.findViewById(R.id.person_language).performClick();
        Activity languages = Robolectric.buildActivity(SettingsLanguageActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        ((RecyclerView) languages.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(1)
                .itemView.findViewById(R.id.view_language_setting_row).performClick();
        // Picking row 1 starts the splash with clear-task set. The test builds the splash from
        // that intent and follows it to WifiActivity, whose configuration must carry the language
        // "de".
        Intent restart = shadowOf(languages).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, restart).setup().get();
        idle(1);
        Activity list = Robolectric.buildActivity(WifiActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        assertEquals("de", list.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void timeZoneSearchFiltersAndSets() {
        settings.findViewById(R.id.profile_timezone_layout).performClick();
        PersonalTimeZoneActivity zones = Robolectric.buildActivity(PersonalTimeZoneActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        ListView list = zones.findViewById(R.id.time_zone_list);
        EditText search = zones.findViewById(R.id.time_zone_search_edittext);
        // The full count is kept so the test can check that clearing the search restores every
        // zone.
        int all = list.getAdapter().getCount();
        // Only the city part counts, case and all.
        for (String miss : new String[]{"tokyo", "Asia"}) {
            search.setText(miss);
            assertEquals(0, list.getAdapter().getCount());
        }
        // Only "Tokyo" with its capital matches, leaving the single id "Asia/Tokyo".
        search.setText("Tokyo");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Asia/Tokyo", list.getAdapter().getItem(0));
        search.setText("");
        assertEquals(all, list.getAdapter().getCount());
        // The filter is set again so that position 0 is Tokyo when the item is clicked.
        search.setText("Tokyo");

        shadowOf(list).performItemClick(0);
        idle(0);
        assertTrue(zones.isFinishing());
        assertEquals("Asia/Tokyo", TuyaHomeSdk.getUserInstance().getUser().getTimezoneId());
        // The settings text is checked only after a pause and resume, so the screen picks up the
        // user's new zone when it comes back.
        controller.pause().resume();
        assertEquals("Asia/Tokyo", text(R.id.personal_info_timezone));
    }

    @Test
    public void logOutReturnsToTheSplash() {
        settings.findViewById(R.id.profile_logout_layout).performClick();
        idle(0);
        assertBackAtTheSplash();
    }

    @Test
    public void closingTheAccountRemovesItAndReturnsToTheSplash() {
        settings.findViewById(R.id.profile_close_layout).performClick();
        // Cancel must leave the account logged in; only the confirm button of a second dialog
        // closes it.
        ShadowDialog.getLatestDialog().findViewById(R.id.close_account_cancel_layout).performClick();
        idle(0);
        assertTrue(TuyaHomeSdk.getUserInstance().isLogin());
        settings.findViewById(R.id.profile_close_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.close_account_confirm_layout).performClick();
        idle(0);
        assertBackAtTheSplash();
        List<Object> got = new ArrayList<>();
        // Logging in again with the same phone fails with USER_NOT_EXIST. This shows the account
        // was deleted, not just logged out.
        TuyaHomeSdk.getUserInstance().loginWithPhonePassword("49", "15112345678", "secret1", callback(ILoginCallback.class, got));
        idle(0);
        assertEquals(List.of("USER_NOT_EXIST"), got);
    }
}
