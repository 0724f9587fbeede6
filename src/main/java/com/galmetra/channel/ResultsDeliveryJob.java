/*
 * Runs ResultsDelivery on a background thread when the scheduler starts the job, then reports
 * whether results are still pending so the job is retried with backoff.
 */
package com.galmetra.channel;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ResultsDeliveryJob extends JobService {
  private final AtomicBoolean stop = new AtomicBoolean();

  @Override public boolean onStartJob(JobParameters parameters) {
    stop.set(false);
    new Thread(() -> {
      ResultsDelivery.run(this, stop, ignored -> {});
      jobFinished(parameters, ResultsDelivery.pending(this));
    }, "channel-result-job").start();
    return true;
  }

  @Override public boolean onStopJob(JobParameters parameters) {
    // Returning true asks the scheduler to reschedule a job stopped early.
    stop.set(true);
    return true;
  }
}
