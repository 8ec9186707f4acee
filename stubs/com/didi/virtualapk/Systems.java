// Stands in for the plug-in host's Systems: hands out the host application's Context.
package com.didi.virtualapk;

import android.content.Context;

public class Systems {

    public static Context getContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
