// Stands in for the SDK's bean of a page of the user's orders.
package com.valmelor.realsdk.http.bean;

import java.util.ArrayList;

public class BeanOrder {
    public int result;
    public String error;
    public ArrayList<DataBean> data;

    public static class DataBean {
        public String id;
        public String addtime;
        public String contactname;
        public String money;
        public String status;
    }
}
