/*
 * Backs a fragment pager from a list that the caller supplies. getItem casts list entries 0 and 1
 * to UserLeaderBoardFragment and returns null for any other position. getCount reports the tab
 * count given at construction. instantiateItem stores the fragment the base class returns, whether
 * created or reused, in mFragment.
 */
package com.lorlatia.mathgame.Adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.lorlatia.mathgame.Fragments.UserLeaderBoardFragment;

import java.util.List;

public class UserViewPagerAdapter extends FragmentPagerAdapter {

    Fragment mFragment;
    int mNumOfTabs;
    /**
     * Needs at least two entries, both UserLeaderBoardFragment, for the get and the cast in
     * getItem to succeed.
     */
    List <Fragment> fragments;

    public UserViewPagerAdapter(FragmentManager fm, List<Fragment> fragments, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {

        UserLeaderBoardFragment tab = null;
        switch (position) {
            case 0:
                tab = (UserLeaderBoardFragment) fragments.get(0);
                break;

            case 1:
                    tab = (UserLeaderBoardFragment) fragments.get(1);
                break;

        }
        return tab;
    }

    @Override
    public int getCount() {
        // Positions from 2 up to this count would reach getItem's null result.
        return mNumOfTabs;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // save the appropriate reference depending on position
        Fragment createdFragment = (Fragment) super.instantiateItem(container, position);
        // Both cases store the fragment the same way, so mFragment holds whichever page was
        // instantiated last.
        switch (position) {
            case 0:
                mFragment = createdFragment;
                break;
            case 1:
                mFragment = createdFragment;
                break;

        }
        return mFragment;
    }
}
