package com.teldebex.allplay.soundstage.model;

/**
 * Any result or node of the browse layer: a menu category, a list of content, an item.
 */
public interface IContentModel {
}
