package com.teldebex.allplay.soundstage.model;

import java.io.Serializable;

/**
 * One row of a browse list: a category, a group or an item.
 */
public interface ContentListItem extends IContentModel, Serializable {
    String getTitle();
}
