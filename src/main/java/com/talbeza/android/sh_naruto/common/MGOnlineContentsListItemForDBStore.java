/*
 * Flat record of public fields that holds a list item's values for storage in the database.
 * copyFrom overwrites every field from an MGOnlineContentsListItem. Field names do not match what
 * the fields receive: each takes the source value assigned on its line. For example, timestamp
 * gets fileSize, fileSize gets getKind(), and pageCount gets order, so anyone reading a field must
 * go by the copyFrom assignments, not the names.
 */
package com.talbeza.android.sh_naruto.common;

import java.util.Date;

public class MGOnlineContentsListItemForDBStore {
    public String contentsId;
    public String title;
    public String path;
    public String subTitle;
    public String thumbnailPath;
    public String thumbnailUrl;
    public String key;
    public long timestamp;
    public MGOnlineContentsListItem.CustomImageInfo customImage;
    public String coverUrl;
    public String coverText;
    public String sourceUrl;
    public int fileSize;
    public String language;
    public String category;
    public String status;
    public boolean isRead;
    public String sortKey;
    public String seriesName;
    public String publisherName;
    public String imprint;
    public String summary;
    public Date publishDate;
    public boolean isEncrypted;
    public boolean isFavorite;
    public boolean isNew;
    public int volume;
    public int chapter;
    public String series;
    public String[] categories;
    public boolean isCompleted;
    public boolean isPreview;
    public String[] authors;
    public String[] artists;
    public int pageCount;
    public Date lastOpenedDate;
    public MGOnlineContentsListItem.TagGroup[] tagGroups;
    public String thumbnailText;

    public String edition;
    public int rating;
    public boolean isDownloaded;
    public String copyright;
    public String repurchaseInfo;
    public boolean isPriorityDownload;
    public boolean isIndividualDownload;

    /**
     * A null other throws NullPointerException on the first assignment. Fields read straight from
     * the source (tagGroups, imageInfo, lastUpdated, date) are assigned by reference, so the
     * record shares those objects with the item rather than holding copies.
     */
    public final MGOnlineContentsListItemForDBStore copyFrom(final MGOnlineContentsListItem other) {
        contentsId = other.contentId;
        title = other.getShortId();
        path = other.billingType;
        subTitle = other.getParentId();
        thumbnailPath = other.getName();
        thumbnailUrl = other.getSubtitle();
        key = other.getCoverUrl();
        // Receives the item's long fileSize.
        timestamp = other.fileSize;
        customImage = other.imageInfo;
        coverUrl = other.getPackedTitle();
        coverText = other.getTitleSuffix();
        sourceUrl = other.getCode();
        // Receives getKind(), so this int holds the kind value rather than a size.
        fileSize = other.getKind();
        language = other.getPrice();
        category = other.getExtraText();
        status = other.getFreeFlagText();
        isRead = other.isPurchased();
        sortKey = other.getCver();
        seriesName = other.getGenre();
        publisherName = other.getAuthor();
        imprint = other.getPublisher();
        summary = other.getPreviewUrl();
        publishDate = other.lastUpdated;
        isEncrypted = other.isReady();
        pageCount = other.order;
        lastOpenedDate = other.date;
        tagGroups = other.tagGroups;
        isFavorite = other.trialAvailable;
        volume = other.volumeNumber;
        chapter = other.count;
        categories = other.getTagNames();
        isCompleted = other.isAggregated();
        isPreview = other.isMultiPart();
        authors = other.getAuthorNames();
        artists = other.getKeywords();
        thumbnailText = other.getThumbnailText();
        series = other.getBannerText();
        edition = other.getIconText();
        rating = other.serialVolume;
        isDownloaded = other.bundled;
        copyright = other.getDetailText();
        isNew = other.locked;
        repurchaseInfo = other.repurchaseInfo;
        isPriorityDownload = other.isPriorityDownload;
        isIndividualDownload = other.isIndividualDownload;

        // Returning this lets new MGOnlineContentsListItemForDBStore().copyFrom(item) create and
        // fill a record in one expression.
        return this;
    }
}
