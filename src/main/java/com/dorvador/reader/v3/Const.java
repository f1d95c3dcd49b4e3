/*
 * Holds the codes and names shared by the v3 reader: error status codes numbered from 550, outside
 * the codes the HTTP standard assigns, then action names and short parameter names. The prepare
 * and clear actions begin with a slash, unlike the other actions.
 */
package com.dorvador.reader.v3;

/**
 * A class that implements this interface can use these constants without qualifying them.
 */
public interface Const {

	// error start 550
	public static final int STATUS_SERVER_ERROR = 550;

	/**
	 * Forbidden, not found and retry sit 3, 4 and 5 above the 550 base.
	 */
	public static final int STATUS_FORBIDDEN = 553;

	public static final int STATUS_NOT_FOUND = 554;

	// retry
	public static final int STATUS_RETRY_WITH = 555;

	// info
	public static final String ACTION_INFO = "info";

	// image
	public static final String ACTION_IMAGE = "image";

	// text
	public static final String ACTION_TEXT = "text";

	// outline
	public static final String ACTION_OUTLINE = "outline";

	// thumb
	public static final String ACTION_THUMB = "thumb";

	// download
	public static final String ACTION_DOWN = "down";

	// print
	public static final String ACTION_PRINT = "render";

	// search
	public static final String ACTION_SEARCH = "search";

	// static
	public static final String ACTION_STATIC = "static";

	// prepare
	public static final String ACTION_PREPARE = "/prepare";

	// clear
	public static final String ACTION_CLEAR = "/clear";

	// file
	public static final String PARAM_DOC = "file";

	// page
	public static final String PARAM_PAGE = "page";

	// width
	public static final String PARAM_WIDTH = "width";

	// alias
	public static final String PARAM_NAME = "_n";

	// user
	public static final String PARAM_USER = "user";

	// dpi
	public static final String PARAM_DPI = "_d";

	// pages
	public static final String PARAM_COUNT = "_c";

	// find
	public static final String PARAM_FIND = "_f";

	// case
	public static final String PARAM_CASE = "_e";
}
