package com.teldebex.allplay.soundstage.app;

/**
 * Thumbnail sizes in pixels, computed from the dimens by AllPlayApplication.initApplication.
 */
public class UIConstants {
	public static int LIST_ITEM_THUMB_DEFAULT_WIDTH;
	public static int LIST_ITEM_THUMB_DEFAULT_HEIGHT;
	public static int LIST_ITEM_THUMB_PHOTO_GRID_WIDTH;
	public static int LIST_ITEM_THUMB_PHOTO_GRID_HEIGHT;
}
