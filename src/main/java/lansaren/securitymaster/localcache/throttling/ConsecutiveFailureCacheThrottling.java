/*
 * Blocks remote calls for a fixed time window once a set number of consecutive errors has been
 * reported; a success, or the window running out, clears both the count and the block. The three
 * operations are synchronized because they share the failure count and the block deadline.
 */
package lansaren.securitymaster.localcache.throttling;

import lansaren.anvil.util.annotation.Duration;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.clock.EpochClock;

public class ConsecutiveFailureCacheThrottling implements CacheThrottling {

	private final int failureCountLimit;
	
	@Duration
	private final long timeWindow;
	
	private final EpochClock clock;

	private int failures = 0;

	@Timestamp
	private long blockedTillTimestamp = Long.MIN_VALUE;

	public ConsecutiveFailureCacheThrottling(int failureCountLimit, @Duration long timeWindow, EpochClock clock) {
		if (failureCountLimit < 1) {
			throw new IllegalArgumentException();
		}

		if (timeWindow < 1) {
			throw new IllegalArgumentException();
		}

		this.failureCountLimit = failureCountLimit;
		this.timeWindow = timeWindow;
		this.clock = clock;
	}

	@Override
	public synchronized boolean shouldCallRemote() {
		if (blockedTillTimestamp != Long.MIN_VALUE) {
			long time = clock.time();
			if (time < blockedTillTimestamp) {
				return false;
			} else {
				// An expired block is cleared only here, so the next error starts counting again
				// from zero.
				failures = 0;
				blockedTillTimestamp = Long.MIN_VALUE;
			}
		}

		return true;
	}

	@Override
	public synchronized void reportError() {
		if (failures < failureCountLimit) {
			failures++;
		}

		// With a limit of 3, the third error sets the deadline to now plus the window. Errors
		// reported while blocked keep pushing the deadline forward, because the count stays at the
		// limit.
		if (failures >= failureCountLimit) {
			blockedTillTimestamp = clock.time() + timeWindow;
		}
	}

	@Override
	public synchronized void reportSuccess() {
		failures = 0;
		blockedTillTimestamp = Long.MIN_VALUE;
	}

}
