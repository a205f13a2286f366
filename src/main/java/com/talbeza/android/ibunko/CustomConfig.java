/*
 * Serializable holder for four integer image settings and a name, with public fields that are not
 * checked.
 */
package com.talbeza.android.ibunko;

import java.io.Serializable;

public class CustomConfig implements Serializable {
	private static final long serialVersionUID = 7879539288527497760L;
	
	public int brightness;
	public int contrast;
	public int gamma;
	public int gradation;
	public String name;

}
