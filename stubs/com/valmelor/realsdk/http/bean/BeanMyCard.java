// Stands in for the SDK's bean of the user's gift cards.
package com.valmelor.realsdk.http.bean;

import java.util.ArrayList;

public class BeanMyCard {
    public int result;
    public String error;
    public ArrayList<DataBean> data;

    public static class DataBean {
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
