/*
 * Keeps one composer draft per owner and peer pair under a "draft:" key, writing synchronously
 * with commit.
 */
package com.galmetra.channel;

import android.content.SharedPreferences;

/** Keeps message composer drafts per owner and conversation in shared preferences. */
final class MessageDraftStore {
private final SharedPreferences preferences;

MessageDraftStore(SharedPreferences preferences) {
    this.preferences = preferences;
}

private String key(String owner, String peer) {
    return "draft:" + owner + ":" + peer;
}

String get(String owner, String peer) {
    return preferences.getString(key(owner, peer), "");
}

boolean put(String owner, String peer, String text) {
    SharedPreferences.Editor editor = preferences.edit();
    // Empty text removes the key, so get returns "" again.
    if (text.isEmpty()) editor.remove(key(owner, peer));
    else editor.putString(key(owner, peer), text);
    return editor.commit();
}

/**
 * Returns true without writing when the stored draft differs from sent, keeping text typed after
 * sending.
 */
boolean clearIfMatches(String owner, String peer, String sent) {
    return !sent.equals(get(owner, peer)) || put(owner, peer, "");
}
}
