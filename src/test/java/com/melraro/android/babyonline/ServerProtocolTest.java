/*
 * Drives the app's own web-helper, login, database and update calls against a running
 * KindergartenServer and checks the status codes and data they return. Each account test first
 * resolves the webservice URL for a phone with App.getWebserviceURL, which the later WebHelper
 * calls depend on. The tests then chain verification code, registration, login and password
 * changes, reading each code back with lastVerifyCode. The order of calls within a test therefore
 * matters.
 */
package com.melraro.android.babyonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;


import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Person;
import com.melraro.android.babywebhelper.MD5;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.stub.server.KindergartenServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's web helpers against the server replacement: account actions, redirect, version. */
@RunWith(RobolectricTestRunner.class)
public class ServerProtocolTest {

    private Context mContext;

    @Before
    public void setUp() throws Exception {
        KindergartenServer.start();
        mContext = RuntimeEnvironment.getApplication();
        // WebHelper.sURL is static, so clearing it keeps one test's resolved address from leaking
        // into the next.
        WebHelper.sURL = null;
    }

    /**
     * Hashes a password into the string form that register, reset_user_pwd and mdy_pwd take; login
     * is given the plain password instead.
     */
    private static String md5(String pwd) {
        return MD5.byteArray2String(MD5.encrypt(pwd.getBytes()));
    }

    /**
     * Writes the phone to the "com.Lo.EMAIL" preference before calling doLogin; content[0]
     * receives the reply object and the int is doLogin's status, 0 on success.
     */
    private int login(String phone, String pwd, JSONObject[] content) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("com.Lo.EMAIL", phone).commit();
        return LoginActivity.doLogin(mContext, content, phone, pwd);
    }

    @Test
    public void webserviceUrlComesFromTheRedirectServiceAndIsKeptPerPhone() {
        // Besides returning 0, the lookup sets the static WebHelper.sURL and stores it in default
        // preferences under the phone number itself as key.
        assertEquals(0, App.getWebserviceURL(mContext, "13800000001"));
        assertEquals(KindergartenServer.SERVICE_URL, WebHelper.sURL);
        assertEquals(WebHelper.sURL, PreferenceManager.getDefaultSharedPreferences(mContext).getString("13800000001", null));
    }

    @Test
    public void registeredAccountLogsInAndRefusalsCarryTheServerCodes() throws Exception {
        String phone = "13800000004";
        assertEquals(0, App.getWebserviceURL(mContext, phone));
        // One-element out parameter: requestVerificationCode writes the request's sequence number
        // into seq[0], which register then sends with the matching code.
        int[] seq = new int[1];
        assertEquals(0, App.requestVerificationCode(seq, phone));
        String code = KindergartenServer.lastVerifyCode(phone);
        assertEquals(0, WebHelper.register("", phone, md5("abc123"), seq[0], code, "imei", "model"));

        JSONObject[] content = new JSONObject[1];
        assertEquals(0, login(phone, "abc123", content));
        // content[0] holds the login reply; for this account its "type" field is 2.
        assertEquals(2, content[0].getInt("type"));
        // A wrong password returns 9042 rather than throwing; below, register returns 9077 for the
        // other number even with its fresh code.
        assertEquals(9042, login(phone, "wrong1", content));

        String stranger = "13999999999";
        assertEquals(0, App.requestVerificationCode(seq, stranger));
        assertEquals(9077, WebHelper.register("", stranger, md5("abc123"), seq[0],
                KindergartenServer.lastVerifyCode(stranger), "imei", "model"));
    }

    @Test
    public void resetAndChangedPasswordsTakeEffectAtTheNextLogin() throws Exception {
        String phone = "13800000005";
        assertEquals(0, App.getWebserviceURL(mContext, phone));
        int[] seq = new int[1];
        assertEquals(0, App.requestVerificationCode(seq, phone));
        assertEquals(0, WebHelper.register("", phone, md5("first1"), seq[0], KindergartenServer.lastVerifyCode(phone), "i", "m"));

        // The reset uses a new sequence and code from a second request, not the ones spent on
        // registration.
        assertEquals(0, App.requestVerificationCode(seq, phone));
        assertEquals(0, WebHelper.reset_user_pwd(phone, md5("second2"), KindergartenServer.lastVerifyCode(phone), seq[0]));
        JSONObject[] content = new JSONObject[1];
        assertEquals(9042, login(phone, "first1", content));
        assertEquals(0, login(phone, "second2", content));

        // mdy_pwd takes no phone, only the context, and runs after a login for this phone; a wrong
        // old hash gets 9042, and the next logins show the password stayed second2 until the call
        // with the right old hash.
        assertEquals(9042, WebHelper.mdy_pwd(mContext, "password", md5("nope00"), "newpassword", md5("third3")));
        assertEquals(0, WebHelper.mdy_pwd(mContext, "password", md5("second2"), "newpassword", md5("third3")));
        assertEquals(9042, login(phone, "second2", content));
        assertEquals(0, login(phone, "third3", content));
    }

    @Test
    public void insertTurnsAServerArrayIntoRowsUpdatingKnownIndexes() throws Exception {
        // unknown_key is a field the test does not expect Person to have, so this insert only
        // passes if extra keys are tolerated.
        JSONArray first = new JSONArray("[{\"index\":501,\"name\":\"甲\",\"type\":4,\"unknown_key\":\"x\"},"
                + "{\"index\":502,\"name\":\"乙\",\"type\":4}]");
        BabyOnlineSQLiteOpenHelper.insert(mContext, Person.class, first);
        // Sending index 501 again updates that row instead of adding a third, and a row without
        // "type" still replaces the name.
        BabyOnlineSQLiteOpenHelper.insert(mContext, Person.class, new JSONArray("[{\"index\":501,\"name\":\"丙\"}]"));

        // The JSON "index" lands in column my_index; ordering by it puts 501 first, so moveToFirst
        // reads the updated name.
        Cursor c = BabyOnlineSQLiteOpenHelper.getDB().rawQuery(
                "SELECT name FROM person WHERE my_index IN (501, 502) ORDER BY my_index", null);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("丙", c.getString(0));
        c.close();
    }

    @Test
    public void versionQueryReadsTheNewestAndLeastVersions() throws Exception {
        // Out arrays: versions[0] receives the newest version, versions[1] the least one, url[0] a
        // download address; versions[2] is not checked here.
        String[] versions = new String[3];
        String[] url = new String[1];
        assertEquals(0, com.melraro.android.update.WebHelper.startCheckUpdateService(
                "com.melraro.android.lnas.babyonline", versions, url));
        assertEquals("2.0.16.0901", versions[0]);
        assertEquals("2.0.0", versions[1]);
        assertNotNull(url[0]);
    }
}
