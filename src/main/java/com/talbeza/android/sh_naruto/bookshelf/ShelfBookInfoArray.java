/*
 * Keeps lists of book id strings for the shelf and turns an id into a ShelfBookInfo through
 * BookshelfDB only when a position is asked for. When a secondary list is set, it replaces the
 * primary list for counting. The selected list changes one id at a time by toggling. The copy
 * constructor gives each non-null list of the source its own new ArrayList, so edits to the copy
 * don't reach the source.
 */
package com.talbeza.android.sh_naruto.bookshelf;

import java.util.ArrayList;

/** 書棚に表示する本の情報 (book_idの集合) を管理するクラス。 */
class ShelfBookInfoArray
{
	/**
	 * The given list is stored by reference, not copied, and secondaryIds starts null, so
	 * getBookCount reports the primary list's size until a secondary list is assigned.
	 */
	ShelfBookInfoArray(ArrayList<String> paramArrayList)
	{
		this.primaryIds = paramArrayList;
		this.selectedIds = new ArrayList<String>();
		this.extraIds = new ArrayList<String>();
	}

	ShelfBookInfoArray(ShelfBookInfoArray paramShelfBookInfoArray)
	{
		ArrayList<String> localArrayList;
		if (paramShelfBookInfoArray.primaryIds != null)
			localArrayList = new ArrayList<String>(paramShelfBookInfoArray.primaryIds);
		else
			localArrayList = null;
		this.primaryIds = localArrayList;
		if (paramShelfBookInfoArray.secondaryIds != null)
			localArrayList = new ArrayList<String>(paramShelfBookInfoArray.secondaryIds);
		else
			localArrayList = null;
		this.secondaryIds = localArrayList;
		if (paramShelfBookInfoArray.selectedIds != null)
			localArrayList = new ArrayList<String>(paramShelfBookInfoArray.selectedIds);
		else
			localArrayList = null;
		this.selectedIds = localArrayList;
		if (paramShelfBookInfoArray.extraIds != null)
			localArrayList = new ArrayList<String>(paramShelfBookInfoArray.extraIds);
		else
			localArrayList = null;
		this.extraIds = localArrayList;
	}

	public int getBookCount()
	{
		if (this.secondaryIds == null)
			return this.primaryIds.size();
		return this.secondaryIds.size();
	}

	/**
	 * @return インデックスが範囲外の場合、又はprimaryIdsがnullの場合は、nullを返す。
	 */
	public ShelfBookInfo getPrimaryBookInfo(int paramInt)
	{
		assert (paramInt >= 0);

		ShelfBookInfo localShelfBookInfo;
		// The size test also covers a null list, and the database is queried only for an index
		// that lies inside the list.
		if ((this.primaryIds != null) && (this.primaryIds.size() > paramInt))
			localShelfBookInfo = BookshelfDB.getShelfBookInfo(this.primaryIds.get(paramInt));
		else
			localShelfBookInfo = null;
		return localShelfBookInfo;
	}

	/**
	 * @return インデックスが範囲外の場合、又はsecondaryIdsがnullの場合は、nullを返す。
	 */
	public ShelfBookInfo getSecondaryBookInfo(int paramInt)
	{
		assert (paramInt >= 0);

		ShelfBookInfo localShelfBookInfo;
		if ((this.secondaryIds != null) && (this.secondaryIds.size() > paramInt))
			localShelfBookInfo = BookshelfDB.getShelfBookInfo(this.secondaryIds.get(paramInt));
		else
			localShelfBookInfo = null;
		return localShelfBookInfo;
	}

	public boolean isSelected(String paramString)
	{
		return this.selectedIds.contains(paramString);
	}

	public void toggleSelected(String paramString)
	{
		// Example: with [a], toggling a gives [] and toggling b gives [a, b]; because add runs
		// only when the id is absent, toggling never puts the same id in twice.
		if (this.selectedIds.contains(paramString))
			this.selectedIds.remove(paramString);
		else
			this.selectedIds.add(paramString);
	}

	ArrayList<String> extraIds;
	ArrayList<String> primaryIds;
	ArrayList<String> secondaryIds;
	final ArrayList<String> selectedIds;
}
