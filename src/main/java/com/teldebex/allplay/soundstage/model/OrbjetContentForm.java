package com.teldebex.allplay.soundstage.model;

/**
 * A form an Orbjet service answers with.
 */
public class OrbjetContentForm implements IOrbjetContent {
}
