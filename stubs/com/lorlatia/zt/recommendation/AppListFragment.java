/*
 * Plain stand-in for the recommendation service's list screen: the category name over an empty
 * list, with a back button.
 */
package com.lorlatia.zt.recommendation;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppListFragment extends Fragment {

    Recommend.BackListener backListener;

    public void SetBackListener(Recommend.BackListener listener) {
        backListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return EmptyScreen(getActivity(), getArguments().getString("name"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backListener != null)
                    backListener.onBack();
            }
        });
    }

    /**
     * A back button, a title and the note that there are no apps.
     */
    static View EmptyScreen(Context context, String title, View.OnClickListener back) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        for (String text : new String[]{"→ بازگشت", title, "برنامه ای برای نمایش نیست"}) {
            TextView view = new TextView(context);
            view.setText(text);
            view.setTextSize(18);
            view.setGravity(Gravity.CENTER);
            view.setPadding(24, 24, 24, 24);
            layout.addView(view);
        }
        layout.getChildAt(0).setOnClickListener(back);
        return layout;
    }
}
