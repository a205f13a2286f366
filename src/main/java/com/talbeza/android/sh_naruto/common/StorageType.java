/*
 * Names the three storage kinds by which StorageManager keys its candidate paths, suffixes and
 * match modes.
 */
package com.talbeza.android.sh_naruto.common;

/**
 * Storage Type
 */
public enum StorageType {
	DEFAULT,
	EXTERNAL,
	EXTERNAL_OLD
}
