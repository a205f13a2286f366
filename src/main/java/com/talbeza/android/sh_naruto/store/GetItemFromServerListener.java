/*
 * Callback for GetItemFromServerTask; the item it receives may be null.
 */
package com.talbeza.android.sh_naruto.store;

import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;

interface GetItemFromServerListener {
    void onItemLoaded(MGOnlineContentsListItem item);
}
