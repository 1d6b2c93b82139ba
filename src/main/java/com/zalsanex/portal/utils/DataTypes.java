package com.zalsanex.portal.utils;

/**
 * Tells which request parameters are lists (see WebAppTools.updateSession)
 */
public interface DataTypes {

	boolean isList(String key);
}
