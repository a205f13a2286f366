/*
 * Holds a fixed list of sync targets, built once when the class loads, and maps each sync type to
 * the first target that claims it. Callers look up targets by type and never keep their own
 * copies.
 */
package com.talbeza.android.sh_naruto.sync;

import com.talbeza.android.sh_naruto.sync.batchdownload.SyncTargetDownloadContents;
import com.talbeza.android.sh_naruto.sync.content_list.item.SyncTargetOnlineContentsListItem;
import com.talbeza.android.sh_naruto.sync.content_list.user_depend.SyncTargetContentsListUserDepended;
import com.talbeza.android.sh_naruto.sync.contents.SyncTargetContents;
import com.talbeza.android.sh_naruto.sync.main_shelf.SyncTargetMainShelf;

import java.util.ArrayList;

public class SyncConfig {

	public enum SyncType
	{
		DUMMY,
		CONTENT,
		CONTENTSLIST_USER_DEPEND,
		CONTENTSLIST_CONTENTS_LIST_ITEM,
		MAIN_SHELF,
		DOWNLOAD_CONTENT_ALL,
	}

	/**
	 * Order matters here. getTarget returns the first entry whose isTarget accepts the type, so an
	 * earlier target that also claims a type hides any later one.
	 */
	private static ArrayList<SyncTargetBase> targets = new ArrayList<SyncTargetBase>();
	static {
		targets.add(new SyncTargetContents());
		targets.add(new SyncTargetOnlineContentsListItem());
		targets.add(new SyncTargetContentsListUserDepended());
		targets.add(new SyncTargetMainShelf());
		targets.add(new SyncTargetDownloadContents());
	}

	public static SyncTargetBase getTarget(SyncType type)
	{
		for(SyncTargetBase target : targets)
		{
			if(target.isTarget(type))
			{
				return target;
			}
		}
		// Null means no target claims the type, and SyncManager then treats the type as
		// unsupported.
		return null;
	}

	public static int getTargetCount()
	{
		return targets.size();
	}
}
