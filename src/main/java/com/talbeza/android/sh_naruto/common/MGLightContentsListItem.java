/*
 * Represents a content list entry that keeps its own sort key and title key on top of the base
 * online list item, plus an optional list of image URLs and free-form extra info. An item is built
 * by copying another list item, from explicit field values, or from a V2StyleSubContents record.
 * writeTo and readFrom are a matching pair: writeTo stores a fixed sequence of fields behind the
 * version number 8, and readFrom reads that sequence back. readFrom rebuilds the item through the
 * full constructor, so image URLs and extraInfo do not survive a write and read.
 */
package com.talbeza.android.sh_naruto.common;

import android.util.Log;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MGLightContentsListItem extends MGOnlineContentsListItem {

    public int sortOrder;
    public boolean isSelected;
    public boolean isChecked;
    /**
     * May be an empty list (copy constructor), null (the constructor taking CustomImageInfo, which
     * readFrom uses) or the caller's own list, so isProgressiveDownloadingStatus checks for both
     * null and empty.
     */
    private ArrayList<String> imageUrls = new ArrayList<String>();
    /**
     * Returned by getCver instead of the superclass value.
     */
    private final String sortKey;
    /**
     * Returned by getCoverUrl, and also handed to the superclass constructors in the slot after
     * subtitle.
     */
    public final String titleKey;
    public String extraInfo;

    /**
     * sortKey and titleKey come from src's getCver and getCoverUrl, so copying a light item keeps
     * its own keys. imageUrls keeps the empty list from its initializer, and extraInfo stays null.
     */
    public MGLightContentsListItem(MGOnlineContentsListItem src) {
        super(src);
        sortKey = src.getCver();
        titleKey = src.getCoverUrl();
    }

    /** 先頭の画像 URL を返す. 無い場合は null. */
    public final String isProgressiveDownloadingStatus() {
        // Example: ["a", "b"] gives "a"; an empty list or null gives null.
        return (imageUrls != null && imageUrls.size() > 0) ? imageUrls.get(0) : null;
    }

    /**
     * Full constructor used by readFrom and the V2StyleSubContents constructor. Superclass values
     * that have no parameter here are passed as null or 0, and imageUrls is set to null.
     */
    public MGLightContentsListItem(String contentId, String name, String subtitle, String genre, String author, int order, Date date, String billingType, String titleKey, long fileSize, CustomImageInfo customImageInfo, String code, int kind, String price, String extraText, String freeFlagText, boolean trialAvailable, boolean ready, int volumeNumber, ArrayList<TagGroup> tagGroups, ArrayList<String> tagNames, String thumbnailText, String bannerText, String iconText, int rating, boolean bundled, CoverBitmapRendere render, MGDatabaseManager dbMgr, ReentrantReadWriteLock.ReadLock readLock, ReentrantReadWriteLock.WriteLock writeLock, String sortKey, String detailText, boolean locked) {
        super(contentId, name, subtitle, titleKey, fileSize, customImageInfo, null, null, code, kind, price, extraText, freeFlagText, null, genre, author, null, null, order, date, null, billingType, null, tagGroups, trialAvailable, ready, volumeNumber, 0, render, dbMgr, tagNames, null, null, null, thumbnailText, bannerText, iconText, rating, bundled, detailText, locked, readLock, writeLock);

        this.sortKey = sortKey;
        this.titleKey = titleKey;
        imageUrls = null;
    }

    /**
     * Variant with no CustomImageInfo or detailText, both passed to the superclass as null, that
     * also takes image URLs and extraInfo and stores the given list reference as it is.
     */
    public MGLightContentsListItem(String contentId, String name, String subtitle, String genre, String author, int order, Date date, String billingType, String titleKey, long fileSize, String code, int kind, String price, String extraText, String freeFlagText, boolean trialAvailable, boolean ready, int volumeNumber, ArrayList<TagGroup> tagGroups, ArrayList<String> tagNames, String thumbnailText, String bannerText, String iconText, int rating, boolean bundled, CoverBitmapRendere render, MGDatabaseManager dbMgr, ReentrantReadWriteLock.ReadLock readLock, ReentrantReadWriteLock.WriteLock writeLock, String sortKey, boolean locked, ArrayList<String> imageUrls, String extraInfo) {
        super(contentId, name, subtitle, titleKey, fileSize, null, null, null, code, kind, price, extraText, freeFlagText, null, genre, author, null, null, order, date, null, billingType, null, tagGroups, trialAvailable, ready, volumeNumber, 0, render, dbMgr, tagNames, null, null, null, thumbnailText, bannerText, iconText, rating, bundled, null, locked, readLock, writeLock);

        this.sortKey = sortKey;
        this.titleKey = titleKey;
        this.imageUrls = imageUrls;
        this.extraInfo = extraInfo;
    }

    public MGLightContentsListItem(V2StyleSubContents contents, CoverBitmapRendere render, MGDatabaseManager dbMgr) {
        // Fills the full constructor with blanks: empty strings for text, 0 for order, kind and
        // volume, and null date and locks. It also passes an empty tag group list,
        // contents.imageUrl as titleKey and "" as sortKey.
        this(contents.contentId, contents.name, contents.subtitle, "", "", 0, null, null, contents.imageUrl, contents.fileSize, null, "", 0, "", "", "", false, false, 0, new ArrayList<TagGroup>(), null, null, null, null, contents.rating, false, render, dbMgr, null, null, "", "", false);
    }

    @Override
    public final String getCver() {
        return sortKey;
    }

    @Override
    public final String getCoverUrl() {
        return titleKey;
    }

    @Override
    public final String getItemTypeName() {
        return "LightContentsListItem";
    }

    /**
     * Writes the version number first, then each field in a fixed order that readFrom reads back
     * one for one. Adding, removing or reordering a field needs the same change in readFrom and a
     * new version number, or stored data will not match. imageUrls and extraInfo are not written.
     */
    public static void writeTo(ObjectOutputStream out, MGLightContentsListItem info) throws IOException {
        out.writeLong(8); // Serial version UID
        out.writeObject(info.contentId);
        out.writeObject(info.getName());
        out.writeObject(info.getSubtitle());
        out.writeObject(info.getGenre());
        out.writeObject(info.getAuthor());
        out.writeInt(info.order);
        // A null date is stored as 0, so it reads back as new Date(0) rather than null.
        out.writeLong(info.date == null ? 0 : info.date.getTime());
        out.writeObject(info.billingType);
        out.writeObject(info.titleKey);
        out.writeLong(info.fileSize);
        out.writeObject(info.getCode());
        out.writeInt(info.getKind());
        out.writeObject(info.getPrice());
        out.writeObject(info.getExtraText());
        out.writeObject(info.getFreeFlagText());
        out.writeBoolean(info.trialAvailable);
        out.writeBoolean(info.isReady());
        out.writeInt(info.volumeNumber);
        // readFrom casts these two objects to TagGroup[] and String[], so they have to be written
        // as arrays.
        out.writeObject(info.tagGroups);
        out.writeObject(info.getTagNames());
        out.writeObject(info.getThumbnailText());
        out.writeObject(info.getBannerText());
        out.writeObject(info.getIconText());
        // This is the value that readFrom reads as rating and passes to the constructor's rating
        // parameter.
        out.writeInt(info.serialVolume);
        out.writeBoolean(info.bundled);
        out.writeObject(info.sortKey);
        out.writeObject(info.getDetailText());
        out.writeBoolean(info.locked);
    }

    /**
     * Reads the version and then every field in writeTo's order. Any version other than 8 throws
     * InvalidClassException before a field is read. The item is built with customImageInfo null,
     * which leaves imageUrls and extraInfo null.
     */
    public static MGLightContentsListItem readFrom(ObjectInputStream in, CoverBitmapRendere render, MGDatabaseManager dbMgr, ReentrantReadWriteLock.ReadLock readLock, ReentrantReadWriteLock.WriteLock writeLock) throws IOException, ClassNotFoundException, InvalidClassException {
        try {
            long serialVersionUID = in.readLong();
            if (serialVersionUID != 8)
                throw new InvalidClassException("Bad MGLightContentsListItem serialVersionUID=" + String.valueOf(serialVersionUID));
            String contentId = (String) in.readObject();
            String name = (String) in.readObject();
            String subtitle = (String) in.readObject();
            String genre = (String) in.readObject();
            String author = (String) in.readObject();
            int order = in.readInt();
            Date date = new Date(in.readLong());
            String billingType = (String) in.readObject();
            String titleKey = (String) in.readObject();
            long fileSize = in.readLong();
            CustomImageInfo customImageInfo = null;
            String code = (String) in.readObject();
            int kind = in.readInt();
            String price = (String) in.readObject();
            String extraText = (String) in.readObject();
            String freeFlagText = (String) in.readObject();
            boolean trialAvailable = in.readBoolean();
            boolean ready = in.readBoolean();
            int volumeNumber = in.readInt();
            // A null array gives a null list; otherwise the elements are copied, in order, into a
            // new ArrayList.
            ArrayList<TagGroup> tagGroups = toTagGroupList((TagGroup[]) in.readObject());
            ArrayList<String> tagNames = toStringList((String[]) in.readObject());
            String thumbnailText = (String) in.readObject();
            String bannerText = (String) in.readObject();
            String iconText = (String) in.readObject();
            int rating = in.readInt();
            boolean bundled = in.readBoolean();
            String sortKey =  (String) in.readObject();
            String detailText =  (String) in.readObject();
            boolean locked =  in.readBoolean();
            return new MGLightContentsListItem(
                    contentId, name, subtitle, genre, author,
                    order, date, billingType, titleKey,
                    fileSize, customImageInfo, code, kind, price,
                    extraText, freeFlagText, trialAvailable, ready, volumeNumber,
                    tagGroups, tagNames, thumbnailText, bannerText, iconText, rating, bundled,
                    render, dbMgr, readLock, writeLock, sortKey, detailText, locked);
        } catch (IndexOutOfBoundsException e) {
            // An IndexOutOfBoundsException while reading is logged and rethrown as a plain
            // IOException without the original as its cause.
            Log.w("PUBLIS", "MGLightContentsListItem::Screen cache is corrupted, it has been deleted.");
            throw new IOException();
        }
    }

    /**
     * Returns null for a null array and an empty list for an empty array; otherwise it returns a
     * new list with the same elements in order.
     */
    private static ArrayList<TagGroup> toTagGroupList(TagGroup[] tagGroupArray) {
        if (tagGroupArray == null) return null;
        ArrayList<TagGroup> list = new ArrayList<TagGroup>();
        for (TagGroup t : tagGroupArray) list.add(t);
        return list;
    }

    /**
     * Same conversion as toTagGroupList, for String arrays.
     */
    private static ArrayList<String> toStringList(String[] strArray) {
        if (strArray == null) return null;
        ArrayList<String> list = new ArrayList<String>();
        for (String s : strArray) list.add(s);
        return list;
    }
}
