/*
 * Walks the account screens against the kindergarten server: registration with an SMS code,
 * password reset and change, completing a missing profile, the about screen and feedback. Each
 * flow is built screen by screen: the intent one activity started is read from its shadow, the
 * next activity is built from it, and its result code and intent are passed back with
 * receiveResult, because Robolectric does not return results between activities. Dialogs and
 * toasts are awaited with polling helpers, since server calls finish off the test thread. SMS
 * codes are read from the server's record of the last code sent to a number.
 */
package com.melraro.android.babyonline;

import static com.melraro.android.babyonline.LoginFlowTest.logIn;
import static com.melraro.android.babyonline.LoginFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.lnas.babyonline.R;
import com.melraro.stub.server.KindergartenServer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The account screens: register, reset and change the password, the profile, about, feedback. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * Every test starts the server and clears the static user and server address so it logs in
     * from nothing.
     */
    @Before
    public void setUp() throws Exception {
        KindergartenServer.start();
        App.sUserInfo = null;
        WebHelper.sURL = null;
    }

    /** Waits for the dialog with that message and presses its button. */
    private static void answer(final String message, int button) throws Exception {
        // Polls until the newest dialog is showing with exactly this message; an older dialog
        // still on top, or a different message, keeps it waiting.
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
        });
        // After the click, idling the main looper runs the work the button's listener posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForToast(final String text) throws Exception {
        // Toasts shown earlier in a test stay recorded, so a text equal to an older latest toast
        // passes at once; the reset test clears them with ShadowToast.reset before awaiting new
        // ones.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static LoginActivity openLogin(MainActivity main) {
        // getNextStartedActivityForResult removes the intent from the shadow's queue, so each call
        // takes the next activity started for a result.
        Intent loginIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
    }

    /** Asks for the SMS code on the register screen's first page and types it into the second. */
    private static void enterCode(RegisterActivity register, String phone) throws Exception {
        // The first next-step press only asks about sending the code; confirming the dialog
        // requests it, and the animator turning to page 1 shows the request has finished.
        shadowOf(register).clickMenuItem(R.id.menu_item_text_next_step);
        answer("我们将给您的手机发送短信验证码", DialogInterface.BUTTON_POSITIVE);
        ViewAnimator pages = (ViewAnimator) register.findViewById(R.id.rigester_root);
        waitFor(() -> pages.getDisplayedChild() == 1);
        // The code is taken from the server's record for that number rather than typed from a
        // message.
        setText(register, R.id.register_verification_code, KindergartenServer.lastVerifyCode(phone));
    }

    @Test
    public void newAccountRegistersWithTheSmsCodeAndLogsIn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // peek leaves the intent queued so openLogin can still take it; it is kept to hand the
        // login result back to main.
        Intent loginIntent = shadowOf(main).peekNextStartedActivityForResult().intent;
        LoginActivity login = openLogin(main);
        login.findViewById(R.id.login_regist_new_usr).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, asked.intent).setup().get();

        setText(register, R.id.register_phone, "13800000010");
        enterCode(register, "13800000010");
        setText(register, R.id.register_pwd, "abc123");
        setText(register, R.id.register_verify_pwd, "abc124");
        shadowOf(register).clickMenuItem(R.id.menu_item_text_next_step);
        // Mismatched passwords are caught on the screen and shown as an error on the second field.
        assertEquals("两次输入的密码不一致", String.valueOf(((EditText) register.findViewById(R.id.register_verify_pwd)).getError()));

        setText(register, R.id.register_verify_pwd, "abc123");
        shadowOf(register).clickMenuItem(R.id.menu_item_text_next_step);
        answer("恭喜！您的帐号已经激活成功。", DialogInterface.BUTTON_POSITIVE);
        // The success dialog's button finishes the register screen.
        assertTrue(register.isFinishing());

        // Results travel back one screen at a time: register to login, which then logs in and
        // finishes, then login to main.
        shadowOf(login).receiveResult(asked.intent, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        waitFor(login::isFinishing);
        shadowOf(main).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        // The home list is present once main has the logged-in user, whose name is then read from
        // App.sUserInfo.
        assertNotNull(main.findViewById(android.R.id.list));
        assertEquals("吴园长", App.sUserInfo.getString("name"));
    }

    @Test
    public void phoneTheKindergartenDidNotEnrolIsRefused() throws Exception {
        // The number is passed in the com.Lo.EMAIL extra, so no phone field is typed on this path.
        Intent intent = new Intent().putExtra("com.Lo.EMAIL", "13900000077");
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        enterCode(register, "13900000077");
        setText(register, R.id.register_pwd, "abc123");
        setText(register, R.id.register_verify_pwd, "abc123");
        shadowOf(register).clickMenuItem(R.id.menu_item_text_next_step);
        answer("您的手机号码未在幼儿园登记，请您联系老师登记后重新注册。", DialogInterface.BUTTON_POSITIVE);
        // Confirming the refusal starts a dial intent while the register screen stays open.
        assertEquals(Intent.ACTION_DIAL, shadowOf(register).getNextStartedActivity().getAction());
        assertFalse(register.isFinishing());
    }

    @Test
    public void forgottenPasswordIsResetAndTheChangedOneLogsIn() throws Exception {
        String phone = "13800000012";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginActivity login = openLogin(main);
        setText(login, R.id.email, phone);
        // The reset screen takes the number typed into the login field and asks about sending the
        // SMS code as soon as it opens.
        login.findViewById(R.id.login_change_pwd).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
        MdyPwdActivity reset = Robolectric.buildActivity(MdyPwdActivity.class, asked.intent).setup().get();
        answer("我们将给您的手机发送短信验证码", DialogInterface.BUTTON_POSITIVE);
        waitForToast("验证码已发送，请注意查收");
        setText(reset, R.id.register_verification_code, KindergartenServer.lastVerifyCode(phone));
        setText(reset, R.id.register_pwd, "reset1");
        setText(reset, R.id.register_verify_pwd, "reset1");
        shadowOf(reset).clickMenuItem(R.id.menu_item_text_next_step);
        waitFor(reset::isFinishing);
        shadowOf(login).receiveResult(asked.intent, shadowOf(reset).getResultCode(), null);
        // The reset screen's result fills the login password field with the new password.
        assertEquals("reset1", ((EditText) login.findViewById(R.id.password)).getText().toString());

        // Cleared so the toasts awaited below cannot match ones left over from the reset.
        ShadowToast.reset();
        main = logIn(phone, "reset1");
        ListView home = (ListView) main.findViewById(android.R.id.list);
        // Position 12 of the home list is the change-password entry; performItemClick with a null
        // view needs only the position and id.
        home.performItemClick(null, 12, 12);
        MdyPwdActivity change = Robolectric.buildActivity(MdyPwdActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // In change mode the code field holds the old password, so it is masked.
        assertTrue(((EditText) change.findViewById(R.id.register_verification_code)).getTransformationMethod()
                instanceof PasswordTransformationMethod);
        setText(change, R.id.register_verification_code, "wrong1");
        setText(change, R.id.register_pwd, "change2");
        setText(change, R.id.register_verify_pwd, "change2");
        shadowOf(change).clickMenuItem(R.id.menu_item_text_next_step);
        // A wrong old password is refused, and the same screen is retried with the right one.
        waitForToast("原始密码输入错误");
        setText(change, R.id.register_verification_code, "reset1");
        shadowOf(change).clickMenuItem(R.id.menu_item_text_next_step);
        waitForToast("密码修改成功");

        // the next start logs in with the account the screen stored
        App.sUserInfo = null;
        // With sUserInfo cleared, the login screen finishes by itself using the stored number and
        // password, which now hold the changed password.
        LoginActivity again = openLogin(Robolectric.buildActivity(MainActivity.class).setup().get());
        waitFor(again::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertEquals("change2", ((EditText) again.findViewById(R.id.password)).getText().toString());
    }

    @Test
    public void userWithoutANameCompletesTheProfileBeforeTheHomeScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent loginIntent = shadowOf(main).peekNextStartedActivityForResult().intent;
        LoginActivity login = openLogin(main);
        setText(login, R.id.email, "13800000011");
        setText(login, R.id.password, "123456");
        login.findViewById(R.id.sign_in_button).performClick();
        // Signing in with an account that has no name is answered with this dialog, whose button
        // opens the profile screen.
        answer("请完善信息后再使用。", DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
        MdyMyInfoActivity info = Robolectric.buildActivity(MdyMyInfoActivity.class, asked.intent).setup().get();
        info.findViewById(R.id.mdy_baby_info_profile_first_btn).performClick();
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        // the dialog's view is the EditText of the name
        ((EditText) shadowOf(nameDialog).getView()).setText("钱园长");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the name dialog's update before the save button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        // button2 submits the profile, answered by the success toast.
        info.findViewById(android.R.id.button2).performClick();
        waitForToast("修改成功");
        // Leaving with back sets the result that lets the login screen finish.
        info.onBackPressed();

        shadowOf(login).receiveResult(asked.intent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        assertTrue(login.isFinishing());
        shadowOf(main).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertNotNull(main.findViewById(android.R.id.list));

        // the name stands in the login data a restart reads, and my info shows it later
        App.sUserInfo = null;
        ((TheApp) RuntimeEnvironment.getApplication()).onCreate();
        // Re-running the application's onCreate reloads the user from stored login data, so the
        // name must have been saved there.
        assertEquals("钱园长", App.sUserInfo.getString("name"));
        ((ListView) main.findViewById(android.R.id.list)).performItemClick(null, 11, 11);
        // Entry 11 of the home list opens my info, whose title shows the name.
        info = Robolectric.buildActivity(MdyMyInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("钱园长", info.getTitle().toString());
    }

    @Test
    public void aboutShowsTheVersion() {
        // About is reachable from the login screen's menu without logging in.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(login).clickMenuItem(R.id.action_abourt);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        TextView version = (TextView) about.findViewById(com.melraro.android.update.R.id.about_version);
        assertEquals("V2.0.15.0804", version.getText().toString());

        // the sixth tap copies the database into the app's private files folder, out of shared storage
        for (int i = 0; i < 6; i++) {
            version.performClick();
        }
        File db = about.getDatabasePath("BabyOnlineSQLiteOpenHelper.db");
        // A non-empty database file shows there was something to copy, and the copy must match its
        // length exactly.
        assertTrue(db.length() > 0);
        assertEquals(db.length(), new File(about.getFilesDir(), "db.db").length());
    }

    /** Opens 意见反馈 from the home screen and sends that text. */
    private static SendAdviseActivity sendAdvice(MainActivity main, String text) {
        ((ListView) main.findViewById(android.R.id.list)).performItemClick(null, 10, 10);
        // Position 10 of the home list is feedback; the send button has no id and is found as the
        // second child of the edit box's parent.
        SendAdviseActivity advise = Robolectric.buildActivity(SendAdviseActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        setText(advise, android.R.id.edit, text);
        ((ViewGroup) advise.findViewById(android.R.id.edit).getParent()).getChildAt(1).performClick();
        return advise;
    }

    @Test
    public void feedbackIsSentAndStoredButNotEmpty() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = logIn("13800000001", "123456");
        // Cleared so a service started during login is not mistaken for the feedback send.
        shadowOf(app).clearStartedServices();
        // Empty text keeps the screen open and starts no service.
        assertFalse(sendAdvice(main, "").isFinishing());
        assertNull(shadowOf(app).getNextStartedService());

        String text = "希望增加午睡时间的提醒 " + System.nanoTime();
        // The screen finishes at once and leaves the send to KBBIntentService, which is started
        // here by hand because Robolectric records started services without running them.
        assertTrue(sendAdvice(main, text).isFinishing());
        Robolectric.buildService(KBBIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitForToast("您的反馈建议已成功发送，谢谢反馈！");
        JSONArray feedback = KindergartenServer.feedback();
        // The last feedback entry on the server must carry exactly the text sent.
        assertEquals(text, feedback.getJSONObject(feedback.length() - 1).getString("content"));

        // one the server refuses (the session ended) says why, not that it was sent
        App.updateToken(app, "ended-session");
        sendAdvice(main, text);
        // A new service instance delivers the second send; the ended session makes its toast
        // report the login on another device instead of success.
        Robolectric.buildService(KBBIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 2);
        waitForToast("帐号已在其他设备登录");
    }
}
