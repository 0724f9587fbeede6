/*
 * Declares an empty final class in this package, with no members.
 */
package com.galmetra.channel;

public final class ChannelAccessService$$ExternalSyntheticBackport0 {
}
