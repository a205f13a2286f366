/*
 * Runs on the owner's Handler after a cache copy ends. It clears updateTask so a new copy can
 * start, then notifies each waiting observer once with the Boolean result.
 */
package com.talbeza.android.sh_naruto.store;

class NotifyUpdateFinished implements Runnable {

    final UpdateCachedContentsTask task;
    private final boolean isSuccess;

    NotifyUpdateFinished(UpdateCachedContentsTask task, boolean isSuccess)
    {
        this.task = task;
        this.isSuccess = isSuccess;
    }

    @Override
    public void run() {
        task.owner.updateTask = null;
        task.owner.updateObservable.setChanged();
        task.owner.updateObservable.notifyObservers(isSuccess);
        task.owner.updateObservable.deleteObservers();
    }

}
