// Stands in for the SDK's bean of the hot games list.
package com.valmelor.realsdk.http.bean;

import java.util.ArrayList;

public class BeanGame {
    public int result;
    public String error;
    public ArrayList<DataBean> data;

    public static class DataBean extends BeanCenter.GameBean {
    }
}
