// Stands in for the SDK's bean of a page of the user's messages.
package com.valmelor.realsdk.http.bean;

import java.util.ArrayList;

public class BeanMessage {
    public int result;
    public String error;
    public ArrayList<DataBean> data;

    public static class DataBean {
        public String id;
        public String title;
        public String desc;
        public String createtime;
        public String isread;
        public boolean isLast;
    }
}
