/*
 * Runnable that passes an update state to the manager's notifyUpdateState when run, using the
 * updated, list-changed, finished and status values captured at construction.
 */
package com.talbeza.android.sh_naruto.common;

class MGPurchaseContentsManager$UpdateContentsListExecutor$5 implements Runnable
{
    final boolean  updated;
    /**
     * Always false, because no constructor argument sets it.
     */
    final boolean  forceUpdate = false;
    final boolean  listChanged;
    final boolean  finished;
    final int  status;
    final MGPurchaseContentsManager.UpdateContentsListExecutor executor;

    MGPurchaseContentsManager$UpdateContentsListExecutor$5(final MGPurchaseContentsManager.UpdateContentsListExecutor updateContentsListExecutor, final boolean updated, final boolean listChanged, final boolean finished, final int status) {
        this.executor = updateContentsListExecutor;
        this.updated = updated;
        this.listChanged = listChanged;
        this.finished = finished;
        this.status = status;
    }

    @Override
    public void run()
    {
        this.executor.manager.notifyUpdateState(this.updated, this.forceUpdate, this.listChanged, this.finished, this.status);
    }
}
