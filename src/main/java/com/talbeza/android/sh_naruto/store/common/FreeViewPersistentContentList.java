/*
 * Holds a package-visible nested class whose only constructor is private and empty.
 */
package com.talbeza.android.sh_naruto.store.common;

public class FreeViewPersistentContentList {
/*package*/static class BackUpRestoreFreeViewInfo {
		private BackUpRestoreFreeViewInfo() {
		}
	}
}
