/*
 * Drives the register, login, home, notice, password, phone-binding, profile-editing and
 * account-cancelling screens with Robolectric against HallsTestServer. It checks both what the
 * screens show and what the server then holds. Most tests start with HallsTestServer.login, which
 * leaves an account's token and name in Prefs, so the screens act for that account. The helpers
 * type into fields, run the main looper and take the next started activity, wait for a shown
 * dialog, make random letters for unique names, and fetch the SMS code sent to a phone. Form
 * checks are asserted right after a click, while server replies are awaited.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.Function;

/** Register, login and the home screen against the stand-in server, opened as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class CoreAccountTest {

    /** Before the first application starts, so that its ApiClient talks to the stand-in. */
    @BeforeClass
    public static void server() throws Exception {
        HallsTestServer.get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static Intent next() {
        // Runs pending main-thread work first, so a start queued by a click is recorded.
        // getNextStartedActivity removes the intent it returns, so successive calls see successive
        // starts. It returns null when none is left, which makes the caller's getComponent fail.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static AlertDialog awaitDialog() throws InterruptedException {
        // Waits until the latest dialog exists and is showing, then casts it to the androidx
        // AlertDialog. The cast fails if the screen built a platform dialog.
        HallsTestServer.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String letters() {
        StringBuilder s = new StringBuilder();
        // Builds eight letters a–z from Math.random; for example, 0.5 gives 'a' + 13 = 'n'. The
        // result makes each generated name unique in practice.
        for (int i = 0; i < 8; i++) s.append((char) ('a' + (int) (Math.random() * 26)));
        return s.toString();
    }

    @Test
    public void registerWithTheSmsCodeThenEnterHome() throws Exception {
        Activity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Math.random times 90000000 gives 0 to 89999999, padded to eight digits after 137. For
        // example, 0.5 gives 13745000000, an 11-digit number that differs from run to run in
        // practice.
        String phone = String.format("137%08d", (int) (Math.random() * 90000000));
        type(a, R.id.username_input, "新玩家" + letters());
        type(a, R.id.password_input, "abc12345");
        type(a, R.id.confirm_password_input, "abc12345");
        type(a, R.id.phone_input, phone);
        type(a, R.id.age_input, "20");
        ((RadioButton) a.findViewById(R.id.gender_male)).setChecked(true);
        a.findViewById(R.id.send_sms_button).performClick();
        // The SMS request goes to the server, so its toast is awaited instead of read at once.
        HallsTestServer.await(() -> HallsTestServer.toast(a).equals("验证码已发送，请查收短信"));
        // The code typed is the one the server sent to this phone, read through smsSentTo.
        type(a, R.id.sms_code_input, smsSentTo(phone));
        a.findViewById(R.id.register_button).performClick();
        AlertDialog done = awaitDialog();
        // The success dialog must name the registered phone before its positive button leads home.
        assertTrue(((TextView) done.findViewById(android.R.id.message)).getText().toString().contains("手机号：" + phone));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        // Registration leaves a token in Prefs, so the user is logged in without a separate login.
        assertFalse(Prefs.getToken(a).isEmpty());
    }

    @Test
    public void registerChecksTheFormBeforeAnyRequest() {
        Activity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Clicking register on an empty form toasts at once. The assertEquals comes right after
        // the click with no wait, so this check runs before any request.
        a.findViewById(R.id.register_button).performClick();
        assertEquals("请输入用户名", HallsTestServer.toast(a));
        type(a, R.id.username_input, "玩家" + letters());
        type(a, R.id.password_input, "abc12345");
        type(a, R.id.confirm_password_input, "abc12346");
        // The password mismatch is also caught on the send-SMS button, before a code is requested.
        a.findViewById(R.id.send_sms_button).performClick();
        assertEquals("两次输入的密码不一致，请重新输入", HallsTestServer.toast(a));
    }

    @Test
    public void loginShowsTheDisclaimerOnceThenEntersHome() throws Exception {
        HallsTestServer.login();
        String name = Prefs.getUsername(RuntimeEnvironment.getApplication());
        // Built with session_lost, unlike the plain launch in
        // launcherWithASavedSessionGoesStraightHome, which finishes straight away when a session
        // is saved.
        Activity a = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("session_lost", true)).setup().get();
        type(a, R.id.et_username, name);
        // pw123456 is the password that accounts from HallsTestServer.login accept; the successful
        // logins in these tests rely on it.
        type(a, R.id.et_password, "pw123456");
        a.findViewById(R.id.btn_login).performClick();
        // The first dialog after login is the disclaimer. Its positive button agrees, and isAgreed
        // then reports the agreement for this user name.
        awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(DisclaimerManager.isAgreed(a, name));
    }

    @Test
    public void loginWithRememberPasswordUntickedLeavesTheNextFormWithoutIt() throws Exception {
        HallsTestServer.login();
        String name = Prefs.getUsername(RuntimeEnvironment.getApplication());
        Intent lost = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("session_lost", true);
        Activity a = Robolectric.buildActivity(LoginActivity.class, lost).setup().get();
        type(a, R.id.et_username, name);
        type(a, R.id.et_password, "pw123456");
        ((CheckBox) a.findViewById(R.id.cb_remember)).setChecked(false);
        // With remember password unticked, the next form opened with the same intent must show
        // neither the password nor the tick.
        a.findViewById(R.id.btn_login).performClick();
        awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        Activity again = Robolectric.buildActivity(LoginActivity.class, lost).setup().get();
        assertEquals("", ((EditText) again.findViewById(R.id.et_password)).getText().toString());
        assertFalse(((CheckBox) again.findViewById(R.id.cb_remember)).isChecked());
    }

    @Test
    public void loginShowsTheServersRefusalAndAsksForEmptyFields() throws Exception {
        HallsTestServer.login();
        String name = Prefs.getUsername(RuntimeEnvironment.getApplication());
        Activity a = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("session_lost", true)).setup().get();
        type(a, R.id.et_username, "");
        type(a, R.id.et_password, "");
        a.findViewById(R.id.btn_login).performClick();
        // Empty fields are refused at once, with no wait.
        assertEquals("请输入用户名和密码", HallsTestServer.toast(a));
        type(a, R.id.et_username, name);
        type(a, R.id.et_password, "wrong999");
        a.findViewById(R.id.btn_login).performClick();
        // A wrong password goes to the server, so its refusal is awaited; any toast containing 密码
        // passes.
        HallsTestServer.await(() -> HallsTestServer.toast(a).contains("密码"));
        // Passes when no password is stored, or when the stored one is not the refused one.
        assertTrue(Prefs.getPassword(a).isEmpty() || !Prefs.getPassword(a).equals("wrong999"));
    }

    @Test
    public void launcherWithASavedSessionGoesStraightHome() throws Exception {
        HallsTestServer.login();
        Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With a saved session, the launcher finishes itself and starts MainActivity without
        // showing the form.
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void homeShowsThePlayerAndOpensTheGuideFromItsMenu() throws Exception {
        HallsTestServer.login();
        String name = Prefs.getUsername(RuntimeEnvironment.getApplication());
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(((TextView) a.findViewById(R.id.playerNameText)).getText().toString().startsWith("玩家：" + name));
        RecyclerView menu = a.findViewById(R.id.mainRecyclerId);
        // measure(0, 0) passes unspecified sizes. The layout at 1000 by 4000 must reach the last
        // item, or findViewHolderForAdapterPosition returns null and the click fails.
        menu.measure(0, 0);
        menu.layout(0, 0, 1000, 4000);
        int last = menu.getAdapter().getItemCount() - 1;
        // The last menu item opens the guide.
        menu.findViewHolderForAdapterPosition(last).itemView.performClick();
        assertEquals(GuideActivity.class.getName(), next().getComponent().getClassName());
    }

    @SuppressWarnings("unchecked")
    private static String smsSentTo(String phone) {
        // Takes the Function stored in the system properties under lanterel.server.sms and applies
        // it to the phone. Its result is typed as the SMS code, and the call fails if nothing is
        // stored there.
        return ((Function<String, String>) System.getProperties().get("lanterel.server.sms")).apply(phone);
    }

    @Test
    public void forgottenPasswordIsResetWithTheSmsCode() throws Exception {
        HallsTestServer.login();
        String name = Prefs.getUsername(RuntimeEnvironment.getApplication());
        // The test takes the name from login to be hall followed by the phone number, so dropping
        // its first four characters gives the phone to reset by.
        String phone = name.substring("hall".length());
        Activity a = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        a.findViewById(R.id.forgotSubmitButton).performClick();
        assertEquals("请输入注册时的手机号", HallsTestServer.toast(a));
        type(a, R.id.forgotPhoneInput, phone);
        a.findViewById(R.id.forgotSendCodeButton).performClick();
        HallsTestServer.await(() -> HallsTestServer.toast(a).equals("验证码已发送，请查收短信"));
        type(a, R.id.forgotCodeInput, smsSentTo(phone));
        type(a, R.id.forgotPasswordInput, "newpw888");
        type(a, R.id.forgotConfirmInput, "newpw888");
        a.findViewById(R.id.forgotSubmitButton).performClick();
        HallsTestServer.await(() -> HallsTestServer.toast(a).equals("密码重置成功，请使用新密码登录"));
        // Success means that logging in with the new password returns an access_token straight
        // from the server.
        assertTrue(HallsTestServer.call("POST", "api/auth/login", "",
                "{\"username\":\"" + name + "\",\"password\":\"newpw888\"}").has("access_token"));
    }

    @Test
    public void changePasswordChecksTheFormThenChangesIt() throws Exception {
        HallsTestServer.login();
        Activity a = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(a, R.id.oldPasswordInput, "pw123456");
        type(a, R.id.newPasswordInput, "newpw777");
        type(a, R.id.confirmInput, "newpw778");
        a.findViewById(R.id.btnSubmit).performClick();
        // The mismatched confirmation is refused at once, with no wait.
        assertEquals("两次输入的新密码不一致", HallsTestServer.toast(a));
        type(a, R.id.confirmInput, "newpw777");
        a.findViewById(R.id.btnSubmit).performClick();
        // On success the screen finishes itself, and the toast it leaves confirms the change.
        HallsTestServer.await(a::isFinishing);
        assertEquals("密码修改成功", HallsTestServer.toast(a));
    }

    private static void clickRow(RecyclerView list, String title) {
        // Lays the list out at 1000 by 8000 and casts each child to TextView, so the rows must be
        // plain TextViews within that height. The first row whose text equals title is clicked.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 8000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i)).getText().toString().equals(title)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void homeOpensTheNoticesAndTheProfileMenu() throws Exception {
        HallsTestServer.login();
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.noticeEntry).performClick();
        assertEquals(NoticeListActivity.class.getName(), next().getComponent().getClassName());
        a.findViewById(R.id.mineNav).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickRow(a.findViewById(R.id.minePane).findViewById(R.id.rv), "免责声明");
        assertEquals(DisclaimerActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void noticeEntryOpensTheNoticesAndComesBackWithANewerNotice() throws Exception {
        String auth = HallsTestServer.login();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = home.get();
        View entry = a.findViewById(R.id.noticeEntry);
        // The day's notice pops up as a dialog when home opens, before the entry is tapped.
        ScreenUi.awaitDialog("每日签到送银两");
        entry.performClick();
        Activity list = ScreenUi.next(a, NoticeListActivity.class);
        ScreenUi.await(list, "欢迎来到游戏大厅");
        // In the list, the newer 每日签到送银两 sits above 欢迎来到游戏大厅.
        assertTrue(ScreenUi.text(list).indexOf("每日签到送银两") < ScreenUi.text(list).indexOf("欢迎来到游戏大厅"));
        // Once the notices have been opened, the home entry hides.
        assertEquals(View.GONE, entry.getVisibility());

        String title = "停服维护" + letters();
        HallsTestServer.call("POST", "api/notices", auth, "{\"notice_type\":1,\"title\":\"" + title + "\",\"content\":\"今晚维护\"}");
        // Three minutes later the home screen, shown again, reloads the notices.
        java.lang.reflect.Field checked = MainActivity.class.getDeclaredField("authCheckTime");
        checked.setAccessible(true);
        // Moves authCheckTime back by 180000 ms, the three minutes, instead of waiting them out.
        checked.setLong(a, checked.getLong(a) - 180000L);
        // Pausing and resuming runs the screen's resume path again, which must pop the new notice
        // and show the entry again.
        home.pause().resume();
        ScreenUi.awaitDialog(title);
        assertEquals(View.VISIBLE, entry.getVisibility());
        entry.performClick();
        ScreenUi.await(ScreenUi.next(a, NoticeListActivity.class), title);
    }

    @Test
    public void logoutFromTheProfileMenuReturnsToALoginFormThatWaits() throws Exception {
        HallsTestServer.login();
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ScreenUi.awaitDialog("每日签到送银两"); // the day's notice pops up first
        a.findViewById(R.id.mineNav).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickRow(a.findViewById(R.id.minePane).findViewById(R.id.rv), "退出登录");
        awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The intent comes from the logout. Building LoginActivity with it must leave the form
        // open instead of logging straight back in, since the token is now empty.
        Intent login = next();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertTrue(Prefs.getToken(a).isEmpty());
        Activity form = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        assertFalse(form.isFinishing());
    }

    @Test
    public void bindPhoneFromTheProfileSendsACodeAndBindsTheNewNumber() throws Exception {
        String auth = HallsTestServer.login();
        Activity profile = Robolectric.buildActivity(ProfileDetailActivity.class).setup().get();
        profile.findViewById(R.id.btn_bind_phone).performClick();
        Activity a = ScreenUi.next(profile, BindPhoneActivity.class);
        // Seven digits are refused at once; the toast asks for an 11-digit number.
        type(a, R.id.phoneInput, "1234567");
        a.findViewById(R.id.sendCodeButton).performClick();
        assertEquals("请先输入正确的 11 位新手机号", HallsTestServer.toast(a));
        String phone = String.format("136%08d", (int) (Math.random() * 90000000));
        type(a, R.id.phoneInput, phone);
        a.findViewById(R.id.sendCodeButton).performClick();
        HallsTestServer.await(() -> HallsTestServer.toast(a).equals("验证码已发送，请查收短信"));
        // After a code is sent, the send button stays disabled.
        assertFalse(a.findViewById(R.id.sendCodeButton).isEnabled());
        // A wrong code goes to the server and is refused there before the right one is typed.
        type(a, R.id.codeInput, "12345x");
        a.findViewById(R.id.submitButton).performClick();
        HallsTestServer.await(() -> HallsTestServer.toast(a).equals("短信验证码错误"));
        type(a, R.id.codeInput, smsSentTo(phone));
        a.findViewById(R.id.submitButton).performClick();
        HallsTestServer.await(a::isFinishing);
        assertEquals("手机号绑定成功", HallsTestServer.toast(a));
        // The server's own record must now hold the new phone.
        assertEquals(phone, HallsTestServer.call("GET", "api/me", auth, "").getAsJsonObject("user").get("phone").getAsString());
    }

    @Test
    public void editProfileLoadsTheUserSavesThePatTextAndTheChangesThatTheProfileShowsAfter() throws Exception {
        // Another player takes a name first.
        String taken = "玩家" + letters();
        // A first login claims the taken name through the API. The second login is the account
        // whose screens are driven below.
        HallsTestServer.call("POST", "api/update/profile_v2", HallsTestServer.login(), "{\"username\":\"" + taken + "\"}");
        HallsTestServer.login();
        String name = Prefs.getUsername(RuntimeEnvironment.getApplication());
        Activity profile = Robolectric.buildActivity(ProfileDetailActivity.class).setup().get();
        profile.findViewById(R.id.btn_edit_profile).performClick();
        Activity a = ScreenUi.next(profile, EditProfileActivity.class);
        EditText user = a.findViewById(R.id.et_username);
        // The edit screen loads the user from the server, so its name field is awaited.
        HallsTestServer.await(() -> user.getText().toString().equals(name));

        a.findViewById(R.id.btn_pat_setting).performClick();
        ScreenUi.dialogType("脑袋");
        ScreenUi.dialogTap("保存");
        // Saving the pat text answers with a toast that names it, and the button label then shows
        // it as the current value.
        HallsTestServer.await(() -> HallsTestServer.toast(a).equals("拍一拍内容已保存：脑袋"));
        assertEquals("设置拍一拍内容（当前：脑袋）", ((TextView) a.findViewById(R.id.btn_pat_setting)).getText().toString());

        type(a, R.id.et_username, "玩家7");
        a.findViewById(R.id.btn_save).performClick();
        ScreenUi.dialogTap("确认修改");
        // 玩家7 contains a digit, so the name rule refuses it at once after confirming, with no
        // request.
        assertEquals("用户名只能包含中文和英文字母，不能包含数字、符号或空格", HallsTestServer.toast(a));
        type(a, R.id.et_username, taken);
        a.findViewById(R.id.btn_save).performClick();
        ScreenUi.dialogTap("确认修改");
        // A well-formed name that is already taken is refused by the server.
        HallsTestServer.await(() -> HallsTestServer.toast(a).equals("用户名已存在"));
        String renamed = "新名" + letters();
        type(a, R.id.et_username, renamed);
        type(a, R.id.et_age, "41");
        ((android.widget.Spinner) a.findViewById(R.id.spinner_gender)).setSelection(1);
        a.findViewById(R.id.btn_save).performClick();
        ScreenUi.dialogTap("确认修改");
        HallsTestServer.await(a::isFinishing);
        assertEquals("资料修改成功", HallsTestServer.toast(a));
        assertEquals(renamed, Prefs.getUsername(a));

        Activity again = Robolectric.buildActivity(ProfileDetailActivity.class).setup().get();
        ScreenUi.await(again, renamed);
        // Spinner position 1, chosen before saving, is read back here as 男.
        assertEquals("男", ((TextView) again.findViewById(R.id.tv_gender)).getText().toString());
        assertEquals("41", ((TextView) again.findViewById(R.id.tv_age)).getText().toString());
        assertEquals("脑袋", ((TextView) again.findViewById(R.id.tv_pat_text)).getText().toString());
    }

    @Test
    public void editProfileIsRefusedWhenTheRulesAskForMoreSilverThanTheUserHas() throws Exception {
        String auth = HallsTestServer.login();
        // Sets the rules so that editing costs 50 silver against a balance of 30.
        HallsTestServer.call("POST", "api/profile/settings", auth, "{\"require_silver\":1,\"silver_cost\":50,\"silver_balance\":30}");
        Activity a = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        TextView rules = a.findViewById(R.id.tv_rules);
        HallsTestServer.await(() -> rules.getText().toString().contains("· 需要扣除 50 银两"));
        a.findViewById(R.id.btn_save).performClick();
        assertTrue(ScreenUi.dialogText().startsWith("无法修改资料"));
        // The shortfall shown is 50 − 30 = 20 silver.
        assertTrue(ScreenUi.dialogText().contains("银两不足，修改资料需要 50 银两，你还差 20 银两。"));
    }

    @Test
    public void cancelAccountFromTheProfileMenuNeedsTheSmsCodeThenReturnsToLogin() throws Exception {
        HallsTestServer.login();
        String name = Prefs.getUsername(RuntimeEnvironment.getApplication());
        String phone = name.substring("hall".length());
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mineNav).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickRow(main.findViewById(R.id.minePane).findViewById(R.id.rv), "注销账户");
        Activity a = ScreenUi.next(main, CancelAccountActivity.class);
        type(a, R.id.etCancelPassword, "pw123456");
        a.findViewById(R.id.btnCancelConfirm).performClick();
        // Confirming before asking for a code is refused at once.
        assertEquals("请先点击「获取手机验证码」，收到短信后再确认注销", HallsTestServer.toast(a));
        a.findViewById(R.id.btnCancelGetCode).performClick();
        HallsTestServer.await(() -> HallsTestServer.toast(a).endsWith("，发送至 " + phone));
        type(a, R.id.etCancelSmsCode, "12345");
        a.findViewById(R.id.btnCancelConfirm).performClick();
        // Five digits are refused locally, since the code must be six digits.
        assertEquals("短信验证码为 6 位数字，请核对后重新输入", HallsTestServer.toast(a));
        type(a, R.id.etCancelSmsCode, smsSentTo(phone));
        a.findViewById(R.id.btnCancelConfirm).performClick();
        ScreenUi.dialogTap("确认注销");
        HallsTestServer.await(a::isFinishing);
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The intent to login must carry no_autologin, and the token must be cleared.
        assertTrue(login.getBooleanExtra("no_autologin", false));
        assertTrue(Prefs.getToken(a).isEmpty());
        // The cancelled account can no longer log in with its old password, so success in the
        // reply is false.
        assertFalse(HallsTestServer.call("POST", "api/auth/login", "",
                "{\"username\":\"" + name + "\",\"password\":\"pw123456\"}").get("success").getAsBoolean());
    }
}
