/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.galmetra.channel;

public final class ServicesActivity$$ExternalSyntheticBackport0 {
}
