/*
 * Collects the reading state of each shelf content that has an online item and has been opened,
 * and packages it with the last sync date as a ContentsInfoJsonData. buildJsonData reads shelf
 * rows, resume data and bookmarks from the MGDatabaseManager. It infers each content's format from
 * its resume data, and formatResumePosition turns the resume location and each saved bookmark into
 * a position string. Contents not flagged as changed get placeholder values instead of their
 * position and bookmarks. ContentsInfoJsonTools.toJsonString writes the result and emits only the
 * changed flag for those unchanged entries.
 */
package com.talbeza.android.sh_naruto.sync.contents.contentsinfo;

import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.viewer.common.BookMarkListItem;
import com.talbeza.android.util.DateUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ContentsInfoJsonDataGererator {
    /**
     * Source of shelf rows, resume data, bookmarks and the last-sync preference; every read in
     * this class goes through it.
     */
    private final MGDatabaseManager databaseManager;

    public ContentsInfoJsonDataGererator(MGDatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    /**
     * Builds the payload in one pass over the shelf. The returned lists are read-only because
     * ContentsInfoJsonData and ContentsInfo wrap them.
     */
    public final ContentsInfoJsonTools.ContentsInfoJsonData buildJsonData() {
        final List<ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo> contentsInfoList =
            new ArrayList<ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo>();
        final List<MGDatabaseManager.ShelfContentsInfo> shelfContents = this.databaseManager.getShelfContents();
        final Date epochDate = new Date(0);
        for (final MGDatabaseManager.ShelfContentsInfo shelfContent : shelfContents) {
            final String contentId = shelfContent.contentId;
            final boolean changed = shelfContent.changed;
            // Content with no online item is skipped, and so is content whose lastOpenDate equals
            // the epoch, which counts as never opened; neither appears in the payload at all.
            if (MGContentsManager.getOnlineItem(shelfContent.contentId) == null || shelfContent.lastOpenDate.equals(epochDate)) {
                continue;
            }
            final Date date = shelfContent.lastOpenDate;
            final boolean finished = shelfContent.finishedReading;
            final MGDatabaseManager.ResumePageData resumePageData = this.databaseManager.getResumePageData(contentId);
            final int extra2 = resumePageData.extra2;
            final int extra3 = resumePageData.extra3;
            final String pageRef = resumePageData.pageRef;
            final ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo.FormatType formatType;
            // An empty or null pageRef with extra2 and extra3 both -1 means MAGAZINE, and any
            // other empty pageRef means NOVEL. A pageRef starting with xmdfbookmark means XMDF,
            // and any other pageRef means EPUB; PDF is never chosen here.
            if (pageRef == null || pageRef.length() == 0) {
                if (extra2 == -1 && extra3 == -1) {
                    formatType = ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo.FormatType.MAGAZINE;
                } else {
                    formatType = ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo.FormatType.NOVEL;
                }
            }
            else if (pageRef.startsWith("xmdfbookmark")) {
                formatType = ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo.FormatType.XMDF;
            }
            else {
                formatType = ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo.FormatType.EPUB;
            }
            // Unchanged content still gets an entry, but with an empty position, finished false, a
            // bookmark count of 0 and no bookmarks, so only its id, date and format carry real
            // data.
            if (!changed) {
                // 未同期
                ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo contentsInfo =
                    new ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo(contentId, changed, "", date, formatType, false, 0,
                                                                                new ArrayList<ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo.BookmarkInfo>());
                contentsInfoList.add(contentsInfo);
                continue;
            }
            // For example, a NOVEL resume of extra1=3, extra2=12, extra3=0 becomes "3,12,0", and a
            // MAGAZINE resume of extra1=5 becomes "5".
            String position = this.formatResumePosition(formatType, resumePageData.extra1, resumePageData.extra2,
                                                        resumePageData.extra3, resumePageData.pageRef);
            if (position == null) {
                position = "";
            }
            // This count is stored as bookmarkSuffixMax in the payload.
            final int bookmarkNumber = this.databaseManager.getBookmarkNumber(contentId);
            // ブックマークを読み込む
            List<ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo.BookmarkInfo> bookmarkList =
                this.createBookmarkInfoList(contentId, formatType);
            ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo contentsInfo =
                new ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo(contentId, changed, position, date, formatType, finished, bookmarkNumber,
                                                                            bookmarkList);
            contentsInfoList.add(contentsInfo);
        }
        // The stored preference is parsed as an ISO date. When it is absent or cannot be parsed,
        // the shared epochDate instance is used, and toJsonString writes that as an empty
        // timestamp.
        Date lastSyncDate;
        final String lastSyncDateString = this.databaseManager.getStringPreference("CONTENTS_INFO_LAST_SYNC_DATE");
        if (lastSyncDateString == null) {
            lastSyncDate = ContentsInfoJsonTools.ContentsInfoJsonData.epochDate;
        } else {
            try {
                lastSyncDate = DateUtils.getIsoDateFormat().parse(lastSyncDateString);
            } catch (ParseException ex) {
                ex.printStackTrace();
                lastSyncDate = ContentsInfoJsonTools.ContentsInfoJsonData.epochDate;
            }
        }
        return new ContentsInfoJsonTools.ContentsInfoJsonData(lastSyncDate, contentsInfoList);
    }

    /**
     * Converts the saved bookmarks of one content into BookmarkInfo entries, using the content's
     * format for every bookmark. Chapter, volume, type and note fill the extra1, extra2, extra3
     * and pageRef slots of formatResumePosition. The page number becomes the label text and the
     * millisecond timestamp becomes the date.
     */
    private List<ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo.BookmarkInfo> createBookmarkInfoList(final String contentId, final
        ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo.FormatType formatType) {
        final List<ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo.BookmarkInfo> list = new
            ArrayList<ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo.BookmarkInfo>();
        final List<BookMarkListItem> bookmarks = new ArrayList<BookMarkListItem>();
        this.databaseManager.loadBookmarks(bookmarks, contentId);
        for (final BookMarkListItem bookMarkListItem : bookmarks) {
            final String position = this.formatResumePosition(formatType, bookMarkListItem.chapter, bookMarkListItem.volume, bookMarkListItem.type, bookMarkListItem.note);
            // Bookmarks whose position comes out null or empty are dropped; for XMDF and EPUB
            // content this happens when the note is null or empty.
            if (position != null) {
                if (position.length() == 0) {
                    continue;
                }
                final ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo.BookmarkInfo bookmarkInfo = new
                    ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo.BookmarkInfo(position, Integer.toString(bookMarkListItem.pageNumber),
                                                                                         new Date(bookMarkListItem.timestamp.longValue()), bookMarkListItem.title);
                list.add(bookmarkInfo);
            }
        }
        return list;
    }

    /**
     * Encodes a location for the given format: the raw pageRef for XMDF and EPUB, extra1, extra2
     * and extra3 joined by commas for NOVEL, extra1 alone for PDF and MAGAZINE, and an empty
     * string for UNKOWN.
     */
    private static String formatResumePosition(final ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo.FormatType formatType, final int extra1, final int extra2, final int extra3, final String pageRef) {
        switch (formatType) {
            case XMDF:
            case EPUB: {
                return pageRef;
            }
            case NOVEL: {
                try {
                    return new StringBuilder(Integer.toString(extra1)).append(',').append(extra2).append(',').append(extra3).toString();
                }
                catch (NumberFormatException ex) {
                    ex.printStackTrace();
                    return "";
                }
            }
            case PDF:
            case MAGAZINE: {
                try {
                    return Integer.toString(extra1);
                }
                catch (NumberFormatException ex) {
                    ex.printStackTrace();
                    return "";
                }
            }
            default: {
                return "";
            }
        }
    }
}
