// Part of the stand-in kindergarten server: its state, seeded from stubs/seed.json and kept in
// memory. Records are JSON objects in the seed's shape; callers hold the Store's lock.
package com.melraro.stub.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {
    private static final long CODE_LIFETIME_MILLIS = 10 * 60 * 1000;

    final JSONObject school;
    final List<JSONObject> classes;
    final List<JSONObject> users;
    final List<JSONObject> babies;
    final List<JSONObject> notices;
    final List<JSONObject> topics;
    final List<JSONObject> discusses;
    final List<JSONObject> supports;
    final List<JSONObject> chats;
    final List<JSONObject> deletions;
    final List<JSONObject> lectures;
    final List<JSONObject> appVersions;
    final List<JSONObject> lectureDiscusses;
    final List<JSONObject> cameras;
    final List<JSONObject> cookbook;
    final List<JSONObject> prizeTypes;
    final List<JSONObject> prizes;
    final List<JSONObject> attendance;
    final List<JSONObject> offtimes;
    final List<JSONObject> messages;
    final List<JSONObject> feedback;
    /** Uploaded files by name; the HTTP side reads it without the lock. */
    final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

    private final Map<String, JSONObject> sessions = new HashMap<String, JSONObject>();
    /** Per phone: the last code sent, as {seq, code, time}. */
    private final Map<String, String[]> verifyCodes = new HashMap<String, String[]>();
    private final SecureRandom random = new SecureRandom();
    private int lastCodeSeq;
    private int lastUpload;
    private String lastIssued = "";
    private String lastStamped = "";

    private Store(JSONObject seed) throws JSONException {
        school = seed.getJSONObject("school");
        classes = list(seed, "classes");
        users = list(seed, "users");
        babies = list(seed, "babies");
        notices = list(seed, "notices");
        topics = list(seed, "topics");
        discusses = list(seed, "discusses");
        supports = list(seed, "supports");
        chats = list(seed, "chats");
        deletions = list(seed, "deletions");
        lectures = list(seed, "lectures");
        appVersions = list(seed, "appversions");
        lectureDiscusses = list(seed, "lecture_discusses");
        cameras = list(seed, "cameras");
        cookbook = list(seed, "cookbook");
        prizeTypes = list(seed, "prize_types");
        prizes = list(seed, "prizes");
        attendance = list(seed, "attendance");
        offtimes = list(seed, "offtimes");
        messages = list(seed, "messages");
        feedback = list(seed, "feedback");
        dated(users, "package_expiretime", "package_days", null);
        dated(cookbook, "date", "days", null);
        dated(prizes, "prizetime", "days", "time");
        dated(attendance, "punchedtime", "days", "time");
        dated(offtimes, "begtime", "days", "begin");
        dated(offtimes, "endtime", "end_days", "end");
    }

    static Store load(File seed) throws IOException {
        try {
            return new Store(new JSONObject(new String(Files.readAllBytes(seed.toPath()), "UTF-8")));
        } catch (JSONException e) {
            throw new IOException(seed + ": " + e.getMessage(), e);
        }
    }

    private static List<JSONObject> list(JSONObject seed, String name) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray array = seed.optJSONArray(name);
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    /**
     * Seed times kept fresh: a record's daysKey counts days from the day the server starts, and
     * becomes key, a date ("yyyy-MM-dd"), or a date and time when timeKey names its "HH:mm:ss".
     */
    private static void dated(List<JSONObject> records, String key, String daysKey, String timeKey) throws JSONException {
        for (JSONObject r : records) {
            if (r.has(daysKey)) {
                Calendar day = Calendar.getInstance();
                day.add(Calendar.DAY_OF_MONTH, r.getInt(daysKey));
                String date = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
                r.put(key, timeKey == null ? date : date + " " + r.remove(timeKey));
                r.remove(daysKey);
            }
        }
    }

    /** The first record whose key has that value (compared as text), or null. */
    static JSONObject find(List<JSONObject> records, String key, Object value) {
        for (JSONObject r : records) {
            if (r.has(key) && String.valueOf(value).equals(r.opt(key).toString())) {
                return r;
            }
        }
        return null;
    }

    /** A fresh index for a new record of that list. */
    static int nextIndex(List<JSONObject> records, String key) {
        int max = 0;
        for (JSONObject r : records) {
            max = Math.max(max, r.optInt(key));
        }
        return max + 1;
    }

    JSONObject user(int index) {
        return find(users, "index", index);
    }

    String userName(int index) {
        JSONObject user = user(index);
        return user == null ? "" : user.optString("name");
    }

    // Sessions: one a user, so a new login ends the one before.

    String openSession(JSONObject user) {
        Iterator<JSONObject> it = sessions.values().iterator();
        while (it.hasNext()) {
            if (it.next() == user) {
                it.remove();
            }
        }
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sessionId, user);
        return sessionId;
    }

    JSONObject sessionUser(String sessionId) {
        return sessions.get(sessionId);
    }

    void closeSession(String sessionId) {
        sessions.remove(sessionId);
    }

    // Verification codes, the SMS gateway's part: a fresh code each request, logged.

    int newVerifyCode(String phone) {
        int seq = ++lastCodeSeq;
        String code = String.format("%06d", random.nextInt(1000000));
        verifyCodes.put(phone, new String[]{String.valueOf(seq), code, String.valueOf(System.currentTimeMillis())});
        KindergartenServer.log("verification code for %s: seq %d, code %s", phone, seq, code);
        return seq;
    }

    String lastVerifyCode(String phone) {
        String[] sent = verifyCodes.get(phone);
        return sent == null ? null : sent[1];
    }

    /** Whether that code was the last one sent to the phone and is still young; it is used up. */
    boolean takeVerifyCode(String phone, String seq, String code) {
        String[] sent = verifyCodes.get(phone);
        if (sent == null || !sent[0].equals(seq) || !sent[1].equals(code)
                || System.currentTimeMillis() - Long.parseLong(sent[2]) > CODE_LIFETIME_MILLIS) {
            return false;
        }
        verifyCodes.remove(phone);
        return true;
    }

    String newUploadName(String type) {
        return "upload-" + (++lastUpload) + "." + type;
    }

    // Times. A record made after a get_notify reply named time T is stamped after T, so the
    // next poll, which asks for what is newer than T, gets it.

    static String now() {
        return format(System.currentTimeMillis());
    }

    /** The end time of a get_notify reply. */
    String issue() {
        String t = max(now(), lastStamped);
        lastIssued = max(lastIssued, t);
        return lastIssued;
    }

    /** The send time of a new record, after every earlier one, so that paging by time skips none. */
    String stamp() {
        String last = max(lastIssued, lastStamped);
        String t = now();
        if (t.compareTo(last) <= 0) {
            t = format(parse(last) + 1000);
        }
        lastStamped = t;
        return t;
    }

    private static String max(String a, String b) {
        return a.compareTo(b) >= 0 ? a : b;
    }

    private static String format(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    private static long parse(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }
}
