/*
 * Plain stand-in for the maker's other-apps recommendation service (an ad service, not rebuilt
 * here): it has nothing new to show and no apps to list.
 */
package com.lorlatia.zt.recommendation;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Recommend {

    public interface CheckDateListener {
        void onResult(boolean show);
    }

    public interface FetchAppResult {
        void onResult(int category, List<AppCategory> list);
    }

    public interface BackListener {
        void onBack();
    }

    public interface ListClickListener {
        void onClick(int id, String name);
    }

    /**
     * A category of recommended apps.
     */
    public static class AppCategory {
    }

    public void SetAppToken(String token) {
    }

    /**
     * Nothing is ever new here.
     */
    public void CheckDate(Context context, CheckDateListener listener) {
        listener.onResult(false);
    }

    /**
     * There are no apps: category 0 and an empty list.
     */
    public void FetchApps(Context context, FetchAppResult listener) {
        listener.onResult(0, new ArrayList<AppCategory>());
    }
}
