/*
 * Keeps online contents items keyed by contents ID in a full map, with a save mode in which the
 * originals move to a saved map and the full map holds new instances. The Map methods all route
 * through currentMap, so after saveTotalItems they read and write the saved map, while
 * getTotalItem, clearTotalItems and applyOperator reach the full map directly. Detail, page and
 * recent items live in separate stores reached only through their own get and remove methods.
 */
package com.talbeza.android.sh_naruto.common;

import androidx.collection.LruCache;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class OnlineContentsItemCache
  implements Map
{
  /**
   * Override map for save mode: when non-null while saving, Map calls go here instead of
   * savedItems. Volatile so a reference change made on one thread is seen by others.
   */
  volatile Map<String, MGOnlineContentsListItem> activeItems;
  final Map<String, MGOnlineContentsListItem> detailItems;
  final Map<String, MGOnlineContentsListItem> pageItems;
  final Map<String, MGOnlineContentsListItem> totalItems;
  /**
   * LRU store sized 10; with LruCache's default size of one per entry, it keeps the ten most
   * recently used items and evicts the oldest beyond that.
   */
  final LruCache<String, MGOnlineContentsListItem> recentCache;
  volatile Map<String, MGOnlineContentsListItem> savedItems;

  OnlineContentsItemCache()
  {
    this.totalItems = new HashMap();
    this.recentCache = new LruCache(10);
    this.detailItems = new HashMap();
    this.pageItems = new HashMap();
    this.activeItems = null;
    this.savedItems = null;
  }

  // 退避中は退避側のマップを、そうでなければ全件のマップを操作対象とする
  private Map<String, MGOnlineContentsListItem> currentMap()
  {
    // Save mode is defined only by savedItems being non-null; activeItems is consulted only in
    // that mode.
    if (hasSavedItems())
    {
      if (this.activeItems == null)
        return this.savedItems;
      return this.activeItems;
    }
    return this.totalItems;
  }

  public final void applyOperator(CacheOperator operator)
  {
    // savedItems is passed as is, so the operator receives null when no save has happened and must
    // allow for it.
    operator.operate(this.totalItems, this.savedItems);
  }

  @Override
  public void clear()
  {
    currentMap().clear();
  }

  /**
   * Always clears the full map, even in save mode, unlike clear, which empties whichever map is
   * current.
   */
  public final void clearTotalItems()
  {
    this.totalItems.clear();
  }

  @Override
  public boolean containsKey(Object key)
  {
    return currentMap().containsKey(key);
  }

  @Override
  public boolean containsValue(Object value)
  {
    return currentMap().containsValue(value);
  }

  @Override
  public Set<Map.Entry<String, MGOnlineContentsListItem>> entrySet()
  {
    // Returns a live view of the map that is current at call time; a later switch into save mode
    // does not redirect a view taken earlier.
    return currentMap().entrySet();
  }

  @Override
  public Object get(Object key)
  {
    return getCurrentItem(key);
  }

  public final MGOnlineContentsListItem getCurrentItem(Object key)
  {
    return (MGOnlineContentsListItem)currentMap().get(key);
  }

  public final MGOnlineContentsListItem getDetailItem(String key)
  {
    return (MGOnlineContentsListItem)this.detailItems.get(key);
  }

  public final MGOnlineContentsListItem getPageItem(String key)
  {
    return (MGOnlineContentsListItem)this.pageItems.get(key);
  }

  public final MGOnlineContentsListItem getRecentItem(String key)
  {
    return (MGOnlineContentsListItem)this.recentCache.get(key);
  }

  public final MGOnlineContentsListItem getTotalItem(Object key)
  {
    return (MGOnlineContentsListItem)this.totalItems.get(key);
  }

  public final boolean hasSavedItems()
  {
    return this.savedItems != null;
  }

  @Override
  public boolean isEmpty()
  {
    return currentMap().isEmpty();
  }

  @Override
  public Set<String> keySet()
  {
    return currentMap().keySet();
  }

  @Override
  public Object put(Object key, Object value)
  {
    // Raw Map signature: a key that is not a String or a value that is not an item throws
    // ClassCastException here.
    String contentsId = (String)key;
    MGOnlineContentsListItem item = (MGOnlineContentsListItem)value;
    return currentMap().put(contentsId, item);
  }

  @Override
  public void putAll(Map map)
  {
    currentMap().putAll(map);
  }

  @Override
  public Object remove(Object key)
  {
    return removeCurrentItem(key);
  }

  public final MGOnlineContentsListItem removeCurrentItem(Object key)
  {
    return (MGOnlineContentsListItem)currentMap().remove(key);
  }

  public final MGOnlineContentsListItem removeDetailItem(String key)
  {
    return (MGOnlineContentsListItem)this.detailItems.remove(key);
  }

  public final MGOnlineContentsListItem removePageItem(String key)
  {
    return (MGOnlineContentsListItem)this.pageItems.remove(key);
  }

  public final MGOnlineContentsListItem removeRecentItem(String key)
  {
    return (MGOnlineContentsListItem)this.recentCache.remove(key);
  }

  // 現在の全件を退避し、全件側には各項目の複製を置き直す
  public final void saveTotalItems()
  {
    // Reuses the saved map on later calls, dropping whatever it held before.
    if (this.savedItems == null)
      this.savedItems = new HashMap();
    else
      this.savedItems.clear();
    // Example: with total {A: a}, the saved map becomes {A: a} and total becomes {A: new item
    // built from a}; a second call then saves those new items, not the first originals.
    this.savedItems.putAll(this.totalItems);
    this.totalItems.clear();
    for (String key : this.savedItems.keySet())
    {
      MGOnlineContentsListItem item = (MGOnlineContentsListItem)this.savedItems.get(key);
      // A new instance is made per item, so replacing entries in the full map does not change
      // which instances the saved map holds.
      this.totalItems.put(key, new MGOnlineContentsListItem(item));
    }
  }

  @Override
  public int size()
  {
    return currentMap().size();
  }

  @Override
  public String toString()
  {
    // Lists only the keys of the full and saved maps, not the detail, page or recent stores.
    StringBuilder builder = new StringBuilder();
    builder.append("mTotalOnlineContentsItemList: ");
    builder.append(this.totalItems.keySet().toString());
    builder.append("\n");
    if (this.savedItems != null)
    {
      builder.append("mSavedOnlineContentsItemList: ");
      builder.append(this.savedItems.keySet().toString());
      builder.append("\n");
    }
    else
    {
      builder.append("mSavedOnlineContentsItemList: null\n");
    }
    return builder.toString();
  }

  @Override
  public Collection<MGOnlineContentsListItem> values()
  {
    return currentMap().values();
  }

  /**
   * Receives the full map and the saved map together, the latter possibly null.
   */
  public static abstract interface CacheOperator
  {
    public abstract void operate(Map<String, MGOnlineContentsListItem> totalItems, Map<String, MGOnlineContentsListItem> savedItems);
  }
}
