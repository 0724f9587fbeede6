/*
 * Counts visible activities and returns an interval in ms: 5000 while any is visible or a card
 * transfer runs, else 30000 when service-hosted, otherwise 60000.
 */
package com.galmetra.channel;

final class DiagnosticCadence {
    private int visibleActivities;

    synchronized void started() {
        visibleActivities++;
    }

    synchronized void stopped() {
        visibleActivities = Math.max(0, visibleActivities - 1);
    }

    synchronized long interval(boolean cardTransfer, boolean serviceHosted) {
        if (visibleActivities > 0 || cardTransfer) return 5_000;
        return serviceHosted ? 30_000 : 60_000;
    }
}
