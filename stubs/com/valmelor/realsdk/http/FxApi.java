// Stands in for the SDK's API of the platform's server: one method per call the centre makes.
package com.valmelor.realsdk.http;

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
import com.valmelor.realsdk.http.bean.BeanWelfare;

import io.reactivex.Observable;
import okhttp3.MultipartBody;

public interface FxApi {
    /** SMS code for binding a mobile to the account. */
    String CODE_BIND = "1";
    /** SMS code sent to the bound mobile (changing it, resetting the password). */
    String CODE_PASSWORD = "2";

    Observable<BeanCenter> gemasListInCenter();

    /** Orders after the one with id lastId ("-1": from the newest), 20 a page. */
    Observable<BeanOrder> orderInfo(String lastId);

    /** Page (from "1") of 20 messages, isread "0" unread or "1" read. */
    Observable<BeanMessage> messageList(String page, String isread);

    Observable<BeanMessageItem> readMessage(String id);

    Observable<BeanWelfare> welfare();

    Observable<BeanMyCard> myGiftCards();

    Observable<BeanGift> getOneGiftCard(String id);

    Observable<BeanGame> gamesList();

    Observable<BeanCode> modifyNickName(String nickname);

    /** birthday as yyyy-MM-dd. */
    Observable<BeanCode> bindBirthDay(String birthday);

    Observable<BeanAvatar> uploadAvatar(MultipartBody.Part avatar);

    /** type: CODE_BIND or CODE_PASSWORD. */
    Observable<BeanCode> mobileCode(String type, String mobile);

    Observable<BeanCode> bindMobile(String mobile, String code);

    /** code: the one sent to oldMobile. */
    Observable<BeanCode> changeMobile(String oldMobile, String newMobile, String code);

    Observable<BeanCode> modifyPassword(String oldPassword, String newPassword);

    /** The first password of an account that has none it knows (no old password asked). */
    Observable<BeanCode> firstModifyPassword(String newPassword);

    Observable<BeanCode> resetPassword(String mobile, String password, String code);

    Observable<BeanCode> wechatFreeMoney(String code);

    Observable<BeanCode> inviteFriend(String username);

    /** type: "1".."5" as FeedbackActivity lists them. */
    Observable<BeanCode> feedBack(String type, String roleName, String roleLevel, String serverName,
                                  String contact, String content);

    Observable<BeanShare> shareInfo();

    /** type: "1".."3" as ComplaintActivity lists them. */
    Observable<BeanCode> uploadComplaint(MultipartBody.Part[] photos, String type, String contact, String content);

    Observable<BeanCode> uploadComplaintWithNoImage(String type, String contact, String content);
}
