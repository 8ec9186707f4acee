// Stands in for the host framework's Configuration: the host's settings (System properties, else
// host.properties on the class path), the game's Activity, the SDK and the screen orientation.
package valmelor.mobile.framework.configuration;

import android.app.Activity;

import com.didi.virtualapk.Systems;
import com.valmelor.realsdk.YDelegateSdk;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class Configuration {

    private static final Configuration IMPL = new Configuration();
    private static Properties host;

    private Activity game;

    public static Configuration impl() {
        return IMPL;
    }

    public static synchronized String getString(String key) {
        String value = System.getProperty(key);
        if (value != null) {
            return value;
        }
        if (host == null) {
            host = new Properties();
            try (Reader in = new InputStreamReader(
                    Configuration.class.getClassLoader().getResourceAsStream("host.properties"), StandardCharsets.UTF_8)) {
                host.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return host.getProperty(key);
    }

    public int getInt(String key) {
        return Integer.parseInt(getString(key));
    }

    public Activity getGame() {
        return game;
    }

    public void setGame(Activity game) {
        this.game = game;
    }

    public YDelegateSdk getSdk() {
        return YDelegateSdk.delegate();
    }

    public boolean supportLogout() {
        return Boolean.parseBoolean(getString("supportLogout"));
    }

    public boolean isPortrait() {
        return Systems.getContext().getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_PORTRAIT;
    }
}
