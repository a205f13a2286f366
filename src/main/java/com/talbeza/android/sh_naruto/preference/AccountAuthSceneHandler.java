/*
 * Base for one account screen scene. start builds the scene, and inflateLayout stacks a full-size
 * view on the activity's content layout while sliding the previous top view away. Accessors reach
 * the activity's connection and account manager through a weak reference.
 */
package com.talbeza.android.sh_naruto.preference;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.util.AnimationUtils;

import java.lang.ref.WeakReference;

public abstract class AccountAuthSceneHandler {
    public abstract void start();
    final private WeakReference<AccountAuthActivity> activityRef;

    /**
     * Counts calls to inflateLayout, including ones where inflation yields no view.
     */
    int inflateCount = 0;

    public AccountAuthSceneHandler(AccountAuthActivity activity) {
        if(! (activity instanceof AccountAuthActivity)) {
            new ClassCastException("passed activity is not AccountAuthActivity.");
        }

        this.activityRef = new WeakReference<AccountAuthActivity>(activity);
    }

    /**
     * The default leaves every key event unhandled; scenes override it to consume keys.
     */
    public boolean onKeyEvent(KeyEvent event) {
        return false;
    }

    public final View inflateLayout(int layoutId) {
        this.inflateCount++;

        final AccountAuthActivity activity = getActivity();

        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layoutId, null);
        if (view != null) {
            View lastChild = null;
            // With no children, getChildAt(-1) returns null, so the first view is added without a
            // slide animation.
            if(activity.contentLayout.getChildCount() >= 0){
                lastChild = activity.contentLayout.getChildAt(activity.contentLayout.getChildCount() - 1);
            }

            activity.contentLayout.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            if(lastChild != null) {
                AnimationUtils.slideAndHide(lastChild, view);
            }
        } else {
            return null;
        }

        return view;
    }

    public final void finishIfNeeded() {
        if (getActivity().popView()) {
            getActivity().finish();
        }
    }

    final AccountAuthActivity getActivity() {
        return activityRef.get();
    }

    final AccountAuthConnection getConnection() {
        // These accessors dereference the reference directly, so they may only be used while the
        // activity is still alive.
        return this.activityRef.get().connection;
    }

    final MGAccountManager getAccountManager() {
        return this.activityRef.get().accountManager;
    }
}
