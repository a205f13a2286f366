/*
 * Holds one entry of an online contents list: fixed catalog data such as ids, title, names,
 * prices, tags and sub contents, mostly kept as char arrays or a compressed byte array, plus
 * changing download and purchase state held in a ContentsListStatus. Most state reads and writes
 * go through a read/write lock pair handed in by the constructor and shared with any copy, while
 * the cover and preview bitmap fields use the bitmapLock and previewLock monitors. Status queries
 * turn the status's ContentsStatus into booleans, and matchesStatusMask combines them by bit. Tag
 * groups drive the content type, the hidden flag, the auto-renew periods and tag-count sorting,
 * and static comparators order item lists by tag count, date, name, author and genre. Cover URL,
 * preview URL, cver and short id fall back to the database manager when the item has no value of
 * its own.
 */
package com.talbeza.android.sh_naruto.common;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.talbeza.android.sh_naruto.coin.CoinConfig;
import com.talbeza.android.sh_naruto.util.CoverUtils;
import com.talbeza.android.sh_naruto.util.StringUtils;
import com.talbeza.android.util.CompressUtils;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * オンラインコンテンツ一覧を構成する個々のアイテムのクラス。
 */
public class MGOnlineContentsListItem implements ContentsListStatus.ContentsListStatusInterface {
	/**
	 * When true and the caller of getBitmap does not allow an uncached load, the shared
	 * placeholder bitmap is returned instead of asking the renderer; guarded by bitmapLock.
	 */
	private boolean placeholderShown;
	/**
	 * Compressed concatenation of the strings last given to setParts, or null when there are none;
	 * read and written only in the synchronized setParts and getParts.
	 */
	private byte[] packedParts;
	/**
	 * Start offset in the concatenation of every part after the first, so its length is one less
	 * than the number of parts.
	 */
	private int[] partOffsets;
	/**
	 * Created on demand by getExtras or getExtrasInternal and dropped by clearExtras; the copy
	 * constructor hands the same Bundle to the copy.
	 */
	volatile Bundle extras;
	volatile boolean cached;
	volatile boolean pending;
	volatile int retryCount;
	volatile boolean hidden;

	/**
	 * Ordering key for sortByRecentDate, newest first; null dates sort last.
	 */
	volatile Date lastUpdated = null;
	/**
	 * Only ever set to true, by markReady, which also passes it to the status; the copy
	 * constructor seeds the copy's new status with it.
	 */
	private volatile boolean ready = false;
	/**
	 * Reset to 0 together with progress by onDownloadError.
	 */
	volatile int downloadCount = 0;
	/**
	 * Download and purchase state machine; copyStatusFrom can replace it with another item's
	 * status object, after which both items share it.
	 */
	volatile ContentsListStatus status;
	volatile boolean selected = false;
	volatile boolean visible = true;
	/**
	 * Loads cover and preview bitmaps and is the Observable that observers register on; read and
	 * written under bitmapLock by its accessors.
	 */
	CoverBitmapRendere coverRenderer = null;
	/**
	 * Weak, so the bitmap can be collected; getBitmap discards the reference once it is cleared
	 * and loads again.
	 */
	WeakReference<Bitmap> cachedBitmap = null;
	volatile int sortCode = 0;
	/**
	 * Returned by registerObserver but changed only through setRegistered.
	 */
	private boolean registered = false;
	private boolean previewNeeded = false;
	private PreviewLoadingListener previewListener = null;
	CoverLoadingListener coverListener = null;
	/**
	 * Guards the renderer, placeholder and registered flags, the cached bitmap reference and the
	 * transient fields of imageInfo; getBitmap and the cover getters call getCoverRenderer while
	 * holding it, which works because Java monitors are reentrant.
	 */
	final Object bitmapLock = new Object();
	/**
	 * Guards previewNeeded and previewListener.
	 */
	final Object previewLock = new Object();
	/**
	 * Comes from the constructor; the copy constructor reuses the source's pair, so a copy and its
	 * source block each other.
	 */
	private final ReentrantReadWriteLock.ReadLock readLock;
	public final ReentrantReadWriteLock.WriteLock writeLock;
	/**
	 * Cleared by updateStatus and by applyEvent for every event except a download error.
	 */
	volatile boolean queued = false;
	volatile boolean needsRefresh = false;
	private MGDatabaseManager databaseManager;

	/**
	 * Array copy of the constructor's list, or null; lookups take the first group of a given type.
	 */
	public final TagGroup[] tagGroups;

	/** コンテンツID */
	public final String contentId;

	/** ショートID */
	public final String shortId;

	/**
	 * Title prefix and suffix joined and compressed; titlePrefixLength marks the split, e.g.
	 * prefix "Vol" and suffix "ume 2" pack "Volume 2" with length 3, so getPackedTitle gives "Vol"
	 * and getTitleSuffix "ume 2".
	 */
	private final byte[] packedTitle;
	private final int titlePrefixLength;

	/**
	 * Tie-breaker in sortByDateDescThenSortOrder, where the larger order comes first.
	 */
	public final int order;

	public final long fileSize;

	/** カスタム画像 */
	public final CustomImageInfo imageInfo;

	/** 購読フラグ */
	volatile boolean subscribed;

	public final Date date;

	public final boolean trialAvailable;

	public volatile int count;

	public final int volumeNumber;

	/**
	 * Text values are kept as char arrays; each getter builds a new String on every call, and a
	 * null array means the value is absent.
	 */
	private volatile char[] codeChars;
	/**
	 * Compared with 2 by isCoinPurchase for purchased items.
	 */
	volatile int kind;
	private volatile char[] priceChars;
	private volatile char[] extraChars;
	private volatile char[] freeFlagChars;

	/** 課金方式 */
	public String billingType;

	/**
	 * Null stands for the "PARENT_ID_NONE" marker, which getParentIdText hands back in its place.
	 */
	private volatile char[] parentIdChars;

	private final char[] nameChars;
	private final char[] subtitleChars;
	private final byte[] packedName;
	private final int pageOffset;
	private final char[] genreChars;
	private final char[] authorChars;
	private final char[] publisherChars;
	/**
	 * Computed once at construction from the HIDDEN_CONTENT tag group.
	 */
	public final boolean hiddenContent;
	private final String[] tagNames;
	/**
	 * Null means the sub contents are not loaded; isBulkBuyingAvailable depends on that.
	 */
	private V2StyleSubContents[] subContents;
	volatile boolean multiPart;
	volatile boolean aggregated;
	/**
	 * Returned by getAuthorNames.
	 */
	private final String[] categories;
	private final String[] keywords;
	private final String defaultCoverUrl;
	private final String previewUrl;
	private final String cver;
	private final char[] thumbnailChars;
	private final char[] bannerChars;
	private final char[] iconChars;
	public final int serialVolume;

	public final boolean bundled;

	private final char[] detailChars;

	public final boolean locked;
	/**
	 * First non-null tag name in the CONTENT_ATTRIBUTE group, computed once at construction.
	 */
	private final String contentAttribute;

	volatile int progress = 0;

	/** The store's note on buying the item again; null when there is none. */
	public volatile String repurchaseInfo = null;
	/** The item's download goes before the others. */
	public volatile boolean isPriorityDownload = false;
	/** The item was downloaded by itself, not with its bundle. */
	public volatile boolean isIndividualDownload = false;

	/** The item may be paid partly with the extra (limited) coins. */
	public volatile boolean extraCoinUsable = false;

	// コピーコンストラクタ。状態オブジェクトは新たに生成する
	protected MGOnlineContentsListItem(MGOnlineContentsListItem other) {
		// The copy takes the source's lock pair, catalog values and most state, but starts with no
		// parts and its own new status; fields not assigned here, such as selected, sortCode,
		// hidden, placeholderShown, registered, previewNeeded, the listeners and extraCoinUsable,
		// start at their defaults.
		readLock = other.readLock;
		writeLock = other.writeLock;

		contentId = other.contentId;
		shortId = other.shortId;
		billingType = other.billingType;
		parentIdChars = other.parentIdChars;
		nameChars = other.nameChars;
		subtitleChars = other.subtitleChars;
		packedTitle = other.packedTitle;
		titlePrefixLength = other.titlePrefixLength;
		codeChars = other.codeChars;
		kind = other.kind;
		priceChars = other.priceChars;
		extraChars = other.extraChars;
		freeFlagChars = other.freeFlagChars;
		subscribed = other.subscribed;
		genreChars = other.genreChars;
		authorChars = other.authorChars;
		publisherChars = other.publisherChars;
		volumeNumber = other.volumeNumber;
		count = other.count;
		packedName = other.packedName;
		fileSize = other.fileSize;
		pageOffset = other.pageOffset;
		// Parts are not carried over, so getParts on a fresh copy returns null until setParts is
		// called.
		packedParts = null;
		partOffsets = null;
		progress = other.progress;
		coverRenderer = other.coverRenderer;
		lastUpdated = other.lastUpdated;
		ready = other.ready;
		order = other.order;
		date = other.date;
		cachedBitmap = other.cachedBitmap;
		downloadCount = other.downloadCount;
		// A new status seeded with the source's ready flag, not the source's status object;
		// copyStatusFrom can share that object later.
		status = new ContentsListStatus(ready);
		status.setStatusSource(this);
		visible = other.visible;
		queued = other.queued;
		needsRefresh = other.needsRefresh;
		tagGroups = other.tagGroups;
		databaseManager = other.databaseManager;
		extras = other.extras;
		trialAvailable = other.trialAvailable;
		cached = other.cached;
		pending = other.pending;
		retryCount = other.retryCount;
		// Reads this.tagGroups, so it must stay after tagGroups is assigned; earlier it would see
		// null and give false.
		hiddenContent = computeHiddenContent();
		tagNames = other.tagNames;
		subContents = other.subContents;
		multiPart = other.multiPart;
		aggregated = other.aggregated;
		categories = other.categories;
		keywords = other.keywords;
		imageInfo = other.imageInfo;
		defaultCoverUrl = other.defaultCoverUrl;
		previewUrl = other.previewUrl;
		cver = other.cver;
		thumbnailChars = other.thumbnailChars;
		bannerChars = other.bannerChars;
		iconChars = other.iconChars;
		serialVolume = other.serialVolume;
		detailChars = other.detailChars;
		bundled = other.bundled;
		locked = other.locked;
		// Like hiddenContent, this depends on tagGroups being assigned first.
		contentAttribute = getTagValue(SLIM_CONFIG.TagGroupType.CONTENT_ATTRIBUTE);
		repurchaseInfo = other.repurchaseInfo;
		isPriorityDownload = other.isPriorityDownload;
		isIndividualDownload = other.isIndividualDownload;
	}

	/**
	 * Returns null for null or empty text; otherwise compresses the bytes of the text in the
	 * platform default charset, which decodeString also uses to turn them back into text.
	 */
	private static byte[] encodeString(String text) {
		if ((text == null) || (text == "")) {
			return null;
		}
		byte[] src = text.getBytes();
		return CompressUtils.compress(src);
	}

	/**
	 * Inverse of encodeString; null in gives null out.
	 */
	private static String decodeString(byte[] src) {
		if (src == null) {
			return null;
		}
		byte[] decoded = CompressUtils.decompress(src);
		return new String(decoded);
	}

	/**
	 * Length of the text, with null counted as 0.
	 */
	private static int textLength(String text) {
		return ((text == null) || (text.length() == 0)) ? 0 : text.length();
	}

	/**
	 * Main constructor: copies the catalog values into char arrays, arrays and compressed bytes,
	 * creates a status from isReady, and derives hiddenContent and contentAttribute from the tag
	 * groups once every field they read is set.
	 */
	MGOnlineContentsListItem(String contentId, String itemName, String subTitle, String coverUrlDefault, long fileSize,
			CustomImageInfo imageInfo, String titlePrefix, String titleSuffix, String code, int kind, String price,
			String extra, String freeFlag, String cver, String genre, String author, String publisher,
			String previewUrl, int order, Date date, String shortId, String billingType, String parentId,
			ArrayList<TagGroup> tagGroups, boolean trialAvailable, boolean isSubscribed, Date lastUpdated,
			boolean isReady, int volumeNumber, int count, MGDatabaseManager databaseManager,
			ArrayList<String> tagNames, List<V2StyleSubContents> subContents, boolean multiPart, boolean aggregated,
			ArrayList<String> categories, ArrayList<String> keywords, String thumbnailText, String bannerText,
			String iconText, int serialVolume, boolean isbundled, String detailText, boolean locked,
			ReentrantReadWriteLock.ReadLock parentReadLock, ReentrantReadWriteLock.WriteLock parentWriteLock) {
		// Locks come from the owner of this item so that all items under it share one lock pair.
		readLock = parentReadLock;
		writeLock = parentWriteLock;

		this.contentId = contentId;
		// contentId must be non-null here; a short id equal to the lowercased content id is not
		// stored, e.g. content id "AB12" with short id "ab12" stores null and getShortId rebuilds
		// "ab12".
		if (this.contentId.toLowerCase().equals(shortId)) {
			this.shortId = null;
		} else {
			this.shortId = shortId;
		}
		nameChars = itemName != null ? itemName.toCharArray() : null;
		subtitleChars = subTitle != null ? subTitle.toCharArray() : null;
		// The prefix length is taken before joining so the split between prefix and suffix can be
		// found after decompression.
		titlePrefixLength = textLength(titlePrefix);
		StringBuilder sb = new StringBuilder();
		if (titlePrefix != null && titlePrefix.length() != 0) {
			sb.append(titlePrefix);
		}
		if (titleSuffix != null && titleSuffix.length() != 0) {
			sb.append(titleSuffix);
		}
		packedTitle = encodeString(sb.toString());
		codeChars = code != null ? code.toCharArray() : null;
		this.kind = kind;
		this.priceChars = price != null ? price.toCharArray() : null;
		extraChars = extra != null ? extra.toCharArray() : null;
		freeFlagChars = freeFlag != null ? freeFlag.toCharArray() : null;
		genreChars = genre != null ? genre.toCharArray() : null;
		authorChars = author != null ? author.toCharArray() : null;
		publisherChars = publisher != null ? publisher.toCharArray() : null;

		// These start empty; the parts can be filled later through setParts.
		packedName = null;
		pageOffset = 0;
		packedParts = null;
		partOffsets = null;

		this.fileSize = fileSize;
		this.imageInfo = imageInfo;
		this.order = order;
		this.date = date;
		this.status = new ContentsListStatus(isReady);
		this.status.setStatusSource(this);
		this.billingType = billingType;
		// The "PARENT_ID_NONE" marker is stored as null, the same as a missing parent id.
		this.parentIdChars = (parentId == null || parentId.equals("PARENT_ID_NONE")) ? null : parentId.toCharArray();
		this.tagGroups = (tagGroups != null) ? tagGroups.toArray(new TagGroup[0]) : null;
		this.trialAvailable = trialAvailable;
		this.subscribed = isSubscribed;
		this.lastUpdated = lastUpdated;
		this.ready = isReady;
		this.volumeNumber = volumeNumber;
		this.count = count;
		this.databaseManager = databaseManager;
		// Must run after tagGroups is assigned, since findTagInfo reads it.
		hiddenContent = computeHiddenContent();
		this.tagNames = tagNames != null ? tagNames.toArray(new String[0]) : null;
		this.subContents = subContents != null ? subContents.toArray(new V2StyleSubContents[0]) : null;
		this.multiPart = multiPart;
		this.aggregated = aggregated;
		this.categories = categories != null ? categories.toArray(new String[0]) : null;
		this.keywords = keywords != null ? keywords.toArray(new String[0]) : null;
		defaultCoverUrl = coverUrlDefault;
		this.previewUrl = previewUrl;
		this.cver = cver;
		this.thumbnailChars = thumbnailText == null ? null : thumbnailText.toCharArray();
		this.bannerChars = bannerText == null ? null : bannerText.toCharArray();
		this.iconChars = iconText == null ? null : iconText.toCharArray();
		this.serialVolume = serialVolume;
		this.bundled = isbundled;
		this.detailChars = detailText != null ? detailText.toCharArray() : null;
		this.locked = locked;
		// Also depends on tagGroups being set above.
		this.contentAttribute = getTagValue(SLIM_CONFIG.TagGroupType.CONTENT_ATTRIBUTE);
	}

	MGOnlineContentsListItem(String contentId, String itemName, String subTitle, String coverUrlDefault, long fileSize,
			CustomImageInfo imageInfo, String titlePrefix, String titleSuffix, String code, int kind, String price,
			String extra, String freeFlag, String cver, String genre, String author, String publisher,
			String previewUrl, int order, Date date, String shortId, String billingType, String parentId,
			ArrayList<TagGroup> tagGroups, boolean trialAvailable, boolean isReady, int volumeNumber, int count,
			CoverBitmapRendere coverRenderer, MGDatabaseManager databaseManager, ArrayList<String> tagNames,
			List<V2StyleSubContents> subContents, ArrayList<String> categories, ArrayList<String> keywords,
			String thumbnailText, String bannerText, String iconText, int serialVolume, boolean isbundled,
			String detailText, boolean locked, ReentrantReadWriteLock.ReadLock parentReadLock,
			ReentrantReadWriteLock.WriteLock parentWriteLock) {
		// Delegates with subscribed false, lastUpdated null and multiPart and aggregated false,
		// then sets the cover renderer, which the main constructor leaves null.
		this(contentId, itemName, subTitle, coverUrlDefault, fileSize, imageInfo, titlePrefix, titleSuffix, code, kind,
				price, extra, freeFlag, cver, genre, author, publisher, previewUrl, order, date, shortId, billingType,
				parentId, tagGroups, trialAvailable, false, null, isReady, volumeNumber, count,
				databaseManager, tagNames, subContents, false, false, categories, keywords, thumbnailText, bannerText,
				iconText, serialVolume, isbundled, detailText, locked, parentReadLock, parentWriteLock);
		this.coverRenderer = coverRenderer;
	}

	/**
	 * Searches only the first group of the given type; names match ignoring case, and the name
	 * "TagNameAtFirst" returns the group's first info whatever it is called, e.g. infos "A","B"
	 * with "b" give B, with "TagNameAtFirst" give A.
	 */
	public TagGroupInfo findTagInfo(SLIM_CONFIG.TagGroupType groupType, String tagName) {
		TagGroupInfo[] tagGroupInfo = getTagInfos(groupType);
		if (tagGroupInfo == null) {
			return null;
		}
		for (TagGroupInfo info : tagGroupInfo) {
			if (info.name.equalsIgnoreCase(tagName)) {
				return info;
			} else if (tagName.equals("TagNameAtFirst")) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Returns the weakly cached cover if it is still alive; otherwise the placeholder when one is
	 * shown and uncached loads are not allowed; otherwise asks the renderer to load, caching the
	 * result only when the load succeeds.
	 */
	public Bitmap getBitmap(boolean prefetchNext, boolean allowNoCache) {
		synchronized (bitmapLock) {
			// A reference that is enqueued or whose bitmap has been collected counts as no cache.
			if ((cachedBitmap != null) && !cachedBitmap.isEnqueued()) {
				Bitmap bitmap = cachedBitmap.get();
				if (bitmap != null) {
					return bitmap;
				}
				// Dropping the dead reference makes the renderer path below run.
				cachedBitmap = null;
			}
			if (!allowNoCache && placeholderShown) {
				return CoverUtils.placeholderBitmap;
			}
			BitmapInfo bitmapInfo = new BitmapInfo(this);
			// On failure with allowNoCache false the result is null; with allowNoCache true
			// whatever the renderer left in bitmapInfo is returned uncached, and without a
			// renderer the result is null.
			if (getCoverRenderer() != null) {
				if (getCoverRenderer().loadCoverCached(bitmapInfo, prefetchNext)) {
					cachedBitmap = new WeakReference<Bitmap>(bitmapInfo.bitmap);
				} else if (!allowNoCache) {
					return null;
				}
			}
			return bitmapInfo.bitmap;
		}
	}

	public void setPlaceholderShown(boolean placeholderShown) {
		synchronized (bitmapLock) {
			this.placeholderShown = placeholderShown;
		}
	}

	public void setCoverRenderer(CoverBitmapRendere coverRenderer) {
		synchronized (bitmapLock) {
			this.coverRenderer = coverRenderer;
		}
	}

	public CoverBitmapRendere getCoverRenderer() {
		synchronized (bitmapLock) {
			return coverRenderer;
		}
	}

	public CoverLoadingListener getCoverListener() {
		synchronized (bitmapLock) {
			return coverListener;
		}
	}

	public void setPreviewListener(PreviewLoadingListener previewListener) {
		synchronized (previewLock) {
			this.previewListener = previewListener;
		}
	}

	public PreviewLoadingListener getPreviewListener() {
		synchronized (previewLock) {
			return previewListener;
		}
	}

	/**
	 * Takes no lock of its own; sets ready and tells the current status it is readable.
	 */
	final void markReady() {
		ready = true;
		status.setReadable(true);
	}

	public boolean isReady() {
		readLock.lock();
		try {
			return ready;
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * True for both the contents and the look-inside progressive states.
	 */
	public boolean isProgressiveDownloading() {
		readLock.lock();
		try {
			return isProgressiveDownloadingStatus();
		} finally {
			readLock.unlock();
		}
	}

	private boolean isProgressiveDownloadingStatus() {
		return status.getContentsStatus() == ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING
				|| status.getContentsStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING;
	}

	public boolean isRegistered() {
		synchronized (bitmapLock) {
			return registered;
		}
	}

	/**
	 * カバー描画の監視者を追加し、登録済みフラグを返す。
	 * @param observer
	 * @return 登録済みフラグ
	 */
	public boolean registerObserver(Observer observer) {
		// Adds the observer to the renderer when there is one and returns the registered flag,
		// which this call leaves unchanged; callers set it through setRegistered.
		synchronized (bitmapLock) {
			if (coverRenderer != null) {
				coverRenderer.addObserver(observer);
			}
			return registered;
		}
	}

	public void setRegistered(boolean registered) {
		synchronized (bitmapLock) {
			this.registered = registered;
		}
	}

	/**
	 * ロード監視対象から除外する。
	 * @param observer
	 */
	public void unregisterObserver(Observer observer) {
		// Removes the observer from the current renderer, if any.
		if (coverRenderer != null) {
			coverRenderer.deleteObserver(observer);
		}
	}

	public boolean isPreviewNeeded() {
		synchronized (previewLock) {
			return previewNeeded;
		}
	}
	/**
	 * Clearing the flag while a listener is set calls it right away, still holding previewLock;
	 * setting the flag to true notifies no one.
	 */
	public void setPreviewNeeded(boolean necessary) {
		synchronized (previewLock) {
			previewNeeded = necessary;
			PreviewLoadingListener pl = getPreviewListener();
			if (!necessary && pl != null) {
				pl.onPreviewLoaded(this);
			}
		}
	}

	/** コンテンツIDを返す。ContentsListStatus.ContentsListStatusInterfaceの実装 */
	@Override
	public String getContentsId() {
		// Implements the status interface; the id is final, so the lock only keeps the pattern of
		// the other getters.
		readLock.lock();
		try {
			return contentId;
		} finally {
			readLock.unlock();
		}
	}

	public V2StyleSubContents[] getSubContents() {
		readLock.lock();
		try {
			return subContents;
		} finally {
			readLock.unlock();
		}
	}

	/** Whether the user has read this content to its end (its finished mark in the database). */
	public boolean isCompleted() {
		// False when there is no database manager; otherwise the database's finished mark for this
		// content id decides.
		return databaseManager != null && databaseManager.isFinishedReading(contentId);
	}

	/** The content ids of the sub contents that a bulk-buying item sells together; empty when it has none. */
	public String[] getBulkContentIds() {
		// Returns an empty array when the sub contents are null, so callers can loop over it
		// without a null check.
		V2StyleSubContents[] subs = getSubContents();
		String[] ids = new String[subs == null ? 0 : subs.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = subs[i].contentId;
		}
		return ids;
	}

	public boolean isBulkBuyingAvailable() {
		// True only for a bulk_buying item whose sub contents are not loaded yet; getSubContents
		// takes the read lock again, which ReentrantReadWriteLock allows.
		readLock.lock();
		try {
			final ContentsType contentsType = getContentsType();
			if (contentsType == ContentsType.bulk_buying && getSubContents() == null) {
				return true;
			}
		} finally {
			readLock.unlock();
		}
		return false;
	}

	public boolean isDownloading() {
		readLock.lock();
		try {
			return isDownloadingState();
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Contents queuing, downloading and progressive downloading all count as downloading.
	 */
	private boolean isDownloadingState() {
		return status.getContentsStatus() == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOAD_QUEUING
				|| status.getContentsStatus() == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOADING
				|| status.getContentsStatus() == ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING;
	}

	public boolean isLookinsideDownloading() {
		readLock.lock();
		try {
			return isLookinsideDownloadingState();
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Look-inside queuing, downloading and progressive downloading all count.
	 */
	private boolean isLookinsideDownloadingState() {
		return status.getContentsStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING
				|| status.getContentsStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADING
				|| status.getContentsStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING;
	}

	public boolean isLookinsideDownloaded() {
		readLock.lock();
		try {
			return isLookinsideDownloadedState();
		} finally {
			readLock.unlock();
		}
	}

	private boolean isLookinsideDownloadedState() {
		return status.getContentsStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADED;
	}

	public boolean isPurchasedAndDownloaded() {
		readLock.lock();
		try {
			return isPurchasedAndDownloadedState();
		} finally {
			readLock.unlock();
		}
	}

	private boolean isPurchasedAndDownloadedState() {
		return status.getContentsStatus() == ContentsListStatus.ContentsStatus.PURCHASED_AND_DOWNLOADED;
	}

	public boolean isLookinsideNotifyWaiting() {
		readLock.lock();
		try {
			return isLookinsideNotifyWaitingState();
		} finally {
			readLock.unlock();
		}
	}

	private boolean isLookinsideNotifyWaitingState() {
		return status.getContentsStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING;
	}

	public boolean isDownloadNotifyWaiting() {
		readLock.lock();
		try {
			return isDownloadNotifyWaitingState();
		} finally {
			readLock.unlock();
		}
	}

	private boolean isDownloadNotifyWaitingState() {
		return status.getContentsStatus() == ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING;
	}

	public boolean isDownloadWaiting() {
		readLock.lock();
		try {
			return isDownloadWaitingState();
		} finally {
			readLock.unlock();
		}
	}

	private boolean isDownloadWaitingState() {
		return status.getContentsStatus() == ContentsListStatus.ContentsStatus.DOWNLOAD_WAITING;
	}

	public boolean isLookinsideInProgress() {
		readLock.lock();
		try {
			// Unlike isLookinsideDownloading, the plain LOOKINSIDE_DOWNLOADING state is not
			// counted here, only progressive downloading and queuing.
			if (getStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING) {
				return true;
			} else if (getStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING) {
				return true;
			}
			return false;
		} finally {
			readLock.unlock();
		}
	}

	public boolean isDownloadButton() {
		readLock.lock();
		try {
			return getButtonStatus() == ContentsListStatus.ButtonStatus.DOWNLOAD;
		} finally {
			readLock.unlock();
		}
	}

	public boolean isReadButton() {
		readLock.lock();
		try {
			return getButtonStatus() == ContentsListStatus.ButtonStatus.READ;
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * ダウンロードエラーを状態に反映し、進捗とダウンロード数をリセットする
	 */
	public void onDownloadError() {
		// The error event goes to the status first, then progress and download count go to 0; the
		// setters take the write lock again, which the reentrant lock permits, and the queued flag
		// is left as it is.
		writeLock.lock();
		try {
			status.handleEvent(ContentsListStatus.ActionEventType.RECEIVE_DOWNLOAD_ERROR);
			setProgress(0);
			setDownloadCount(0);
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Decided by the first CONTENT_TYPE tag only.
	 */
	public boolean isComicOrMagazine() {
		readLock.lock();
		try {
			ContentsType type = getContentsType();
			return type == ContentsType.comic || type == ContentsType.magazine;
		} finally {
			readLock.unlock();
		}
	}

	public boolean isNovelOrBunko() {
		readLock.lock();
		try {
			ContentsType type = getContentsType();
			return type == ContentsType.novel || type == ContentsType.bunko;
		} finally {
			readLock.unlock();
		}
	}

	public boolean isSecondaryReadButton() {
		readLock.lock();
		try {
			return getSecondaryButtonStatus() == ContentsListStatus.ButtonStatus.READ;
		} finally {
			readLock.unlock();
		}
	}

	public boolean isNotPurchasedNotDownloaded() {
		readLock.lock();
		try {
			return isNotPurchasedNotDownloadedState();
		} finally {
			readLock.unlock();
		}
	}

	private boolean isNotPurchasedNotDownloadedState() {
		return status.getContentsStatus() == ContentsListStatus.ContentsStatus.NOPURCHASED_NODOWNLOADED;
	}

	public boolean isPurchasedNotDownloaded() {
		readLock.lock();
		try {
			return isPurchasedNotDownloadedState();
		} finally {
			readLock.unlock();
		}
	}

	private boolean isPurchasedNotDownloadedState() {
		return status.getContentsStatus() == ContentsListStatus.ContentsStatus.PURCHASED_AND_NODOWNLOADED;
	}

	@Override
	public Boolean isPurchased() {
		readLock.lock();
		try {
			// Purchase is the subscribed flag, boxed to match the interface.
			return subscribed;
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * コンテンツが無料であるかを調べる。
	 * コイン購入対象の場合は bundled に応じて調べる値を変えている。
	 * @return true : 無料商品
	 * @return false : 無料商品ではない
	 */
	public boolean isFree() {
		// The character checked depends on the purchase route: coin purchases check the free flag
		// when bundled and the price otherwise, and all other items check the code; a first
		// character of '0' means free, e.g. price "0" is free and "300" is not.
		boolean res = false;
		readLock.lock();
		try {
			if (isCoinPurchase()) {
				if (bundled) {
					res = freeFlagChars != null && freeFlagChars[0] == '0';
				} else {
					res = priceChars != null && priceChars[0] == '0';
				}
			} else {
				res = codeChars != null && codeChars[0] == '0';
			}
		} finally {
			readLock.unlock();
		}
		return res;
	}

	public boolean isAutoRenewable() {
		// Only the exact billing type "autorenewable" counts; null does not.
		if (this.billingType == null) {
			return false;
		}
		return this.billingType.equals("autorenewable");
	}

	/** The expiry date saved for this item's purchased subscription, or null when there is none. */
	public Date getExpireDate() {
		// Returns the expiry of the first saved subscription whose content id equals this one, or
		// null when there is no database manager or no match.
		if (databaseManager == null) {
			return null;
		}
		for (PurchasedSubscriptionInfo info : databaseManager.getPurchasedSubscriptions()) {
			if (contentId.equals(info.contentId)) {
				return info.expireDate;
			}
		}
		return null;
	}

	public Boolean isSubscribedAndNotFree() {
		readLock.lock();
		try {
			// Both calls take the read lock again; the Boolean from isPurchased is unboxed.
			return isPurchased() && !isFree();
		} finally {
			readLock.unlock();
		}
	}

	public void applyEvent(ContentsListStatus.ActionEventType type) {
		writeLock.lock();
		try {
			status.handleEvent(type);
			// Any event other than a download error takes the item out of the queue, so an item
			// whose download failed keeps its queued mark.
			if (isQueued() && type != ContentsListStatus.ActionEventType.RECEIVE_DOWNLOAD_ERROR) {
				setQueued(false);
			}
		} finally {
			writeLock.unlock();
		}
	}

	public void resetStatus() {
		writeLock.lock();
		try {
			// Delegates the look-inside reset to the status under the write lock.
			status.resetLookInside();
		} finally {
			writeLock.unlock();
		}
	}

	public ContentsListStatus.DoActionType getDoActionType() {
		readLock.lock();
		try {
			return status.getDoActionType();
		} finally {
			readLock.unlock();
		}
	}

	public void setStatus(ContentsListStatus.ContentsStatus status) {
		writeLock.lock();
		try {
			updateStatus(status);
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Takes no lock itself; setStatus wraps it in the write lock, and package callers must hold
	 * that lock. Every explicit status change also clears the queued mark.
	 */
	final void updateStatus(ContentsListStatus.ContentsStatus status) {
		this.status.changeStatus(status);
		queued = false;
	}

	public ContentsListStatus.ContentsStatus getStatus() {
		readLock.lock();
		try {
			return status.getContentsStatus();
		} finally {
			readLock.unlock();
		}
	}

	final void copyStatusFrom(MGOnlineContentsListItem another) {
		// Both items now share one status object, so events through either change both; readable
		// follows this item's ready flag, and the status keeps the other item as its source.
		status = another.status;
		status.setReadable(ready);
	}

	public ContentsListStatus.ButtonStatus getButtonStatus() {
		readLock.lock();
		try {
			return status.getFirstButtonStatus();
		} finally {
			readLock.unlock();
		}
	}

	public ContentsListStatus.ButtonStatus getSecondaryButtonStatus() {
		readLock.lock();
		try {
			return status.getSecondButtonStatus();
		} finally {
			readLock.unlock();
		}
	}

	public void setButtonStatus(ContentsListStatus.ButtonStatus buttonStatus) {
		writeLock.lock();
		try {
			status.setButtonStatus(buttonStatus);
		} finally {
			writeLock.unlock();
		}
	}

	public void setSelected(boolean selected) {
		writeLock.lock();
		try {
			this.selected = selected;
		} finally {
			writeLock.unlock();
		}
	}

	public boolean isSelected() {
		readLock.lock();
		try {
			return selected;
		} finally {
			readLock.unlock();
		}
	}

	public int getProgress() {
		readLock.lock();
		try {
			return progress;
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Package-private; reentrant, so onDownloadError can call it while already holding the write
	 * lock.
	 */
	final void setProgress(int progress) {
		writeLock.lock();
		try {
			this.progress = progress;
		} finally {
			writeLock.unlock();
		}
	}

	public int getDownloadCount() {
		readLock.lock();
		try {
			return downloadCount;
		} finally {
			readLock.unlock();
		}
	}

	final void setDownloadCount(int value) {
		writeLock.lock();
		try {
			downloadCount = value;
		} finally {
			writeLock.unlock();
		}
	}

	public Date getLastUpdated() {
		readLock.lock();
		try {
			return lastUpdated;
		} finally {
			readLock.unlock();
		}
	}

	public int getSortCode() {
		readLock.lock();
		try {
			return sortCode;
		} finally {
			readLock.unlock();
		}
	}

	final void setSortCode(int value) {
		writeLock.lock();
		try {
			sortCode = value;
		} finally {
			writeLock.unlock();
		}
	}

	public void setVisible(boolean visible) {
		writeLock.lock();
		try {
			this.visible = visible;
		} finally {
			writeLock.unlock();
		}
	}

	public boolean isVisible() {
		readLock.lock();
		try {
			return visible;
		} finally {
			readLock.unlock();
		}
	}

	public void setQueued(boolean queued) {
		writeLock.lock();
		try {
			this.queued = queued;
		} finally {
			writeLock.unlock();
		}
	}

	public boolean isQueued() {
		readLock.lock();
		try {
			return queued;
		} finally {
			readLock.unlock();
		}
	}

	/** The item's volume, its serial volume ("" when the item has none). */
	public String getVolumeLabel() {
		return serialVolume > 0 ? String.valueOf(serialVolume) : "";
	}

	public void setNeedsRefresh(boolean refresh) {
		writeLock.lock();
		try {
			needsRefresh = refresh;
		} finally {
			writeLock.unlock();
		}
	}

	public boolean needsRefreshFlag() {
		readLock.lock();
		try {
			return needsRefresh;
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Asks the status to recompute itself under the write lock.
	 */
	public void flushStatus() {
		writeLock.lock();
		try {
			status.refreshStatus();
		} finally {
			writeLock.unlock();
		}
	}

	public ContentsType getContentsType() {
		// The first CONTENT_TYPE tag decides, lowercased; no group or an empty group gives none,
		// and an unknown name also gives none through parseContentsType, e.g. "Comic" gives comic.
		final ArrayList<ContentsType> types = parseContentsTypes();
		if (types == null || types.isEmpty()) {
			return ContentsType.none;
		} else {
			return types.get(0);
		}
	}

	/**
	 * Null when the item has no CONTENT_TYPE group; an entry for each tag name, in tag order.
	 */
	private ArrayList<ContentsType> parseContentsTypes() {
		final TagGroupInfo[] infos = getTagInfos(SLIM_CONFIG.TagGroupType.CONTENT_TYPE);
		if (infos == null) {
			return null;
		} else {
			final ArrayList<ContentsType> types = new ArrayList<ContentsType>();
			for (final TagGroupInfo info : infos) {
				types.add(parseContentsType(info.name.toLowerCase()));
			}
			return types;
		}
	}

	public ArrayList<AutoRenewable> getAutoRenewables() {
		// Returns a fresh list, empty when there are no tags.
		ArrayList<AutoRenewable> result = new ArrayList<AutoRenewable>();
		if (tagGroups == null || tagGroups.length == 0) {
			return result;
		}
		for (TagGroup group : tagGroups) {
			// Only the first AUTO_RENEWABLE group with at least one tag is used; the method
			// returns after it.
			if (group.type == SLIM_CONFIG.TagGroupType.AUTO_RENEWABLE && group.infos != null
					&& group.infos.length != 0) {
				for (TagGroupInfo info : group.infos) {
					// Names are upper-cased in the English locale, so "1m" also maps to MONTH;
					// names other than 1M, 6M and 1Y are left out of the result.
					String tagText = info.name.toUpperCase(Locale.ENGLISH);
					AutoRenewable tag;
					if (tagText == null) {
						tag = AutoRenewable.NONE;
					} else if (tagText.equals("1M")) {
						tag = AutoRenewable.MONTH;
					} else if (tagText.equals("6M")) {
						tag = AutoRenewable.HALF_YEAR;
					} else if (tagText.equals("1Y")) {
						tag = AutoRenewable.YEAR;
					} else {
						// 不正な入力はNONEとする
						tag = AutoRenewable.NONE;
					}
					if (tag != AutoRenewable.NONE) {
						result.add(tag);
					}
				}
				return result;
			}
		}
		return result;
	}

	public enum AutoRenewable {
		NONE, MONTH, HALF_YEAR, YEAR
	}

	public enum ContentsType {
		none, wallpaper, video, sound, novel, comic, bunko, magazine, bulk_buying, subscription;
		/**
		 * valueOf throws IllegalArgumentException for an unknown name; parseContentsType turns
		 * that into none.
		 */
		public static ContentsType parse(String text) {
			return text != null ? valueOf(text.toLowerCase()) : none;
		}
	}

	/**
	 * タグ値を取得する。タグ種別が nullならnull，見つからなければ nullを返す。
	 * @param type
	 * @return タグ種別が nullならnull，見つからなければ null
	 */
	public String getTagValue(final SLIM_CONFIG.TagGroupType type) {
		// Returns the first non-null tag name from the first group of the type that has tags,
		// skipping groups of that type that have none, unlike getTagInfos.
		if (type == null) {
			return null;
		}
		if (tagGroups == null) {
			return null;
		}
		for (TagGroup g : tagGroups) {
			if (g.type == type && g.infos != null && g.infos.length != 0) {
				for (TagGroupInfo info : g.infos) {
					if (info.name != null) {
						return info.name;
					}
				}
			}
		}
		return null;
	}

	/**
	 * True when the HIDDEN_CONTENT group holds a tag with this fixed name, matched ignoring case.
	 */
	private boolean computeHiddenContent() {
		if (findTagInfo(SLIM_CONFIG.TagGroupType.HIDDEN_CONTENT, "SHXM04A") != null) {
			return true;
		}
		return false;
	}

	/**
	 * Null text or a name that is not a constant gives none; the exception is printed and not
	 * rethrown.
	 */
	public static ContentsType parseContentsType(String contentsTypeText) {
		if (contentsTypeText == null) {
			return ContentsType.none;
		} else {
			try {
				return ContentsType.parse(contentsTypeText);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				return ContentsType.none;
			}
		}
	}

	// 各要素を連結して圧縮し、2番目以降の要素の開始位置を記録する
	public synchronized void setParts(String[] parts) {
		// Null or empty input clears both fields so getParts returns null; otherwise, e.g.
		// "ab","","cde" pack "abcde" with offsets 2 and 2.
		if (parts == null || parts.length == 0) {
			packedParts = null;
			partOffsets = null;
		} else {
			partOffsets = new int[parts.length - 1];
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < parts.length; i++) {
				String part = parts[i];
				if (i > 0) {
					// The offset is the builder's length so far, i.e. where this part starts.
					final int s = textLength(sb.toString());
					partOffsets[i - 1] = s;
				}
				sb.append(part);
			}
			packedParts = encodeString(sb.toString());
		}
	}

	/**
	 * Cuts the decompressed text at the stored offsets; for "abcde" with offsets 2 and 2 this
	 * gives "ab", "" and "cde".
	 */
	public synchronized String[] getParts() {
		if (packedParts == null) {
			return null;
		}
		String[] parts = new String[partOffsets.length + 1];
		String whole = decodeString(packedParts);
		for (int i = 0; i <= partOffsets.length; i++) {
			int startOffset = (i == 0) ? 0 : partOffsets[i - 1];
			int endOffset = (i == partOffsets.length) ? whole.length() : partOffsets[i];
			// A part that ends at offset 0 can only be an empty leading part, so it gets an empty
			// string directly.
			if (endOffset == 0) {
				parts[i] = new String();
			} else {
				parts[i] = whole.substring(startOffset, endOffset);
			}
		}
		return parts;
	}

	public void clearExtras() {
		writeLock.lock();
		try {
			this.extras = null;
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Creates the bundle under the write lock when missing, then returns it under the read lock;
	 * the caller gets the shared Bundle itself, not a copy.
	 */
	public Bundle getExtras() {
		writeLock.lock();
		try {
			if (extras == null) {
				extras = new Bundle();
			}
		} finally {
			writeLock.unlock();
		}
		readLock.lock();
		try {
			return extras;
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * The same lazy creation without any locking.
	 */
	final Bundle getExtrasInternal() {
		if (extras == null) {
			extras = new Bundle();
		}
		return extras;
	}

	/**
	 * One typed group of tags; infos is an array copy of the list, or null.
	 */
	public static class TagGroup implements Serializable {
		private static final long serialVersionUID = 1L;
		public final SLIM_CONFIG.TagGroupType type;
		public final TagGroupInfo[] infos;

		TagGroup(SLIM_CONFIG.TagGroupType type, ArrayList<TagGroupInfo> infos) {
			this.type = type;
			this.infos = (infos != null) ? infos.toArray(new TagGroupInfo[0]) : null;
		}
	}

	/**
	 * A tag name with its count; getTagCount and the sort-code comparators rank items by the
	 * count.
	 */
	public static class TagGroupInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		public final String name;
		public final int count;

		TagGroupInfo(String name, int count) {
			this.name = name;
			this.count = count;
		}
	}

	/**
	 * Only the names and the date are serialized; after deserialization every transient field
	 * holds its default (false or null), including visibleFlag, because field initializers do not
	 * run then.
	 */
	public static class CustomImageInfo implements Serializable {
		private static final long serialVersionUID = 2L;
		public final String coverName;
		public final String previewName;
		public final Date imageDate;

		// 以下、serialize対象外フィールド
		private transient boolean imageFlag = false;
		private transient boolean secondaryImageFlag = false;
		private transient WeakReference<Bitmap> coverBitmapRef = null;

		private transient WeakReference<Bitmap> previewBitmapRef = null;

		private transient boolean coverCached = false;

		private transient boolean previewCached = false;

		public transient boolean visibleFlag = true;

		CustomImageInfo(String coverName, String previewName, Date imageDate) {
			this.coverName = coverName;
			this.previewName = previewName;
			this.imageDate = imageDate;
		}
	}

	public interface ContentsStatusCheckableRetInt {
		int computeInt(MGOnlineContentsListItem item);
	}

	public interface ContentsStatusCheckable {
		boolean check(MGOnlineContentsListItem item);
	}

	public interface PreviewLoadingListener {
		void onPreviewLoaded(MGOnlineContentsListItem item);
	}

	public interface CoverLoadingListener {
	}

	/**
	 * Loaders fill BitmapInfo.bitmap and return true on success; getBitmap passes its prefetchNext
	 * argument as the second parameter of loadCoverCached.
	 */
	public static abstract class CoverBitmapRendere extends Observable {
		public abstract boolean loadCoverCached(BitmapInfo bitmapInfo, boolean allowIncache);
		public abstract boolean loadCover(BitmapInfo bitmapInfo);
		public abstract boolean loadPreview(BitmapInfo bitmapInfo);
		public abstract void setCoverUrl(String url);
	}

	/**
	 * Carries the item to a loader and the loaded bitmap back to the caller.
	 */
	public static class BitmapInfo {
		public MGOnlineContentsListItem item = null;
		public Bitmap bitmap = null;

		BitmapInfo(MGOnlineContentsListItem item) {
			this.item = item;
		}
	}

	public String getThumbnailText() {
		return thumbnailChars == null ? null : String.valueOf(thumbnailChars);
	}

	public String getBannerText() {
		return bannerChars == null ? null : String.valueOf(bannerChars);
	}

	public String getIconText() {
		return iconChars == null ? null : String.valueOf(iconChars);
	}

	/**
	 * Null when there is no prefix or nothing packed; otherwise the first prefixLength characters
	 * of the decompressed text.
	 */
	private static String decodePrefix(byte[] packedText, int prefixLength) {
		if (prefixLength == 0) {
			return null;
		}
		String text = decodeString(packedText);
		if (text == null) {
			return null;
		}
		return text.substring(0, prefixLength);
	}

	/**
	 * The title prefix, with null turned into "".
	 */
	public String getPackedTitle() {
		String result = decodePrefix(packedTitle, titlePrefixLength);
		return result == null ? "" : result;
	}

	public String getTitleSuffix() {
		String text = decodeString(packedTitle);
		String result;
		// Empty when nothing is packed or the whole text is the prefix; the full text when there
		// is no prefix; otherwise the text after the prefix.
		if ((text == null) || (titlePrefixLength == text.length()) || (text.length() == 0)) {
			result = null;
		} else if (titlePrefixLength == 0) {
			result = text;
		} else {
			result = text.substring(titlePrefixLength);
		}
		return result == null ? "" : result;
	}

	public String getCoverUrl() {
		// A database value wins over the constructor's default URL; databaseManager must be set.
		String coverUrl = databaseManager.getContentListField(contentId, "COVER_URL");
		return coverUrl != null ? coverUrl : defaultCoverUrl;
	}

	public String getPreviewUrl() {
		// Reverse of getCoverUrl: the constructor's value wins and the database is asked only when
		// it is null.
		if (previewUrl != null) {
			return previewUrl;
		}
		return databaseManager.getContentListField(contentId, "PREVIEW");
	}

	public String getShortId() {
		// Uses the stored short id, or the lowercased content id when none was stored.
		final String result = shortId != null ? shortId : contentId.toLowerCase();
		if (result != null) {
			return result;
		}
		return databaseManager.getContentListField(contentId, "PID");
	}

	public String getParentId() {
		readLock.lock();
		try {
			return getParentIdText();
		} finally {
			readLock.unlock();
		}
	}
	/**
	 * Takes no lock; getParentId wraps it in the read lock.
	 */
	final String getParentIdText() {
		if (parentIdChars != null) {
			return String.valueOf(parentIdChars);
		} else {
			return "PARENT_ID_NONE";
		}
	}
	public boolean hasParentId() {
		readLock.lock();
		try {
			return parentIdChars != null;
		} finally {
			readLock.unlock();
		}
	}
	/* package */ final void setParentId(final String parentId) {
		// Package-private and takes no lock; applies the same marker rule as the constructor.
		this.parentIdChars = (parentId == null || parentId.equals("PARENT_ID_NONE")) ? null : parentId.toCharArray();
	}

	public String getName() {
		return nameChars != null ? String.valueOf(nameChars) : null;
	}

	public String getSubtitle() {
		return subtitleChars != null ? String.valueOf(subtitleChars) : null;
	}

	public String getCode() {
		readLock.lock();
		try {
			return getCodeText();
		} finally {
			readLock.unlock();
		}
	}
	/**
	 * Takes no lock; getCode wraps it in the read lock.
	 */
	public String getCodeText() {
		return codeChars != null ? String.valueOf(codeChars) : null;
	}

	public String getNumericCode() {
		readLock.lock();
		try {
			// The code must be decimal digits that fit in an int, or Integer.valueOf throws
			// NumberFormatException.
			return codeChars != null
					? StringUtils.formatInteger(Integer.valueOf(String.valueOf(codeChars)).intValue())
					: null;
		} finally {
			readLock.unlock();
		}
	}

	final void setCodeText(final String code) {
		codeChars = (code != null) ? code.toCharArray() : null;
	}

	public String getPrice() {
		readLock.lock();
		try {
			return getPriceText();
		} finally {
			readLock.unlock();
		}
	}

	public String getPriceCode() {
		readLock.lock();
		try {
			// Same parsing rule as getNumericCode, applied to the price.
			return priceChars != null
					? StringUtils.formatInteger(Integer.valueOf(String.valueOf(priceChars)).intValue())
					: null;
		} finally {
			readLock.unlock();
		}
	}

	public String getPriceText() {
		return priceChars != null ? String.valueOf(priceChars) : null;
	}

	public void setPrice(final String price) {
		writeLock.lock();
		try {
			setPriceText(price);
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Takes no lock; setPrice wraps it in the write lock.
	 */
	final void setPriceText(final String price) {
		this.priceChars = (price != null ? price.toCharArray() : null);
	}

	public String getExtraText() {
		readLock.lock();
		try {
			return extraChars != null ? String.valueOf(extraChars) : null;
		} finally {
			readLock.unlock();
		}
	}

	public boolean isAggregated() {
		readLock.lock();
		try {
			return aggregated;
		} finally {
			readLock.unlock();
		}
	}

	public int getKind() {
		readLock.lock();
		try {
			return kind;
		} finally {
			readLock.unlock();
		}
	}

	public String getFreeFlagText() {
		readLock.lock();
		try {
			return freeFlagChars != null ? String.valueOf(freeFlagChars) : null;
		} finally {
			readLock.unlock();
		}
	}

	public String getFreeFlagCode() {
		readLock.lock();
		try {
			// Same parsing rule as getNumericCode, applied to the free flag.
			return freeFlagChars != null
					? StringUtils.formatInteger(Integer.valueOf(String.valueOf(freeFlagChars)).intValue())
					: null;
		} finally {
			readLock.unlock();
		}
	}

	public void setFreeFlag(final String freeFlag) {
		writeLock.lock();
		try {
			this.freeFlagChars = (freeFlag != null ? freeFlag.toCharArray() : null);
		} finally {
			writeLock.unlock();
		}
	}

	public String getCver() {
		// The constructor's value wins; otherwise it comes from the database.
		return cver != null ? cver : databaseManager.getContentListField(contentId, "CVER");
	}

	public String getGenre() {
		return genreChars != null ? String.valueOf(genreChars) : null;
	}

	public String getAuthor() {
		return authorChars != null ? String.valueOf(authorChars) : null;
	}

	public String getPublisher() {
		return publisherChars != null ? String.valueOf(publisherChars) : null;
	}

	public String getDetailText() {
		return detailChars != null ? String.valueOf(detailChars) : null;
	}

	/* package */ final void setCached(boolean val) {
		writeLock.lock();
		try {
			this.cached = val;
		} finally {
			writeLock.unlock();
		}
	}

	/* package */ final boolean isCached() {
		readLock.lock();
		try {
			return this.cached;
		} finally {
			readLock.unlock();
		}
	}

	/* package */ final void setPending(boolean val) {
		writeLock.lock();
		try {
			this.pending = val;
		} finally {
			writeLock.unlock();
		}
	}

	/* package */ final boolean isPending() {
		readLock.lock();
		try {
			return this.pending;
		} finally {
			readLock.unlock();
		}
	}

	/* package */ final void setRetryCount(int value) {
		writeLock.lock();
		try {
			this.retryCount = value;
		} finally {
			writeLock.unlock();
		}
	}

	/* package */ final int getRetryCount() {
		readLock.lock();
		try {
			return this.retryCount;
		} finally {
			readLock.unlock();
		}
	}

	public void setHidden(boolean val) {
		writeLock.lock();
		try {
			this.hidden = val;
		} finally {
			writeLock.unlock();
		}
	}

	public boolean isHidden() {
		readLock.lock();
		try {
			return this.hidden;
		} finally {
			readLock.unlock();
		}
	}

	public boolean matchesStatusMask(int mask) {
		readLock.lock();
		try {
			return matchesStatusMaskInternal(mask);
		} finally {
			readLock.unlock();
		}
	}
	/* package */ final boolean matchesStatusMaskInternal(int mask) {
		// Each bit selects one state test and any match returns true, e.g. mask 0x21 matches items
		// that are queued or downloading or not purchased and not downloaded; a progressive
		// contents download matches both 0x01 and 0x40.
		if ((mask & 0x01) != 0 && isDownloadingState())
			return true;
		if ((mask & 0x02) != 0 && isDownloadNotifyWaitingState())
			return true;
		if ((mask & 0x04) != 0 && isDownloadWaitingState())
			return true;
		if ((mask & 0x08) != 0 && isLookinsideDownloadingState())
			return true;
		if ((mask & 0x10) != 0 && isLookinsideNotifyWaitingState())
			return true;
		if ((mask & 0x20) != 0 && isNotPurchasedNotDownloadedState())
			return true;
		if ((mask & 0x40) != 0 && isProgressiveDownloadingStatus())
			return true;
		if ((mask & 0x80) != 0 && isPurchasedAndDownloadedState())
			return true;
		if ((mask & 0x100) != 0 && isLookinsideDownloadedState())
			return true;
		if ((mask & 0x200) != 0 && isPurchasedNotDownloadedState())
			return true;
		return false;
	}

	public boolean checkWith(ContentsStatusCheckable callback) {
		readLock.lock();
		try {
			// The callback runs under the read lock; a ReentrantReadWriteLock cannot upgrade a
			// read hold to a write hold, so the callback must not call the setters that take the
			// write lock.
			return callback.check(this);
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Returns the infos of the first group of the type, which may themselves be null.
	 */
	private TagGroupInfo[] getTagInfos(SLIM_CONFIG.TagGroupType groupType) {
		if (tagGroups == null) {
			return null;
		}
		for (TagGroup group : tagGroups) {
			if (group.type == groupType) {
				return group.infos;
			}
		}
		return null;
	}

	public boolean hasTag(SLIM_CONFIG.TagGroupType groupType, String tagName) {
		return findTagInfo(groupType, tagName) != null;
	}

	public int getTagCount(SLIM_CONFIG.TagGroupType groupType, String tagName) {
		// A missing tag counts as 0.
		final TagGroupInfo tagGroupInfo = findTagInfo(groupType, tagName);
		if (tagGroupInfo == null) {
			return 0;
		} else {
			return tagGroupInfo.count;
		}
	}

	public String[] getTagNames() {
		// A fresh empty array stands in for null; otherwise the stored array itself is returned.
		if (tagNames == null) {
			return new String[0];
		} else {
			return tagNames;
		}
	}

	public String[] getAuthorNames() {
		// Returns the categories array.
		if (categories == null) {
			return new String[0];
		} else {
			return categories;
		}
	}

	public String[] getKeywords() {
		if (keywords == null) {
			return new String[0];
		} else {
			return keywords;
		}
	}

	public int computeStatusInt (ContentsStatusCheckableRetInt callback) {
		readLock.lock();
		try {
			// Same locking rule as checkWith: the callback must not take the write lock.
			return callback.computeInt(this);
		} finally {
			readLock.unlock();
		}
	}

	public boolean isMultiPart() {
		readLock.lock();
		try {
			return multiPart;
		} finally {
			readLock.unlock();
		}
	}

	public boolean isCoinPurchase() {
		// A purchased item counts as coin-bought when its kind is 2; an unpurchased auto-renewable
		// item never does; otherwise the coin mode decides, and a mode other than full or partial
		// gives false.
		boolean result = false;
		if (isPurchased()) {
			result = (getKind() == 2);
		} else if (!isAutoRenewable()) {
			if (CoinConfig.coinMode == CoinConfig.ConfigCoinMode.FULL_COIN_MODE) {
				result = true;
			}
			// 部分コインモードでは価格(bundled の場合は無料フラグ)が設定されているか
			if (CoinConfig.coinMode == CoinConfig.ConfigCoinMode.PARTIAL_COIN_MODE) {
				if (bundled) {
					// In partial coin mode a non-empty free flag (bundled) or price (not bundled)
					// makes the item a coin purchase.
					result = (getFreeFlagText() != null && !getFreeFlagText().isEmpty());
				} else {
					result = (getPrice() != null && !getPrice().isEmpty());
				}
			}
		}
		return result;
	}

	public boolean getImageFlag() {
		// False when the item has no custom image info.
		synchronized (bitmapLock) {
			if (imageInfo == null) {
				return false;
			}
			return imageInfo.imageFlag;
		}
	}

	public void setImageFlag(boolean flag) {
		synchronized (bitmapLock) {
			if (imageInfo == null) {
				return;
			}
			imageInfo.imageFlag = flag;
		}
	}

	public void setSecondaryImageFlag(boolean flag) {
		synchronized (bitmapLock) {
			if (imageInfo == null) {
				return;
			}
			imageInfo.secondaryImageFlag = flag;
		}
	}

	/**
	 * Same order as getBitmap for the custom cover: live weak reference, then the placeholder when
	 * the cover is marked cached, then the renderer, caching only on a successful load; null
	 * without image info or when the load fails.
	 */
	public Bitmap getCoverBitmap() {
		synchronized (bitmapLock) {
			if (imageInfo == null) {
				return null;
			}
			CustomImageInfo customImageInfo = imageInfo;
			if ((customImageInfo.coverBitmapRef != null) && !customImageInfo.coverBitmapRef.isEnqueued()) {
				Bitmap bitmap = customImageInfo.coverBitmapRef.get();
				if (bitmap != null) {
					return bitmap;
				}
				customImageInfo.coverBitmapRef = null;
			}
			if (imageInfo.coverCached) {
				return CoverUtils.placeholderBitmap;
			}
			BitmapInfo bitmapInfo = new BitmapInfo(this);
			if (getCoverRenderer() != null) {
				if (!getCoverRenderer().loadCover(bitmapInfo)) {
					return null;
				}
				customImageInfo.coverBitmapRef = new WeakReference<Bitmap>(bitmapInfo.bitmap);
			}
			return bitmapInfo.bitmap;
		}
	}

	/**
	 * The preview counterpart of getCoverBitmap, using the preview reference, the preview cached
	 * flag and loadPreview.
	 */
	public Bitmap getPreviewBitmap() {
		synchronized (bitmapLock) {
			if (imageInfo == null) {
				return null;
			}
			CustomImageInfo customImageInfo = imageInfo;
			if ((customImageInfo.previewBitmapRef != null) && !customImageInfo.previewBitmapRef.isEnqueued()) {
				Bitmap bitmap = customImageInfo.previewBitmapRef.get();
				if (bitmap != null) {
					return bitmap;
				}
				customImageInfo.previewBitmapRef = null;
			}
			if (imageInfo.previewCached) {
				return CoverUtils.placeholderBitmap;
			}
			BitmapInfo bitmapInfo = new BitmapInfo(this);
			if (getCoverRenderer() != null) {
				if (!getCoverRenderer().loadPreview(bitmapInfo)) {
					return null;
				}
				customImageInfo.previewBitmapRef = new WeakReference<Bitmap>(bitmapInfo.bitmap);
			}
			return bitmapInfo.bitmap;
		}
	}

	/**
	 * Ignored without image info; when true, getCoverBitmap returns the placeholder instead of
	 * loading.
	 */
	public void setCoverCached(boolean flag) {
		synchronized (bitmapLock) {
			if (imageInfo != null) {
				imageInfo.coverCached = flag;
			}
		}
	}

	public void setPreviewCached(boolean flag) {
		synchronized (bitmapLock) {
			if (imageInfo != null) {
				imageInfo.previewCached = flag;
			}
		}
	}

	/**
	 * 無料で、かつ bundled であるか調べる。
	 */
	public boolean isFreeBundled() {
		// isFree already chooses the free flag for bundled coin items.
		return (isFree() && bundled);
	}

	public String getItemTypeName() {
		return "OnlineContentsListItem";
	}

	public static final class SortCodeComparator implements Comparator {
		private final SLIM_CONFIG.TagGroupType tagType;
		private final String tagName;

		public SortCodeComparator(SLIM_CONFIG.TagGroupType tagType, String tagName) {
			this.tagType = tagType;
			this.tagName = tagName;
		}

		@Override
		public final int compare(Object o1, Object o2) {
			return compareByCode((MGOnlineContentsListItem)o1, (MGOnlineContentsListItem)o2);
		}

		/**
		 * A higher tag count sorts first, with a missing tag counting as 0, e.g. counts 5 and 2
		 * give -1 so item1 comes first.
		 */
		public final int compareByCode(MGOnlineContentsListItem item1, MGOnlineContentsListItem item2) {
			int c1 = item1.getTagCount(tagType, tagName);
			int c2 = item2.getTagCount(tagType, tagName);
			if (c1 == c2) {
				return 0;
			} else if (c1 < c2) {
				return 1;
			} else {
				return -1;
			}
		}
	}

	public static final class SortCodeAndTitleComparator implements Comparator {
		private final SortCodeComparator codeComparator;
		public SortCodeAndTitleComparator(SLIM_CONFIG.TagGroupType tagType, String tagName) {
			codeComparator = new SortCodeComparator(tagType, tagName);
		}

		@Override
		public final int compare(Object o1, Object o2) {
			final MGOnlineContentsListItem item1 = (MGOnlineContentsListItem)o1;
			final MGOnlineContentsListItem item2 = (MGOnlineContentsListItem)o2;
			// Equal counts fall back to sortByName.
			int result = codeComparator.compareByCode(item1, item2);
			if (result == 0) {
				result = sortByName.compare(item1, item2);
			}
			return result;
		}
	}

	public static final class SortCodeAndDateComparator implements Comparator {
		private final SortCodeComparator codeComparator;

		public SortCodeAndDateComparator(SLIM_CONFIG.TagGroupType tagType, String tagName) {
			codeComparator = new SortCodeComparator(tagType, tagName);
		}

		@Override
		public final int compare(Object o1, Object o2) {
			return compareByCodeThenDate(
				(MGOnlineContentsListItem)o1, (MGOnlineContentsListItem)o2);
		}
		public final int compareByCodeThenDate(MGOnlineContentsListItem item1, MGOnlineContentsListItem item2) {
			// Equal counts fall back to newest date first.
			int result = codeComparator.compareByCode(item1, item2);
			if (result == 0) {
				result = sortByDateDesc.compare(item1, item2);
			}
			return result;
		}
	}

	public static final class SortCodeAndADateComparator implements Comparator {
		private SortCodeComparator codeComparator;

		public SortCodeAndADateComparator(SLIM_CONFIG.TagGroupType tagType, String tagName) {
			codeComparator = new SortCodeComparator(tagType, tagName);
		}

		@Override
		public final int compare(Object o1, Object o2) {
			return compareByCodeThenDate(
				(MGOnlineContentsListItem)o1, (MGOnlineContentsListItem)o2);
		}
		public final int compareByCodeThenDate(MGOnlineContentsListItem item1, MGOnlineContentsListItem item2) {
			// Equal counts fall back to oldest date first.
			int result = codeComparator.compareByCode(item1, item2);
			if (result == 0) {
				result = sortByDateAsc.compare(item1, item2);
			}
			return result;
		}
	}

	public static final class SortCodeAndDateAndTitleComparator implements Comparator {
		private final SortCodeAndDateComparator dateComparator;
		public SortCodeAndDateAndTitleComparator(SLIM_CONFIG.TagGroupType tagType, String tagName) {
			dateComparator = new SortCodeAndDateComparator(tagType, tagName);
		}

		@Override
		public final int compare(Object o1, Object o2) {
			final MGOnlineContentsListItem item1 = (MGOnlineContentsListItem)o1;
			final MGOnlineContentsListItem item2 = (MGOnlineContentsListItem)o2;
			// Ties on count and newest date fall back to the name.
			int result = dateComparator.compareByCodeThenDate(item1, item2);
			if (result == 0) {
				result = sortByName.compare(item1, item2);
			}
			return result;
		}
	}

	public static final class SortCodeAndADateAndTitleComparator implements Comparator {
		private SortCodeAndADateComparator dateComparator;
		public SortCodeAndADateAndTitleComparator(SLIM_CONFIG.TagGroupType tagType, String tagName) {
			dateComparator = new SortCodeAndADateComparator(tagType, tagName);
		}

		@Override
		public final int compare(Object o1, Object o2) {
			final MGOnlineContentsListItem item1 = (MGOnlineContentsListItem)o1;
			final MGOnlineContentsListItem item2 = (MGOnlineContentsListItem)o2;
			// Ties on count and oldest date fall back to the name.
			int result = dateComparator.compareByCodeThenDate(item1, item2);
			if (result == 0) {
				result = sortByName.compare(item1, item2);
			}
			return result;
		}
	}

	public static final Comparator<MGOnlineContentsListItem> sortByName = new Comparator<MGOnlineContentsListItem>() {
		@Override
		public int compare(MGOnlineContentsListItem o1, MGOnlineContentsListItem o2) {
			// Each item's key is its subtitle, or its name when the subtitle is null, e.g.
			// subtitle "b" on one and only name "a" on the other compares "b" with "a".
			String subTitle1 = o1.getSubtitle();
			String subTitle2 = o2.getSubtitle();
			return (subTitle1 == null ? o1.getName() : subTitle1)
				.compareTo(subTitle2 == null ? o2.getName() : subTitle2);
		}
	};

	/**
	 * 著者で比較する。null は後ろに置く。
	 */
	private static final Comparator<MGOnlineContentsListItem> sortBySubtitleKey = new Comparator<MGOnlineContentsListItem>() {
		// A null author on o1 gives 1 before o2 is looked at.
		@Override
		public int compare(MGOnlineContentsListItem o1, MGOnlineContentsListItem o2) {
			int titleCompare;
			String title1 = o1.getAuthor();
			String title2 = o2.getAuthor();
			if (title1 == null) {
				titleCompare = 1;
			} else if (title2 == null) {
				titleCompare = -1;
			} else {
				titleCompare = title1.compareTo(title2);
			}
			return titleCompare;
		}
	};

	/**
	 * 著者の比較が等しければ 0、そうでなければジャンルで比較する。
	 */
	public static final Comparator<MGOnlineContentsListItem> sortByGenre = new Comparator<MGOnlineContentsListItem>() {
		@Override
		public int compare(MGOnlineContentsListItem o1, MGOnlineContentsListItem o2) {
			// A non-zero author result is replaced by the genre result, e.g. authors "A" and "B"
			// with genres "x" and "w" give a positive value, so o1 sorts after o2.
			int titleCompare = sortBySubtitleKey.compare(o1, o2);
			if (titleCompare == 0) {
				return 0;
			}

			String genre1 = o1.getGenre();
			String genre2 = o2.getGenre();
			if (genre1 == null && genre2 == null) {
				return 0;
			} else if (genre1 == null) {
				return 1;
			} else if (genre2 == null) {
				return -1;
			}
			return genre1.compareTo(genre2);
		}
	};

	public static final Comparator<MGOnlineContentsListItem> sortByDateDesc = new Comparator<MGOnlineContentsListItem>() {
		@Override
		public int compare(MGOnlineContentsListItem o1, MGOnlineContentsListItem o2) {
			// Reads the final date field directly, with no lock.
			Date date1 = o1.date;
			Date date2 = o2.date;
			if (date1 == null && date2 == null) {
				return 0;
			} else if (date1 == null) {
				return 1;
			} else if (date2 == null) {
				return -1;
			}
			// Negating the natural order puts the newest date first, e.g. a later date1 gives -1.
			return date1.compareTo(date2) * -1;
		}

	};

	public static final Comparator<MGOnlineContentsListItem> sortByDateAsc = new Comparator<MGOnlineContentsListItem>() {
		@Override
		public int compare(MGOnlineContentsListItem o1, MGOnlineContentsListItem o2) {
			Date date1 = o1.date;
			Date date2 = o2.date;
			if (date1 == null && date2 == null) {
				return 0;
			} else if (date1 == null) {
				return 1;
			} else if (date2 == null) {
				return -1;
			}
			// Oldest first; null dates still go last.
			return date1.compareTo(date2);
		}

	};

	public static final Comparator<MGOnlineContentsListItem> sortByDateDescThenName = new Comparator<MGOnlineContentsListItem>() {

		@Override
		public int compare(MGOnlineContentsListItem o1, MGOnlineContentsListItem o2) {
			// Same date falls back to the name, ascending.
			int dateCompared = sortByDateDesc.compare(o1, o2);
			if (dateCompared == 0) {
				return sortByName.compare(o1, o2);
			} else {
				return dateCompared;
			}
		}
	};

	public static final Comparator<MGOnlineContentsListItem> sortByDateAscThenName = new Comparator<MGOnlineContentsListItem>() {
		@Override
		public int compare(MGOnlineContentsListItem o1, MGOnlineContentsListItem o2) {
			int dateCompared = sortByDateAsc.compare(o1, o2);
			if (dateCompared == 0) {
				return sortByName.compare(o1, o2);
			} else {
				return dateCompared;
			}
		}
	};

	public static final Comparator<MGOnlineContentsListItem> sortByDateDescThenNameDesc = new Comparator<MGOnlineContentsListItem>() {

		@Override
		public int compare(MGOnlineContentsListItem o1, MGOnlineContentsListItem o2) {
			int dateCompared = sortByDateDesc.compare(o1, o2);
			if (dateCompared == 0) {
				// Same date falls back to the name, descending.
				return sortByName.compare(o1, o2) * -1;
			} else {
				return dateCompared;
			}
		}
	};

	public static final Comparator<MGOnlineContentsListItem> sortByDateDescThenSortOrder = new Comparator<MGOnlineContentsListItem>() {

		@Override
		public int compare(MGOnlineContentsListItem o1, MGOnlineContentsListItem o2) {
			int dateCompared = sortByDateDesc.compare(o1, o2);
			if (dateCompared == 0) {
				// Same date puts the larger order first, e.g. orders 3 and 7 give 4, so o2 comes
				// first.
				return (o1.order - o2.order) * -1;
			} else {
				return dateCompared;
			}
		}
	};

	public static final Comparator<MGOnlineContentsListItem> sortByRecentDate = new Comparator<MGOnlineContentsListItem>() {
		@Override
		public int compare(MGOnlineContentsListItem o1, MGOnlineContentsListItem o2) {
			// Uses getLastUpdated, which takes each item's read lock.
			Date date1 = o1.getLastUpdated();
			Date date2 = o2.getLastUpdated();
			if (date1 == null && date2 == null) {
				return 0;
			} else if (date1 == null) {
				return 1;
			} else if (date2 == null) {
				return -1;
			}
			return date1.compareTo(date2) * -1;
		}
	};

	public static final Comparator<MGOnlineContentsListItem> sortByLatestDateThenName = new Comparator<MGOnlineContentsListItem>() {

		@Override
		public int compare(MGOnlineContentsListItem o1, MGOnlineContentsListItem o2) {
			// Same recent date falls back to the name.
			int dateCompared = sortByRecentDate.compare(o1, o2);
			if (dateCompared == 0) {
				return sortByName.compare(o1, o2);
			} else {
				return dateCompared;
			}
		}
	};

	/**
	 * Fields are package-private; getBulkContentIds reads contentId directly.
	 */
	public static class V2StyleSubContents implements Serializable {
		private static final long serialVersionUID = 1L;
		String contentId;
		String name;
		/** name2: the reading of the name. */
		String subtitle;
		/** The serial volume. */
		int rating;
		String imageUrl;
		/** The cover timestamp. */
		long fileSize;

		public V2StyleSubContents(String contentId, String name, String subtitle, int rating, String imageUrl, long fileSize) {
			this.contentId = contentId;
			this.name = name;
			this.subtitle = subtitle;
			this.rating = rating;
			this.imageUrl = imageUrl;
			this.fileSize = fileSize;
		}
	}

}
