// Stand-in for a placeholder-shimmer library that no registry here serves: only the members the
// app calls. start() makes the given views pulse (fade out and in) until stop().
package com.github.florent37.fiftyshadesof;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.util.ArrayList;
import java.util.List;

public class FiftyShadesOf {

    private final Context context;
    private final List<View> views = new ArrayList<>();

    private FiftyShadesOf(Context context) {
        this.context = context;
    }

    public static FiftyShadesOf with(Context context) {
        return new FiftyShadesOf(context);
    }

    /**
     * Views by id; found only when the context is an Activity.
     */
    public FiftyShadesOf on(int... viewIds) {
        if (context instanceof Activity) {
            for (int id : viewIds) {
                View view = ((Activity) context).findViewById(id);
                if (view != null) {
                    views.add(view);
                }
            }
        }
        return this;
    }

    public FiftyShadesOf on(View... views) {
        for (View view : views) {
            if (view != null) {
                this.views.add(view);
            }
        }
        return this;
    }

    public FiftyShadesOf start() {
        for (View view : views) {
            AlphaAnimation pulse = new AlphaAnimation(1f, 0.4f);
            pulse.setDuration(700);
            pulse.setRepeatMode(Animation.REVERSE);
            pulse.setRepeatCount(Animation.INFINITE);
            view.startAnimation(pulse);
        }
        return this;
    }

    public FiftyShadesOf stop() {
        for (View view : views) {
            view.clearAnimation();
        }
        return this;
    }
}
