/*
 * Holds one title's metadata as plain public fields that callers read and change directly. The
 * constructor fills the fields parsed from the title's info. The remaining fields start at fixed
 * defaults, so code can tell values computed later from ones not yet set.
 */
package com.talbeza.android.sh_naruto.common;

import java.util.ArrayList;
import java.util.Date;

/**
 * The metadata of one downloaded title, as parsed from its info_1_0_0.json and kept in the
 * DOWNLOAD_LIST table.
 */
public class ContentsInfo {
    public String version;
    public String contentId;
    public String contentName;
    public String licenseVersion;
    public int contentFormat;
    public boolean isMultiLanguage;
    public ArrayList<String> multiLanguageList;
    public boolean isIndex;
    public ArrayList<Integer> indexList;
    public boolean isDailyPage;
    public ArrayList<Integer> dailyPageList;
    public ArrayList<Integer> indexDailyList;
    public int screenOrientation;
    public int pageCount;
    /** 0: bound on the left hand side, 1: bound on the right. */
    public int bindingType;
    public String imagePrefix;
    public String imageSuffix;
    public String textSuffix;
    public String jsonSuffix;
    public int coverType;
    public int mediumImageWidth;
    public int mediumImageHeight;
    public int largeImageWidth;
    public int largeImageHeight;
    public Date createdDate;

    /**
     * isLookInside and the four page numbers below are not set by the constructor; they start as
     * false and -1 and are filled in afterwards.
     */
    public boolean isLookInside;
    /** -1 until computed; -2 when the title has no look-inside range. */
    public int lookInsideFirstPage = -1;
    public int lookInsideLastPage = -1;
    /**
     * permissionHead and permissionTail start at -1, like the look-inside pages.
     */
    public int permissionHead = -1;
    public int permissionTail = -1;

    /**
     * Neither flag is set by the constructor, so both start false.
     */
    public boolean isObsolete;
    public boolean isDifferentialUpdate;
    public String fileNamePrefix;
    /**
     * Both lists start empty rather than null, so entries can be added without a null check.
     */
    public ArrayList<Integer> updatedVolumes = new ArrayList<Integer>();
    public ArrayList<String> entries = new ArrayList<String>();

    public ContentsInfo(String version, String contentId, String contentName, String licenseVersion, int contentFormat,
                        boolean isMultiLanguage, ArrayList<String> multiLanguageList, boolean isIndex,
                        ArrayList<Integer> indexList, boolean isDailyPage, ArrayList<Integer> dailyPageList,
                        ArrayList<Integer> indexDailyList, int screenOrientation, int pageCount, int bindingType,
                        String imagePrefix, String imageSuffix, String textSuffix, String jsonSuffix, int coverType,
                        int mediumImageWidth, int mediumImageHeight, int largeImageWidth, int largeImageHeight,
                        Date createdDate) {
        this.version = version;
        this.contentId = contentId;
        this.contentName = contentName;
        this.licenseVersion = licenseVersion;
        this.contentFormat = contentFormat;
        this.isMultiLanguage = isMultiLanguage;
        // The lists are kept by reference, not copied, so later changes made through the caller's
        // list show here too.
        this.multiLanguageList = multiLanguageList;
        this.isIndex = isIndex;
        this.indexList = indexList;
        this.isDailyPage = isDailyPage;
        this.dailyPageList = dailyPageList;
        this.indexDailyList = indexDailyList;
        this.screenOrientation = screenOrientation;
        this.pageCount = pageCount;
        this.bindingType = bindingType;
        this.imagePrefix = imagePrefix;
        this.imageSuffix = imageSuffix;
        this.textSuffix = textSuffix;
        this.jsonSuffix = jsonSuffix;
        this.coverType = coverType;
        this.mediumImageWidth = mediumImageWidth;
        this.mediumImageHeight = mediumImageHeight;
        this.largeImageWidth = largeImageWidth;
        this.largeImageHeight = largeImageHeight;
        this.createdDate = createdDate;
        // fileNamePrefix begins equal to imagePrefix. Because it is a separate field, it can be
        // changed later without touching imagePrefix.
        this.fileNamePrefix = imagePrefix;
    }
}
