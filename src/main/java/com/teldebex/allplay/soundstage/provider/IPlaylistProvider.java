/*
 * Marks playlist providers; it adds nothing to the IProvider contract.
 */
package com.teldebex.allplay.soundstage.provider;

public interface IPlaylistProvider extends IProvider {
}
