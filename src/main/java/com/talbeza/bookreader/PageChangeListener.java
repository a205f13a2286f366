/*
 * Defines the callback run when a page transition completes and the event it receives. The event
 * records the page numbers before and after, how long the previous page was shown and whether the
 * new view includes the book's first or last page. It also records whether a user caused the
 * change.
 */
package com.talbeza.bookreader;

import androidx.annotation.NonNull;

import java.util.EventListener;

/** ページ遷移完了時のイベントのリスナー */
public interface PageChangeListener extends EventListener {

    /**
     * @param e ページ遷移完了時の状態が入っている
     */
    void onPageChanged(@NonNull PageChangeEvent e);

    /**
     * ページ遷移完了時の状態
     */
    class PageChangeEvent {
        private final int mOldPageNumber;
        private final int mNewPageNumber;
        private final int mStayTime;
        private final boolean mContainsFirstPage;
        private final boolean mContainsLastPage;
        private final boolean mIsFromUser;

        /**
         * Package-private, so events are created only inside this package and listeners can only
         * read them.
         */
        PageChangeEvent(int oldPageNumber, int newPageNumber, int stayTime, boolean containsFirstPage, boolean containsLastPage, boolean isFromUser) {
            mOldPageNumber = oldPageNumber;
            mNewPageNumber = newPageNumber;
            mStayTime = stayTime;
            mContainsFirstPage = containsFirstPage;
            mContainsLastPage = containsLastPage;
            mIsFromUser = isFromUser;
        }

        @NonNull
        @Override
        public String toString() {
            // All six fields appear as name=value pairs, for example
            // "PageChangeEvent(oldPageNumber=4, newPageNumber=5, stayTime=…)".
            return "PageChangeEvent("
                    + "oldPageNumber=" + mOldPageNumber
                    + ", newPageNumber=" + mNewPageNumber
                    + ", stayTime=" + mStayTime
                    + ", containsFirstPage=" + mContainsFirstPage
                    + ", containsLastPage=" + mContainsLastPage
                    + ", isFromUser=" + mIsFromUser
                    + ")";
        }

        /** 遷移前のページ番号 */
        public int getOldPageNumber() {
            return mOldPageNumber;
        }

        /** 遷移後のページ番号 */
        public int getNewPageNumber() {
            return mNewPageNumber;
        }

        /** 遷移前のページに滞在していた時間 */
        public int getStayTime() {
            return mStayTime;
        }

        /** 遷移後のページに本の最初のページが含まれているか */
        public boolean containsFirstPage() {
            return mContainsFirstPage;
        }

        /** 遷移後のページに本の最後のページが含まれているか */
        public boolean containsLastPage() {
            return mContainsLastPage;
        }
    }
}
