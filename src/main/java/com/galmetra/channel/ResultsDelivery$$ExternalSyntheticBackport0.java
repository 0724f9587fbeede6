/*
 * Declares an empty final class with no members in the channel package.
 */
package com.galmetra.channel;

public final class ResultsDelivery$$ExternalSyntheticBackport0 {
}
