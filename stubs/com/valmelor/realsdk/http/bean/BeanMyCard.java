// Stands in for the SDK's bean of the user's gift cards.
package com.valmelor.realsdk.http.bean;

import java.util.ArrayList;

public class BeanMyCard {
    public int result;
    public String error;
    public ArrayList<DataBean> data;

    public static class DataBean extends BeanWelfare.DataBean.GiftBean {
    }
}
