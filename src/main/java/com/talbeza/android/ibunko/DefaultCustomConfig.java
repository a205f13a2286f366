/*
 * Adds only its own serial id to CustomConfig; fields start at zero or null.
 */
package com.talbeza.android.ibunko;

import java.io.Serializable;

class DefaultCustomConfig extends CustomConfig implements Serializable {
	
	private static final long serialVersionUID = 6427669496854847431L;

	public DefaultCustomConfig() {
	}
}
