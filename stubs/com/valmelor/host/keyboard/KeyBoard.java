// Stands in for the host's soft-keyboard watcher: reports the window's visible height when the
// keyboard opens (over a quarter of the window is hidden) and when it closes.
package com.valmelor.host.keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyBoard implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface KeyboardListener {
        void onHeightChanged(int height);
    }

    private final View root;
    private final KeyboardListener onShown;
    private final KeyboardListener onHidden;
    private boolean shown;

    private KeyBoard(View root, KeyboardListener onShown, KeyboardListener onHidden) {
        this.root = root;
        this.onShown = onShown;
        this.onHidden = onHidden;
    }

    public static KeyBoard bind(Activity activity, KeyboardListener onShown, KeyboardListener onHidden) {
        KeyBoard keyBoard = new KeyBoard(activity.getWindow().getDecorView(), onShown, onHidden);
        keyBoard.root.getViewTreeObserver().addOnGlobalLayoutListener(keyBoard);
        return keyBoard;
    }

    public void unbind() {
        root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect frame = new Rect();
        root.getWindowVisibleDisplayFrame(frame);
        int visible = frame.height();
        boolean open = root.getHeight() - visible > root.getHeight() / 4;
        if (open != shown) {
            shown = open;
            (open ? onShown : onHidden).onHeightChanged(visible);
        }
    }
}
