package com.teldebex.allplay.soundstage.model;

/**
 * A message an Orbjet service answers with.
 */
public class OrbjetContentMessage implements IOrbjetContent {
}
