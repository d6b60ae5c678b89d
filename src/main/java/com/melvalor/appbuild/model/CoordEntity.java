/*
 * Holds a coordinate pair as two strings, both starting empty.
 */
package com.melvalor.appbuild.model;

import java.io.Serializable;

public class CoordEntity implements Serializable {
	public CoordEntity() {
		lat = "";
		longa = "";
	}

	public String lat;
	public String longa;
	
	private static final long serialVersionUID = 1L;

}
