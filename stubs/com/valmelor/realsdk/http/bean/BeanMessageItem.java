// Stands in for the SDK's bean of one message that was read.
package com.valmelor.realsdk.http.bean;

public class BeanMessageItem {
    public int result;
    public String error;
    public DataBean data;

    public static class DataBean {
        public String content;
    }
}
