// Part of the stand-in kindergarten server: what its services answer, from the Store. The main
// service takes {"action":..,"content":{..}} and answers
// {"datetime":..,"response":{"errorcode":..,"content":{..}}}; each action is one method below.
package com.melraro.stub.server;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

final class Actions {
    // Refusals: the app shows 9000 + code, and ends its session on 40, 41 and 48.
    static final int UNKNOWN_USER = 41;
    static final int WRONG_PASSWORD = 42;
    static final int WRONG_VERIFY_CODE = 43;
    static final int ALREADY_REGISTERED = 44;
    static final int UNKNOWN_UPLOAD = 45;
    static final int NO_SUCH_RECORD = 46;
    static final int NOT_PERMITTED = 47;
    static final int SESSION_ENDED = 48;
    /**
     * Given by register when no user record has the phone, that is, when the school never entered
     * that person.
     */
    static final int NOT_ENROLLED = 77;
    /**
     * Given by userSupportTopic when the same user already has a like on that topic.
     */
    static final int ALREADY_SUPPORTED = 78;
    /**
     * The default branch of dispatch's second switch, so an unknown action is refused only after
     * its session has been checked.
     */
    static final int UNKNOWN_ACTION = 99;

    /**
     * Values of a user record's "type". TYPE_USER is what addFamilyInfo gives a new member, and
     * the type for which an empty babyindex is refused there.
     */
    private static final int TYPE_MASTER = 2;
    private static final int TYPE_TEACHER = 4;
    private static final int TYPE_USER = 6;
    /**
     * A notice of this type is scoped to the sender's class; teacherSendNotify gives any other
     * type class_index 0, which every user sees.
     */
    private static final int TYPE_CLASS_NEWS = 2;
    /**
     * sendTopic keeps the request's class_index only for this range; any other range makes the
     * topic school-wide.
     */
    private static final int RANGE_CLASS = 2;
    /**
     * A get_notify "type" of this value returns topics only; any other value, or none, returns
     * every kind.
     */
    private static final int TYPE_TOPICS_ONLY = 2;

    /** A refused request: its error code, and what the log says. */
    static final class Refused extends Exception {
        /**
         * handle sends this back as the answer's errorcode string, and the message goes to the log
         * only.
         */
        final int code;

        Refused(int code, String why) {
            super(why);
            this.code = code;
        }
    }

    /**
     * Also the lock: handle runs each action inside synchronized (store), and schoolIntroduction
     * and appVersion take the same lock for their reads, so with other code that locks it no two
     * requests change the lists at once.
     */
    private final Store store;

    Actions(Store store) {
        this.store = store;
    }

    /** The redirect service: every phone is served by the one main service. */
    String redirect(String phone) throws JSONException {
        // The phone is only logged; every phone gets the same URL.
        KindergartenServer.log("redirect %s -> %s", phone, KindergartenServer.SERVICE_URL);
        return new JSONObject().put("errorcode", "0").put("url", KindergartenServer.SERVICE_URL).toString();
    }

    /** The page extra/school_introduction.php?u_id= shows: the user's school and its classes; null for no such user. */
    String schoolIntroduction(String userIndex) {
        synchronized (store) {
            // An unknown user index gives null, and no page is built.
            if (Store.find(store.users, "index", userIndex) == null) {
                return null;
            }
            String name = store.school.optString("name");
            // The school name appears both as the title and as the heading, and the name and
            // introduction go into the page as they stand.
            StringBuilder page = new StringBuilder("<!DOCTYPE html><html lang=\"zh-CN\"><head><meta charset=\"utf-8\"><title>")
                    .append(name).append("</title></head><body><h1>").append(name).append("</h1><p>")
                    .append(store.school.optString("introduction")).append("</p><ul>");
            // Each class record adds one list item, in the store's order.
            for (JSONObject grade : store.classes) {
                page.append("<li>").append(grade.optString("name")).append("</li>");
            }
            return page.append("</ul></body></html>").toString();
        }
    }

    /** The version service: an XML request with MsgType and MsgBody/AppID, an XML answer. */
    String appVersion(String requestXml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Element request = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(requestXml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        // childText gives null for a missing element, so a request without MsgType reaches the
        // result check as null and gets 400.
        String type = childText(request, "MsgType");
        Element body = child(request, "MsgBody");
        String appId = body == null ? null : childText(body, "AppID");
        JSONObject version;
        synchronized (store) {
            // The version record is looked up under the lock, but the answer is built after it is
            // released.
            version = Store.find(store.appVersions, "appid", appId);
        }
        // 400 for any MsgType other than the newest-version query, otherwise 404 when no record
        // has the AppID, otherwise 200. For example, QUERY_APP_NEWEST_VER with a known AppID gives
        // 200 and the MsgBody below.
        int result = !"QUERY_APP_NEWEST_VER".equals(type) ? 400 : version == null ? 404 : 200;
        KindergartenServer.log("%s %s -> %d", type, appId, result);
        StringBuilder out = new StringBuilder("<Response><Version>1.0</Version>");
        // MsgSeq is echoed back from the request; a missing one becomes an empty element, because
        // tag writes null as "".
        out.append(tag("MsgType", type)).append(tag("MsgSeq", childText(request, "MsgSeq")));
        out.append(tag("Result", String.valueOf(result)));
        if (result == 200) {
            // getString throws JSONException when the version record lacks ver, url, leastver or
            // desc, and appVersion passes it to its caller.
            out.append("<MsgBody>").append(tag("Ver", version.getString("ver"))).append(tag("URL", version.getString("url")))
                    .append(tag("LeastVer", version.getString("leastver"))).append(tag("Desc", version.getString("desc")))
                    .append("</MsgBody>");
        }
        return out.append("</Response>").toString();
    }

    /** The main service: one JSON action. */
    String handle(String requestJson) throws JSONException {
        // A body that is not JSON, or one without "action", throws JSONException here, before any
        // answer exists; handle lets it reach its caller.
        JSONObject request = new JSONObject(requestJson);
        String action = request.getString("action");
        // A missing content becomes an empty object, so no action method is ever given null.
        JSONObject in = request.optJSONObject("content");
        JSONObject content = new JSONObject();
        int code = 0;
        try {
            // The whole action, its reads and its writes, runs under the store lock.
            synchronized (store) {
                content = dispatch(action, in == null ? new JSONObject() : in);
            }
            KindergartenServer.log("%s -> 0", action);
        } catch (Refused r) {
            code = r.code;
            KindergartenServer.log("%s -> %d (%s)", action, code, r.getMessage());
        }
        // The code is sent as a string: "0" on success, the Refused code otherwise.
        JSONObject response = new JSONObject().put("errorcode", String.valueOf(code)).put("content", content);
        return new JSONObject().put("datetime", Store.now()).put("response", response).toString();
    }

    private JSONObject dispatch(String action, JSONObject c) throws JSONException, Refused {
        // These six actions return before the session check, so they work without a login.
        switch (action) {
            case "get_verifycode":
                return getVerifyCode(c);
            case "register":
                return register(c);
            case "login":
                return login(c);
            case "logout":
                return logout(c);
            case "keepalive":
                return keepalive(c);
            case "reset_user_pwd":
                return resetUserPwd(c);
        }
        // A missing sessionId is looked up as "". The session's user must also have the request's
        // mobilephone, so a session used with another phone is refused with SESSION_ENDED, which
        // the app treats as the end of its session.
        JSONObject user = store.sessionUser(c.optString("sessionId"));
        if (user == null || !user.getString("mobilephone").equals(c.optString("mobilephone"))) {
            throw new Refused(SESSION_ENDED, "no session " + c.optString("sessionId") + " for " + c.optString("mobilephone"));
        }
        // Each case below is given the session's user, though some, such as get_user_info and the
        // camera lookups by school, do not use it.
        switch (action) {
            case "modify_user_pwd":
                return modifyUserPwd(user, c);
            case "get_notify":
                return getNotify(user, c);
            case "report_chat_state":
                return reportChatState(user, c);
            case "user_send_chat":
                return userSendChat(user, c);
            case "teacher_send_notify":
                return teacherSendNotify(user, c);
            case "send_topic":
                return sendTopic(user, c);
            case "del_topic":
                return delTopic(user, c);
            case "user_support_topic":
                return userSupportTopic(user, c);
            case "user_discuss_topic":
                return userDiscussTopic(user, c);
            case "send_message":
                return sendMessage(user, c);
            case "query_history_message":
                return queryHistoryMessage(user);
            case "user_feedback_info":
                return userFeedbackInfo(user, c);
            case "get_user_info":
                return getUserInfo(c);
            case "get_data_by_index":
                return getDataByIndex(c);
            case "modify_user_info":
                return modifyUserInfo(user, c);
            case "add_family_info":
                return addFamilyInfo(user, c);
            case "del_user_info":
                return delUserInfo(user, c);
            case "query_school_class":
                return querySchoolClass(c);
            case "get_class_baby":
                return getClassBaby(c);
            case "get_baby_info":
                return getBabyInfo(user);
            case "modify_baby_info":
                return modifyBabyInfo(user, c);
            case "get_prize_type":
                return getPrizeType();
            case "get_baby_prize":
                return getBabyPrize(user, c);
            case "add_baby_attendance":
                return addBabyAttendance(user, c);
            case "query_baby_attendance":
                return queryBabyAttendance(user, c);
            case "query_school_cookbook2":
                return querySchoolCookbook2(c);
            case "get_headmaster_camera":
                return getHeadmasterCamera(c);
            case "get_teacher_camera":
                return getTeacherCamera(c);
            case "get_user_camera":
                return getUserCamera(user, c);
            case "check_user_package_expiretime":
                return checkUserPackageExpiretime(user);
            case "query_expert_forum":
                return queryExpertForum();
            case "get_expert_discuss":
                return getExpertDiscuss(c);
            case "user_discuss_expert":
                return userDiscussExpert(user, c);
            case "get_uploadfile_token":
                return getUploadfileToken(c);
            case "uploadfile":
                return uploadfile(c);
            default:
                throw new Refused(UNKNOWN_ACTION, "this server has no action " + action);
        }
    }

    // Account actions, without a session.

    private JSONObject getVerifyCode(JSONObject c) throws JSONException {
        // The answer holds only the sequence number; the client sends it back with the code, and
        // checkVerifyCode pairs them through takeVerifyCode.
        return new JSONObject().put("vCodeSeqNo", store.newVerifyCode(c.getString("mobilephone")));
    }

    private JSONObject register(JSONObject c) throws JSONException, Refused {
        String phone = c.getString("mobilephone");
        // Register only gives a password to a person the school already entered; it never creates
        // a user.
        JSONObject user = Store.find(store.users, "mobilephone", phone);
        if (user == null) {
            throw new Refused(NOT_ENROLLED, phone + " is not enrolled by the kindergarten");
        }
        // A "password" key is what marks a registered account; person() reports it as status 1 and
        // account() requires it.
        if (user.has("password")) {
            throw new Refused(ALREADY_REGISTERED, phone + " already has an account");
        }
        // Checked after the enrolment and already-registered tests, so those refusals come before
        // any code check.
        checkVerifyCode(phone, c);
        // Stored lowercase; login and modify_user_pwd compare with equalsIgnoreCase, so the case
        // the client sends makes no difference.
        user.put("password", c.getString("password").toLowerCase());
        // optString gives "" for a missing name, so a missing or empty name keeps the name the
        // school entered.
        if (!c.optString("name").isEmpty()) {
            user.put("name", c.getString("name"));
        }
        user.put("deviceId", c.optString("deviceId")).put("model", c.optString("model"));
        return new JSONObject();
    }

    private JSONObject login(JSONObject c) throws JSONException, Refused {
        // account refuses with UNKNOWN_USER both for an unknown phone and for a phone never
        // registered.
        JSONObject user = account(c.getString("mobilephone"));
        if (!user.getString("password").equalsIgnoreCase(c.getString("password"))) {
            throw new Refused(WRONG_PASSWORD, "wrong password for " + user.getString("mobilephone"));
        }
        // The device id is overwritten on every login.
        user.put("deviceId", c.optString("deviceId"));
        // classOf takes the first class of a HashSet, so a parent whose babies are in two classes
        // gets whichever that set yields first.
        int classIndex = classOf(user);
        JSONObject grade = Store.find(store.classes, "class_index", classIndex);
        // pick copies only the listed keys, so the password never leaves the server. classname is
        // "" when no class record has the index.
        return pick(user, "index", "type", "name", "sex", "mobilephone", "photourl")
                .put("sessionId", store.openSession(user))
                .put("school_index", store.school.getInt("index"))
                .put("schoolname", store.school.getString("name"))
                .put("class_index", classIndex)
                .put("classname", grade == null ? "" : grade.getString("name"))
                .put("node_server_url", store.school.getString("node_server_url"));
    }

    private JSONObject logout(JSONObject c) {
        // Logging out with an unknown or missing session still succeeds.
        store.closeSession(c.optString("sessionId"));
        return new JSONObject();
    }

    /**
     * keepalive checks only that the session exists, not its phone, unlike the actions after
     * dispatch's session check.
     */
    private JSONObject keepalive(JSONObject c) throws Refused {
        if (store.sessionUser(c.optString("sessionId")) == null) {
            throw new Refused(SESSION_ENDED, "no session " + c.optString("sessionId"));
        }
        return new JSONObject();
    }

    private JSONObject resetUserPwd(JSONObject c) throws JSONException, Refused {
        // A reset needs a registered account; a valid verification code takes the place of the old
        // password.
        JSONObject user = account(c.getString("mobilephone"));
        checkVerifyCode(user.getString("mobilephone"), c);
        user.put("password", c.getString("password").toLowerCase());
        return new JSONObject();
    }

    private JSONObject modifyUserPwd(JSONObject user, JSONObject c) throws JSONException, Refused {
        // The old password comes as "password" and the new one as "newpassword".
        if (!user.getString("password").equalsIgnoreCase(c.getString("password"))) {
            throw new Refused(WRONG_PASSWORD, "wrong old password for " + user.getString("mobilephone"));
        }
        user.put("password", c.getString("newpassword").toLowerCase());
        return new JSONObject();
    }

    private JSONObject account(String phone) throws Refused {
        JSONObject user = Store.find(store.users, "mobilephone", phone);
        if (user == null || !user.has("password")) {
            throw new Refused(UNKNOWN_USER, "no account for " + phone);
        }
        return user;
    }

    private void checkVerifyCode(String phone, JSONObject c) throws Refused {
        // A missing sequence number or code is passed on as "", and any false result from the
        // store becomes WRONG_VERIFY_CODE.
        if (!store.takeVerifyCode(phone, c.optString("vCodeSeqNo"), c.optString("vCode"))) {
            throw new Refused(WRONG_VERIFY_CODE, "wrong or old verification code for " + phone);
        }
    }

    // The poll: what is new since from_time (or older than end_time), as the user may see it.

    private JSONObject getNotify(final JSONObject user, JSONObject c) throws JSONException {
        // An empty from_time or end_time means no bound on that side; a count of -1 means every
        // matching record.
        String from = c.optString("from_time");
        String end = c.optString("end_time");
        int count = c.optInt("count", -1);
        // Any type but TYPE_TOPICS_ONLY, a missing type included, adds chats, notices,
        // discussions, likes and deletions to the topics.
        boolean all = c.optInt("type", -1) != TYPE_TOPICS_ONLY;
        final int notifyType = c.optInt("notify_type", -1);
        // The classes the user belongs to: a teacher's own and the classes of a parent's babies.
        final Set<Integer> visibleClasses = classesOf(user);
        final boolean master = user.getInt("type") == TYPE_MASTER;
        // The headmaster sees every record. A class_index of 0, or none, since optInt gives 0, is
        // school-wide; any other class must be one of the user's.
        Predicate<JSONObject> visible = r -> master || r.optInt("class_index") == 0
                || visibleClasses.contains(r.optInt("class_index"));
        // Topics in this answer already carry all their discussions and likes, so onVisibleTopic
        // drops those of such topics from the separate arrays and nothing is sent twice.
        final Set<Integer> sentTopics = new HashSet<Integer>();
        Predicate<JSONObject> onVisibleTopic = r -> {
            // A discussion or like whose topic was deleted finds no topic and is dropped.
            JSONObject topic = Store.find(store.topics, "index", r.optInt("topic_index"));
            return topic != null && visible.test(topic) && !sentTopics.contains(r.optInt("topic_index"));
        };

        JSONArray topics = new JSONArray();
        // Each topic is added to sentTopics while it is written; the discussion and like windows
        // run after this loop, so they see the full set.
        for (JSONObject t : window(store.topics, from, end, count, visible)) {
            topics.put(topic(t));
            sentTopics.add(t.getInt("index"));
        }
        JSONObject notifications = new JSONObject().put("topic", topics);
        JSONArray chats = new JSONArray();
        JSONArray notices = new JSONArray();
        JSONArray discusses = new JSONArray();
        JSONArray supports = new JSONArray();
        JSONArray deletions = new JSONArray();
        if (all) {
            final int me = user.getInt("index");
            // A chat is kept when the user sent or received it, or when it went to a class group
            // (group_index above 0) that the user sees; the headmaster sees every group.
            for (JSONObject chat : window(store.chats, from, end, count,
                    r -> r.optInt("receiver_user_index") == me || r.optInt("sender_user_index") == me
                            || r.optInt("group_index", -1) > 0 && (master || visibleClasses.contains(r.optInt("group_index"))))) {
                // A class group's chat reaches each member as a chat to that member.
                int receiver = chat.optInt("group_index", -1) > 0 && chat.getInt("sender_user_index") != me
                        ? me : chat.getInt("receiver_user_index");
                // Names are looked up for the receiver as rewritten above, so a group chat names
                // the reading member as its receiver.
                chats.put(pick(chat, "index", "group_index", "sender_user_index", "content", "sendtime", "status")
                        .put("receiver_user_index", receiver)
                        .put("sender_user_name", store.userName(chat.getInt("sender_user_index")))
                        .put("receiver_user_name", store.userName(receiver)));
            }
            // Notices must be visible and, unless notify_type was -1 or missing, of that type.
            for (JSONObject notice : window(store.notices, from, end, count,
                    visible.and(r -> notifyType == -1 || r.optInt("type") == notifyType))) {
                notices.put(notice(notice));
            }
            for (JSONObject d : window(store.discusses, from, end, count, onVisibleTopic)) {
                discusses.put(discuss(d));
            }
            for (JSONObject s : window(store.supports, from, end, count, onVisibleTopic)) {
                supports.put(support(s));
            }
            // Deletions are not filtered: every user gets every deletion in the window, whatever
            // class it was in.
            for (JSONObject deletion : window(store.deletions, from, end, count, r -> true)) {
                deletions.put(pick(deletion, "type", "delete_index"));
            }
        }
        notifications.put("chat", chats).put("notify", notices).put("discuss", discusses).put("support", supports)
                .put("deletion", deletions);
        // from_time is echoed as sent; when no end_time came, the answer's end_time is
        // store.issue().
        return new JSONObject().put("from_time", from).put("end_time", end.isEmpty() ? store.issue() : end)
                .put("notifications", notifications);
    }

    /** Records sent after from and before end (either may be ""), the newest count (all for -1). */
    private static List<JSONObject> window(List<JSONObject> records, String from, String end, int count,
                                           Predicate<JSONObject> keep) {
        // Chats, notices, topics, discussions, likes and deletions all keep their time in
        // "sendtime".
        return window(records, "sendtime", from, end, count, keep);
    }

    /** Records whose time key is after from and before end, the newest count (all for -1). */
    private static List<JSONObject> window(List<JSONObject> records, String key, String from, String end, int count,
                                           Predicate<JSONObject> keep) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject r : records) {
            String t = r.optString(key);
            // Times are compared as strings, so they must be written in a form whose string order
            // is time order. Both bounds are exclusive: a record stamped exactly at from_time is
            // left out.
            if ((from.isEmpty() || t.compareTo(from) > 0) && (end.isEmpty() || t.compareTo(end) < 0) && keep.test(r)) {
                out.add(r);
            }
        }
        // Newest first. For records stamped "01", "02" and "03", from "01" and count 1, only "02"
        // and "03" pass, they sort as "03", "02", and "03" is returned.
        out.sort((a, b) -> b.optString(key).compareTo(a.optString(key)));
        // Any count of 0 or less keeps every match, not only -1.
        return count > 0 && out.size() > count ? out.subList(0, count) : out;
    }

    /**
     * A topic goes out whole, with every discussion and like it has, whatever the request's time
     * window.
     */
    private JSONObject topic(JSONObject t) throws JSONException {
        int index = t.getInt("index");
        // A sender who is no longer in the store gives an empty name and photo rather than a
        // failure.
        JSONObject sender = store.user(t.getInt("sender_user_index"));
        JSONArray discusses = new JSONArray();
        for (JSONObject d : store.discusses) {
            if (d.getInt("topic_index") == index) {
                discusses.put(discuss(d));
            }
        }
        JSONArray supports = new JSONArray();
        for (JSONObject s : store.supports) {
            if (s.getInt("topic_index") == index) {
                supports.put(support(s));
            }
        }
        // The theme is kept decoded and sent as Base64; photourl is sent as the JSON text of its
        // array; school_index falls back to the school's own only when the record lacks the key.
        return pick(t, "index", "sender_user_index", "sendtime", "url", "class_index")
                .put("sender_user_name", sender == null ? "" : sender.optString("name"))
                .put("sender_user_photo", sender == null ? "" : sender.optString("photourl"))
                .put("theme", base64(t.getString("theme")))
                .put("photourl", t.getJSONArray("photourl").toString())
                .put("school_index", t.optInt("school_index", store.school.getInt("index")))
                .put("discuss", discusses)
                .put("support", supports);
    }

    private JSONObject discuss(JSONObject d) throws JSONException {
        // discuss_content is kept decoded (text() decoded it on the way in) and Base64-encoded
        // again here.
        JSONObject sender = store.user(d.getInt("discuss_senduser_index"));
        return pick(d, "index", "topic_index", "discuss_senduser_index", "discuss_receiver_index", "sendtime")
                .put("discuss_content", base64(d.getString("discuss_content")))
                .put("discuss_senduser_name", sender == null ? "" : sender.optString("name"))
                .put("discuss_senduser_photourl", sender == null ? "" : sender.optString("photourl"))
                .put("discuss_receiver_name", store.userName(d.optInt("discuss_receiver_index")));
    }

    private JSONObject support(JSONObject s) throws JSONException {
        return pick(s, "index", "topic_index", "user_index", "sendtime")
                .put("user_name", store.userName(s.getInt("user_index")));
    }

    private JSONObject notice(JSONObject n) throws JSONException {
        // summary is a JSON object sent as a string inside the JSON answer, holding the content
        // and imgurl.
        String summary = new JSONObject().put("content", n.optString("content")).put("imgurl", n.optString("imgurl")).toString();
        return pick(n, "index", "type", "title", "url", "sendtime").put("summary", summary);
    }

    private JSONObject reportChatState(JSONObject user, JSONObject c) throws JSONException {
        // The indexes come comma-separated; unknown ones, and chats the user did not receive, are
        // skipped without a refusal. A missing state counts as 1.
        for (String index : c.optString("index").split(",")) {
            JSONObject chat = Store.find(store.chats, "index", index.trim());
            if (chat != null && chat.getInt("receiver_user_index") == user.getInt("index")) {
                chat.put("status", c.optInt("state", 1));
            }
        }
        return new JSONObject();
    }

    // What users write: chats, notices, topics with their discussions and likes, school messages
    // and feedback. New records are stamped, so the other side's next get_notify brings them.

    private JSONObject userSendChat(JSONObject user, JSONObject c) throws JSONException, Refused {
        // A group_index of -1, or none, makes a direct chat; only then must the receiver exist.
        int group = c.optInt("group_index", -1);
        int receiver = c.optInt("receiver_user_index");
        if (group == -1 && store.user(receiver) == null) {
            throw new Refused(NO_SUCH_RECORD, "no user " + receiver + " to chat with");
        }
        // A new chat starts with status 0, which reportChatState later changes. Unlike topics, the
        // content is stored as sent, with no Base64 decoding.
        JSONObject chat = new JSONObject().put("index", Store.nextIndex(store.chats, "index"))
                .put("sender_user_index", user.getInt("index")).put("receiver_user_index", receiver)
                .put("group_index", group).put("status", 0).put("content", c.getString("content"))
                .put("sendtime", store.stamp());
        store.chats.add(chat);
        // Runs after the chat is stored, so a leave request is kept both as a chat and as a leave.
        takeLeaveRequest(chat.getString("content"));
        return pick(chat, "index", "sendtime");
    }

    /** A leave request sent as a chat, {"type":"askforleave","value":{..}}, is a leave of its baby too. */
    private void takeLeaveRequest(String content) throws JSONException {
        JSONObject message;
        try {
            // Chat content that is not JSON is an ordinary message and adds nothing.
            message = new JSONObject(content);
        } catch (JSONException notJson) {
            return;
        }
        JSONObject leave = message.optJSONObject("value");
        // Only a value whose action is "request" makes a leave record.
        if ("askforleave".equals(message.optString("type")) && leave != null && "request".equals(leave.optString("action"))) {
            // The request's begintime is stored as "begtime", the key queryBabyAttendance's window
            // reads. A missing baby_index, begintime or endtime throws JSONException, which handle
            // does not catch.
            store.offtimes.add(new JSONObject().put("index", Store.nextIndex(store.offtimes, "index"))
                    .put("baby_index", leave.getInt("baby_index")).put("ask_for_leave_request_id", leave.opt("id"))
                    .put("babyname", leave.optString("baby_name")).put("reason", leave.optString("reason"))
                    .put("begtime", leave.getString("begintime")).put("endtime", leave.getString("endtime")));
        }
    }

    private JSONObject teacherSendNotify(JSONObject user, JSONObject c) throws JSONException {
        int type = c.optInt("type");
        // Only a class-news notice takes the sender's class; others get 0 and reach everyone. A
        // photo in the request is kept as an upload and its URL becomes imgurl.
        JSONObject notice = new JSONObject().put("index", Store.nextIndex(store.notices, "index")).put("type", type)
                .put("title", "").put("content", c.getString("content")).put("imgurl", photo(c)).put("url", "")
                .put("class_index", type == TYPE_CLASS_NEWS ? classOf(user) : 0)
                .put("sender_user_index", user.getInt("index")).put("sendtime", store.stamp());
        store.notices.add(notice);
        return new JSONObject().put("notify", new JSONArray().put(notice(notice)));
    }

    private JSONObject sendTopic(JSONObject user, JSONObject c) throws JSONException {
        JSONArray images = c.optJSONArray("images");
        JSONArray urls = new JSONArray();
        // Only the fileurl of each image is kept; an absent images array gives an empty list.
        for (int i = 0; images != null && i < images.length(); i++) {
            urls.put(images.getJSONObject(i).getString("fileurl"));
        }
        int range = c.optInt("range");
        // newIndex keeps a new topic from reusing a deleted topic's index. school_index is stored
        // even as 0 when not sent, so topic()'s fallback does not apply to topics made here.
        JSONObject topic = new JSONObject().put("index", newIndex(store.topics, "topic"))
                .put("sender_user_index", user.getInt("index")).put("theme", text(c.getString("theme")))
                .put("photourl", urls).put("url", "")
                .put("class_index", range == RANGE_CLASS ? c.optInt("class_index") : 0).put("sendtime", store.stamp())
                .put("school_index", c.optInt("school_index"));
        store.topics.add(topic);
        return new JSONObject().put("topic", new JSONArray().put(topic(topic)));
    }

    /**
     * The sender or the headmaster deletes a topic. Its discussions and likes go unseen with it
     * (nothing shows those of a missing topic) and keep their indexes from new ones.
     */
    private JSONObject delTopic(JSONObject user, JSONObject c) throws JSONException, Refused {
        // An unknown topic index is refused with NO_SUCH_RECORD before any permission check.
        JSONObject topic = record(store.topics, c.optInt("topic_index"), "topic");
        if (topic.getInt("sender_user_index") != user.getInt("index") && user.getInt("type") != TYPE_MASTER) {
            throw new Refused(NOT_PERMITTED, "topic " + topic.getInt("index") + " is not " + user.getString("mobilephone") + "'s");
        }
        store.topics.remove(topic);
        // The deletion record is how other users' next get_notify learns of it.
        deleted("topic", topic.getInt("index"));
        return new JSONObject();
    }

    private JSONObject userSupportTopic(JSONObject user, JSONObject c) throws JSONException, Refused {
        // record refuses an unknown topic, so a like always names a topic that exists.
        int topic = record(store.topics, c.optInt("topic_index"), "topic").getInt("index");
        int me = user.getInt("index");
        // One like per user and topic: a second one is refused, not counted.
        for (JSONObject s : store.supports) {
            if (s.getInt("topic_index") == topic && s.getInt("user_index") == me) {
                throw new Refused(ALREADY_SUPPORTED, user.getString("mobilephone") + " already likes topic " + topic);
            }
        }
        JSONObject support = new JSONObject().put("index", Store.nextIndex(store.supports, "index")).put("topic_index", topic)
                .put("user_index", me).put("sendtime", store.stamp());
        store.supports.add(support);
        return support(support);
    }

    /** A reply to a topic (discuss_receiver_index 0) or to the sender of one of its discussions. */
    private JSONObject userDiscussTopic(JSONObject user, JSONObject c) throws JSONException, Refused {
        int topic = record(store.topics, c.optInt("topic_index"), "topic").getInt("index");
        // A missing discuss_receiver_index gives 0, a reply to the topic itself.
        JSONObject discuss = new JSONObject().put("index", Store.nextIndex(store.discusses, "index")).put("topic_index", topic)
                .put("discuss_senduser_index", user.getInt("index"))
                .put("discuss_receiver_index", c.optInt("discuss_receiver_index"))
                .put("discuss_content", text(c.getString("discuss_content"))).put("sendtime", store.stamp());
        store.discusses.add(discuss);
        return new JSONObject().put("discuss", new JSONArray().put(discuss(discuss)));
    }

    private JSONObject sendMessage(JSONObject user, JSONObject c) throws JSONException {
        // type and type_index are kept as strings, whatever JSON type they came as; the content is
        // decoded from Base64.
        store.messages.add(new JSONObject().put("index", Store.nextIndex(store.messages, "index"))
                .put("sender_user_index", user.getInt("index")).put("type", c.optString("type"))
                .put("type_index", c.optString("type_index")).put("content", text(c.getString("content")))
                .put("sendtime", store.stamp()));
        return new JSONObject();
    }

    /** The school messages the user sent. */
    private JSONObject queryHistoryMessage(JSONObject user) throws JSONException {
        JSONArray messages = new JSONArray();
        for (JSONObject m : store.messages) {
            // Only messages the user sent; the content goes back Base64-encoded.
            if (m.getInt("sender_user_index") == user.getInt("index")) {
                messages.put(pick(m, "index", "type", "type_index", "sendtime").put("content", base64(m.getString("content"))));
            }
        }
        return new JSONObject().put("message", messages);
    }

    private JSONObject userFeedbackInfo(JSONObject user, JSONObject c) throws JSONException {
        // Feedback is stored with the request's id as a string and also written to the log.
        store.feedback.add(new JSONObject().put("index", Store.nextIndex(store.feedback, "index"))
                .put("user_index", user.getInt("index")).put("id", c.optString("id"))
                .put("content", c.optString("content")).put("sendtime", store.stamp()));
        KindergartenServer.log("feedback from %s: %s", c.optString("id"), c.optString("content"));
        return new JSONObject();
    }

    // The school: its people, classes and lectures.

    private JSONObject getUserInfo(JSONObject c) throws JSONException {
        // A missing type or babyindex, both -1, means no filter on that field.
        int type = c.optInt("type", -1);
        int babyIndex = c.optInt("babyindex", -1);
        JSONArray users = new JSONArray();
        for (JSONObject u : store.users) {
            // The person is built before the test because the baby filter reads its babyindex,
            // which is [] for a user who has none.
            JSONObject person = person(u);
            if ((type == -1 || u.getInt("type") == type)
                    && (babyIndex == -1 || contains(person.getJSONArray("babyindex"), babyIndex))) {
                users.put(person);
            }
        }
        return new JSONObject().put("user", users);
    }

    /** A user ("type" "user") or a baby ("baby") by index, as get_user_info and get_baby_info give it. */
    private JSONObject getDataByIndex(JSONObject c) throws JSONException, Refused {
        // Any type other than "baby" reads the users; the refusal text names the type as sent.
        boolean isBaby = "baby".equals(c.optString("type"));
        JSONObject r = record(isBaby ? store.babies : store.users, c.optInt("index"), c.optString("type"));
        return new JSONObject().put("data", new JSONArray().put(isBaby ? baby(r) : person(r)));
    }

    /** Sent as strings: the changed ones of name, relation, sex, familymobilephone and photo. */
    private JSONObject modifyUserInfo(JSONObject user, JSONObject c) throws JSONException, Refused {
        JSONObject person = record(store.users, c.optInt("index"), "user");
        // The sender must be the person, the headmaster, or look after one of the person's babies.
        checkFamily(user, person);
        String phone = c.optString("familymobilephone");
        // The phone changes only when a different one is sent; a registered account's phone is its
        // login and cannot change here.
        if (!phone.isEmpty() && !phone.equals(person.getString("mobilephone"))) {
            if (person.has("password")) {
                throw new Refused(NOT_PERMITTED, "the phone of an account is its login");
            }
            // Refused with ALREADY_REGISTERED when any user, registered or not, has that phone.
            checkPhoneFree(phone);
            person.put("mobilephone", phone);
        }
        copy(c, person, "name", "relation", "sex");
        return new JSONObject();
    }

    /** A new family member, not yet registered: of the sender's babies, of none yet when the school adds one. */
    private JSONObject addFamilyInfo(JSONObject user, JSONObject c) throws JSONException, Refused {
        // The new member looks after the same babies as the sender. A teacher or headmaster
        // without babies may add a member who has none.
        JSONArray babies = user.has("babyindex") ? user.getJSONArray("babyindex") : new JSONArray();
        if (babies.length() == 0 && user.getInt("type") == TYPE_USER) {
            throw new Refused(NOT_PERMITTED, user.getString("mobilephone") + " has no baby to add family to");
        }
        String phone = c.getString("familymobilephone");
        checkPhoneFree(phone);
        // newIndex keeps a new user from taking the index of a deleted one. new
        // JSONArray(babies.toString()) parses a separate array, so later changes to one do not
        // touch the other.
        JSONObject member = new JSONObject().put("index", newIndex(store.users, "user")).put("type", TYPE_USER)
                .put("mobilephone", phone).put("sex", "").put("photourl", "")
                .put("babyindex", new JSONArray(babies.toString()));
        copy(c, member, "name", "relation");
        store.users.add(member);
        return new JSONObject().put("index", member.getInt("index"));
    }

    /** A family member without an account leaves; accounts stay. */
    private JSONObject delUserInfo(JSONObject user, JSONObject c) throws JSONException, Refused {
        JSONObject person = record(store.users, c.optInt("index"), "user");
        checkFamily(user, person);
        // Only family members without an account can be removed.
        if (person.has("password")) {
            throw new Refused(NOT_PERMITTED, person.getString("mobilephone") + " has an account");
        }
        store.users.remove(person);
        deleted("user", person.getInt("index"));
        return new JSONObject();
    }

    private JSONObject querySchoolClass(JSONObject c) throws JSONException {
        JSONArray classes = new JSONArray();
        // A school index other than the store's gives an empty class list rather than a refusal.
        if (c.optInt("school_index") != store.school.getInt("index")) {
            return new JSONObject().put("class", classes);
        }
        for (JSONObject grade : store.classes) {
            int classIndex = grade.getInt("class_index");
            JSONArray babies = new JSONArray();
            for (JSONObject b : store.babies) {
                if (b.getInt("class_index") == classIndex) {
                    // no class_index here: the app keys a row without "index" by class_index first
                    babies.put(pick(b, "name", "sex", "hobby", "birthdate", "photourl")
                            .put("baby_index", b.getInt("index")));
                }
            }
            JSONArray teachers = new JSONArray();
            for (JSONObject u : store.users) {
                // Teachers are matched by their own class_index.
                if (u.getInt("type") == TYPE_TEACHER && u.optInt("class_index") == classIndex) {
                    teachers.put(pick(u, "name", "sex", "mobilephone", "photourl").put("teacher_index", u.getInt("index")));
                }
            }
            classes.put(pick(grade, "class_index", "name").put("baby", babies).put("teacher", teachers));
        }
        return new JSONObject().put("class", classes);
    }

    private JSONObject getClassBaby(JSONObject c) throws JSONException {
        JSONArray babies = new JSONArray();
        for (JSONObject b : store.babies) {
            // Any logged-in user may list any class's babies; no family check is made.
            if (b.getInt("class_index") == c.optInt("class_index")) {
                babies.put(baby(b));
            }
        }
        return new JSONObject().put("baby", babies);
    }

    /** The babies the user looks after, with their class and school. */
    private JSONObject getBabyInfo(JSONObject user) throws JSONException {
        // The headmaster gets every baby, a teacher the class's, a parent the babies in babyindex.
        Set<Integer> mine = babiesOf(user);
        JSONArray babies = new JSONArray();
        for (JSONObject b : store.babies) {
            if (mine.contains(b.getInt("index"))) {
                JSONObject grade = Store.find(store.classes, "class_index", b.getInt("class_index"));
                babies.put(baby(b).put("classname", grade == null ? "" : grade.getString("name"))
                        .put("school_index", store.school.getInt("index")).put("schoolname", store.school.getString("name")));
            }
        }
        return new JSONObject().put("baby", babies);
    }

    /** The changed ones of name, sex, birthdate, hobby and photo, and baby_index. */
    private JSONObject modifyBabyInfo(JSONObject user, JSONObject c) throws JSONException, Refused {
        // myBaby refuses an unknown baby with NO_SUCH_RECORD and one the user does not look after
        // with NOT_PERMITTED before anything is copied.
        copy(c, myBaby(user, c.optInt("baby_index")), "name", "sex", "birthdate", "hobby");
        return new JSONObject();
    }

    // Babies' days: prizes, attendance and leaves, the school's cookbook.

    private JSONObject getPrizeType() throws JSONException {
        JSONArray types = new JSONArray();
        for (JSONObject type : store.prizeTypes) {
            // Each type is copied through its JSON text, so the answer never shares an object with
            // the store.
            types.put(new JSONObject(type.toString()));
        }
        return new JSONObject().put("prize", types);
    }

    /** A baby's prizes, or for baby 0 those of every baby the user looks after; both names are sent. */
    private JSONObject getBabyPrize(JSONObject user, JSONObject c) throws JSONException {
        // Both spellings are accepted, and baby_index wins when both came; neither gives 0, every
        // baby.
        final int baby = c.has("baby_index") ? c.optInt("baby_index") : c.optInt("babyindex");
        final Set<Integer> mine = babiesOf(user);
        JSONArray prizes = new JSONArray();
        // Prizes are windowed by prizetime, and even for baby 0 only the user's own babies pass.
        for (JSONObject prize : window(store.prizes, "prizetime", c.optString("from_time"), c.optString("end_time"),
                c.optInt("count", -1), r -> (baby == 0 || r.optInt("baby_index") == baby) && mine.contains(r.optInt("baby_index")))) {
            prizes.put(new JSONObject(prize.toString()));
        }
        return new JSONObject().put("prize", prizes);
    }

    /** A punch in (direct 0) or out (1) of a baby, by the family member attendance_user_index. */
    private JSONObject addBabyAttendance(JSONObject user, JSONObject c) throws JSONException, Refused {
        // The request names the baby as babyindex; the time is the server's now(), not the
        // client's.
        JSONObject punch = new JSONObject().put("index", Store.nextIndex(store.attendance, "index"))
                .put("baby_index", myBaby(user, c.optInt("babyindex")).getInt("index")).put("type", c.optInt("type"))
                .put("direct", c.optInt("direct")).put("attendance_user_index", c.optInt("attendance_user_index"))
                .put("punchedtime", Store.now());
        store.attendance.add(punch);
        return new JSONObject().put("index", punch.getInt("index"));
    }

    private JSONObject queryBabyAttendance(JSONObject user, JSONObject c) throws JSONException, Refused {
        // The same from_time, end_time and count apply to punches by punchedtime and to leaves by
        // begtime, each list on its own, so count 5 can give five of each.
        final int baby = myBaby(user, c.optInt("baby_index")).getInt("index");
        String from = c.optString("from_time");
        String end = c.optString("end_time");
        int count = c.optInt("count", -1);
        JSONArray punches = new JSONArray();
        for (JSONObject punch : window(store.attendance, "punchedtime", from, end, count, r -> r.optInt("baby_index") == baby)) {
            punches.put(pick(punch, "index", "baby_index", "direct", "punchedtime", "attendance_user_index"));
        }
        JSONArray leaves = new JSONArray();
        for (JSONObject leave : window(store.offtimes, "begtime", from, end, count, r -> r.optInt("baby_index") == baby)) {
            leaves.put(new JSONObject(leave.toString()));
        }
        return new JSONObject().put("attendance", punches).put("offtime", leaves);
    }

    /** The school's dishes from from_time to end_time, both days included. */
    private JSONObject querySchoolCookbook2(JSONObject c) throws JSONException {
        String from = c.optString("from_time");
        String end = c.optString("end_time");
        JSONArray dishes = new JSONArray();
        for (JSONObject dish : store.cookbook) {
            String date = dish.getString("date");
            // Both days are included. An empty from_time compares below any date, so it sets no
            // lower bound; an empty end_time sets no upper bound. Another school's index gives no
            // dishes.
            if (c.optInt("school_index") == store.school.getInt("index") && date.compareTo(from) >= 0
                    && (end.isEmpty() || date.compareTo(end) <= 0)) {
                dishes.put(new JSONObject(dish.toString()));
            }
        }
        return new JSONObject().put("cookbook", dishes);
    }

    // Cameras: the school's own (class_index 0) and each class's, behind the school's video relay.

    private JSONObject getHeadmasterCamera(JSONObject c) throws JSONException {
        // Every camera of the school; the action does not check the user's type.
        return cameras(c.optInt("school_index"), r -> true);
    }

    private JSONObject getTeacherCamera(JSONObject c) throws JSONException {
        // The class comes from the request, and school-wide cameras (class 0) are always included.
        final int classIndex = c.optInt("class_index");
        return cameras(c.optInt("school_index"), r -> r.optInt("class_index") == 0 || r.optInt("class_index") == classIndex);
    }

    private JSONObject getUserCamera(JSONObject user, JSONObject c) throws JSONException, Refused {
        // A parent's cameras follow the baby's class, and the school is always the store's own.
        final int classIndex = myBaby(user, c.optInt("baby_index")).getInt("class_index");
        return cameras(store.school.getInt("index"), r -> r.optInt("class_index") == 0 || r.optInt("class_index") == classIndex);
    }

    /** The school's relay and those of its cameras that keep passes; another school has none. */
    private JSONObject cameras(int schoolIndex, Predicate<JSONObject> keep) throws JSONException {
        JSONArray cameras = new JSONArray();
        for (JSONObject camera : store.cameras) {
            // Another school's index gives no cameras, yet the relay fields below still come from
            // this store's school.
            if (schoolIndex == store.school.getInt("index") && keep.test(camera)) {
                JSONObject grade = Store.find(store.classes, "class_index", camera.optInt("class_index"));
                // Each camera is a copy with the class name added, "" when no class has its index.
                cameras.put(new JSONObject(camera.toString()).put("className", grade == null ? "" : grade.getString("name")));
            }
        }
        JSONObject school = pick(store.school, "index", "name", "icvs2_host", "icvs2_port", "icvs2_id", "icvs2_password",
                "icvs2_epid");
        return new JSONObject().put("school", school).put("cameras", cameras);
    }

    private JSONObject checkUserPackageExpiretime(JSONObject user) throws JSONException {
        // expiretime is "" when the user has none, and servertime is now() for the app to compare
        // against.
        return new JSONObject().put("expiretime", user.optString("package_expiretime")).put("servertime", Store.now());
    }

    private JSONObject queryExpertForum() throws JSONException {
        JSONArray forums = new JSONArray();
        for (JSONObject lecture : store.lectures) {
            forums.put(new JSONObject(lecture.toString()));
        }
        return new JSONObject().put("expertforums", forums);
    }

    private JSONObject getExpertDiscuss(JSONObject c) throws JSONException {
        JSONArray discusses = new JSONArray();
        for (JSONObject d : store.lectureDiscusses) {
            if (d.getInt("expert_index") == c.optInt("expert_index")) {
                // Only the listed fields go out, and the content is re-encoded as Base64.
                discusses.put(pick(d, "index", "expert_index", "mobilephone", "user_name", "sendtime")
                        .put("discuss_content", base64(d.getString("discuss_content"))));
            }
        }
        return new JSONObject().put("discuss", discusses);
    }

    private JSONObject userDiscussExpert(JSONObject user, JSONObject c) throws JSONException, Refused {
        // A discussion must name a lecture that exists.
        if (Store.find(store.lectures, "expert_index", c.optInt("expert_index")) == null) {
            throw new Refused(NO_SUCH_RECORD, "no lecture " + c.optInt("expert_index"));
        }
        // user_name falls back to the account's name when the request has none.
        store.lectureDiscusses.add(new JSONObject().put("index", Store.nextIndex(store.lectureDiscusses, "index"))
                .put("expert_index", c.optInt("expert_index")).put("user_index", user.getInt("index"))
                .put("mobilephone", user.getString("mobilephone")).put("user_name", c.optString("user_name", user.optString("name")))
                .put("discuss_content", text(c.getString("discuss_content"))).put("sendtime", store.stamp()));
        return new JSONObject();
    }

    // Uploads: a token names the file, the chunks fill it, and it is served under /files/.

    private JSONObject getUploadfileToken(JSONObject c) throws JSONException {
        // The file starts as filesize zero bytes, and later chunks fill it in place; a missing
        // filesize throws JSONException.
        String name = store.newUploadName(c.optString("filetype", "jpg"));
        store.files.put(name, new byte[c.getInt("filesize")]);
        return new JSONObject().put("token", name);
    }

    private JSONObject uploadfile(JSONObject c) throws JSONException, Refused {
        String name = c.getString("token");
        byte[] file = store.files.get(name);
        byte[] data = Base64.getMimeDecoder().decode(c.getString("data"));
        long offset = c.getLong("offset");
        // offset is a long, so offset plus length cannot overflow. With filesize 10, a 3-byte
        // chunk at offset 8 needs 11 bytes and is refused; at offset 7 it fills bytes 7 to 9.
        if (file == null || offset < 0 || offset + data.length > file.length) {
            throw new Refused(UNKNOWN_UPLOAD, "no room for " + data.length + " bytes at " + offset + " in " + name);
        }
        // The int cast holds because offset + length is at most file.length. Chunks may come in
        // any order, and an overlapping chunk overwrites.
        System.arraycopy(data, 0, file, (int) offset, data.length);
        // Every chunk gets the file's URL back, whether or not the file is complete.
        return new JSONObject().put("fileurl", KindergartenServer.FILES_URL + name);
    }

    // Helpers.

    /** The record of that list with that index, or a refusal naming what was missing. */
    private static JSONObject record(List<JSONObject> records, int index, String what) throws Refused {
        // Also used by callers that only need the check: a missing index is refused with
        // NO_SUCH_RECORD.
        JSONObject r = Store.find(records, "index", index);
        if (r == null) {
            throw new Refused(NO_SUCH_RECORD, "no " + what + " " + index);
        }
        return r;
    }

    /** A fresh index for a list whose records of that type get deleted: never one a deletion named. */
    private int newIndex(List<JSONObject> records, String type) {
        // Only deletions of this type count. For example, if nextIndex gives 3 but a deletion
        // named topic 5, the result is 6.
        int next = Store.nextIndex(records, "index");
        for (JSONObject d : store.deletions) {
            if (type.equals(d.optString("type"))) {
                next = Math.max(next, d.optInt("delete_index") + 1);
            }
        }
        return next;
    }

    /** Tells every user's next get_notify that the record went. */
    private void deleted(String type, int index) throws JSONException {
        // Stamped like any other record, so get_notify's window picks it up by sendtime.
        store.deletions.add(new JSONObject().put("index", Store.nextIndex(store.deletions, "index")).put("type", type)
                .put("delete_index", index).put("sendtime", store.stamp()));
    }

    /** Copies those of the keys the request has into the record, and a sent photo as its photourl. */
    private void copy(JSONObject c, JSONObject record, String... keys) throws JSONException {
        for (String key : keys) {
            // A key is copied only when the request has it, with whatever JSON type it came as, so
            // an absent field keeps its value.
            if (c.has(key)) {
                record.put(key, c.get(key));
            }
        }
        // A photo in the request is stored as a new upload, and its URL replaces photourl.
        String url = photo(c);
        if (!url.isEmpty()) {
            record.put("photourl", url);
        }
    }

    /** A photo sent as Base64 (photo, phototype), kept as an uploaded file: its URL, or "" if none came. */
    private String photo(JSONObject c) {
        // Each call that carries a photo stores a new file under a fresh name, even when the same
        // photo was sent before.
        if (c.optString("photo").isEmpty()) {
            return "";
        }
        String name = store.newUploadName(c.optString("phototype").isEmpty() ? "jpg" : c.optString("phototype"));
        store.files.put(name, Base64.getMimeDecoder().decode(c.optString("photo")));
        return KindergartenServer.FILES_URL + name;
    }

    private void checkPhoneFree(String phone) throws Refused {
        // Unregistered family members count too, so no two user records share a phone.
        if (Store.find(store.users, "mobilephone", phone) != null) {
            throw new Refused(ALREADY_REGISTERED, phone + " belongs to someone already");
        }
    }

    /** The babies a user looks after: all for the headmaster, a teacher's class, a parent's own. */
    private Set<Integer> babiesOf(JSONObject user) {
        Set<Integer> babies = new HashSet<Integer>();
        // A user's own babyindex is always included, whatever the type, and the class or
        // school-wide babies are added to it.
        JSONArray own = user.optJSONArray("babyindex");
        for (int i = 0; own != null && i < own.length(); i++) {
            babies.add(own.optInt(i));
        }
        for (JSONObject b : store.babies) {
            if (user.optInt("type") == TYPE_MASTER
                    || user.optInt("type") == TYPE_TEACHER && b.optInt("class_index") == user.optInt("class_index")) {
                babies.add(b.optInt("index"));
            }
        }
        return babies;
    }

    /** That baby, when the user looks after it. */
    private JSONObject myBaby(JSONObject user, int index) throws Refused {
        // Existence is checked first, so an unknown baby gives NO_SUCH_RECORD rather than
        // NOT_PERMITTED.
        JSONObject baby = record(store.babies, index, "baby");
        if (!babiesOf(user).contains(index)) {
            throw new Refused(NOT_PERMITTED, "baby " + index + " is not looked after by " + user.optString("mobilephone"));
        }
        return baby;
    }

    /** Refuses unless the user is that person, the headmaster, or looks after one of the person's babies. */
    private void checkFamily(JSONObject user, JSONObject person) throws Refused {
        JSONArray babies = person.optJSONArray("babyindex");
        Set<Integer> mine = babiesOf(user);
        // Sharing any baby with the person is enough, whatever the user's type.
        for (int i = 0; babies != null && i < babies.length(); i++) {
            if (mine.contains(babies.optInt(i))) {
                return;
            }
        }
        // person != user compares references, so it passes only when both are the same store
        // object. A user with no shared baby passes only as the person or the headmaster.
        if (person != user && user.optInt("type") != TYPE_MASTER) {
            throw new Refused(NOT_PERMITTED, person.optString("mobilephone") + " is no family of " + user.optString("mobilephone"));
        }
    }

    /** A person as the app stores it; status 1 marks a registered account. */
    private static JSONObject person(JSONObject u) throws JSONException {
        JSONArray babies = u.optJSONArray("babyindex");
        // babyindex is [] when the user has none, so callers can read it without a null check.
        return pick(u, "index", "type", "name", "sex", "mobilephone", "photourl", "relation")
                .put("status", u.has("password") ? 1 : 0).put("babyindex", babies == null ? new JSONArray() : babies);
    }

    private static JSONObject baby(JSONObject b) throws JSONException {
        return pick(b, "index", "name", "sex", "hobby", "birthdate", "photourl", "class_index");
    }

    /** Text the app sent as Base64 (Base64.DEFAULT breaks lines). */
    private static String text(String base64) {
        // The MIME decoder skips line breaks, which a plain Base64 decoder would reject.
        return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    /** A user's class: a teacher's own, a parent's first baby's, 0 for the headmaster. */
    private int classOf(JSONObject user) {
        Set<Integer> classes = classesOf(user);
        // 0 when the set is empty, as for a user with no class_index and no babies in the store.
        return classes.isEmpty() ? 0 : classes.iterator().next();
    }

    private Set<Integer> classesOf(JSONObject user) {
        Set<Integer> classes = new HashSet<Integer>();
        // A class_index of 0, or none, counts as no class.
        if (user.optInt("class_index") != 0) {
            classes.add(user.optInt("class_index"));
        }
        JSONArray babies = user.optJSONArray("babyindex");
        for (int i = 0; babies != null && i < babies.length(); i++) {
            // Babies that are not in the store add no class.
            JSONObject baby = Store.find(store.babies, "index", babies.opt(i));
            if (baby != null) {
                classes.add(baby.optInt("class_index"));
            }
        }
        return classes;
    }

    /** A new object with those keys of the record. */
    private static JSONObject pick(JSONObject record, String... keys) throws JSONException {
        JSONObject out = new JSONObject();
        for (String key : keys) {
            // putOpt skips null values, so a key the record lacks is left out rather than sent as
            // null.
            out.putOpt(key, record.opt(key));
        }
        return out;
    }

    private static boolean contains(JSONArray array, int value) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optInt(i) == value) {
                return true;
            }
        }
        return false;
    }

    private static String base64(String text) {
        // The standard encoder writes no line breaks, unlike what text() accepts.
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static Element child(Element parent, String name) {
        // The first child element with that tag name; later ones with the same name are ignored.
        for (Element e = Soap.firstChild(parent); e != null; e = Soap.next(e)) {
            if (name.equals(e.getTagName())) {
                return e;
            }
        }
        return null;
    }

    private static String childText(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? null : e.getTextContent();
    }

    private static String tag(String name, String text) {
        // A null text gives an empty element, and the text is escaped before it goes between the
        // tags.
        return "<" + name + ">" + Soap.escape(text == null ? "" : text) + "</" + name + ">";
    }
}
