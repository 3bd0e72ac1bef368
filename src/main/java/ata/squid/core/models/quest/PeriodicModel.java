/*
 * Timed window checked against SquidApplication's current server time. A missing start counts as 0
 * and a missing end means no end. periodActive gates the other two methods: currentIterationNumber
 * returns null when it is false, and currentPeriodEndDate builds on the iteration number.
 */
package ata.squid.core.models.quest;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.application.SquidApplication;

import java.io.Serializable;

/**
 * Something that runs from start_date until end_date (either may be absent) and, when it has both
 * an interval and a duration, is active for duration seconds at the start of every interval.
 * Iterations count the intervals since start_date, from 0.
 */
public abstract class PeriodicModel extends Model implements Serializable {
	private static final long serialVersionUID = 1L;

	@JsonModel.Optional public Integer start_date;
	@JsonModel.Optional public Integer end_date;
	@JsonModel.Optional public Integer duration;
	@JsonModel.Optional public Integer interval;

	private boolean repeats() {
		// A missing or non-positive interval, or a missing duration, turns repetition off. This
		// also keeps the modulo and division below from dividing by zero.
		return duration != null && interval != null && interval > 0;
	}

	private int start() {
		return start_date == null ? 0 : start_date;
	}

	public boolean periodActive() {
		int now = SquidApplication.sharedApplication.getCurrentServerTime();
		if (now < start() || (end_date != null && now >= end_date)) {
			return false;
		}
		// Example with start 1000, interval 100 and duration 30: at now 1220, 220 % 100 = 20,
		// which is below 30, so the period is active. At now 1250 the remainder is 50, so it is
		// not.
		return !repeats() || (now - start()) % interval < duration;
	}

	/**
	 * The iteration running now, or null when no period is active.
	 */
	public Integer currentIterationNumber() {
		if (!periodActive()) {
			return null;
		}
		// Server time is read again here after periodActive, so a boundary can pass between the
		// two reads.
		return repeats() ? (SquidApplication.sharedApplication.getCurrentServerTime() - start()) / interval : 0;
	}

	/**
	 * When the running period ends, or null when it has no end or no period is active.
	 */
	public Integer currentPeriodEndDate() {
		Integer iteration = currentIterationNumber();
		if (iteration == null) {
			return null;
		}
		if (!repeats()) {
			return end_date;
		}
		// Example with start 1000, interval 100, duration 30 and iteration 2: 1000 + 200 + 30 =
		// 1230, cut down to end_date if that is earlier.
		int periodEnd = start() + iteration * interval + duration;
		return end_date == null ? periodEnd : Math.min(periodEnd, end_date);
	}
}
