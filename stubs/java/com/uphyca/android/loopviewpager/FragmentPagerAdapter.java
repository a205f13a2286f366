// Stand-in for com.uphyca:android-loopviewpager's FragmentPagerAdapter; the androidx one without looping.
package com.uphyca.android.loopviewpager;

import androidx.fragment.app.FragmentManager;

public abstract class FragmentPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    public FragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }
}
