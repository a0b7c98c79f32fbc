/*
 * Supplies help pages to a pager by inflating one layout resource per position from the given
 * array, so the page count equals the array length. The page at position 0 also starts an endless
 * back-and-forth animation on its fingerHolder view and keeps it in the shared fingerAnimation
 * field. destroyItem cancels that animation when page 0 is removed. Each page view also serves as
 * the pager's key object.
 */
package com.lorlatia.mathgame.Adapters;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lorlatia.mathgame.Methods.Methods;
import com.lorlatia.mathgame.R;

public class HelpPagerAdapter extends PagerAdapter {
    /**
     * Layout resource ids, indexed by page position.
     */
    private int[] layouts;
    private Activity activity;
    private Methods methods = new Methods();
    /**
     * Holds only the animator of the latest page 0; destroyItem relies on it having been set when
     * position 0 was instantiated.
     */
    private ObjectAnimator fingerAnimation;

    public HelpPagerAdapter(Activity activity, int[] layouts){
        this.layouts = layouts;
        this.activity = activity;

    };

    @Override
    public Object instantiateItem(ViewGroup container, int position){
        final LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final View view = layoutInflater.inflate(layouts[position],container,false);
        // Only the first page gets the finger hint, moving it by methods.DPtoPX(30) and back
        // again, 1.5 s each way, until the page is destroyed.
        if (position == 0) {

            final LinearLayout fingerHolder = view.findViewById(R.id.fingerHolder);
            // Only an end value is given, so the animator starts from the view's current
            // translationY.
            fingerAnimation = ObjectAnimator.ofFloat(fingerHolder, "translationY", methods.DPtoPX(30));
            fingerAnimation.setDuration(1500);
            fingerAnimation.setRepeatCount(ObjectAnimator.INFINITE);
            fingerAnimation.setRepeatMode(ObjectAnimator.REVERSE);
            fingerAnimation.setInterpolator(new LinearOutSlowInInterpolator());
            fingerAnimation.start();
        }
        // The layout was inflated with attachToRoot false, so the page must be added to the
        // container here.
        container.addView(view);
        return view;
    }




    @Override
    public int getCount() {
        return layouts.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so comparing by identity is
        // enough.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View)object;
        // The first page's endless finger animation ends with its page.
        if (position == 0)
            fingerAnimation.cancel();
        container.removeView(view);
    }
}
