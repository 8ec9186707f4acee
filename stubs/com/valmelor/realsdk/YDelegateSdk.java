// Stands in for the game SDK's delegate: a plain sign-in to the stand-in server, the signed-in user, the
// SDK's database and preferences, the host's role settings and the platform's server (StandInServer).
package com.valmelor.realsdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.didi.virtualapk.Systems;
import com.squareup.sqlbrite2.BriteDatabase;
import com.squareup.sqlbrite2.SqlBrite;
import com.valmelor.realsdk.http.FxApi;
import com.valmelor.realsdk.http.StandInServer;
import com.valmelor.realsdk.http.bean.BeanUser;

import java.io.File;
import java.util.TimeZone;

import io.reactivex.android.schedulers.AndroidSchedulers;
import valmelor.mobile.framework.configuration.Configuration;

public class YDelegateSdk {

    /** The SDK's SharedPreferences file and its market-channel key. */
    public static final String PREFERENCES = "valmelor_sdk";
    public static final String MARKET_CHANNEL = "marketChannel";

    private static YDelegateSdk instance;

    private final Context context;
    private final StandInServer server;
    private BeanUser.DataBean userinfo;
    public BriteDatabase mSqlite;

    /** The SDK of the current application (a new one, signed in anew, for a new application). */
    public static synchronized YDelegateSdk delegate() {
        Context context = Systems.getContext();
        if (instance == null || instance.context != context) {
            instance = new YDelegateSdk(context);
        }
        return instance;
    }

    private YDelegateSdk(Context context) {
        this.context = context;
        server = new StandInServer(new File(context.getFilesDir(), "avatars"));
        mSqlite = new SqlBrite.Builder().build().wrapDatabaseHelper(
                new SQLiteOpenHelper(context, "valmelor_sdk.db", null, 1) {
                    @Override
                    public void onCreate(SQLiteDatabase db) {
                        db.execSQL("create table game_table_v2(id integer primary key autoincrement,"
                                + " appid text unique, auto text)");
                        db.execSQL("create table user_v2(uuid text primary key, token text, pawd text)");
                    }

                    @Override
                    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    }
                }, AndroidSchedulers.mainThread());
        userinfo = server.signIn().data;
        mSqlite.executeAndTrigger("user_v2", "insert or replace into user_v2(uuid,token,pawd) values(?,?,?)",
                userinfo.userid, userinfo.token, userinfo.pawd);
    }

    /** "userinfo": the signed-in user (BeanUser.DataBean), null after logout(). */
    public Object get(String key) {
        return "userinfo".equals(key) ? userinfo : null;
    }

    /** The platform's server: the in-process StandInServer. */
    public FxApi getRetrofit() {
        return server;
    }

    public Preferences getPreferences() {
        return new Preferences();
    }

    public Extra extra() {
        return new Extra();
    }

    /** The local day number: days since the epoch in the default time zone. */
    public static long today() {
        long now = System.currentTimeMillis();
        return (now + TimeZone.getDefault().getOffset(now)) / 86400000L;
    }

    /** Forgets the signed-in user and blanks its saved token. */
    public void logout() {
        if (userinfo != null) {
            mSqlite.executeAndTrigger("user_v2", "update user_v2 set token='' where uuid=?", userinfo.userid);
            userinfo = null;
        }
    }

    public class Preferences {
        public boolean isMarketChannel(boolean defaultValue) {
            return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .getBoolean(MARKET_CHANNEL, defaultValue);
        }
    }

    /** The game's role, as the host app hands it to the SDK. */
    public static class Extra {
        public String getRoleName() {
            return Configuration.impl().getString("roleName");
        }

        public String getRoleLevel() {
            return Configuration.impl().getString("roleLevel");
        }

        public String getServerName() {
            return Configuration.impl().getString("serverName");
        }
    }
}
