/*
 * Drives the sign-in screens end to end under Robolectric against TuyaCloud, which setUp resets so
 * every test starts with no accounts. Small helpers type into fields, click and then drain the
 * main looper, and check either the next started activity or the latest toast. codeScreen and
 * login build a fresh activity on each call, so tests chain them: an account registered on one
 * screen is then logged in on another. Robolectric's getNextStartedActivity removes the intent it
 * returns, so each assertOpened or assertRefused uses up at most one start.
 */
package com.valbenia.wifiibsm1.base.login.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tuya.smart.standin.TuyaCloud;
import com.valbenia.wifiibsm1.R;
import com.valbenia.wifiibsm1.base.base.activity.WifiActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Before
    public void setUp() {
        TuyaCloud.reset();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling after the click lets callbacks the click posted to the main looper run before the
        // caller checks toasts or started activities.
        ShadowLooper.idleMainLooper();
    }

    private static void assertOpened(Class<?> c, Activity from) {
        // Only the class name is compared, so any extras or flags pass. If nothing was started,
        // getComponent is called on null and the test fails with a NullPointerException rather
        // than an assertion message.
        assertEquals(c.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    private static void assertRefused(Activity a, String toast) {
        // Both must hold: no activity was started, and the expected text is the latest toast
        // shown.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** Opens a code screen, asks for a code, enters the account, the code (+ wrong) and the password. */
    private static BaseCodeActivity codeScreen(Class<? extends BaseCodeActivity> c, String account, String wrong, String pwd) {
        BaseCodeActivity a = Robolectric.buildActivity(c).setup().get();
        type(a, R.id.et_code_account, account);
        click(a, R.id.tv_code_get);
        // The code is read back with country code "1", which matches the default region "United
        // States +1" asserted in the picker test. A non-empty wrong suffix, such as "9", turns the
        // valid code into an invalid one.
        type(a, R.id.et_code_code, TuyaCloud.sentCode("1", account) + wrong);
        type(a, R.id.et_code_pwd, pwd);
        // The agreement tick is pressed only when it is visible. The forgot-password screen hides
        // it, which lets one helper serve all three code screens.
        if (a.findViewById(R.id.rl_code_check).isShown()) click(a, R.id.rl_code_check);
        click(a, R.id.tv_code_submit);
        return a;
    }

    private static LoginActivity login(String account, String pwd, boolean agree) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.et_welcome_account, account);
        type(a, R.id.et_welcome_pwd, pwd);
        // Passing agree as false skips the tick; the empty-fields test uses this to reach the
        // agreement error.
        if (agree) click(a, R.id.rl_welcome_check);
        click(a, R.id.tv_welcome_login);
        return a;
    }

    @Test
    public void registerThenLogInWithEmailAndWithPhone() {
        LoginActivity start = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(start, R.id.tv_welcome_register);
        assertOpened(RegisterActivity.class, start);
        // One password serves both an email account and a phone account. Each account is
        // registered on its own code screen and then logged in through the login screen.
        for (String account : new String[]{"ann@example.com", "5550100"}) {
            assertOpened(WifiActivity.class, codeScreen(RegisterActivity.class, account, "", "pw1"));
            assertOpened(WifiActivity.class, login(account, "pw1", true));
        }
    }

    @Test
    public void wrongPasswordAndWrongCodeAreRefused() {
        assertOpened(WifiActivity.class, codeScreen(RegisterActivity.class, "bob@example.com", "", "right"));
        assertRefused(login("bob@example.com", "wrong", true), "Wrong password");
        // A refused login must also close its loading dialog instead of leaving it showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Appending "9" makes the code wrong. The next call asks for a fresh code and enters it
        // unchanged, with the password left empty.
        assertRefused(codeScreen(LoginViaCodeActivity.class, "bob@example.com", "9", ""), "Wrong verification code");
        assertOpened(WifiActivity.class, codeScreen(LoginViaCodeActivity.class, "bob@example.com", "", ""));
    }

    @Test
    public void emptyFieldsAndUntickedAgreementStopLogIn() {
        // The errors are reached in order: empty account first, then empty password, then an
        // unticked agreement. In each case the other fields are valid.
        LoginActivity a = login("", "pw", true);
        assertRefused(a, a.getString(R.string.sign_register_error_username_empty));
        assertRefused(login("a@example.com", "", true), a.getString(R.string.sign_register_error_password_empty));
        assertRefused(login("a@example.com", "pw", false), a.getString(R.string.sign_register_error_agreement));
        LoginViaCodeActivity c = Robolectric.buildActivity(LoginViaCodeActivity.class).setup().get();
        type(c, R.id.et_code_account, "a@example.com");
        // No code is requested or typed, so the submit must be refused with the empty-code
        // message.
        click(c, R.id.tv_code_submit);
        assertRefused(c, a.getString(R.string.sign_register_error_code_empty));
    }

    @Test
    public void countryPickerReturnsTheChosenRowAndTheRegionFollows() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView region = a.findViewById(R.id.tv_welcome_locale);
        assertEquals("United States +1", region.getText().toString());
        click(a, R.id.rl_welcome_region_selection);
        Intent pick = shadowOf(a).getNextStartedActivity();
        CountryListActivity list = Robolectric.buildActivity(CountryListActivity.class, pick).setup().get();
        RecyclerView rv = list.findViewById(R.id.recycler_view);
        // Row 0 carries the section header "A", while row 1 hides its header.
        assertEquals("A", ((TextView) rv.getChildAt(0).findViewById(R.id.section_title)).getText().toString());
        assertEquals(View.GONE, rv.getChildAt(1).findViewById(R.id.section_title).getVisibility());
        View row = rv.getChildAt(3);
        String name = ((TextView) row.findViewById(R.id.country_list_item_textview)).getText().toString();
        row.findViewById(R.id.country_list_item_layout).performClick();
        assertTrue(list.isFinishing());
        // Activities built separately are not linked, so the picker's result code and intent are
        // handed back to the login screen by hand.
        shadowOf(a).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // The region label must read the picked name, a space, a plus sign and digits.
        assertTrue(region.getText().toString().matches(name + " \\+\\d+"));
    }

    @Test
    public void agreementSentenceOpensBothDocuments() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView t = a.findViewById(R.id.tv_welcome_agreement);
        // The sentence holds two clickable spans in order: the first opens the service agreement,
        // the second the privacy policy.
        ClickableSpan[] spans = ((Spanned) t.getText()).getSpans(0, t.length(), ClickableSpan.class);
        spans[0].onClick(t);
        assertOpened(RegisterServiceAgreementActivity.class, a);
        spans[1].onClick(t);
        assertOpened(RegisterPrivacyPolicyActivity.class, a);
        Activity doc = Robolectric.buildActivity(RegisterPrivacyPolicyActivity.class).setup().get();
        assertEquals(a.getString(R.string.register_privacy_policy), ((TextView) doc.findViewById(R.id.tv_document_text)).getText().toString());
    }

    @Test
    public void forgotPasswordThenLogInWithTheNewOne() {
        assertOpened(WifiActivity.class, codeScreen(RegisterActivity.class, "cid@example.com", "", "old"));
        BaseCodeActivity forgot = codeScreen(LoginForgotPwdActivity.class, "cid@example.com", "", "new");
        assertTrue(forgot.isFinishing());
        // The forgot-password screen hides the whole agreement row, not just the tick.
        assertEquals(View.GONE, ((View) forgot.findViewById(R.id.rl_code_check).getParent()).getVisibility());
        // After the reset goes through, the old password no longer starts any activity.
        assertNull(shadowOf(login("cid@example.com", "old", true)).getNextStartedActivity());
        assertOpened(WifiActivity.class, login("cid@example.com", "new", true));
    }
}
