// Stand-in for com.uphyca:android-loopviewpager's FragmentStatePagerAdapter; the androidx one without looping.
package com.uphyca.android.loopviewpager;

import androidx.fragment.app.FragmentManager;

public abstract class FragmentStatePagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

    public FragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }
}
