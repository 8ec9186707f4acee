// Stands in for the SDK's floating button: a small view on the game Activity's decor view.
package com.valmelor.floater;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import valmelor.mobile.framework.utils.AndroidUtils;

public class FloaterWindowManager {

    private static final String TAG = "valmelor.floater";

    // The view on the decor view is what remembers the state: shown while it is there.
    public static boolean isShow(Activity game) {
        return find(game) != null;
    }

    public static void showFloater(Activity game) {
        if (game == null || find(game) != null) {
            return;
        }
        TextView view = new TextView(game);
        view.setTag(TAG);
        view.setText("SDK");
        view.setGravity(Gravity.CENTER);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xCC12B7F5);
        view.setBackground(circle);
        int size = AndroidUtils.dp(44f);
        ((ViewGroup) game.getWindow().getDecorView())
                .addView(view, new FrameLayout.LayoutParams(size, size, Gravity.START | Gravity.CENTER_VERTICAL));
    }

    public static void hideFloater(Activity game) {
        View view = find(game);
        if (view != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private static View find(Activity game) {
        return game == null ? null : game.getWindow().getDecorView().findViewWithTag(TAG);
    }
}
