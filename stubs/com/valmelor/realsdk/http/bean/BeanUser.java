// Stands in for the SDK's bean of the signed-in user (the sign-in answer; its data is the "userinfo").
package com.valmelor.realsdk.http.bean;

public class BeanUser {
    public int result;
    public String error;
    public DataBean data;

    public static class DataBean {
        public String userid;
        public String username;
        public String nickname;
        public String mobile;
        public String photo;
        public String amount;
        public boolean isCertify;
        public int unreadMessage;
        public boolean birth;
        public String birthday;
        public String token;
        public String pawd;
    }
}
