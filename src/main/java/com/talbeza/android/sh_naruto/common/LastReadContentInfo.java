/*
 * Holds one immutable record of the last content read in a work: its kind and id, whether its last
 * page was reached, and the id of the content that comes next.
 */
package com.talbeza.android.sh_naruto.common;

/** The last content read in one work (table LAST_READ_CONTENT). */
public class LastReadContentInfo {
    public final String workId;
    public final int contentKind;
    public final String contentId;
    public final boolean isLastPage;
    public final String nextContentId;

    public LastReadContentInfo(String workId, int contentKind, String contentId, boolean isLastPage, String nextContentId) {
        this.workId = workId;
        this.contentKind = contentKind;
        this.contentId = contentId;
        this.isLastPage = isLastPage;
        this.nextContentId = nextContentId;
    }
}
