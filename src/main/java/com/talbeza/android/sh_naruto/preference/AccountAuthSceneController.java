/*
 * Holds a stack of scene handlers for the account screen, the last one being current, plus a weak
 * reference to the hosting activity. Subclasses decide how intents map to scenes and how
 * switchScene pushes new handlers.
 */
package com.talbeza.android.sh_naruto.preference;

import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

public abstract class AccountAuthSceneController {
    final LinkedList<AccountAuthSceneHandler> handlers = new LinkedList<AccountAuthSceneHandler>();
    private WeakReference<AccountAuthActivity> activityRef;

    public final void setActivity(AccountAuthActivity actv) {
        this.activityRef = new WeakReference<AccountAuthActivity>(actv); 
    }

    public abstract void startFromIntent(Intent param);

    public final AccountAuthSceneHandler getCurrentHandler() {
        if(handlers.size() > 0) {
            return handlers.getLast();
        }else{
            return null;
        }
    }

    public final AccountAuthActivity getActivity() {
        // setActivity must have been called first; the result is null once the activity has been
        // collected.
        return this.activityRef.get();
    }

    public final void popHandler() {
        if(handlers.size() > 0) {
            handlers.removeLast();
        }
    }

    public abstract boolean canHandleIntent(Intent intent);

    public abstract void switchScene(Class<?> cls, Object param);
}
