/*
 * Groups an opened DrmContent with the Data stream read from it.
 */
package jp.welvimex.android.guardian.drm.ebg;

import jp.welvimex.android.guardian.drm.DrmContent;

public class EbgPackage {
	DrmContent content;
	Data data;
}
