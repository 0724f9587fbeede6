package com.galmetra.channel;

/** Decides when a result job is due for another attempt. */
final class ResultsRetryPolicy {
  static boolean ready(
      String state,
      String code,
      long retryAt,
      long now,
      boolean networkUsable) {
    if (state.equals("saved") || state.equals("needs_authorization")) return false;
    if (retryAt <= now) return true;
    // An offline-source retry runs before retryAt once the network is usable.
    return networkUsable && state.equals("retry") && code.equals("SOURCE_OFFLINE");
  }
}
