/*
 * Counts progress in fixed millisecond steps on a single-thread scheduler and reports remaining
 * and elapsed seconds to a listener. start replaces any running task and executor. Each tick posts
 * to the Handler made with its task, which advances elapsed and reports it on that thread. The
 * executor shuts down once elapsed reaches duration. Callers set elapsed and duration directly,
 * and release nulls the hash map that ticks read.
 */
package com.ads.view;

import android.os.Handler;

import com.ads.util.ViewHelper;

import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class ProgressTimer
{
    ProgressListener listener;
    int elapsed;
    int duration;
    private long interval;
    private ScheduledExecutorService executor;
    private TickTask task;
    /**
     * Maps a scheduler thread id to the hash of the first task seen running on that thread.
     */
    private ConcurrentHashMap<Long, Integer> hashes;
    
    public ProgressTimer(final long interval) {
        this.executor = null;
        this.hashes = new ConcurrentHashMap<Long, Integer>();
        this.interval = interval;
        this.elapsed = (this.duration = 0);
    }
    
    public final void start() {
        this.stop();
        // stop() has just nulled any executor, so a fresh one is created here on every start.
        if (this.executor == null || this.executor.isShutdown()) {
            this.executor = Executors.newSingleThreadScheduledExecutor();
        }
        // The first tick comes after 1 s, then one every interval milliseconds.
        this.executor.scheduleAtFixedRate(this.task = new TickTask(), 1000L, this.interval, TimeUnit.MILLISECONDS);
    }
    
    public final void stop() {
        if (this.task != null) {
            this.task.cancel();
            this.task = null;
        }
        if (this.executor != null) {
            this.executor.shutdownNow();
            this.executor = null;
        }
    }
    
    public final int getRemainingSeconds() {
        // Rounds to the nearest second: duration 10000 and elapsed 8600 give 1.4, hence 1. Past
        // the end, the result clamps to 0.
        final int round = Math.round((this.duration - this.elapsed) / 1000.0f);
        return (round < 0) ? 0 : round;
    }
    
    public final int getElapsed() {
        return (this.elapsed < 0) ? 0 : this.elapsed;
    }
    
    protected final void release() {
        // The listener is cleared before stopping, so ticks already posted find no listener to
        // report to.
        this.listener = null;
        this.stop();
        this.hashes.clear();
        this.hashes = null;
    }
    
    class TickTask extends TimerTask
    {
        private Handler handler;
        
        TickTask() {
            // new Handler() binds to the looper of the thread calling start, so ticks are
            // delivered on that thread.
            this.handler = new Handler();
        }
        
        @Override
        public void run() {
            // Only the current task's thread advances the timer
            ProgressTimer.this.hashes.putIfAbsent(Thread.currentThread().getId(), ProgressTimer.this.task.hashCode());
            // A tick proceeds only if this task's hash matches the one recorded for its thread;
            // each start brings a new executor thread and a new entry.
            if (ProgressTimer.this.hashes.get(Thread.currentThread().getId()).equals(new Integer(this.hashCode()))) {
                ViewHelper.post(this.handler, new Runnable() {
                    @Override
                    public void run() {
                        // elapsed grows by interval per tick, so 500 ms steps give two ticks per
                        // second.
                        ProgressTimer.this.elapsed += ProgressTimer.this.interval;
                        if (ProgressTimer.this.listener != null) {
                            ProgressTimer.this.listener.onProgress(ProgressTimer.this.getRemainingSeconds(), ProgressTimer.this.getElapsed() / 1000);
                        }
                        // Reaching duration shuts the executor down but leaves the field set, so a
                        // later stop still clears it.
                        if (ProgressTimer.this.elapsed >= ProgressTimer.this.duration && ProgressTimer.this.executor != null) {
                            ProgressTimer.this.executor.shutdownNow();
                        }
                    }
                });
            }
        }
    }
    
    protected interface ProgressListener
    {
        void onProgress(final int remainingSeconds, final int elapsedSeconds);
    }
}
