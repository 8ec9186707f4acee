// Stands in for the platform's server: in process, its state in memory (seeded from server-data.json),
// every answer computed from that state and the call's input when the call is subscribed to.
package com.valmelor.realsdk.http;

import android.net.Uri;

import com.valmelor.realsdk.http.bean.BeanAvatar;
import com.valmelor.realsdk.http.bean.BeanCenter;
import com.valmelor.realsdk.http.bean.BeanCode;
import com.valmelor.realsdk.http.bean.BeanGame;
import com.valmelor.realsdk.http.bean.BeanGift;
import com.valmelor.realsdk.http.bean.BeanMessage;
import com.valmelor.realsdk.http.bean.BeanMessageItem;
import com.valmelor.realsdk.http.bean.BeanMyCard;
import com.valmelor.realsdk.http.bean.BeanOrder;
import com.valmelor.realsdk.http.bean.BeanShare;
import com.valmelor.realsdk.http.bean.BeanUser;
import com.valmelor.realsdk.http.bean.BeanWelfare;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okio.BufferedSink;
import okio.Okio;
import valmelor.mobile.framework.configuration.Configuration;

public class StandInServer implements FxApi {

    /** The server's state: account, games, messages, orders, gifts, codes sent, feedback and more. */
    public final JSONObject data;
    private final File uploadDir;
    private final Random random = new Random();
    private volatile boolean online = true;

    /** uploadDir: where uploaded avatars are kept (their URL is a file: URI). */
    public StandInServer(File uploadDir) {
        this.uploadDir = uploadDir;
        try {
            data = new JSONObject(Okio.buffer(Okio.source(
                    StandInServer.class.getClassLoader().getResourceAsStream("server-data.json"))).readUtf8());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Offline, every call answers an IOException. */
    public void setOnline(boolean online) {
        this.online = online;
    }

    /** Signs in the account: a new token; the answer is the user. */
    public BeanUser signIn() {
        return answer(BeanUser.class, () -> {
            JSONObject account = account().put("token", UUID.randomUUID().toString().replace("-", ""));
            return ok(copy(account).put("pawd", account.getString("password"))
                    .put("birth", !account.getString("birthday").isEmpty()).put("unreadMessage", unread()));
        }).blockingFirst();
    }

    @Override
    public Observable<BeanCenter> gemasListInCenter() {
        return answer(BeanCenter.class, () -> {
            JSONArray games = new JSONArray();
            for (JSONObject game : items("games")) {
                if (game.getBoolean("center")) {
                    games.put(game);
                }
            }
            JSONObject account = account();
            JSONObject user = new JSONObject().put("amount", account.get("amount"))
                    .put("unread_message", unread()).put("isFirstEditPawd", account.get("isFirstEditPawd"))
                    .put("kefu", data.get("kefu"));
            return ok(new JSONObject().put("gamelist", games).put("userinfo", user));
        });
    }

    @Override
    public Observable<BeanOrder> orderInfo(String lastId) {
        return answer(BeanOrder.class, () -> {
            List<JSONObject> orders = items("orders");
            int from = 0;
            if (!"-1".equals(lastId)) {
                from = indexOf(orders, "id", lastId) + 1;
                if (from == 0) {
                    return fail("订单不存在");
                }
            }
            return ok(new JSONArray(orders.subList(from, Math.min(from + 20, orders.size()))));
        });
    }

    @Override
    public Observable<BeanMessage> messageList(String page, String isread) {
        return answer(BeanMessage.class, () -> {
            int number = number(page);
            if (number < 1 || !("0".equals(isread) || "1".equals(isread))) {
                return fail("参数错误");
            }
            List<JSONObject> messages = new ArrayList<>();
            for (JSONObject message : items("messages")) {
                if (message.getString("isread").equals(isread)) {
                    messages.add(message);
                }
            }
            JSONArray result = new JSONArray();
            for (int i = (number - 1) * 20; i < Math.min(number * 20, messages.size()); i++) {
                result.put(copy(messages.get(i)).put("isLast", i == messages.size() - 1));
            }
            return ok(result);
        });
    }

    @Override
    public Observable<BeanMessageItem> readMessage(String id) {
        return answer(BeanMessageItem.class, () -> {
            JSONObject message = find(items("messages"), "id", id);
            if (message == null) {
                return fail("消息不存在");
            }
            return ok(message.put("isread", "1"));
        });
    }

    @Override
    public Observable<BeanWelfare> welfare() {
        return answer(BeanWelfare.class, () ->
                ok(new JSONObject().put("activity", data.get("activities")).put("gift", data.get("gifts"))));
    }

    @Override
    public Observable<BeanMyCard> myGiftCards() {
        return answer(BeanMyCard.class, () -> {
            JSONArray cards = new JSONArray();
            for (JSONObject gift : items("gifts")) {
                if (contains(data.getJSONArray("myCards"), gift.getString("id"))) {
                    cards.put(gift);
                }
            }
            return ok(cards);
        });
    }

    @Override
    public Observable<BeanGift> getOneGiftCard(String id) {
        return answer(BeanGift.class, () -> {
            JSONObject gift = find(items("gifts"), "id", id);
            if (gift == null) {
                return fail("礼包不存在");
            }
            if (!gift.getString("haveGetGift").isEmpty()) {
                return fail("您已领取过该礼包");
            }
            if (gift.getInt("surplus") <= 0) {
                return fail("礼包已领完");
            }
            String cardNo = randomCode("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 12);
            gift.put("surplus", gift.getInt("surplus") - 1).put("haveGetGift", cardNo);
            if (!contains(data.getJSONArray("myCards"), id)) {
                data.getJSONArray("myCards").put(id);
            }
            return ok(new JSONObject().put("cardNo", cardNo));
        });
    }

    @Override
    public Observable<BeanGame> gamesList() {
        return answer(BeanGame.class, () -> ok(data.get("games")));
    }

    @Override
    public Observable<BeanCode> modifyNickName(String nickname) {
        return answer(BeanCode.class, () -> {
            if (blank(nickname)) {
                return fail("昵称不能为空");
            }
            account().put("nickname", nickname.trim());
            return ok(null);
        });
    }

    @Override
    public Observable<BeanCode> bindBirthDay(String birthday) {
        return answer(BeanCode.class, () -> {
            if (!account().getString("birthday").isEmpty()) {
                return fail("生日已设置,不能修改");
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            format.setLenient(false);
            try {
                format.parse(birthday);
            } catch (Exception e) {
                return fail("生日格式错误");
            }
            account().put("birthday", birthday);
            return ok(null);
        });
    }

    @Override
    public Observable<BeanAvatar> uploadAvatar(MultipartBody.Part avatar) {
        return answer(BeanAvatar.class, () -> {
            MediaType type = avatar.body().contentType();
            if (type == null || !"image".equals(type.type())) {
                return fail("头像格式错误");
            }
            if (avatar.body().contentLength() <= 0) {
                return fail("头像文件为空");
            }
            uploadDir.mkdirs();
            File file = new File(uploadDir, "avatar_" + System.currentTimeMillis() + ".jpg");
            try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                avatar.body().writeTo(sink);
            }
            String url = Uri.fromFile(file).toString();
            account().put("photo", url);
            return ok(new JSONObject().put("url", url));
        });
    }

    @Override
    public Observable<BeanCode> mobileCode(String type, String mobile) {
        return answer(BeanCode.class, () -> {
            if (!isMobile(mobile)) {
                return fail("手机号格式错误");
            }
            String bound = account().getString("mobile");
            if (CODE_BIND.equals(type) && !bound.isEmpty()) {
                return fail("该账号已绑定手机");
            }
            if (CODE_PASSWORD.equals(type) && !mobile.equals(bound)) {
                return fail("手机号与绑定手机不一致");
            }
            if (!CODE_BIND.equals(type) && !CODE_PASSWORD.equals(type)) {
                return fail("验证码类型错误");
            }
            data.getJSONObject("codes").put(mobile, randomCode("0123456789", 6));
            return ok(null);
        });
    }

    @Override
    public Observable<BeanCode> bindMobile(String mobile, String code) {
        return answer(BeanCode.class, () -> {
            if (!account().getString("mobile").isEmpty()) {
                return fail("该账号已绑定手机");
            }
            if (!isMobile(mobile)) {
                return fail("手机号格式错误");
            }
            String error = useCode(mobile, code);
            if (error != null) {
                return fail(error);
            }
            account().put("mobile", mobile);
            return ok(null);
        });
    }

    @Override
    public Observable<BeanCode> changeMobile(String oldMobile, String newMobile, String code) {
        return answer(BeanCode.class, () -> {
            if (!account().getString("mobile").equals(oldMobile)) {
                return fail("原手机号错误");
            }
            if (!isMobile(newMobile)) {
                return fail("新手机号格式错误");
            }
            if (newMobile.equals(oldMobile)) {
                return fail("新手机号不能与原手机号相同");
            }
            String error = useCode(oldMobile, code);
            if (error != null) {
                return fail(error);
            }
            account().put("mobile", newMobile);
            return ok(null);
        });
    }

    @Override
    public Observable<BeanCode> modifyPassword(String oldPassword, String newPassword) {
        return answer(BeanCode.class, () -> {
            if (!account().getString("password").equals(oldPassword)) {
                return fail("原密码错误");
            }
            return badPassword(newPassword) ? fail("密码长度为6-20位") : setPassword(newPassword);
        });
    }

    @Override
    public Observable<BeanCode> firstModifyPassword(String newPassword) {
        return answer(BeanCode.class, () -> {
            if (!account().getBoolean("isFirstEditPawd")) {
                return fail("请输入原密码");
            }
            return badPassword(newPassword) ? fail("密码长度为6-20位") : setPassword(newPassword);
        });
    }

    @Override
    public Observable<BeanCode> resetPassword(String mobile, String password, String code) {
        return answer(BeanCode.class, () -> {
            if (account().getString("mobile").isEmpty() || !account().getString("mobile").equals(mobile)) {
                return fail("手机号与绑定手机不一致");
            }
            if (badPassword(password)) {
                return fail("密码长度为6-20位");
            }
            String error = useCode(mobile, code);
            return error != null ? fail(error) : setPassword(password);
        });
    }

    @Override
    public Observable<BeanCode> wechatFreeMoney(String code) {
        return answer(BeanCode.class, () -> {
            if (code == null || !code.matches("[A-Za-z][A-Za-z0-9]{9}")) {
                return fail("礼包码格式错误");
            }
            JSONObject wechatCode = find(items("wechatCodes"), "code", code);
            if (wechatCode == null) {
                return fail("礼包码不存在");
            }
            if (wechatCode.getBoolean("used")) {
                return fail("礼包码已被使用");
            }
            wechatCode.put("used", true);
            account().put("amount", account().getInt("amount") + wechatCode.getInt("amount"));
            return ok(null);
        });
    }

    @Override
    public Observable<BeanCode> inviteFriend(String username) {
        return answer(BeanCode.class, () -> {
            if (blank(username)) {
                return fail("请输入好友用户名");
            }
            if (username.equals(account().getString("username"))) {
                return fail("不能邀请自己");
            }
            if (!contains(data.getJSONArray("users"), username)) {
                return fail("用户不存在");
            }
            if (contains(data.getJSONArray("invited"), username)) {
                return fail("该好友已被邀请");
            }
            data.getJSONArray("invited").put(username);
            return ok(null);
        });
    }

    @Override
    public Observable<BeanCode> feedBack(String type, String roleName, String roleLevel, String serverName,
                                         String contact, String content) {
        return answer(BeanCode.class, () -> {
            if (number(type) < 1 || number(type) > 5) {
                return fail("请选择反馈类型");
            }
            if (blank(contact)) {
                return fail("请输入联系方式");
            }
            if (blank(content)) {
                return fail("请输入问题描述");
            }
            data.getJSONArray("feedbacks").put(new JSONObject().put("type", type).put("roleName", roleName)
                    .put("roleLevel", roleLevel).put("serverName", serverName).put("contact", contact)
                    .put("content", content));
            return ok(null);
        });
    }

    @Override
    public Observable<BeanShare> shareInfo() {
        return answer(BeanShare.class, () -> {
            double all = 0;
            double yesterday = 0;
            for (JSONObject income : items("incomes")) {
                all += income.getDouble("money");
                yesterday += income.getInt("daysAgo") == 1 ? income.getDouble("money") : 0;
            }
            String url = String.format(data.getString("shareUrl"), account().getString("userid"),
                    Configuration.impl().getString("VALMELOR_ID"));
            return ok(new JSONObject().put("all", String.format(Locale.US, "%.2f", all))
                    .put("yesterday", String.format(Locale.US, "%.2f", yesterday)).put("url", url));
        });
    }

    @Override
    public Observable<BeanCode> uploadComplaint(MultipartBody.Part[] photos, String type, String contact,
                                                String content) {
        return answer(BeanCode.class, () -> complaint(photos, type, contact, content));
    }

    @Override
    public Observable<BeanCode> uploadComplaintWithNoImage(String type, String contact, String content) {
        return answer(BeanCode.class, () -> complaint(new MultipartBody.Part[0], type, contact, content));
    }

    private JSONObject complaint(MultipartBody.Part[] photos, String type, String contact, String content)
            throws Exception {
        if (number(type) < 1 || number(type) > 3) {
            return fail("请选择投诉类型");
        }
        if (blank(contact)) {
            return fail("请输入联系方式");
        }
        if (blank(content)) {
            return fail("请输入投诉描述");
        }
        if (photos.length > 3) {
            return fail("最多上传3张图片");
        }
        JSONArray sizes = new JSONArray();
        for (MultipartBody.Part photo : photos) {
            sizes.put(photo.body().contentLength());
        }
        data.getJSONArray("complaints").put(new JSONObject().put("type", type).put("contact", contact)
                .put("content", content).put("photos", sizes));
        return ok(null);
    }

    private JSONObject setPassword(String password) throws Exception {
        account().put("password", password).put("isFirstEditPawd", false);
        return ok(null);
    }

    /** Checks the code sent to the mobile: an error text, or null (and the code is used up). */
    private String useCode(String mobile, String code) throws Exception {
        JSONObject codes = data.getJSONObject("codes");
        if (!codes.has(mobile)) {
            return "请先获取验证码";
        }
        if (!codes.getString(mobile).equals(code)) {
            return "验证码错误";
        }
        codes.remove(mobile);
        return null;
    }

    /** The answer of a call, made when it is subscribed to; offline, an IOException. */
    private <T> Observable<T> answer(Class<T> type, Callable<JSONObject> call) {
        return Observable.fromCallable(() -> {
            if (!online) {
                throw new IOException("网络连接失败");
            }
            synchronized (this) {
                return bean(type, call.call());
            }
        });
    }

    private static JSONObject ok(Object data) throws Exception {
        return new JSONObject().put("result", 0).put("data", data);
    }

    private static JSONObject fail(String error) throws Exception {
        return new JSONObject().put("result", 1).put("error", error);
    }

    /** Fills the bean's public fields from the JSON object's values of the same names. */
    private static <T> T bean(Class<T> type, JSONObject json) throws Exception {
        T bean = type.getConstructor().newInstance();
        for (Field field : type.getFields()) {
            if (!json.isNull(field.getName())) {
                field.set(bean, value(field.getGenericType(), json.get(field.getName())));
            }
        }
        return bean;
    }

    private static Object value(Type type, Object value) throws Exception {
        if (type == String.class) {
            String text = String.valueOf(value);
            return text.contains("{base}")
                    ? text.replace("{base}", Configuration.impl().getString("DOWNLOAD_BASE")) : text;
        } else if (type == int.class) {
            return Integer.parseInt(String.valueOf(value));
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(String.valueOf(value));
        } else if (type instanceof ParameterizedType) {
            Type item = ((ParameterizedType) type).getActualTypeArguments()[0];
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(value(item, ((JSONArray) value).get(i)));
            }
            return list;
        }
        return bean((Class<?>) type, (JSONObject) value);
    }

    private JSONObject account() throws Exception {
        return data.getJSONObject("account");
    }

    private int unread() throws Exception {
        int unread = 0;
        for (JSONObject message : items("messages")) {
            unread += "0".equals(message.getString("isread")) ? 1 : 0;
        }
        return unread;
    }

    private List<JSONObject> items(String name) throws Exception {
        JSONArray array = data.getJSONArray(name);
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(array.getJSONObject(i));
        }
        return items;
    }

    private static int indexOf(List<JSONObject> items, String key, String value) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).optString(key).equals(value)) {
                return i;
            }
        }
        return -1;
    }

    private static JSONObject find(List<JSONObject> items, String key, String value) {
        int index = indexOf(items, key, value);
        return index < 0 ? null : items.get(index);
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject copy(JSONObject json) throws Exception {
        return new JSONObject(json.toString());
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static boolean blank(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static boolean badPassword(String password) {
        return password == null || password.length() < 6 || password.length() > 20;
    }

    private static boolean isMobile(String text) {
        return text != null && text.matches("1\\d{10}");
    }

    private String randomCode(String letters, int length) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) {
            code.append(letters.charAt(random.nextInt(letters.length())));
        }
        return code.toString();
    }
}
