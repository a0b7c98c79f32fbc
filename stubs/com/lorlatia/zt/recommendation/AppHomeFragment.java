/*
 * Plain stand-in for the recommendation service's home screen: a back button over an empty list.
 */
package com.lorlatia.zt.recommendation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class AppHomeFragment extends Fragment {

    Recommend.BackListener backListener;

    public void SetData(int category, List<Recommend.AppCategory> list, boolean showDot) {
    }

    public void SetBackListener(Recommend.BackListener listener) {
        backListener = listener;
    }

    /**
     * This stub drops the listener, so taps on list entries never reach the caller.
     */
    public void SetClickListener(Recommend.ListClickListener listener) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return AppListFragment.EmptyScreen(getActivity(), "سایر نرم افزارها", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backListener != null)
                    backListener.onBack();
            }
        });
    }
}
