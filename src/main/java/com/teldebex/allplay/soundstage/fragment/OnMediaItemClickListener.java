/*
 * Defines the callbacks for queueing media: play now, next or last for one Item, and the same
 * three actions for a whole list. Each is declared to throw ContentProviderException, which
 * callers must catch or declare.
 */
package com.teldebex.allplay.soundstage.fragment;

import com.teldebex.allplay.soundstage.exception.ContentProviderException;
import com.teldebex.allplay.soundstage.model.IOrbjetContent;
import com.teldebex.allplay.soundstage.model.Item;

public interface OnMediaItemClickListener {
	public void onPlayNowClicked(Item menuItem, IOrbjetContent.OrbjetMenuType menuType)
			throws ContentProviderException;

	public void onPlayNextClicked(Item menuItem) throws ContentProviderException;

	public void onPlayLastClicked(Item menuItem) throws ContentProviderException;
	
	public void onPlayAllNowClicked(IOrbjetContent.OrbjetMenuType type) throws ContentProviderException;

	/**
	 * The whole-list variants for next and last take an int player position instead of a menu
	 * type.
	 */
	public void onPlayAllNextClicked(int playerPos) throws ContentProviderException;

	public void onPlayAllLastClicked(int playerPos) throws ContentProviderException;
}
