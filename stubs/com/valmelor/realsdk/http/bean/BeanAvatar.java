// Stands in for the SDK's bean of an uploaded avatar: its URL.
package com.valmelor.realsdk.http.bean;

public class BeanAvatar {
    public int result;
    public String error;
    public DataBean data;

    public static class DataBean {
        public String url;
    }
}
