// Stands in for the SDK's bean of the share page: the user's share incomes and share URL.
package com.valmelor.realsdk.http.bean;

public class BeanShare {
    public int result;
    public String error;
    public DataBean data;

    public static class DataBean {
        public String all;
        public String yesterday;
        public String url;
    }
}
