/*
 * Told when an analysis starts, flagged if it is a relayout, and whether it succeeded.
 */
package com.talbeza.bookreader;

public interface AnalysisListener {
    void onAnalysisStarted(boolean relayout);

    void onAnalysisFinished(boolean success);
}
