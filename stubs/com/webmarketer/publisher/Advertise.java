/*
 * Plain stand-in for an ad network's view (ad services are not rebuilt here): an empty grey
 * area where the ad would show.
 */
package com.webmarketer.publisher;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class Advertise extends FrameLayout {

    public Advertise(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
    }

    public void initialize(Activity activity, String appId) {
    }
}
