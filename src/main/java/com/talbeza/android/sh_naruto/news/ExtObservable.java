/*
 * Makes Observable's protected setChanged public, so code outside the subclass can flag a change
 * before notifying observers.
 */
package com.talbeza.android.sh_naruto.news;

import java.util.Observable;

class ExtObservable extends Observable {
    @Override
    public void setChanged() {
        super.setChanged();
    }
}
