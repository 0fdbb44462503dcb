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
    static final int SESSION_ENDED = 48;
    static final int NOT_ENROLLED = 77;
    static final int UNKNOWN_ACTION = 99;

    private static final int TYPE_MASTER = 2;
    private static final int TYPE_TEACHER = 4;
    private static final int TYPE_TOPICS_ONLY = 2;

    /** A refused request: its error code, and what the log says. */
    static final class Refused extends Exception {
        final int code;

        Refused(int code, String why) {
            super(why);
            this.code = code;
        }
    }

    private final Store store;

    Actions(Store store) {
        this.store = store;
    }

    /** The redirect service: every phone is served by the one main service. */
    String redirect(String phone) throws JSONException {
        KindergartenServer.log("redirect %s -> %s", phone, KindergartenServer.SERVICE_URL);
        return new JSONObject().put("errorcode", "0").put("url", KindergartenServer.SERVICE_URL).toString();
    }

    /** The version service: an XML request with MsgType and MsgBody/AppID, an XML answer. */
    String appVersion(String requestXml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Element request = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(requestXml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        String type = childText(request, "MsgType");
        Element body = child(request, "MsgBody");
        String appId = body == null ? null : childText(body, "AppID");
        JSONObject version;
        synchronized (store) {
            version = Store.find(store.appVersions, "appid", appId);
        }
        int result = !"QUERY_APP_NEWEST_VER".equals(type) ? 400 : version == null ? 404 : 200;
        KindergartenServer.log("%s %s -> %d", type, appId, result);
        StringBuilder out = new StringBuilder("<Response><Version>1.0</Version>");
        out.append(tag("MsgType", type)).append(tag("MsgSeq", childText(request, "MsgSeq")));
        out.append(tag("Result", String.valueOf(result)));
        if (result == 200) {
            out.append("<MsgBody>").append(tag("Ver", version.getString("ver"))).append(tag("URL", version.getString("url")))
                    .append(tag("LeastVer", version.getString("leastver"))).append(tag("Desc", version.getString("desc")))
                    .append("</MsgBody>");
        }
        return out.append("</Response>").toString();
    }

    /** The main service: one JSON action. */
    String handle(String requestJson) throws JSONException {
        JSONObject request = new JSONObject(requestJson);
        String action = request.getString("action");
        JSONObject in = request.optJSONObject("content");
        JSONObject content = new JSONObject();
        int code = 0;
        try {
            synchronized (store) {
                content = dispatch(action, in == null ? new JSONObject() : in);
            }
            KindergartenServer.log("%s -> 0", action);
        } catch (Refused r) {
            code = r.code;
            KindergartenServer.log("%s -> %d (%s)", action, code, r.getMessage());
        }
        JSONObject response = new JSONObject().put("errorcode", String.valueOf(code)).put("content", content);
        return new JSONObject().put("datetime", Store.now()).put("response", response).toString();
    }

    private JSONObject dispatch(String action, JSONObject c) throws JSONException, Refused {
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
        JSONObject user = store.sessionUser(c.optString("sessionId"));
        if (user == null || !user.getString("mobilephone").equals(c.optString("mobilephone"))) {
            throw new Refused(SESSION_ENDED, "no session " + c.optString("sessionId") + " for " + c.optString("mobilephone"));
        }
        switch (action) {
            case "modify_user_pwd":
                return modifyUserPwd(user, c);
            case "get_notify":
                return getNotify(user, c);
            case "report_chat_state":
                return reportChatState(user, c);
            case "get_user_info":
                return getUserInfo(c);
            case "query_school_class":
                return querySchoolClass(c);
            case "query_expert_forum":
                return queryExpertForum();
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
        return new JSONObject().put("vCodeSeqNo", store.newVerifyCode(c.getString("mobilephone")));
    }

    private JSONObject register(JSONObject c) throws JSONException, Refused {
        String phone = c.getString("mobilephone");
        JSONObject user = Store.find(store.users, "mobilephone", phone);
        if (user == null) {
            throw new Refused(NOT_ENROLLED, phone + " is not enrolled by the kindergarten");
        }
        if (user.has("password")) {
            throw new Refused(ALREADY_REGISTERED, phone + " already has an account");
        }
        checkVerifyCode(phone, c);
        user.put("password", c.getString("password").toLowerCase());
        if (!c.optString("name").isEmpty()) {
            user.put("name", c.getString("name"));
        }
        user.put("deviceId", c.optString("deviceId")).put("model", c.optString("model"));
        return new JSONObject();
    }

    private JSONObject login(JSONObject c) throws JSONException, Refused {
        JSONObject user = account(c.getString("mobilephone"));
        if (!user.getString("password").equalsIgnoreCase(c.getString("password"))) {
            throw new Refused(WRONG_PASSWORD, "wrong password for " + user.getString("mobilephone"));
        }
        user.put("deviceId", c.optString("deviceId"));
        int classIndex = classOf(user);
        JSONObject grade = Store.find(store.classes, "class_index", classIndex);
        return pick(user, "index", "type", "name", "sex", "mobilephone", "photourl")
                .put("sessionId", store.openSession(user))
                .put("school_index", store.school.getInt("index"))
                .put("schoolname", store.school.getString("name"))
                .put("class_index", classIndex)
                .put("classname", grade == null ? "" : grade.getString("name"))
                .put("node_server_url", store.school.getString("node_server_url"));
    }

    private JSONObject logout(JSONObject c) {
        store.closeSession(c.optString("sessionId"));
        return new JSONObject();
    }

    private JSONObject keepalive(JSONObject c) throws Refused {
        if (store.sessionUser(c.optString("sessionId")) == null) {
            throw new Refused(SESSION_ENDED, "no session " + c.optString("sessionId"));
        }
        return new JSONObject();
    }

    private JSONObject resetUserPwd(JSONObject c) throws JSONException, Refused {
        JSONObject user = account(c.getString("mobilephone"));
        checkVerifyCode(user.getString("mobilephone"), c);
        user.put("password", c.getString("password").toLowerCase());
        return new JSONObject();
    }

    private JSONObject modifyUserPwd(JSONObject user, JSONObject c) throws JSONException, Refused {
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
        if (!store.takeVerifyCode(phone, c.optString("vCodeSeqNo"), c.optString("vCode"))) {
            throw new Refused(WRONG_VERIFY_CODE, "wrong or old verification code for " + phone);
        }
    }

    // The poll: what is new since from_time (or older than end_time), as the user may see it.

    private JSONObject getNotify(final JSONObject user, JSONObject c) throws JSONException {
        String from = c.optString("from_time");
        String end = c.optString("end_time");
        int count = c.optInt("count", -1);
        boolean all = c.optInt("type", -1) != TYPE_TOPICS_ONLY;
        final int notifyType = c.optInt("notify_type", -1);
        final Set<Integer> visibleClasses = classesOf(user);
        final boolean master = user.getInt("type") == TYPE_MASTER;
        Predicate<JSONObject> visible = r -> master || r.optInt("class_index") == 0
                || visibleClasses.contains(r.optInt("class_index"));
        final Set<Integer> sentTopics = new HashSet<Integer>();
        Predicate<JSONObject> onVisibleTopic = r -> {
            JSONObject topic = Store.find(store.topics, "index", r.optInt("topic_index"));
            return topic != null && visible.test(topic) && !sentTopics.contains(r.optInt("topic_index"));
        };

        JSONArray topics = new JSONArray();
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
            for (JSONObject chat : window(store.chats, from, end, count,
                    r -> r.optInt("receiver_user_index") == me || r.optInt("sender_user_index") == me)) {
                chats.put(pick(chat, "index", "group_index", "sender_user_index", "receiver_user_index", "content",
                        "sendtime", "status")
                        .put("sender_user_name", store.userName(chat.getInt("sender_user_index")))
                        .put("receiver_user_name", store.userName(chat.getInt("receiver_user_index"))));
            }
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
            for (JSONObject deletion : window(store.deletions, from, end, count, r -> true)) {
                deletions.put(pick(deletion, "type", "delete_index"));
            }
        }
        notifications.put("chat", chats).put("notify", notices).put("discuss", discusses).put("support", supports)
                .put("deletion", deletions);
        return new JSONObject().put("from_time", from).put("end_time", end.isEmpty() ? store.issue() : end)
                .put("notifications", notifications);
    }

    /** Records sent after from and before end (either may be ""), the newest count (all for -1). */
    private static List<JSONObject> window(List<JSONObject> records, String from, String end, int count,
                                           Predicate<JSONObject> keep) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject r : records) {
            String t = r.optString("sendtime");
            if ((from.isEmpty() || t.compareTo(from) > 0) && (end.isEmpty() || t.compareTo(end) < 0) && keep.test(r)) {
                out.add(r);
            }
        }
        out.sort((a, b) -> b.optString("sendtime").compareTo(a.optString("sendtime")));
        return count > 0 && out.size() > count ? out.subList(0, count) : out;
    }

    private JSONObject topic(JSONObject t) throws JSONException {
        int index = t.getInt("index");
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
        return pick(t, "index", "sender_user_index", "sendtime", "url", "class_index")
                .put("sender_user_name", sender == null ? "" : sender.optString("name"))
                .put("sender_user_photo", sender == null ? "" : sender.optString("photourl"))
                .put("theme", base64(t.getString("theme")))
                .put("photourl", t.getJSONArray("photourl").toString())
                .put("school_index", store.school.getInt("index"))
                .put("discuss", discusses)
                .put("support", supports);
    }

    private JSONObject discuss(JSONObject d) throws JSONException {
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
        String summary = new JSONObject().put("content", n.optString("content")).put("imgurl", n.optString("imgurl")).toString();
        return pick(n, "index", "type", "title", "url", "sendtime").put("summary", summary);
    }

    private JSONObject reportChatState(JSONObject user, JSONObject c) throws JSONException {
        for (String index : c.optString("index").split(",")) {
            JSONObject chat = Store.find(store.chats, "index", index.trim());
            if (chat != null && chat.getInt("receiver_user_index") == user.getInt("index")) {
                chat.put("status", c.optInt("state", 1));
            }
        }
        return new JSONObject();
    }

    // The school: its people, classes and lectures.

    private JSONObject getUserInfo(JSONObject c) throws JSONException {
        int type = c.optInt("type", -1);
        int babyIndex = c.optInt("babyindex", -1);
        JSONArray users = new JSONArray();
        for (JSONObject u : store.users) {
            JSONArray babies = u.optJSONArray("babyindex");
            if (babies == null) {
                babies = new JSONArray();
            }
            if ((type == -1 || u.getInt("type") == type) && (babyIndex == -1 || contains(babies, babyIndex))) {
                users.put(pick(u, "index", "type", "name", "sex", "mobilephone", "photourl", "relation")
                        .put("babyindex", babies));
            }
        }
        return new JSONObject().put("user", users);
    }

    private JSONObject querySchoolClass(JSONObject c) throws JSONException {
        JSONArray classes = new JSONArray();
        if (c.optInt("school_index") != store.school.getInt("index")) {
            return new JSONObject().put("class", classes);
        }
        for (JSONObject grade : store.classes) {
            int classIndex = grade.getInt("class_index");
            JSONArray babies = new JSONArray();
            for (JSONObject b : store.babies) {
                if (b.getInt("class_index") == classIndex) {
                    babies.put(pick(b, "name", "sex", "hobby", "birthdate", "photourl", "class_index")
                            .put("baby_index", b.getInt("index")));
                }
            }
            JSONArray teachers = new JSONArray();
            for (JSONObject u : store.users) {
                if (u.getInt("type") == TYPE_TEACHER && u.optInt("class_index") == classIndex) {
                    teachers.put(pick(u, "name", "sex", "mobilephone", "photourl").put("teacher_index", u.getInt("index")));
                }
            }
            classes.put(pick(grade, "class_index", "name").put("baby", babies).put("teacher", teachers));
        }
        return new JSONObject().put("class", classes);
    }

    private JSONObject queryExpertForum() throws JSONException {
        JSONArray forums = new JSONArray();
        for (JSONObject lecture : store.lectures) {
            forums.put(new JSONObject(lecture.toString()));
        }
        return new JSONObject().put("expertforums", forums);
    }

    // Uploads: a token names the file, the chunks fill it, and it is served under /files/.

    private JSONObject getUploadfileToken(JSONObject c) throws JSONException {
        String name = store.newUploadName(c.optString("filetype", "jpg"));
        store.files.put(name, new byte[c.getInt("filesize")]);
        return new JSONObject().put("token", name);
    }

    private JSONObject uploadfile(JSONObject c) throws JSONException, Refused {
        String name = c.getString("token");
        byte[] file = store.files.get(name);
        byte[] data = Base64.getMimeDecoder().decode(c.getString("data"));
        long offset = c.getLong("offset");
        if (file == null || offset < 0 || offset + data.length > file.length) {
            throw new Refused(UNKNOWN_UPLOAD, "no room for " + data.length + " bytes at " + offset + " in " + name);
        }
        System.arraycopy(data, 0, file, (int) offset, data.length);
        return new JSONObject().put("fileurl", KindergartenServer.FILES_URL + name);
    }

    // Helpers.

    /** A user's class: a teacher's own, a parent's first baby's, 0 for the headmaster. */
    private int classOf(JSONObject user) {
        Set<Integer> classes = classesOf(user);
        return classes.isEmpty() ? 0 : classes.iterator().next();
    }

    private Set<Integer> classesOf(JSONObject user) {
        Set<Integer> classes = new HashSet<Integer>();
        if (user.optInt("class_index") != 0) {
            classes.add(user.optInt("class_index"));
        }
        JSONArray babies = user.optJSONArray("babyindex");
        for (int i = 0; babies != null && i < babies.length(); i++) {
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
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static Element child(Element parent, String name) {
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
        return "<" + name + ">" + Soap.escape(text == null ? "" : text) + "</" + name + ">";
    }
}
