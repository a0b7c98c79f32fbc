package com.lorlatia.mathgame;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.lorlatia.mathgame.Fragments.IntroFirstFragment;
import com.lorlatia.mathgame.Fragments.IntroSecondFragment;
import com.lorlatia.mathgame.Fragments.IntroThirdFragment;

/**
 * First-run screen: a pager of three pages, 0 welcome, 1 name (IntroSecondFragment), 2 avatar.
 * The pages reach each other through the public viewPager and keep the accepted name in
 * selectedName.
 */
public class IntroActivity extends AppCompatActivity {

    /**
     * The name accepted on page 1, "" until then. Page 2 refuses to finish while it is empty.
     */
    public String selectedName = "";
    public ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the layout inflates with it.
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_intro);

        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new IntroFirstFragment();
                    case 1:
                        return new IntroSecondFragment().newInstance();
                    default:
                        return new IntroThirdFragment();
                }
            }

            @Override
            public int getCount() {
                return 3;
            }
        });

        // The name page is asked to show the keyboard each time it is selected.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 1) {
                    sendBroadcast(new Intent("actionIntent").putExtra("action", "showKeyboard"));
                }
            }
        });
    }
}
