/*
 * Base for persistent background jobs that need network, run by the Path job queue. Each queue
 * hook (onAdded, onRun, onCancel) hands off to an abstract onJob* method that subclasses
 * implement. Outcomes go out as JobStatusIndicator events on the default EventBus. After a
 * failure, shouldReRunOnThrowable either backs off exponentially from one second, up to 12 runs,
 * or cancels at once on NotImplementedException. mLastError carries the latest failure into
 * onJobCanceled.
 */
package br.com.lanlelio.smartcanvas.managers.jobs.base;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.util.Log;

import br.com.lanlelio.smartcanvas.managers.JobsManager;
import br.com.lanlelio.smartcanvas.utils.NetworkUtils;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.RetryConstraint;
import com.path.android.jobqueue.config.Configuration;
import com.path.android.jobqueue.log.CustomLogger;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class BaseJob extends Job implements Serializable {
	private static final String TAG = "SMART_CANVAS_JOBS";

	/**
	 * Set by throwExceptionAndRetry, or by onCancel when still null, so onJobCanceled always sees
	 * a non-null cause.
	 */
	protected volatile Exception mLastError = null;

	protected BaseJob(final int priority, final String groupId,
			final String jobKey) {
		// The single tag joins jobKey, eight random digits and the current millis with "%", e.g.
		// "sync%<8 digits>%<millis>", so jobs sharing a key still get distinct tags. groupId makes
		// the queue run jobs of one group one at a time.
		super(new Params(priority).requireNetwork().persist().groupBy(groupId)
				.addTags(StringUtils.join(
						new String[] { jobKey,
								RandomStringUtils.randomNumeric(8),
								String.valueOf(System.currentTimeMillis()) }, "%")));
	}

  /**
   * Up to five consumers are started as load grows by three jobs per consumer, and none are kept
   * once idle past the keep-alive. Network state comes from NetworkUtils, so requireNetwork jobs
   * wait for connectivity. The application context is used so no Activity is held.
   */
  public static Configuration getConfiguration(Context context) {
    Configuration configuration = new Configuration.Builder(context.getApplicationContext())
    .id(TAG)
    .customLogger(new CustomLogger() {
      @Override
      public boolean isDebugEnabled() { return false; }
      @Override
      public void d(String text, Object... args) {
        Log.d(TAG, String.format(text, args));
      }
      @Override
      public void e(Throwable t, String text, Object... args) {
        Log.e(TAG, String.format(text, args), t);
      }
      @Override
      public void e(String text, Object... args) {
        Log.e(TAG, String.format(text, args));
      }
    })
    .minConsumerCount(0)
    .maxConsumerCount(5)
    .loadFactor(3)
    .consumerKeepAlive(15)
    .networkUtil(NetworkUtils.getInstance(context.getApplicationContext())).build();

    return configuration;
  }

  /**
   * Packs the status into the message, e.g. ("Timeout", 504) gives "Timeout (504)", the form
   * getNetworkErrorCode reads back.
   */
  public static NetworkErrorException getNetworkException(String message, int status) {
    return new NetworkErrorException(String.format("%s (%d)", message, status));
  }

  /**
   * Returns -1 for anything but a NetworkErrorException. Otherwise it parses the text between the
   * first "(" and the first ")", so "Timeout (504)" yields 504.
   */
  public static int getNetworkErrorCode(Throwable throwable) {
    int statusCode = -1;

    if (throwable instanceof NetworkErrorException) {
      NetworkErrorException networkException = (NetworkErrorException) throwable;

      String exceptionMessage = throwable.getMessage();
      String strStatusCode = exceptionMessage.substring(exceptionMessage.indexOf("(") + 1, exceptionMessage.indexOf(")"));
      statusCode = Integer.valueOf(strStatusCode);
    }

    return statusCode;
  }

  /**
   * Runs the subclass's creation hook and returns this so setup can be chained onto the
   * constructor.
   */
  public BaseJob initJob() {
    onJobCreated();
    return this;
	}

  public abstract void onJobCreated();

	@Override
	public void onAdded() {
		onJobAdded();
	}
	public abstract void onJobAdded();

	@Override
	public void onRun() throws Throwable {
    // Logs the attempt number padded to two digits, e.g. RUNNING_JOB_03.
    Log.i(TAG, String.format("RUNNING_JOB_%02d", getCurrentRunCount()));
		onJobRunning();
	}
	public abstract void onJobRunning() throws Throwable;

	@Override
	public void onCancel() {
    if (mLastError == null) {
      mLastError = new NetworkErrorException("Canceled");
    }
		onJobCanceled();
	}
	public abstract void onJobCanceled();

  /**
   * Only NotImplementedException is treated as permanent; every other throwable may be retried.
   */
  @Override
  protected boolean shouldReRunOnThrowable(Throwable throwable) {
    return !(throwable instanceof NotImplementedException);
  }

  /**
   * Called by the queue after onRun throws. While runs remain, it delays the next run by
   * exponential backoff from a one-second base and applies that delay to the whole group, so
   * queued siblings wait too. Otherwise it cancels, which leads to onCancel.
   */
  @Override
  protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
    RetryConstraint retryConstraint;

    if (shouldReRunOnThrowable(throwable) && (runCount < maxRunCount)) {
      retryConstraint = RetryConstraint.createExponentialBackoff(runCount, TimeUnit.SECONDS.toMillis(1));
      retryConstraint.setApplyNewDelayToGroup(true);
    }
    else {
      retryConstraint = RetryConstraint.CANCEL;
    }

    return retryConstraint;
  }

  @Override
  protected int getRetryLimit() {
    // The queue passes this cap as maxRunCount above.
    return 12;
  }

	/**
	 * Records the error and posts an ERROR indicator for clazz. It then rethrows the same
	 * exception from finally, so the queue's retry logic runs even when posting failed.
	 */
	protected void throwExceptionAndRetry(Class<? extends JobsManager.JobStatusIndicator> clazz, final Exception exception) throws Throwable {
    mLastError = exception;

		try {
			EventBus.getDefault().post(
					JobsManager.JobStatusIndicator
							.getErrorJobIndicator(clazz, this,
									exception).setStatus(JobsManager.JobStatusIndicator.JobStatus.ERROR));
		} catch (final Exception exception2) {
			exception2.printStackTrace();
		} finally {
			throw exception;
    }
	}

  /**
   * Failures while building or posting the indicator are printed and swallowed so they cannot fail
   * the job.
   */
  protected void postSuccessResponse(Class<? extends JobsManager.JobStatusIndicator> clazz, JobsManager.JobStatusIndicator.JobStatus jobStatus) {
    try {
      postResponse(JobsManager.JobStatusIndicator
          .getSuccessJobIndicator(clazz, this).setStatus(jobStatus));
    } catch (final Exception exception) {
      exception.printStackTrace();
    }
  }

  /**
   * Marks the indicator CANCELED rather than ERROR; exceptions are swallowed as in
   * postSuccessResponse.
   */
  protected void postErrorResponse(Class<? extends JobsManager.JobStatusIndicator> clazz, Exception exception) {
    try {
      postResponse(JobsManager.JobStatusIndicator
          .getErrorJobIndicator(clazz, this, exception).setStatus(JobsManager.JobStatusIndicator.JobStatus.CANCELED));
    } catch (final Exception exception2) {
      exception2.printStackTrace();
    }
  }

  protected void postResponse(JobsManager.JobStatusIndicator indicator) {
    EventBus.getDefault().post(indicator);
  }

	/*** Getters/Setters ***/

	public String getJobKey() {
		// Joins every tag with "%". With only the constructor's tag, this returns that whole tag,
		// random digits and millis included, not the bare jobKey.
		StringBuilder strBuilder = new StringBuilder();

		for (Iterator<String> i = getTags().iterator(); i.hasNext(); ) {
			String tag = i.next();
			strBuilder.append(tag).append(i.hasNext() ? "%" : "");
		}

		return strBuilder.toString();
	}
}
