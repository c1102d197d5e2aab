package com.teldebex.allplay.soundstage.utils;

/**
 * Message ids (Message.what) that onboarding fragments send to their host through a Messenger.
 * Implementing it lets a fragment name the ids without a prefix; no id is in use yet.
 */
public interface MessageIds {
}
