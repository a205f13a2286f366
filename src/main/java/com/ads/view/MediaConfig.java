/*
 * Holds a media file with its type, overlay corner, offset and loop flag, converting the integer
 * type and corner to enum values by index.
 */
package com.ads.view;

import java.io.File;

/**
 * Media object configuration
 * 
 */
public class MediaConfig {

	/** Screen corners for displaying overlay */
	public enum CornerAnchor {
		UNDEFINED, RIGHT_BOTTOM, LEFT_BOTTOM, LEFT_TOP, RIGHT_TOP
	}

	/** Media types, by index */
	public enum MediaType {
		UNDEFINED, TYPE1, TYPE2
	}

	public MediaConfig(File file, int type, int corner, int offset, boolean loop) {
		this.file = file;
		try {
			// An out-of-range index throws and falls back, so type 5 gives UNDEFINED, while a bad
			// corner gives RIGHT_BOTTOM.
			this.type = MediaType.values()[type];
		}
		catch (Exception ex) {
			this.type = MediaType.UNDEFINED;
		}

		try {
			this.corner = CornerAnchor.values()[corner];
		}
		catch (Exception ex) {
			this.corner = CornerAnchor.RIGHT_BOTTOM;
		}
		this.offset = offset;
		this.loop = loop;
	}

	public final boolean isValid() {
		return offset >= 0;
	}

	File file;
	MediaType type;
	CornerAnchor corner;
	int offset;
	boolean loop;
}
