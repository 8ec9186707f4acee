// Stands in for the SDK's bean of the welfare page: banners (activities) and gifts.
package com.valmelor.realsdk.http.bean;

import java.util.ArrayList;

public class BeanWelfare {
    public int result;
    public String error;
    public DataBean data;

    public static class DataBean {
        public ArrayList<ActivityBean> activity;
        public ArrayList<GiftBean> gift;

        public static class ActivityBean {
            public String pic;
            public String href;
        }

        public static class GiftBean {
            public String id;
            public String game;
            public String name;
            public String content;
            public String method;
            public String surplus;
            public String nums;
            public String pic;
            public String haveGetGift;
            public String initPackage;
            public String downurl;
        }
    }
}
