// Stand-in for the Alerter library (not served here): a coloured banner atop the window.
package com.tapadoo.alerter;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;

public class Alerter {
    private final ViewGroup decor;
    private final TextView view;

    private Alerter(Activity activity) {
        decor = (ViewGroup) activity.getWindow().getDecorView();
        view = new TextView(activity);
        view.setTextColor(Color.WHITE);
        view.setPadding(32, 64, 32, 32);
    }

    public static Alerter create(Activity activity) {
        return new Alerter(activity);
    }

    public Alerter setTitle(CharSequence title) {
        view.setText(title);
        return this;
    }

    /**
     * Appends to the title's view, so calling setTitle afterwards erases it; the library keeps
     * title and text apart.
     */
    public Alerter setText(CharSequence text) {
        view.append("\n" + text);
        return this;
    }

    public Alerter setBackgroundColorRes(int colorRes) {
        view.setBackgroundColor(ContextCompat.getColor(view.getContext(), colorRes));
        return this;
    }

    public Alerter hideIcon() {
        return this;
    }

    public void show() {
        decor.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        view.postDelayed(() -> decor.removeView(view), 3000);
    }
}
