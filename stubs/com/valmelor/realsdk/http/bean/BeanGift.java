// Stands in for the SDK's bean of a claimed gift: its card number.
package com.valmelor.realsdk.http.bean;

public class BeanGift {
    public int result;
    public String error;
    public DataBean data;

    public static class DataBean {
        public String cardNo;
    }
}
