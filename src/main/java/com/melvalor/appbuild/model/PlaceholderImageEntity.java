package com.melvalor.appbuild.model;

import java.io.Serializable;

/**
 * Plain holder with no JSON factory. Both fields start null.
 */
public class PlaceholderImageEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id;
    public String url;
}
