/*
 * Declares two callbacks, onShow and onHide, for an implementer to receive visibility changes.
 */
package com.teldebex.allplay.soundstage.fragment;

public interface IFragmentVisibility 
{
	void onShow();
	void onHide();
}
