/*
 * Wraps every client action as a JSON string sent through one SOAP 1.1 call to the server whose
 * address sits in the shared field sURL, and turns the outcome into an int code. redirect (or
 * setFixedUrl) must run first to fill sURL; until then every request returns ERROR_NET_WORK. Most
 * actions either format a JSON template with jsonEscape'd arguments or build it with JSONObject,
 * adding the mobile number and session id read through App.getToken. Each reply goes through
 * requestWithResponse and then checkResponese, which unwraps the "response" object so callers can
 * read its "content". Results come back through one-element arrays passed in by the caller.
 */
package com.melraro.android.babywebhelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.melraro.android.babyonline.App;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WebHelper {
    /**
     * Preference keys starting with this prefix or FROM_TIME_PREFIX are removed by clearCache.
     */
    private static final String END_TIME_PREFIX = "KEY_COMMON_RECORD_END_";
    /**
     * A non-zero server error code n is returned as n + 9000. For example, a server "errorcode" of
     * "48" comes back as 9048.
     */
    public static final int ERROR_CODE_OFFSET = 9000;
    /**
     * Each of these three equals ERROR_CODE_OFFSET plus a server code (40, 48, 41), so it matches
     * what checkResponese and redirect return for that code.
     */
    public static final int ERROR_INVALID_DEVICE = 9040;
    public static final int ERROR_INVALID_SESSION = 9048;
    public static final int ERROR_INVALID_USER = 9041;
    /**
     * ERROR_NET_WORK covers an empty URL, a missing token, and any transport or parse failure.
     * ERROR_RESPONSE covers a reply that arrived but lacks the expected fields or has an
     * unparsable error code.
     */
    public static final int ERROR_NET_WORK = 9001;
    public static final int ERROR_RESPONSE = 9002;
    private static final String FROM_TIME_PREFIX = "KEY_COMMON_RECORD_FROM_";
    public static final String INTERNAL_URL_DEBUG = null;
    public static final int KEEP_ALIVE_INTERVAL = 180000;
    /**
     * Every action goes through the same SOAP operation, with the whole JSON request carried in
     * the single property PROPERTY_NAME.
     */
    private static final String METHOD_NAME = "getRequestJSON";
    private static final String NAMESPACE = "http://tempuri.org/TSLService/";
    private static final String PROPERTY_NAME = "requestJSON";
    public static final String REDIRECT_URL = "http://redirect.example:9580/redirect/service/redirect.php?wsdl";
    private static final String TAG = "master";
    /**
     * Passed as the HttpTransportSE timeout only in requestWithResponse. redirect and
     * requestNoResponse use the transport's default.
     */
    public static final int TIMEOUT = 15000;

    /**
     * The service address shared by all requests. It is written only by redirect on success and by
     * setFixedUrl.
     */
    public static String sURL;

    // Unwraps the "response" object; non-zero server error codes are shifted by ERROR_CODE_OFFSET.
    private static int checkResponese(JSONObject[] response) {
        // On success, response[0] is replaced by the inner "response" object, so callers must read
        // top-level fields such as "datetime" before calling this.
        int r;
        if (response == null || response.length == 0 || response[0] == null) {
            r = ERROR_RESPONSE;
        } else {
            try {
                JSONObject jsonResp = response[0].getJSONObject("response");
                if (jsonResp == null) {
                    r = ERROR_RESPONSE;
                } else {
                    String strErrorCode = jsonResp.getString("errorcode");
                    if (strErrorCode == null) {
                        r = ERROR_RESPONSE;
                    } else {
                        int errorCode;
                        try {
                            if (strErrorCode.startsWith("0x")) {
                                // The text after a "0x" prefix is parsed with Integer.parseInt,
                                // the same as an unprefixed code.
                                errorCode = Integer.parseInt(strErrorCode.substring(2));
                            } else {
                                errorCode = Integer.parseInt(strErrorCode);
                            }
                            if (errorCode == 0) {
                                response[0] = jsonResp;
                            } else {
                                // The offset keeps server codes apart from the local codes 9001
                                // and 9002 only while server codes stay at 3 or above.
                                errorCode += ERROR_CODE_OFFSET;
                                return errorCode;
                            }
                        } catch (NumberFormatException e1) {
                            e1.printStackTrace();
                            return ERROR_RESPONSE;
                        }
                        r = 0;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                r = ERROR_RESPONSE;
            }
        }
        return r;
    }

    // Escapes string arguments so they can be embedded in a JSON string literal.
    private static Object[] jsonEscape(Object... args) {
        // A null array is passed through as null. An empty array yields an empty array.
        if (args == null) {
            return null;
        }
        Object[] escaped = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof String) {
                // JSONObject.quote escapes the string and adds surrounding quotes, which substring
                // then strips. For example, the input a"b becomes "a\"b" and then a\"b, ready to
                // sit inside the template's own quotes.
                String quoted = JSONObject.quote((String) args[i]);
                escaped[i] = quoted.substring(1, quoted.length() - 1);
            } else {
                // Non-strings such as Integer pass through unchanged, so %d placeholders still
                // receive numbers.
                escaped[i] = args[i];
            }
        }
        return escaped;
    }

    /**
     * Asks the redirect service which server to use for this phone number. On success it writes
     * the address to url[0] and to sURL. It returns 0 on success, server code + ERROR_CODE_OFFSET,
     * ERROR_RESPONSE for an unparsable code, -1 for an empty "url", and ERROR_NET_WORK for any
     * exception.
     */
    public static int redirect(String mobilephone, String[] url) {
        SoapObject request = new SoapObject("http://tempuri.org/RedirectService/", "getRequestParams");
        request.addProperty("mobilephone", mobilephone);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = request;
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        HttpTransportSE ht = new HttpTransportSE(REDIRECT_URL);
        ht.debug = true;
        // Stays ERROR_NET_WORK when the call, the cast to SoapPrimitive or the JSON parsing
        // throws, because the catch below does not change it.
        int code = ERROR_NET_WORK;
        try {
            ht.call("http://tempuri.org/RedirectService/redirect", envelope);
            String json = ((SoapPrimitive) envelope.getResponse()).toString();
            Log.e(TAG, "" + json);
            JSONObject jobject = new JSONObject(json);
            String strErrCode = jobject.getString("errorcode");
            if (strErrCode != null) {
                try {
                    int errorCode;
                    if (strErrCode.startsWith("0x")) {
                        errorCode = Integer.parseInt(strErrCode.substring(2));
                    } else {
                        errorCode = Integer.parseInt(strErrCode);
                    }
                    if (errorCode != 0) {
                        return errorCode + ERROR_CODE_OFFSET;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return ERROR_RESPONSE;
                }
                String strURL = jobject.getString("url");
                if (TextUtils.isEmpty(strURL)) {
                    code = -1;
                } else {
                    // An address ending in ".wsdl" is rewritten. For example, "host/service.wsdl"
                    // is cut at index 12 to "host/service" and then becomes
                    // "host/service.php?wsdl". Other addresses are kept as given.
                    int idx = strURL.indexOf(".wsdl");
                    if (strURL.endsWith(".wsdl")) {
                        strURL=strURL.substring(0, idx);
                        strURL = strURL + ".php?wsdl";
                    }
                    url[0] = strURL;
                    // From here on every request method targets this address.
                    sURL = strURL;
                    code = 0;
                }
            } else {
                code = ERROR_RESPONSE;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            Log.e(TAG, "" + ht.requestDump);
            Log.e(TAG, "" + ht.responseDump);
        }
        return code;
    }

    /**
     * Removes the per-record time keys and the BEGIN_TIME/END_TIME pair. Putting null through the
     * editor removes a key, so the next queryCommonRecord starts over with an empty from_time and
     * a count of 10.
     */
    public static void clearCache(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edit = pref.edit();
        Iterator it = pref.getAll().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ?> entry = (Map.Entry) it.next();
            if (entry.getKey().indexOf(FROM_TIME_PREFIX) == 0 || entry.getKey().indexOf(END_TIME_PREFIX) == 0) {
                edit.putString(entry.getKey(), null);
            }
        }
        edit.putString("BEGIN_TIME", null).putString("END_TIME", null);
        edit.commit();
    }

    /**
     * The args must follow the template order: name, mobilephone, password, vCodeSeqNo (an
     * integer, for %d), vCode, deviceId, model. If there are too few, String.format throws a
     * MissingFormatArgumentException.
     */
    public static int register(Object... args) {
        JSONObject[] result = new JSONObject[1];
        int r = requestWithResponse(sURL, String.format("{\"action\":\"register\",\"content\":{\"name\":\"%s\",\"mobilephone\":\"%s\",\"password\":\"%s\",\"vCodeSeqNo\":\"%d\", \"vCode\":\"%s\",\"deviceId\":\"%s\",\"model\":\"%s\"}}", jsonEscape(args)), result);
        if (r == 0) {
            r = checkResponese(result);
        }
        return r;
    }

    /**
     * The args are mobilephone, password and deviceId. content must have at least one slot. It
     * receives the "content" object only when the server code is 0.
     */
    public static int login(String[] strDatetime, JSONObject[] content, Object... args) {
        JSONObject[] result = new JSONObject[1];
        int r = requestWithResponse(sURL, String.format("{\"action\":\"login\",\"content\":{\"mobilephone\":\"%s\",\"password\":\"%s\",\"clientType\":\"aCareBaby\",\"deviceId\":\"%s\"}}", jsonEscape(args)), result);
        if (r == 0) {
            if (strDatetime != null && strDatetime.length > 0) {
                try {
                    // Read before checkResponese, because that call replaces result[0] with the
                    // inner "response" object, which lacks "datetime". A missing field is only
                    // logged.
                    strDatetime[0] = result[0].getString("datetime");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            r = checkResponese(result);
            if (r == 0) {
                try {
                    content[0] = result[0].getJSONObject("content");
                } catch (JSONException e2) {
                    e2.printStackTrace();
                    r = ERROR_RESPONSE;
                }
            }
        }
        return r;
    }

    /**
     * The JSON is built with JSONObject, so text needs no escaping here. The mobile number and
     * session id come from App.getToken slots 0 and 1. If either is empty, the method returns
     * ERROR_NET_WORK without sending.
     */
    public static int send_message_school(Context context, String text, JSONObject[] sessionId) throws JSONException {
        JSONObject[] result = new JSONObject[1];
        JSONObject all = new JSONObject();
        all.put("action", "send_message");
        JSONObject content = new JSONObject();
        String[] mobileAndSession = new String[2];
        App.getToken(context, mobileAndSession);
        int r = 0;
        if (TextUtils.isEmpty(mobileAndSession[0]) || TextUtils.isEmpty(mobileAndSession[1])) {
            return ERROR_NET_WORK;
        }
        content.put("mobilephone", mobileAndSession[0]);
        content.put("sessionId", mobileAndSession[1]);
        content.put("content", text);
        content.put("type", "0");
        content.put("type_index", "");
        all.put("content", content);
        r = requestWithResponse(sURL, all.toString(), result);
        if (r == 0) {
            return checkResponese(result);
        }
        return r;
    }

    /**
     * Sends only the credentials. On a 0 code, content[0] receives the unwrapped "content" object.
     */
    public static int query_message_school(Context context, JSONObject[] content) throws JSONException {
        JSONObject[] result = new JSONObject[1];
        JSONObject all = new JSONObject();
        all.put("action", "query_history_message");
        JSONObject content2 = new JSONObject();
        String[] mobileAndSession = new String[2];
        App.getToken(context, mobileAndSession);
        int r = 0;
        if (TextUtils.isEmpty(mobileAndSession[0]) || TextUtils.isEmpty(mobileAndSession[1])) {
            return ERROR_NET_WORK;
        }
        content2.put("mobilephone", mobileAndSession[0]);
        content2.put("sessionId", mobileAndSession[1]);
        all.put("content", content2);
        r = requestWithResponse(sURL, all.toString(), result);
        if (r == 0) {
            r = checkResponese(result);
            if (r == 0) {
                try {
                    content[0] = result[0].getJSONObject("content");
                } catch (JSONException e2) {
                    e2.printStackTrace();
                    r = ERROR_RESPONSE;
                }
            }
        }
        return r;
    }

    /**
     * The single argument is sent as the sessionId. It returns 0 or the code from the transport or
     * checkResponese.
     */
    public static int keepAlive(String upload) {
        JSONObject[] result = new JSONObject[1];
        int r = requestWithResponse(sURL, String.format(" {\"action\":\"keepalive\",\"content\":{\"sessionId\":\"%s\"}}", jsonEscape(upload)), result);
        if (r == 0) {
            return checkResponese(result);
        }
        return r;
    }

    /**
     * Goes through getCommonInfo with the pairs token=path_type, data=base64, offset and datasize.
     * The returned "content" must hold "fileurl", or a JSONException is thrown to the caller.
     */
    public static int uploadFile(Context context, String[] path, String path_type, long offset, long size, String base64) throws JSONException {
        JSONObject[] content = new JSONObject[1];
        int r = getCommonInfo(context, content, "uploadfile", "token", path_type, "data", base64, "offset", offset, "datasize", size);
        if (r == 0) {
            path[0] = content[0].getString("fileurl");
        }
        return r;
    }

    /**
     * Needs only the phone number, not a session. result[0] receives the reply's "content" object
     * on success.
     */
    public static int get_verifycode(JSONObject[] result, String mobile) {
        JSONObject[] jresult = new JSONObject[1];
        int errorcode = requestWithResponse(sURL, String.format(" {\"action\":\"get_verifycode\",\"content\":{\"mobilephone\":\"%s\"}}", jsonEscape(mobile)), jresult);
        if (errorcode == 0) {
            errorcode = checkResponese(jresult);
            if (errorcode == 0) {
                try {
                    result[0] = jresult[0].getJSONObject("content");
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorcode = ERROR_RESPONSE;
                }
            }
        }
        return errorcode;
    }

    /**
     * platform fills clientType and type fills phoneModel in the request.
     */
    public static int get_version(JSONObject[] result, String platform, String type) {
        JSONObject[] jresult = new JSONObject[1];
        int errorcode = requestWithResponse(sURL, String.format(" {\"action\":\"get_mcu_version\",\"content\":{\"clientType\":\"%s\", \"phoneModel\":\"%s\"}}", jsonEscape(platform, type)), jresult);
        if (errorcode == 0) {
            errorcode = checkResponese(jresult);
            if (errorcode == 0) {
                try {
                    result[0] = jresult[0].getJSONObject("content");
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorcode = ERROR_RESPONSE;
                }
            }
        }
        return errorcode;
    }

    /**
     * The args are mobilephone, notify_id and state. The last two must be integers for the %d
     * placeholders.
     */
    public static int report_notify_state(Object... args) {
        JSONObject[] result = new JSONObject[1];
        int r = requestWithResponse(sURL, String.format("{\"action\":\"report_notify_state\",\"content\":{\"mobilephone\":\"%s\",\"notify_id\":\"%d\",\"state\":\"%d\"}}", jsonEscape(args)), result);
        if (r == 0) {
            r = checkResponese(result);
        }
        return r;
    }

    /**
     * The args are name/value pairs, handed to setCommonInfo with the "modify_user_pwd" action.
     */
    public static int mdy_pwd(Context ctx, Object... args) throws JSONException {
        return setCommonInfo(ctx, "modify_user_pwd", args);
    }

    /**
     * The argument order differs from register: mobilephone, password, vCode, then vCodeSeqNo as
     * an integer.
     */
    public static int reset_user_pwd(Object... args) {
        JSONObject[] jresult = new JSONObject[1];
        int errorcode = requestWithResponse(sURL, String.format(" {\"action\":\"reset_user_pwd\",\"content\":{\"mobilephone\":\"%s\",\"password\":\"%s\", \"vCode\":\"%s\",\"vCodeSeqNo\":\"%d\"}}", jsonEscape(args)), jresult);
        if (errorcode == 0) {
            errorcode = checkResponese(jresult);
        }
        return errorcode;
    }

    public static int get_packages(JSONObject[] packages, String sessionId, String phone) {
        JSONObject[] jresult = new JSONObject[1];
        int errorcode = requestWithResponse(sURL, String.format(" {\"action\":\"get_packages\",\"content\":{\"sessionId\":\"%s\",\"mobilephone\":\"%s\"}}", jsonEscape(sessionId, phone)), jresult);
        if (errorcode == 0) {
            errorcode = checkResponese(jresult);
            if (errorcode == 0) {
                try {
                    packages[0] = jresult[0].getJSONObject("content");
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorcode = ERROR_RESPONSE;
                }
            }
        }
        return errorcode;
    }

    public static int create_order(JSONObject[] packages, Object... args) {
        JSONObject[] jresult = new JSONObject[1];
        // The args fill six %s placeholders in order: sessionId, mobilephone, packageindex,
        // packageprice, payfee, paynumber.
        int errorcode = requestWithResponse(sURL, String.format(" {\"action\":\"create_order\",\"content\":{\"sessionId\":\"%s\",\"mobilephone\":\"%s\",\"packageindex\":\"%s\",\"packageprice\":\"%s\",\"payfee\":\"%s\",\"paynumber\":\"%s\"}}", jsonEscape(args)), jresult);
        if (errorcode == 0) {
            errorcode = checkResponese(jresult);
            if (errorcode == 0) {
                try {
                    packages[0] = jresult[0].getJSONObject("content");
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorcode = ERROR_RESPONSE;
                }
            }
        }
        return errorcode;
    }

    /**
     * Same as getCommonInfo with no extra pairs, except that a JSONException becomes
     * ERROR_RESPONSE instead of being thrown.
     */
    public static int get_baby_info(Context ctx, JSONObject[] content) {
        try {
            return getCommonInfo(ctx, content, "get_baby_info");
        } catch (JSONException e) {
            e.printStackTrace();
            return ERROR_RESPONSE;
        }
    }

    public static int getCommonInfo(Context context, JSONObject[] content, String action, Object... args) throws JSONException {
        return getCommonInfo(context, null, content, action, args);
    }

    /**
     * Sends action plus the token pair and the caller's name/value pairs. On success it fills
     * datetime[0] (if given) and content[0].
     */
    public static int getCommonInfo(Context context, String[] datetime, JSONObject[] content, String action, Object... args) throws JSONException {
        JSONObject[] result = new JSONObject[1];
        JSONObject all = new JSONObject();
        all.put("action", action);
        JSONObject content2 = new JSONObject();
        String[] mobileAndSession = new String[2];
        App.getToken(context, mobileAndSession);
        int r = 0;
        if (TextUtils.isEmpty(mobileAndSession[0]) || TextUtils.isEmpty(mobileAndSession[1])) {
            // A missing mobile number or session id is reported as ERROR_NET_WORK, the same code
            // as a transport failure.
            return ERROR_NET_WORK;
        }
        content2.put("mobilephone", mobileAndSession[0]);
        content2.put("sessionId", mobileAndSession[1]);
        // args are name/value pairs
        for (int i = 0; i < args.length; i += 2) {
            content2.put(args[i].toString(), args[i + 1]);
        }
        all.put("content", content2);
        r = requestWithResponse(sURL, all.toString(), result);
        if (r == 0) {
            if (datetime != null && datetime.length > 0) {
                // Unlike login, a missing "datetime" here throws a JSONException out of the
                // method.
                datetime[0] = result[0].getString("datetime");
            }
            r = checkResponese(result);
            if (r == 0) {
                try {
                    content[0] = result[0].getJSONObject("content");
                } catch (JSONException e2) {
                    e2.printStackTrace();
                    r = ERROR_RESPONSE;
                }
            }
        }
        return r;
    }

    /**
     * Builds the request the same way as getCommonInfo but only reports the server code; the
     * reply's content is not returned.
     */
    public static int setCommonInfo(Context context, String action, Object... args) throws JSONException {
        JSONObject[] result = new JSONObject[1];
        JSONObject all = new JSONObject();
        all.put("action", action);
        JSONObject content2 = new JSONObject();
        String[] mobileAndSession = new String[2];
        App.getToken(context, mobileAndSession);
        int r = 0;
        if (TextUtils.isEmpty(mobileAndSession[0]) || TextUtils.isEmpty(mobileAndSession[1])) {
            return ERROR_NET_WORK;
        }
        content2.put("mobilephone", mobileAndSession[0]);
        content2.put("sessionId", mobileAndSession[1]);
        // args are name/value pairs
        for (int i = 0; i < args.length; i += 2) {
            content2.put(args[i].toString(), args[i + 1]);
        }
        all.put("content", content2);
        r = requestWithResponse(sURL, all.toString(), result);
        if (r == 0) {
            return checkResponese(result);
        }
        return r;
    }

    /**
     * photo and phototype are sent only when photoBase64 is non-empty. Building through a HashMap
     * lets JSONObject do the escaping, but the key order in the sent JSON is not fixed.
     */
    public static int add_family_info(Context ctx, JSONObject[] content, String family_mobilephone, String relation, String name, String photoBase64, String phototype) {
        JSONObject[] result = new JSONObject[1];
        Map<String, Object> params = new HashMap();
        String[] mobileAndSession = new String[2];
        App.getToken(ctx, mobileAndSession);
        int r = 0;
        if (TextUtils.isEmpty(mobileAndSession[0]) || TextUtils.isEmpty(mobileAndSession[1])) {
            return ERROR_NET_WORK;
        }
        params.put("mobilephone", mobileAndSession[0]);
        params.put("sessionId", mobileAndSession[1]);
        params.put("familymobilephone", family_mobilephone);
        params.put("relation", relation);
        params.put("name", name);
        if (!TextUtils.isEmpty(photoBase64)) {
            params.put("photo", photoBase64);
            params.put("phototype", phototype);
        }
        JSONObject json = new JSONObject(params);
        r = requestWithResponse(sURL, String.format("{\"action\":\"add_family_info\",\"content\":%s}", json.toString()), result);
        if (r == 0) {
            r = checkResponese(result);
            if (r == 0) {
                try {
                    content[0] = result[0].getJSONObject("content");
                } catch (JSONException e) {
                    e.printStackTrace();
                    r = ERROR_RESPONSE;
                }
            }
        }
        return r;
    }

    /**
     * After a successful query with babyindex other than -1, each user whose "babyindex" array
     * contains babyindex gets "family" set to that value. For example, with babyindex 2 and a
     * user's array [1, 2], that user gets "family": 2. A missing "user" or "babyindex" array
     * throws a JSONException.
     */
    public static int queryUser(Context context, JSONObject[] result, int type, int babyindex, int useIndex) throws JSONException {
        int r = getCommonInfo(context, result, "get_user_info", "type", type, "babyindex", babyindex, "family", useIndex);
        if (r == 0 && babyindex != -1) {
            JSONArray user = result[0].getJSONArray("user");
            for (int i = 0; i < user.length(); i++) {
                JSONObject contact = user.getJSONObject(i);
                JSONArray array = contact.getJSONArray("babyindex");
                for (int j = 0; j < array.length(); j++) {
                    if (array.getInt(j) == babyindex) {
                        contact.put("family", babyindex);
                        break;
                    }
                }
            }
        }
        return r;
    }

    public static int queryClassByMaster(Context context, JSONObject[] result, int index) throws JSONException {
        return getCommonInfo(context, result, "query_school_class", "school_index", index);
    }

    /**
     * Appends five name/value pairs to the caller's pairs and stores the returned time window in
     * preferences. On success result[0] ends up as the "notifications" object, not the whole
     * content.
     */
    public static int queryCommonRecord(Context context, JSONObject[] result, String message_type, Object... args) throws JSONException {
        SharedPreferences pref;
        String begin;
        String end;
        int argCnt = args == null ? 0 : args.length;
        // The extra 10 slots hold exactly the five pairs appended below.
        Object[] _args = new Object[(argCnt + 10)];
        if (args != null) {
            System.arraycopy(args, 0, _args, 0, argCnt);
        }
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        begin = pref.getString("BEGIN_TIME", null);
        end = pref.getString("END_TIME", null);
        _args[argCnt++] = "from_time";
        // The stored END_TIME becomes the next from_time. On the first call (or after clearCache)
        // it is empty and the count is 10; later calls send a count of -1.
        _args[argCnt++] = end == null ? "" : end;
        _args[argCnt++] = "end_time";
        _args[argCnt++] = "";
        _args[argCnt++] = "type";
        _args[argCnt++] = -1;
        _args[argCnt++] = "notify_type";
        _args[argCnt++] = -1;
        _args[argCnt++] = "count";
        _args[argCnt++] = end == null ? 10 : -1;
        int r = getCommonInfo(context, result, message_type, _args);
        if (r == 0) {
            begin = result[0].getString("from_time");
            end = result[0].getString("end_time");
            result[0] = result[0].getJSONObject("notifications");
            // The server's from_time and end_time are saved for the next call. If either is
            // missing, getString throws first and nothing is saved.
            pref.edit().putString("BEGIN_TIME", begin).putString("END_TIME", end).commit();
        }
        return r;
    }

    /**
     * Sends a chat message with the sender, receiver and group indexes. On success result[0]
     * receives the reply's "content".
     */
    public static int sendTxtMessage(Context ctx, JSONObject[] result, String content, int sendIndex, int acceptIndex, int groupIndex) {
        JSONObject[] jresult = new JSONObject[1];
        Map<String, Object> params = new HashMap();
        String[] mobileAndSession = new String[2];
        App.getToken(ctx, mobileAndSession);
        int r = 0;
        if (TextUtils.isEmpty(mobileAndSession[0]) || TextUtils.isEmpty(mobileAndSession[1])) {
            return ERROR_NET_WORK;
        }
        params.put("mobilephone", mobileAndSession[0]);
        params.put("sessionId", mobileAndSession[1]);
        params.put("content", content);
        params.put("send_user_index", sendIndex);
        params.put("receiver_user_index", acceptIndex);
        params.put("group_index", groupIndex);
        JSONObject json = new JSONObject(params);
        r = requestWithResponse(sURL, String.format("{\"action\":\"user_send_chat\",\"content\":%s}", json.toString()), jresult);
        if (r == 0) {
            r = checkResponese(jresult);
            if (r == 0) {
                try {
                    result[0] = jresult[0].getJSONObject("content");
                } catch (JSONException e) {
                    e.printStackTrace();
                    r = ERROR_RESPONSE;
                }
            }
        }
        return r;
    }

    public static void logout(String sessionId) {
        // requestNoResponse reports nothing, so the caller never learns whether the logout reached
        // the server.
        requestNoResponse(sURL, String.format("{\"action\":\"logout\",\"content\":{\"sessionId\":\"%s\"}}", jsonEscape(sessionId)));
    }

    /**
     * Returns 0 only when the call succeeded and the reply parsed as JSON; output must have at
     * least one slot. The reply's error code is not checked here; callers pass output to
     * checkResponese.
     */
    public static int requestWithResponse(String url, String input, JSONObject[] output) {
        if (TextUtils.isEmpty(url)) {
            return ERROR_NET_WORK;
        }
        int errorCode = ERROR_NET_WORK;
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty(PROPERTY_NAME, input);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = request;
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        HttpTransportSE ht = new HttpTransportSE(url, TIMEOUT);
        ht.debug = true;
        try {
            ht.call(NAMESPACE + METHOD_NAME, envelope);
            output[0] = new JSONObject(((SoapPrimitive) envelope.getResponse()).toString());
            errorCode = 0;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e2) {
            App.logException(e2);
        }
        return errorCode;
    }

    /**
     * Sends without the TIMEOUT and ignores the reply. Failures are only printed.
     */
    private static void requestNoResponse(String url, String input) {
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty(PROPERTY_NAME, input);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = request;
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        HttpTransportSE ht = new HttpTransportSE(url);
        ht.debug = true;
        try {
            ht.call(NAMESPACE + METHOD_NAME, envelope);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the service address directly without calling the redirect service. All later requests
     * use it.
     */
    public static void setFixedUrl(String url) {
        sURL = url;
    }
}
