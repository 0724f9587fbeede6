/*
 * Declares an empty final class with no members or behavior.
 */
package com.galmetra.channel;

public final class ResultsInbox$$ExternalSyntheticBackport0 {}
