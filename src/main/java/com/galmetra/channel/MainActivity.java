/*
 * Main activity that behaves exactly as TimelineActivity, adding nothing.
 */
package com.galmetra.channel;

public final class MainActivity extends TimelineActivity {}
