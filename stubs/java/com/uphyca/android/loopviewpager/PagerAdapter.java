// Stand-in for com.uphyca:android-loopviewpager's PagerAdapter; the androidx one without looping.
package com.uphyca.android.loopviewpager;

public abstract class PagerAdapter extends androidx.viewpager.widget.PagerAdapter {
}
