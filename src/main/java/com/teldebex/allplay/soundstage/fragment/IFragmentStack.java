package com.teldebex.allplay.soundstage.fragment;

/**
 * Implemented by fragments that decide for themselves whether adding them goes onto the back
 * stack.
 */
public interface IFragmentStack {

	void setAddToBackStack(boolean b);
	
	boolean shouldAddedToBackStack();
	
	/**
	 * Releases the resources of this Fragment.
	 */
	void release();
	
}
