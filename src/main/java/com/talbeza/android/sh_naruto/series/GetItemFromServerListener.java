/*
 * Receives the result of GetItemFromServerTask on the UI thread: the fetched item, or null when it
 * was not found or is purchase-locked.
 */
package com.talbeza.android.sh_naruto.series;

import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;

interface GetItemFromServerListener {
    void onItemLoaded(MGOnlineContentsListItem item);
}
