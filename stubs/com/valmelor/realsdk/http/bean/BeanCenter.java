// Stands in for the SDK's bean of the centre's answer: the centre's games and the user's balance,
// unread count and service contact.
package com.valmelor.realsdk.http.bean;

import java.util.ArrayList;

public class BeanCenter {
    public int result;
    public String error;
    public DataBean data;

    public static class DataBean {
        public ArrayList<GameBean> gamelist;
        public UserBean userinfo;
    }

    public static class GameBean {
        public String game;
        public String pic;
        public String downloadCount;
        public String size;
        public String instru;
        public String downurl;
        public String initPackage;
        public String version;
    }

    public static class UserBean {
        public String amount;
        public String unread_message;
        public boolean isFirstEditPawd;
        public KefuBean kefu;
    }

    public static class KefuBean {
        public String title;
        public String number;
    }
}
