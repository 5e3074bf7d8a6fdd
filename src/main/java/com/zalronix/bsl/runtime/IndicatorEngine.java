/*
 * Computes trading indicators over a list of OHLC candles, either on the chart's own series or on
 * that series resampled to a larger timeframe. Every public query first calls resolveSeries, which
 * returns the chart list itself or a cached resampled list kept per target timeframe and extended
 * incrementally as bars are added or the newest bar changes. Bar positions are counted back from
 * the newest bar, so idx 0 is the last element and idx n is element size-1-n. The current* methods
 * pass timeframe 0, which means the chart series. Resampling needs setBaseTimeframe to have been
 * given the chart's timeframe; until then higher timeframes fall back to the chart series with a
 * one-time console warning.
 */
package com.zalronix.bsl.runtime;

import com.zalronix.chart.data.OhlcData;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class IndicatorEngine {
	/**
	 * Held by reference and swapped whole by setCandles; resolveSeries copies it into a local
	 * first so one call works on a single list even if it is replaced meanwhile.
	 */
	private volatile List<OhlcData> candlesData;
	
	/**
	 * Chart timeframe in minutes; 0 means not reported, which disables resampling.
	 */
	private volatile int baseTimeframeMinutes = 0;

	// Per requested timeframe: the resampled series plus the state needed to extend it incrementally
	private final Map<Integer, List<OhlcData>> resampledTfCache = new ConcurrentHashMap<>();
	/**
	 * Number of chart bars present when the cached series for this timeframe was last built or
	 * extended; a larger size later means bars to append, an equal size means only the newest bar
	 * may have changed.
	 */
	private final Map<Integer, Integer> resampledBaseSize = new ConcurrentHashMap<>();
	/**
	 * Index in the chart list where the chart bars of the last resampled bar begin, so an
	 * extension re-aggregates only from there instead of from the start.
	 */
	private final Map<Integer, Integer> resampledLastGroupStart = new ConcurrentHashMap<>();
	/**
	 * Epoch seconds of the first chart bar at build time; a different first bar, for example
	 * history loaded in front, makes the cache unusable and forces a full rebuild.
	 */
	private final Map<Integer, Long> resampledBaseFirstEpoch = new ConcurrentHashMap<>();
	
	// "requested/base" pairs that have already been reported once
	private final Set<String> warnedTimeframes = ConcurrentHashMap.newKeySet();

	/**
	 * Stores the list as given without clearing the resampled caches; resolveSeries decides on the
	 * next query whether those caches still match the new list.
	 */
	public void setCandles(List<OhlcData> candles) {
		this.candlesData = candles;
	}

	public List<OhlcData> getCandles() {
		return candlesData;
	}

	/**
	 * May return the cached resampled list, which later queries mutate in place (last bar
	 * rewritten, tail rebuilt), so a caller holding it sees those changes.
	 */
	public List<OhlcData> getSeries(int timeframeMinutes) {
		return resolveSeries(timeframeMinutes);
	}

	/**
	 * Counts chart bars only, never resampled ones; 0 when no list is set.
	 */
	public int getBars() {
		return candlesData != null ? candlesData.size() : 0;
	}

	/**
	 * Negative values are stored as 0. Any change drops all resampled series and the warning
	 * memory, since both depend on the base; setting the same value again keeps them.
	 */
	public void setBaseTimeframe(int minutes) {
		if (minutes != this.baseTimeframeMinutes) {
			this.baseTimeframeMinutes = minutes > 0 ? minutes : 0;

			resampledTfCache.clear();
			resampledBaseSize.clear();
			resampledLastGroupStart.clear();
			resampledBaseFirstEpoch.clear();
			warnedTimeframes.clear();
		}
	}

	/**
	 * Unrecognised labels parse to 0, which marks the base as unknown.
	 */
	public void setBaseTimeframe(String label) {
		setBaseTimeframe(parseTimeframe(label));
	}

	public int getBaseTimeframe() {
		return baseTimeframeMinutes;
	}

	/**
	 * Matching is case-insensitive after trimming, so " h1 " gives 60. Known labels map to fixed
	 * minute counts, a month counting as 43200 (thirty days); anything else is tried as a plain
	 * integer, so "120" gives 120, while "H2" or null give 0.
	 */
	public static int parseTimeframe(String label) {
		if (label == null) {
			return 0;
		}
		String u = label.trim().toUpperCase(Locale.US);
		if (u.isEmpty()) {
			return 0;
		}
		
		switch (u) {
		case "M1":
		case "1 MINUTE":
		case "1 MINUTES":
			return 1;
		case "M5":
		case "5 MINUTE":
		case "5 MINUTES":
			return 5;
		case "M15":
		case "15 MINUTE":
		case "15 MINUTES":
			return 15;
		case "M30":
		case "30 MINUTE":
		case "30 MINUTES":
			return 30;
		case "H1":
		case "1 HOUR":
		case "1 HOURS":
			return 60;
		case "H4":
		case "4 HOUR":
		case "4 HOURS":
			return 240;
		case "D1":
		case "1 DAY":
		case "1 DAYS":
			return 1440;
		case "W1":
		case "1 WEEK":
		case "1 WEEKS":
			return 10080;
		case "MN1":
		case "1 MONTH":
		case "1 MONTHS":
			return 43200;
		default:
			break;
		}
		// Only positive integers are accepted; zero, negatives and non-numbers all fall back to 0.
		try {
			int n = Integer.parseInt(u);
			return n > 0 ? n : 0;
		} catch (NumberFormatException ignored) {
			return 0;
		}
	}

	/**
	 * Turns minutes back into the labels parseTimeframe accepts, for warning text; 0 prints
	 * CURRENT and other counts print like "120min".
	 */
	private static String timeframeLabel(int minutes) {
		switch (minutes) {
		case 0:
			return "CURRENT";
		case 1:
			return "M1";
		case 5:
			return "M5";
		case 15:
			return "M15";
		case 30:
			return "M30";
		case 60:
			return "H1";
		case 240:
			return "H4";
		case 1440:
			return "D1";
		case 10080:
			return "W1";
		case 43200:
			return "MN1";
		default:
			return minutes + "min";
		}
	}

	/**
	 * The key pairs requested and base minutes, e.g. "45/30", so each mismatch prints once per
	 * base timeframe; Set.add returns false for a key already present, which suppresses repeats.
	 */
	private void warnTimeframe(int requestedMinutes, String reason) {
		String key = requestedMinutes + "/" + baseTimeframeMinutes;
		if (!warnedTimeframes.add(key)) {
			return;
		}
		System.out.println("⚠️ BSL Timeframe: a script asked for " + timeframeLabel(requestedMinutes)
				+ " but the chart series is " + timeframeLabel(baseTimeframeMinutes) + " — " + reason
				+ ". The chart series was used instead; attach the robot to a lower timeframe if the higher one is "
				+ "needed.");
	}

	// Returns the chart series resampled to the requested timeframe, falling back to the chart series itself
	private List<OhlcData> resolveSeries(int timeframeMinutes) {
		// Read once so the whole resolution, cache checks included, uses the same list even if
		// setCandles runs concurrently.
		final List<OhlcData> full = candlesData;
		if (full == null || full.isEmpty()) {
			return full;
		}

		final int target = timeframeMinutes;
		final int base = baseTimeframeMinutes;

		// Zero or negative means the chart series itself, with no warning.
		if (target <= 0) {
			return full;
		}
		if (base <= 0) {
			warnTimeframe(target, "the chart timeframe was never reported to the engine");
			return full;
		}
		// Only whole multiples above the base get past these checks: with base 60, a request for
		// 240 is resampled, 30 and 90 fall back with a warning, and 60 returns the chart list
		// unchanged.
		if (target == base) {
			return full;
		}
		if (target < base) {
			warnTimeframe(target, "a lower timeframe cannot be rebuilt from a higher one");
			return full;
		}
		if (target % base != 0) {
			warnTimeframe(target, "it is not a whole multiple of the chart timeframe");
			return full;
		}

		List<OhlcData> cached = resampledTfCache.get(target);
		Integer cachedBaseSize = resampledBaseSize.get(target);
		Integer cachedLastGroupStart = resampledLastGroupStart.get(target);
		Long cachedFirstEpoch = resampledBaseFirstEpoch.get(target);
		int fullSize = full.size();

		LocalDateTime firstT = full.get(0).getTime();
		// A null first time is treated as epoch 0 for the cache check.
		long firstEpoch = firstT != null ? firstT.toEpochSecond(ZoneOffset.UTC) : 0L;

		// The cache is reused only if all four entries exist, the chart still starts at the same
		// bar, it has not shrunk, and the saved group start is a valid index of the old list; any
		// failure leads to a full rebuild below.
		boolean cacheUsable = cached != null && !cached.isEmpty() && cachedBaseSize != null 
				&& cachedLastGroupStart != null && cachedFirstEpoch != null
				&& cachedFirstEpoch == firstEpoch && fullSize >= cachedBaseSize 
				&& cachedLastGroupStart >= 0 && cachedLastGroupStart < cachedBaseSize;

		// Full rebuild: resample the whole list and record the state the incremental paths need on
		// the next call.
		if (!cacheUsable) {
			List<OhlcData> fresh = aggregate(full, target);
			resampledTfCache.put(target, fresh);
			resampledBaseSize.put(target, fullSize);
			resampledLastGroupStart.put(target, groupStart(full, target));
			resampledBaseFirstEpoch.put(target, firstEpoch);
			return fresh;
		}

		// Same bar count means only the newest chart bar could have changed, so only the last
		// resampled bar is recomputed. More bars means the last resampled bar may have grown and
		// new ones may follow, so the tail from the old group start is rebuilt and the bookkeeping
		// advanced.
		if (fullSize == cachedBaseSize) {
			updateLastBar(full, cached, target);
		} else {
			// Example with base 5 and target 15: chart bars at 10:00 and 10:05 give one 10:00 bar
			// with group start 0; when 10:10 arrives that bar is dropped and rebuilt from index 0
			// over three bars; when 10:15 arrives it is rebuilt again, a 10:15 bar is appended,
			// and the group start moves to 3.
			aggregateTail(full, cached, target, cachedLastGroupStart);
			resampledBaseSize.put(target, fullSize);
			resampledLastGroupStart.put(target, groupStart(full, target));
		}
		return cached;
	}

	/**
	 * Walks back from the newest chart bar while bars fall into the same bucket and returns the
	 * first index of that run; a null time ends the run, and an empty list or a null newest time
	 * gives -1.
	 */
	private static int groupStart(List<OhlcData> base, int tf) {
		if (base.isEmpty()) {
			return -1;
		}
		int lastIdx = base.size() - 1;
		LocalDateTime endT = base.get(lastIdx).getTime();
		if (endT == null) {
			return -1;
		}
		long bucket = bucketOf(endT, tf);
		int start = lastIdx;
		while (start - 1 >= 0) {
			LocalDateTime t = base.get(start - 1).getTime();
			if (t == null || bucketOf(t, tf) != bucket) {
				break;
			}
			start--;
		}
		return start;
	}

	// Drops the last resampled bar and rebuilds everything from fromIdx onwards
	private static void aggregateTail(List<OhlcData> base, List<OhlcData> out, int tf, int fromIdx) {
		if (!out.isEmpty()) {
			out.remove(out.size() - 1);
		}

		boolean open = false;
		long curBucket = 0L;
		double o = 0, h = 0, l = 0, c = 0;
		long v = 0;
		
		for (int i = fromIdx; i < base.size(); i++) {
			OhlcData b = base.get(i);
			LocalDateTime t = b.getTime();
			// Bars without a time are skipped and do not close the current bucket.
			if (t == null) {
				continue;
			}
			long bk = bucketOf(t, tf);
			
			// Buckets are compared only with the current one, so chart bars are expected in time
			// order; a bucket that shows up again after another becomes a separate bar.
			if (!open || bk != curBucket) {
				if (open) {
					out.add(new OhlcData(bucketTime(curBucket, tf), o, h, l, c, v));
				}
				open = true;
				curBucket = bk;
				o = b.getOpen();
				h = b.getHigh();
				l = b.getLow();
				c = b.getClose();
				v = b.getVolume();
			} else {
				if (b.getHigh() > h) {
					h = b.getHigh();
				}
				if (b.getLow() < l) {
					l = b.getLow();
				}
				c = b.getClose();
				v += b.getVolume();
			}
		}
		// Emits the last, possibly still forming, bucket.
		if (open) {
			out.add(new OhlcData(bucketTime(curBucket, tf), o, h, l, c, v));
		}
	}

	// Months, Monday-based weeks and days get calendar buckets; other timeframes are fixed minute blocks
	private static long bucketOf(LocalDateTime t, int tf) {
		// Months are numbered year*12 + month-1, so March 2021 is 2021*12 + 2 = 24254.
		if (tf == 43200) {
			return t.getYear() * 12L + (t.getMonthValue() - 1);
		}
		// Weeks are keyed by the epoch day of the Monday on or before the date.
		if (tf == 10080) {
			return t.toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toEpochDay();
		}
		if (tf == 1440) {
			return t.toLocalDate().toEpochDay();
		}
		// Other timeframes divide epoch minutes, with the time read as UTC, by tf, so blocks are
		// anchored at 1970-01-01 00:00; for tf 240 a bar at 13:10 is minute 790 of its day, block
		// 3 of that day, which starts at 12:00. floorDiv keeps times before 1970 in the correct
		// block.
		return Math.floorDiv(t.toEpochSecond(ZoneOffset.UTC) / 60L, (long) tf);
	}

	/**
	 * Inverse of bucketOf giving the bucket's start: 24254 splits into year 2021 and remainder 2,
	 * so month 3 and March 1 at midnight.
	 */
	private static LocalDateTime bucketTime(long bucket, int tf) {
		if (tf == 43200) {
			long year = Math.floorDiv(bucket, 12L);
			int month = (int) (bucket - year * 12L) + 1;
			return LocalDate.of((int) year, month, 1).atStartOfDay();
		}
		if (tf == 10080 || tf == 1440) {
			return LocalDate.ofEpochDay(bucket).atStartOfDay();
		}
		return LocalDateTime.ofEpochSecond(bucket * (long) tf * 60L, 0, ZoneOffset.UTC);
	}

	/**
	 * One pass over the chart list producing one bar per run of consecutive chart bars in the same
	 * bucket, with the same rules as aggregateTail.
	 */
	private static List<OhlcData> aggregate(List<OhlcData> base, int tf) {
		List<OhlcData> out = new ArrayList<>(base.size() / Math.max(1, tf) + 8);
		boolean open = false;
		long curBucket = 0L;
		double o = 0, h = 0, l = 0, c = 0;
		long v = 0;
		
		for (int i = 0; i < base.size(); i++) {
			OhlcData b = base.get(i);
			LocalDateTime t = b.getTime();
			if (t == null) {
				continue;
			}
			long bk = bucketOf(t, tf);
			
			if (!open || bk != curBucket) {
				if (open) {
					out.add(new OhlcData(bucketTime(curBucket, tf), o, h, l, c, v));
				}
				open = true;
				curBucket = bk;
				o = b.getOpen();
				h = b.getHigh();
				l = b.getLow();
				c = b.getClose();
				v = b.getVolume();
			} else {
				if (b.getHigh() > h) {
					h = b.getHigh();
				}
				if (b.getLow() < l) {
					l = b.getLow();
				}
				c = b.getClose();
				v += b.getVolume();
			}
		}
		if (open) {
			out.add(new OhlcData(bucketTime(curBucket, tf), o, h, l, c, v));
		}
		return out;
	}

	// Recomputes the last resampled bar in place from the base bars of its bucket
	private static void updateLastBar(List<OhlcData> base, List<OhlcData> out, int tf) {
		// Nothing to update when either list is empty or the newest chart time is null.
		if (out.isEmpty() || base.isEmpty()) {
			return;
		}
		int lastIdx = base.size() - 1;
		LocalDateTime endT = base.get(lastIdx).getTime();
		if (endT == null) {
			return;
		}
		long bucket = bucketOf(endT, tf);
		
		// Finds the start of the newest bucket the same way groupStart does.
		int start = lastIdx;
		while (start - 1 >= 0) {
			LocalDateTime t = base.get(start - 1).getTime();
			if (t == null || bucketOf(t, tf) != bucket) {
				break;
			}
			start--;
		}

		// Open comes from the bucket's first chart bar and close from its last; high, low and
		// volume are rebuilt over all of them, so any change to the newest chart bar is fully
		// reflected.
		double o = base.get(start).getOpen();
		double h = base.get(start).getHigh();
		double l = base.get(start).getLow();
		double c = base.get(lastIdx).getClose();
		long v = 0;
		for (int i = start; i <= lastIdx; i++) {
			OhlcData b = base.get(i);
			if (b.getHigh() > h) {
				h = b.getHigh();
			}
			if (b.getLow() < l) {
				l = b.getLow();
			}
			v += b.getVolume();
		}
		// The existing object is overwritten rather than replaced, so holders of the cached list
		// see the new values.
		OhlcData last = out.get(out.size() - 1);
		last.setTime(bucketTime(bucket, tf));
		last.setOpen(o);
		last.setHigh(h);
		last.setLow(l);
		last.setClose(c);
		last.setVolume(v);
	}

	/**
	 * The four accessors read the bar idx positions back from the newest of the resolved series;
	 * the last argument picks the priceOf field (1 open, 2 high, 3 low, 0 close).
	 */
	public double openAt(int tfMinutes, int idx) {
		return priceAgo(resolveSeries(tfMinutes), idx, 1);
	}

	public double highAt(int tfMinutes, int idx) {
		return priceAgo(resolveSeries(tfMinutes), idx, 2);
	}

	public double lowAt(int tfMinutes, int idx) {
		return priceAgo(resolveSeries(tfMinutes), idx, 3);
	}

	public double closeAt(int tfMinutes, int idx) {
		return priceAgo(resolveSeries(tfMinutes), idx, 0);
	}

	public double currentOpen(int idx) {
		return openAt(0, idx);
	}

	public double currentHigh(int idx) {
		return highAt(0, idx);
	}

	public double currentLow(int idx) {
		return lowAt(0, idx);
	}

	public double currentClose(int idx) {
		return closeAt(0, idx);
	}

	/**
	 * Same indexing as priceAgo; a negative idx or one reaching past the oldest bar gives 0.
	 */
	public long volumeAt(int tfMinutes, int idx) {
		List<OhlcData> full = resolveSeries(tfMinutes);
		if (full == null || full.isEmpty()) {
			return 0;
		}
		int index = full.size() - 1 - idx;
		return (index >= 0 && index < full.size()) ? full.get(index).getVolume() : 0;
	}

	public long currentVolume(int idx) {
		return volumeAt(0, idx);
	}

	/**
	 * Returns the bar's start time in epoch seconds, reading the stored time as UTC; with no bar
	 * at that position, or a null time, it returns the current wall-clock time in seconds instead.
	 */
	public long timeAt(int tfMinutes, int idx) {
		List<OhlcData> full = resolveSeries(tfMinutes);
		if (full == null || full.isEmpty()) {
			return System.currentTimeMillis() / 1000;
		}
		int index = full.size() - 1 - idx;
		if (index < 0 || index >= full.size()) {
			return System.currentTimeMillis() / 1000;
		}
		LocalDateTime t = full.get(index).getTime();
		return t != null ? t.toEpochSecond(ZoneOffset.UTC) : System.currentTimeMillis() / 1000;
	}

	public long currentTime(int idx) {
		return timeAt(0, idx);
	}

	/**
	 * Counts bars of the resolved series, so a fallback to the chart series reports the chart's
	 * count.
	 */
	public int barCount(int tfMinutes) {
		List<OhlcData> full = resolveSeries(tfMinutes);
		return full != null ? full.size() : 0;
	}

	/**
	 * idx 0 maps to the last element; for size 10, idx 3 reads index 6. Out-of-range positions
	 * give 0.0.
	 */
	private static double priceAgo(List<OhlcData> full, int idx, int which) {
		if (full == null || full.isEmpty()) {
			return 0.0;
		}
		int index = full.size() - 1 - idx;
		return (index >= 0 && index < full.size()) ? priceOf(full.get(index), which) : 0.0;
	}

	/**
	 * i is the bar idx + shift back from the newest: with 100 bars, idx 0 and shift 2 give i = 97,
	 * and period 10 needs i >= 9. Method 1 is exponential, 2 smoothed, 3 linear weighted, any
	 * other simple.
	 */
	public double movingAverageAt(int tfMinutes, int period, int shift, int method, int priceField, int idx) {
		List<OhlcData> full = resolveSeries(tfMinutes);
		if (full == null || full.isEmpty() || period <= 0) {
			return 0.0;
		}
		int i = full.size() - 1 - idx - shift;
		if (i < period - 1 || i < 0 || i >= full.size()) {
			return 0.0;
		}

		switch (method) {
		case 1:
			return exponentialAverage(full, period, priceField, i);
		case 2:
			return smoothedAverage(full, period, priceField, i);
		case 3:
			return weightedAverage(full, i, period, priceField);
		default:
			return simpleAverage(full, i, period, priceField);
		}
	}

	public double currentMovingAverage(int period, int shift, int method, int priceField, int idx) {
		return movingAverageAt(0, period, shift, method, priceField, idx);
	}

	/**
	 * The first average gain and loss cover the changes at indices 1..period from the start of the
	 * series, then each later change up to i is blended in with weight 1/period, so the result
	 * depends on all history before i. Example: avgGain 1 and avgLoss 0.5 give RS 2 and 100 -
	 * 100/3 = 66.67. No losses at all, including a flat series, give 100; too little data gives
	 * 50.
	 */
	public double rsi(int tfMinutes, int period, int priceField, int idx) {
		List<OhlcData> full = resolveSeries(tfMinutes);
		if (full == null || full.size() < 2 || period <= 0) {
			return 50.0;
		}
		int i = full.size() - 1 - idx;
		if (i < period || i < 1) {
			return 50.0;
		}
		
		double gain = 0.0, loss = 0.0;
		for (int j = 1; j <= period && j < full.size(); j++) {
			double change = priceAtIndex(full, j, priceField) - priceAtIndex(full, j - 1, priceField);
			if (change > 0) {
				gain += change;
			} else {
				loss -= change;
			}
		}
		double avgGain = gain / period;
		double avgLoss = loss / period;
		
		for (int j = period + 1; j <= i && j < full.size(); j++) {
			double change = priceAtIndex(full, j, priceField) - priceAtIndex(full, j - 1, priceField);
			avgGain = (avgGain * (period - 1) + (change > 0 ? change : 0)) / period;
			avgLoss = (avgLoss * (period - 1) + (change < 0 ? -change : 0)) / period;
		}
		if (avgLoss == 0.0) {
			return 100.0;
		}
		return 100.0 - (100.0 / (1.0 + avgGain / avgLoss));
	}

	public double currentRsi(int period, int priceField, int idx) {
		return rsi(0, period, priceField, idx);
	}

	/**
	 * which 0 returns the line, fast EMA minus slow EMA at bar i. Any other which returns the
	 * signal: the line is evaluated at every bar from slow-1 to i and the last signalPeriod values
	 * are averaged simply. Each line value reruns both EMAs from index 0, so cost grows with the
	 * square of the history length.
	 */
	public double priceOscillator(int tfMinutes, int fast, int slow, int signalPeriod, int priceField, int which,
			int idx) {
		List<OhlcData> full = resolveSeries(tfMinutes);
		if (full == null || full.isEmpty()) {
			return 0.0;
		}
		int i = full.size() - 1 - idx;
		if (i < slow || i < 0) {
			return 0.0;
		}
		
		if (which == 0) {
			return exponentialAverage(full, fast, priceField, i) - exponentialAverage(full, slow, priceField, i);
		}
		
		int start = slow - 1;
		if (start >= full.size()) {
			return 0.0;
		}
		double[] buf = new double[i - start + 1];
		for (int j = start; j <= i; j++) {
			buf[j - start] = exponentialAverage(full, fast, priceField, j)
					- exponentialAverage(full, slow, priceField, j);
		}
		// Fewer line values than one signal window returns 0.
		if (buf.length < signalPeriod) {
			return 0.0;
		}
		
		double sum = 0.0;
		for (int k = buf.length - signalPeriod; k < buf.length; k++) {
			sum += buf[k];
		}
		return sum / signalPeriod;
	}

	public double currentPriceOscillator(int fast, int slow, int signalPeriod, int priceField, int which, int idx) {
		return priceOscillator(0, fast, slow, signalPeriod, priceField, which, idx);
	}

	/**
	 * which 0 returns %K at bar i, any other value the signal line over %K values. kStart is the
	 * first bar whose whole slowing window has kPeriod bars behind it: kPeriod 5 and slowing 3
	 * give 6, whose windows end at 6, 5 and 4, and 4 is the first bar with five bars up to it.
	 */
	public double stochasticSmoothed(int tfMinutes, int kPeriod, int dPeriod, int slowing, int maMethod, int priceMode,
			int which, int idx) {
		List<OhlcData> full = resolveSeries(tfMinutes);
		if (full == null || full.isEmpty() || kPeriod <= 0) {
			return 50.0;
		}
		int i = full.size() - 1 - idx;
		int kStart = kPeriod + slowing - 2;
		if (i < kStart || i < 0) {
			return 50.0;
		}
		// priceMode 1 takes the range from closes; any other value uses highs and lows.
		boolean useCandle = priceMode == 1;
		
		double kNow = stochasticK(full, i, kPeriod, slowing, useCandle);
		if (which == 0) {
			return kNow;
		}
		
		// maMethod 1 gives an exponential signal seeded with %K at kStart and smoothing factor
		// 2/(dPeriod+1); any other value gives a simple average.
		if (maMethod == 1) {
			double ema = stochasticK(full, kStart, kPeriod, slowing, useCandle);
			double k = 2.0 / (dPeriod + 1);
			for (int j = kStart + 1; j <= i; j++) {
				ema = ema + k * (stochasticK(full, j, kPeriod, slowing, useCandle) - ema);
			}
			return ema;
		}
		
		// Simple signal over the last dPeriod %K values, skipping bars before kStart and dividing
		// by the number actually used; when none are used it falls back to %K.
		double sum = 0.0;
		int count = 0;
		for (int j = 0; j < dPeriod; j++) {
			int idxJ = i - j;
			if (idxJ >= kStart) {
				sum += stochasticK(full, idxJ, kPeriod, slowing, useCandle);
				count++;
			}
		}
		return count > 0 ? sum / count : kNow;
	}

	public double currentStochastic(int kPeriod, int dPeriod, int slowing, int maMethod, int priceMode, int which,
			int idx) {
		return stochasticSmoothed(0, kPeriod, dPeriod, slowing, maMethod, priceMode, which, idx);
	}

	// Stochastic on high/low prices
	public double currentStochasticHighLow(int kPeriod, int dPeriod, int slowing, int maMethod, int which, int idx) {
		return stochasticSmoothed(0, kPeriod, dPeriod, slowing, maMethod, 0, which, idx);
	}

	// Stochastic on high/low prices with a simple-average signal line
	public double currentStochasticSimpleHighLow(int kPeriod, int dPeriod, int slowing, int which, int idx) {
		return stochasticSmoothed(0, kPeriod, dPeriod, slowing, 0, 0, which, idx);
	}

	/**
	 * which 1 selects the second period/shift pair, 2 the third, any other value the first; all
	 * three share method and price field.
	 */
	public double movingAverageSelected(int tfMinutes, int p1, int shift1, int p2, int shift2, int p3, int shift3,
			int method, int priceField, int which, int idx) {
		if (which == 1) {
			return movingAverageAt(tfMinutes, p2, shift2, method, priceField, idx);
		}
		if (which == 2) {
			return movingAverageAt(tfMinutes, p3, shift3, method, priceField, idx);
		}
		return movingAverageAt(tfMinutes, p1, shift1, method, priceField, idx);
	}

	public double currentMovingAverageSelected(int p1, int shift1, int p2, int shift2, int p3, int shift3, int method,
			int priceField, int which, int idx) {
		return movingAverageSelected(0, p1, shift1, p2, shift2, p3, shift3, method, priceField, which, idx);
	}

	/**
	 * All three averages are computed on every call. which 0 returns the distance between the
	 * first two; any other value returns the negated distance between the second and third, so it
	 * is never positive. Example v1 10, v2 12, v3 9: which 0 gives 2, which 1 gives -3.
	 */
	public double movingAverageSpread(int tfMinutes, int p1, int shift1, int p2, int shift2, int p3, int shift3,
			int method, int priceField, int which, int idx) {
		double v1 = movingAverageAt(tfMinutes, p1, shift1, method, priceField, idx);
		double v2 = movingAverageAt(tfMinutes, p2, shift2, method, priceField, idx);
		double v3 = movingAverageAt(tfMinutes, p3, shift3, method, priceField, idx);
		if (which == 0) {
			return Math.abs(v1 - v2);
		}
		return -Math.abs(v2 - v3);
	}

	public double currentMovingAverageSpread(int p1, int shift1, int p2, int shift2, int p3, int shift3, int method,
			int priceField, int which, int idx) {
		return movingAverageSpread(0, p1, shift1, p2, shift2, p3, shift3, method, priceField, which, idx);
	}

	/**
	 * Indexes from the oldest bar, unlike priceAgo; out of range gives 0.
	 */
	private static double priceAtIndex(List<OhlcData> full, int idx, int which) {
		return (idx >= 0 && idx < full.size()) ? priceOf(full.get(idx), which) : 0.0;
	}

	/**
	 * Seeds with the simple mean of the first period bars of the series, then applies factor k =
	 * 2/(period+1) to every bar from period to i; 0 before a full period exists. Example period 3
	 * over prices 1, 2, 3, 4: seed 2, k 0.5, and at i = 3 the value is 2 + 0.5*(4-2) = 3.
	 */
	private static double exponentialAverage(List<OhlcData> full, int period, int which, int i) {
		if (i < period - 1 || full == null) {
			return 0.0;
		}
		
		double ema = 0.0;
		for (int j = 0; j < period; j++) {
			if (j < full.size()) {
				ema += priceOf(full.get(j), which);
			}
		}
		ema /= period;
		
		double k = 2.0 / (period + 1);
		for (int j = period; j <= i; j++) {
			if (j < full.size()) {
				double price = priceOf(full.get(j), which);
				ema = ema + k * (price - ema);
			}
		}
		return ema;
	}

	/**
	 * Same seed as exponentialAverage, then each bar moves the value by 1/period of the gap,
	 * (prev*(period-1) + price)/period. Prices 1, 2, 3, 6 with period 3 give seed 2 and then
	 * (2*2+6)/3 = 3.33.
	 */
	private static double smoothedAverage(List<OhlcData> full, int period, int which, int i) {
		if (i < period - 1 || full == null) {
			return 0.0;
		}
		
		double sma = 0.0;
		for (int j = 0; j < period; j++) {
			if (j < full.size()) {
				sma += priceOf(full.get(j), which);
			}
		}
		sma /= period;
		
		for (int j = period; j <= i; j++) {
			if (j < full.size()) {
				double price = priceOf(full.get(j), which);
				sma = (sma * (period - 1) + price) / period;
			}
		}
		return sma;
	}

	/**
	 * Takes the typical price (high+low+close)/3 of the period bars ending at i, their mean and
	 * their mean absolute deviation; the result is bar i's distance from the mean in units of
	 * 0.015 times that deviation. A window of identical typical prices returns 0.
	 */
	public double cci(int tfMinutes, int period, int priceField, int idx) {
		List<OhlcData> full = resolveSeries(tfMinutes);
		if (full == null || full.isEmpty() || period <= 0) {
			return 0.0;
		}
		int i = full.size() - 1 - idx;
		if (i < period || i < 0) {
			return 0.0;
		}
		
		double typicalPrice = 0.0;
		for (int j = 0; j < period; j++) {
			int index = i - j;
			if (index >= 0 && index < full.size()) {
				OhlcData candle = full.get(index);
				typicalPrice += (candle.getHigh() + candle.getLow() + candle.getClose()) / 3.0;
			}
		}
		typicalPrice /= period;
		
		double meanDeviation = 0.0;
		for (int j = 0; j < period; j++) {
			int index = i - j;
			if (index >= 0 && index < full.size()) {
				OhlcData candle = full.get(index);
				double tp = (candle.getHigh() + candle.getLow() + candle.getClose()) / 3.0;
				meanDeviation += Math.abs(tp - typicalPrice);
			}
		}
		meanDeviation /= period;
		
		if (meanDeviation == 0.0) {
			return 0.0;
		}
		
		OhlcData currentCandle = full.get(i);
		double currentTp = (currentCandle.getHigh() + currentCandle.getLow() + currentCandle.getClose()) / 3.0;
		return (currentTp - typicalPrice) / (0.015 * meanDeviation);
	}

	public double currentCci(int period, int priceField, int idx) {
		return cci(0, period, priceField, idx);
	}

	/**
	 * Uses the highest high and lowest low of the period bars ending at i and returns
	 * -100*(highest-close)/(highest-lowest), from -100 at the low to 0 at the high. Example high
	 * 10, low 0, close 7 gives -30. A flat window or too little data gives -50.
	 */
	public double williamsR(int tfMinutes, int period, int idx) {
		List<OhlcData> full = resolveSeries(tfMinutes);
		if (full == null || full.isEmpty() || period <= 0) {
			return -50.0;
		}
		int i = full.size() - 1 - idx;
		if (i < period - 1 || i < 0) {
			return -50.0;
		}
		
		double highest = -Double.MAX_VALUE, lowest = Double.MAX_VALUE;
		for (int j = 0; j < period; j++) {
			int index = i - j;
			if (index >= 0 && index < full.size()) {
				highest = Math.max(highest, full.get(index).getHigh());
				lowest = Math.min(lowest, full.get(index).getLow());
			}
		}
		if (highest == lowest) {
			return -50.0;
		}
		
		double currentClose = full.get(i).getClose();
		return -100.0 * (highest - currentClose) / (highest - lowest);
	}

	public double currentWilliamsR(int period, int idx) {
		return williamsR(0, period, idx);
	}

	/**
	 * For each bar from 1 to i, +DM is the rise in high if it beats the fall in low, -DM the
	 * reverse, and the true range is stored. Sums over bars 1..period seed the smoothing; each
	 * later bar keeps (period-1)/period of the running sum and adds its new value. ADX starts as
	 * the first DX and is then smoothed with weight 1/period. which 1 returns +DI, 2 returns -DI,
	 * anything else ADX.
	 */
	public double directionalMovement(int tfMinutes, int period, int priceField, int which, int idx) {
		List<OhlcData> full = resolveSeries(tfMinutes);
		if (full == null || full.size() < period + 2 || period <= 0) {
			return 0.0;
		}
		int i = full.size() - 1 - idx;
		if (i < period + 1) {
			return 0.0;
		}

		double[] plusDM = new double[i + 1];
		double[] minusDM = new double[i + 1];
		double[] tr = new double[i + 1];
		
		for (int j = 1; j <= i && j < full.size(); j++) {
			OhlcData current = full.get(j);
			OhlcData previous = full.get(j - 1);
			
			double upMove = current.getHigh() - previous.getHigh();
			double downMove = previous.getLow() - current.getLow();
			
			// A bar where both moves are equal, or neither is positive, adds to neither side.
			plusDM[j] = (upMove > downMove && upMove > 0) ? upMove : 0;
			minusDM[j] = (downMove > upMove && downMove > 0) ? downMove : 0;
			tr[j] = trueRange(full, j);
		}

		double smoothedPlusDM = 0, smoothedMinusDM = 0, smoothedTR = 0;
		for (int j = 1; j <= period && j <= i; j++) {
			smoothedPlusDM += plusDM[j];
			smoothedMinusDM += minusDM[j];
			smoothedTR += tr[j];
		}

		double plusDI = 0, minusDI = 0, dx = 0, adx = 0;
		plusDI = smoothedTR != 0 ? 100.0 * smoothedPlusDM / smoothedTR : 0;
		minusDI = smoothedTR != 0 ? 100.0 * smoothedMinusDM / smoothedTR : 0;
		dx = (plusDI + minusDI) != 0 ? 100.0 * Math.abs(plusDI - minusDI) / (plusDI + minusDI) : 0;
		adx = dx;
		
		for (int j = period + 1; j <= i && j < full.size(); j++) {
			smoothedPlusDM = smoothedPlusDM - smoothedPlusDM / period + plusDM[j];
			smoothedMinusDM = smoothedMinusDM - smoothedMinusDM / period + minusDM[j];
			smoothedTR = smoothedTR - smoothedTR / period + tr[j];
			
			plusDI = smoothedTR != 0 ? 100.0 * smoothedPlusDM / smoothedTR : 0;
			minusDI = smoothedTR != 0 ? 100.0 * smoothedMinusDM / smoothedTR : 0;
			dx = (plusDI + minusDI) != 0 ? 100.0 * Math.abs(plusDI - minusDI) / (plusDI + minusDI) : 0;
			adx = (adx * (period - 1) + dx) / period;
		}
		
		if (which == 1) {
			return plusDI;
		}
		if (which == 2) {
			return minusDI;
		}
		return adx;
	}

	public double currentDirectionalMovement(int period, int priceField, int which, int idx) {
		return directionalMovement(0, period, priceField, which, idx);
	}

	/**
	 * Returns price at i divided by price period bars earlier, times 100, so 100 means unchanged
	 * and 110 against 100 gives 110. Missing data or an old price of 0 also return 100.
	 */
	public double rateOfChange(int tfMinutes, int period, int priceField, int idx) {
		List<OhlcData> full = resolveSeries(tfMinutes);
		if (full == null || period <= 0) {
			return 100.0;
		}
		int i = full.size() - 1 - idx;
		int prevIdx = i - period;
		if (i < 0 || prevIdx < 0) {
			return 100.0;
		}
		if (i >= full.size() || prevIdx >= full.size()) {
			return 100.0;
		}
		
		double priceOld = priceOf(full.get(prevIdx), priceField);
		return priceOld != 0 ? priceOf(full.get(i), priceField) / priceOld * 100.0 : 100.0;
	}

	public double currentRateOfChange(int period, int priceField, int idx) {
		return rateOfChange(0, period, priceField, idx);
	}

	/**
	 * Share of upward movement over the period bars ending at i: positive rises in high are summed
	 * against positive falls in low and upMoves/total is returned, between 0 and 1. Both zero, or
	 * too little data, give 0.5.
	 */
	public double directionalRatio(int tfMinutes, int period, int idx) {
		List<OhlcData> full = resolveSeries(tfMinutes);
		if (full == null || full.size() < 2 || period <= 0) {
			return 0.5;
		}
		int i = full.size() - 1 - idx;
		if (i < period || i < 1) {
			return 0.5;
		}
		
		double upMoves = 0.0, downMoves = 0.0;
		for (int j = 0; j < period; j++) {
			int index = i - j;
			// index > 0 keeps a previous bar available for each comparison.
			if (index > 0 && index < full.size()) {
				double upMove = full.get(index).getHigh() - full.get(index - 1).getHigh();
				double downMove = full.get(index - 1).getLow() - full.get(index).getLow();
				upMoves += Math.max(upMove, 0);
				downMoves += Math.max(downMove, 0);
			}
		}
		double total = upMoves + downMoves;
		return total != 0 ? upMoves / total : 0.5;
	}

	public double currentDirectionalRatio(int period, int idx) {
		return directionalRatio(0, period, idx);
	}

	/**
	 * Returns (price at i minus price at i-1) times the volume at i; a 0.5 rise on volume 1000
	 * gives 500.
	 */
	public double priceChangeVolume(int tfMinutes, int period, int maMethod, int priceField, int idx) {
		List<OhlcData> full = resolveSeries(tfMinutes);
		if (full == null || full.size() < 2) {
			return 0.0;
		}
		int i = full.size() - 1 - idx;
		if (i < 1 || i >= full.size()) {
			return 0.0;
		}
		
		double priceChange = priceOf(full.get(i), priceField) - priceOf(full.get(i - 1), priceField);
		return priceChange * full.get(i).getVolume();
	}

	public double currentPriceChangeVolume(int period, int maMethod, int priceField, int idx) {
		return priceChangeVolume(0, period, maMethod, priceField, idx);
	}

	/**
	 * Running total from bar 1 to i: volume is added on a higher price, subtracted on a lower one,
	 * ignored when unchanged. The total starts at 0 at the oldest loaded bar, so it depends on how
	 * much history is present.
	 */
	public double onBalanceVolume(int tfMinutes, int priceField, int idx) {
		List<OhlcData> full = resolveSeries(tfMinutes);
		if (full == null || full.size() < 2) {
			return 0.0;
		}
		int i = full.size() - 1 - idx;
		if (i < 1) {
			return 0.0;
		}
		
		double obv = 0.0;
		for (int j = 1; j <= i && j < full.size(); j++) {
			double priceCurrent = priceOf(full.get(j), priceField);
			double pricePrevious = priceOf(full.get(j - 1), priceField);
			if (priceCurrent > pricePrevious) {
				obv += full.get(j).getVolume();
			} else if (priceCurrent < pricePrevious) {
				obv -= full.get(j).getVolume();
			}
		}
		return obv;
	}

	public double currentOnBalanceVolume(int priceField, int idx) {
		return onBalanceVolume(0, priceField, idx);
	}

	/**
	 * Difference between the 5-bar and 34-bar simple means of the median price (high+low)/2 ending
	 * at i; i must be at least 33 so the 34-bar window lies inside the series.
	 */
	public double awesomeOscillator(int tfMinutes, int idx) {
		List<OhlcData> full = resolveSeries(tfMinutes);
		if (full == null || full.isEmpty()) {
			return 0.0;
		}
		int i = full.size() - 1 - idx;
		if (i < 33) {
			return 0.0;
		}
		
		double sma5 = 0.0, sma34 = 0.0;
		for (int j = 0; j < 5; j++) {
			int index = i - j;
			if (index >= 0) {
				sma5 += (full.get(index).getHigh() + full.get(index).getLow()) / 2.0;
			}
		}
		sma5 /= 5.0;
		
		for (int j = 0; j < 34; j++) {
			int index = i - j;
			if (index >= 0) {
				sma34 += (full.get(index).getHigh() + full.get(index).getLow()) / 2.0;
			}
		}
		sma34 /= 34.0;
		
		return sma5 - sma34;
	}

	public double currentAwesomeOscillator(int idx) {
		return awesomeOscillator(0, idx);
	}

	/**
	 * Awesome oscillator at idx minus the mean of its values at idx through idx+4, the current bar
	 * and the four older ones. Older values that run out of history come back as 0 and still count
	 * in the five-value mean.
	 */
	public double acceleratorOscillator(int tfMinutes, int idx) {
		double ao = awesomeOscillator(tfMinutes, idx);
		double avgAo = 0.0;
		
		for (int j = 0; j < 5; j++) {
			avgAo += awesomeOscillator(tfMinutes, idx + j);
		}
		avgAo /= 5.0;
		
		return ao - avgAo;
	}

	public double currentAcceleratorOscillator(int idx) {
		return acceleratorOscillator(0, idx);
	}

	/**
	 * which 1 tests for an up fractal, a high strictly above the two bars on each side; any other
	 * value tests the low for a down fractal. Two newer bars are required, so idx 0 and 1 return
	 * 0, as does any bar that is not a fractal.
	 */
	public double fractal(int tfMinutes, int which, int idx) {
		List<OhlcData> full = resolveSeries(tfMinutes);
		if (full == null || full.size() < 5) {
			return 0.0;
		}
		int i = full.size() - 1 - idx;
		if (i < 2 || i >= full.size() - 2) {
			return 0.0;
		}
		
		if (which == 1) {
			double high = full.get(i).getHigh();
			if (high > full.get(i - 1).getHigh() && high > full.get(i - 2).getHigh() && high > full.get(i + 1).getHigh()
					&& high > full.get(i + 2).getHigh()) {
				return high;
			}
		} else {
			double low = full.get(i).getLow();
			if (low < full.get(i - 1).getLow() && low < full.get(i - 2).getLow() && low < full.get(i + 1).getLow()
					&& low < full.get(i + 2).getLow()) {
				return low;
			}
		}
		return 0.0;
	}

	public double currentFractal(int which, int idx) {
		return fractal(0, which, idx);
	}

	/**
	 * Each of the period bars ending at i adds typical price times volume to positive or negative
	 * flow, depending on whether its typical price rose or fell from the bar before; unchanged
	 * bars count for neither. Returns 100 - 100/(1 + positive/negative), 100 when there is no
	 * negative flow, 50 with too little data.
	 */
	public double moneyFlowIndex(int tfMinutes, int period, int idx) {
		List<OhlcData> full = resolveSeries(tfMinutes);
		if (full == null || full.size() < period + 1) {
			return 50.0;
		}
		int i = full.size() - 1 - idx;
		if (i < period || i < 1) {
			return 50.0;
		}
		
		double positiveFlow = 0.0, negativeFlow = 0.0;
		for (int j = 0; j < period; j++) {
			int index = i - j;
			if (index > 0 && index < full.size()) {
				double typicalPriceCurrent = (full.get(index).getHigh() + full.get(index).getLow() + full.get(index).getClose()) / 3.0;
				double typicalPricePrevious = (full.get(index - 1).getHigh() + full.get(index - 1).getLow() + full.get(index - 1).getClose()) / 3.0;
				double rawMoneyFlow = typicalPriceCurrent * full.get(index).getVolume();
				
				if (typicalPriceCurrent > typicalPricePrevious) {
					positiveFlow += rawMoneyFlow;
				} else if (typicalPriceCurrent < typicalPricePrevious) {
					negativeFlow += rawMoneyFlow;
				}
			}
		}
		if (negativeFlow == 0.0) {
			return 100.0;
		}
		return 100.0 - 100.0 / (1.0 + positiveFlow / negativeFlow);
	}

	public double currentMoneyFlowIndex(int period, int idx) {
		return moneyFlowIndex(0, period, idx);
	}

	/**
	 * Cumulative sum from the oldest bar to i of ((close-low)-(high-close))/(high-low) times
	 * volume; high 10, low 0, close 8 adds 0.6 of the volume. Bars with no range add nothing.
	 */
	public double accumulationDistribution(int tfMinutes, int idx) {
		List<OhlcData> full = resolveSeries(tfMinutes);
		if (full == null || full.isEmpty()) {
			return 0.0;
		}
		int i = full.size() - 1 - idx;
		if (i < 0) {
			return 0.0;
		}
		
		double ad = 0.0;
		for (int j = 0; j <= i && j < full.size(); j++) {
			double high = full.get(j).getHigh();
			double low = full.get(j).getLow();
			double close = full.get(j).getClose();
			double range = high - low;
			if (range > 0) {
				ad += ((close - low) - (high - close)) / range * full.get(j).getVolume();
			}
		}
		return ad;
	}

	public double currentAccumulationDistribution(int idx) {
		return accumulationDistribution(0, idx);
	}

	/**
	 * The trend starts from the first two closes; SAR starts at bar 0's low in an uptrend or its
	 * high in a downtrend, the extreme point at bar 1. Each bar from 2 to i first moves SAR toward
	 * the extreme by the acceleration factor (SAR 100, extreme 110, factor 0.02 give 100.2). A bar
	 * crossing SAR flips the trend, puts SAR at the old extreme and resets the factor to step; a
	 * new extreme instead raises the factor by step, capped at maximum.
	 */
	public double parabolicSar(int tfMinutes, double step, double maximum, int idx) {
		List<OhlcData> full = resolveSeries(tfMinutes);
		if (full == null || full.size() < 3) {
			return 0.0;
		}
		int i = full.size() - 1 - idx;
		if (i < 2) {
			return 0.0;
		}
		
		boolean isUpTrend = full.get(1).getClose() > full.get(0).getClose();
		double sarValue = isUpTrend ? full.get(0).getLow() : full.get(0).getHigh();
		double afValue = step;
		double extremePoint = isUpTrend ? full.get(1).getHigh() : full.get(1).getLow();
		
		for (int j = 2; j <= i && j < full.size(); j++) {
			OhlcData candle = full.get(j);
			sarValue = sarValue + afValue * (extremePoint - sarValue);
			
			if (isUpTrend) {
				if (candle.getLow() < sarValue) {
					isUpTrend = false;
					sarValue = extremePoint;
					extremePoint = candle.getLow();
					afValue = step;
				} else if (candle.getHigh() > extremePoint) {
					extremePoint = candle.getHigh();
					afValue = Math.min(afValue + step, maximum);
				}
			} else {
				if (candle.getHigh() > sarValue) {
					isUpTrend = true;
					sarValue = extremePoint;
					extremePoint = candle.getHigh();
					afValue = step;
				} else if (candle.getLow() < extremePoint) {
					extremePoint = candle.getLow();
					afValue = Math.min(afValue + step, maximum);
				}
			}
		}
		return sarValue;
	}

	public double currentParabolicSar(double step, double maximum, int idx) {
		return parabolicSar(0, step, maximum, idx);
	}

	/**
	 * The middle line is the simple mean of the period bars ending idx+shift bars back, and
	 * maMethod is passed as the price-field code to simpleAverage and priceOf. The standard
	 * deviation divides by period. band 1 adds deviation times it, band 2 subtracts it, anything
	 * else returns the middle.
	 */
	public double bollingerBand(int tfMinutes, int period, double deviation, int shift, int maMethod, int band,
			int idx) {
		List<OhlcData> full = resolveSeries(tfMinutes);
		if (full == null || full.isEmpty() || period <= 0) {
			return 0.0;
		}
		int i = full.size() - 1 - idx - shift;
		if (i < period - 1 || i < 0) {
			return 0.0;
		}
		
		double sma = simpleAverage(full, i, period, maMethod);
		double variance = 0.0;
		
		for (int j = 0; j < period; j++) {
			int index = i - j;
			if (index >= 0 && index < full.size()) {
				double price = priceOf(full.get(index), maMethod);
				variance += (price - sma) * (price - sma);
			}
		}
		double stdDev = Math.sqrt(variance / period);
		
		if (band == 1) {
			return sma + deviation * stdDev;
		}
		if (band == 2) {
			return sma - deviation * stdDev;
		}
		return sma;
	}

	public double currentBollingerBand(int period, double deviation, int shift, int maMethod, int band, int idx) {
		return bollingerBand(0, period, deviation, shift, maMethod, band, idx);
	}

	/**
	 * Shifts the moving average by deviation percent: average 100 and deviation 2 give 102 for
	 * band 1, 98 for band 2, and 100 otherwise. When the average is unavailable it is 0, and so
	 * are both bands.
	 */
	public double envelope(int tfMinutes, int period, int maMethod, int shift, int priceField, double deviation,
			int band, int idx) {
		double ma = movingAverageAt(tfMinutes, period, shift, maMethod, priceField, idx);
		if (band == 1) {
			return ma * (1.0 + deviation / 100.0);
		}
		if (band == 2) {
			return ma * (1.0 - deviation / 100.0);
		}
		return ma;
	}

	public double currentEnvelope(int period, int maMethod, int shift, int priceField, double deviation, int band,
			int idx) {
		return envelope(0, period, maMethod, shift, priceField, deviation, band, idx);
	}

	/**
	 * Bar range divided by its volume; a bar with zero volume gives 0.
	 */
	public double rangePerVolume(int tfMinutes, int idx) {
		List<OhlcData> full = resolveSeries(tfMinutes);
		if (full == null || full.isEmpty()) {
			return 0.0;
		}
		int i = full.size() - 1 - idx;
		if (i < 0 || i >= full.size()) {
			return 0.0;
		}
		
		OhlcData candle = full.get(i);
		double volume = candle.getVolume();
		if (volume == 0.0) {
			return 0.0;
		}
		return (candle.getHigh() - candle.getLow()) / volume;
	}

	public double currentRangePerVolume(int idx) {
		return rangePerVolume(0, idx);
	}

	/**
	 * Each of the period bars ending at i contributes a 1-2-2-1 weighted average (over 6) of
	 * close-open across itself and the three prior bars, and the same of high-low; the main line
	 * is the ratio of the two sums. i must be at least period+3 so the oldest term still has three
	 * earlier bars. Any which other than 0 returns the signal, a 1-2-2-1 average of the main line
	 * at i, i-1, i-2 and i-3.
	 */
	public double relativeVigorIndex(int tfMinutes, int period, int which, int idx) {
		List<OhlcData> full = resolveSeries(tfMinutes);
		if (full == null || full.size() < period + 4 || period <= 0) {
			return 0.0;
		}
		int i = full.size() - 1 - idx;
		if (i < period + 3 || i < 0) {
			return 0.0;
		}
		
		double numerator = 0.0, denominator = 0.0;
		for (int j = 0; j < period; j++) {
			int index = i - j;
			if (index >= 3 && index < full.size()) {
				double nume = (barChange(full, index) + 2 * barChange(full, index - 1)
						+ 2 * barChange(full, index - 2) + barChange(full, index - 3)) / 6.0;
				double deno = (barRange(full, index) + 2 * barRange(full, index - 1)
						+ 2 * barRange(full, index - 2) + barRange(full, index - 3)) / 6.0;
				numerator += nume;
				denominator += deno;
			}
		}
		double rvi = denominator != 0.0 ? numerator / denominator : 0.0;
		
		if (which == 0) {
			return rvi;
		}
		
		// smoothedBarRatio gives 0 for a bar below period+3, and such a 0 still takes its weight
		// in the signal.
		double sma = smoothedBarRatio(full, period, i);
		return (sma + 2 * smoothedBarRatio(full, period, i - 1) + 2 * smoothedBarRatio(full, period, i - 2)
				+ smoothedBarRatio(full, period, i - 3)) / 6.0;
	}

	public double currentRelativeVigorIndex(int period, int which, int idx) {
		return relativeVigorIndex(0, period, which, idx);
	}

	/**
	 * Returns how many bars back from the newest the highest value lies within the period bars
	 * ending at idx, so the result runs from idx to idx+period-1. The strict comparison keeps the
	 * newest bar on ties. Only price fields 1 to 3 are special; other codes use the close. A
	 * period of 0 or less returns idx.
	 */
	public int highestBarsAgo(int tfMinutes, int period, int priceField, int idx) {
		List<OhlcData> full = resolveSeries(tfMinutes);
		if (full == null || full.isEmpty()) {
			return 0;
		}
		int i = full.size() - 1 - idx;
		if (i < 0) {
			return 0;
		}
		
		double maxValue = -Double.MAX_VALUE;
		int bestIdx = idx;
		
		for (int j = 0; j < period; j++) {
			int index = i - j;
			if (index >= 0 && index < full.size()) {
				double value;
				switch (priceField) {
				case 1:
					value = full.get(index).getOpen();
					break;
				case 2:
					value = full.get(index).getHigh();
					break;
				case 3:
					value = full.get(index).getLow();
					break;
				default:
					value = full.get(index).getClose();
					break;
				}
				if (value > maxValue) {
					maxValue = value;
					bestIdx = idx + j;
				}
			}
		}
		return bestIdx;
	}

	public int currentHighestBarsAgo(int period, int priceField, int idx) {
		return highestBarsAgo(0, period, priceField, idx);
	}

	/**
	 * Mirror of highestBarsAgo for the lowest value, with the same tie rule and result range.
	 */
	public int lowestBarsAgo(int tfMinutes, int period, int priceField, int idx) {
		List<OhlcData> full = resolveSeries(tfMinutes);
		if (full == null || full.isEmpty()) {
			return 0;
		}
		int i = full.size() - 1 - idx;
		if (i < 0) {
			return 0;
		}
		
		double minValue = Double.MAX_VALUE;
		int bestIdx = idx;
		
		for (int j = 0; j < period; j++) {
			int index = i - j;
			if (index >= 0 && index < full.size()) {
				double value;
				switch (priceField) {
				case 1:
					value = full.get(index).getOpen();
					break;
				case 2:
					value = full.get(index).getHigh();
					break;
				case 3:
					value = full.get(index).getLow();
					break;
				default:
					value = full.get(index).getClose();
					break;
				}
				if (value < minValue) {
					minValue = value;
					bestIdx = idx + j;
				}
			}
		}
		return bestIdx;
	}

	public int currentLowestBarsAgo(int period, int priceField, int idx) {
		return lowestBarsAgo(0, period, priceField, idx);
	}

	/**
	 * The mean comes from movingAverageAt with shift folded into idx, so its method and price
	 * field apply to the same period bars ending at i. Squared deviations are averaged over
	 * period, not period-1.
	 */
	public double standardDeviation(int tfMinutes, int period, int shift, int maMethod, int priceField, int idx) {
		List<OhlcData> full = resolveSeries(tfMinutes);
		if (full == null || full.isEmpty() || period <= 0) {
			return 0.0;
		}
		int i = full.size() - 1 - idx - shift;
		if (i < period - 1 || i < 0) {
			return 0.0;
		}
		
		double ma = movingAverageAt(tfMinutes, period, 0, maMethod, priceField, idx + shift);
		double variance = 0.0;
		
		for (int j = 0; j < period; j++) {
			int index = i - j;
			if (index >= 0 && index < full.size()) {
				double price = priceOf(full.get(index), priceField);
				variance += (price - ma) * (price - ma);
			}
		}
		return Math.sqrt(variance / period);
	}

	public double currentStandardDeviation(int period, int shift, int maMethod, int priceField, int idx) {
		return standardDeviation(0, period, shift, maMethod, priceField, idx);
	}

	/**
	 * Mean of the true ranges at bars 1..period, then each later bar up to i blended in as
	 * (atr*(period-1) + tr)/period; needs i >= period.
	 */
	public double averageTrueRange(int tfMinutes, int period, int idx) {
		List<OhlcData> full = resolveSeries(tfMinutes);
		if (full == null || full.size() < 2 || period <= 0) {
			return 0.0;
		}
		int i = full.size() - 1 - idx;
		if (i < period || i < 1) {
			return 0.0;
		}
		
		double atr = 0.0;
		for (int j = 1; j <= period && j < full.size(); j++) {
			atr += trueRange(full, j);
		}
		atr /= period;
		
		for (int j = period + 1; j <= i && j < full.size(); j++) {
			atr = (atr * (period - 1) + trueRange(full, j)) / period;
		}
		return atr;
	}

	public double currentAverageTrueRange(int period, int idx) {
		return averageTrueRange(0, period, idx);
	}

	/**
	 * Largest of the bar's own range and the gaps from the previous close to its high and low:
	 * previous close 10, high 12, low 11 give max(1, 2, 1) = 2. Bar 0 has no previous bar and
	 * returns 0.
	 */
	private static double trueRange(List<OhlcData> full, int i) {
		if (i <= 0 || i >= full.size()) {
			return 0.0;
		}
		OhlcData current = full.get(i);
		OhlcData previous = full.get(i - 1);
		double tr = current.getHigh() - current.getLow();
		tr = Math.max(tr, Math.abs(current.getHigh() - previous.getClose()));
		tr = Math.max(tr, Math.abs(current.getLow() - previous.getClose()));
		return tr;
	}

	// Middle of the high/low range over the period ending at idx
	private static double midpointAt(List<OhlcData> full, int idx, int period) {
		// A negative idx gives 0; when no bar of the window is in range, highest keeps its start
		// value and 0 is returned as well.
		if (idx < 0 || full == null) {
			return 0.0;
		}
		
		double highest = -Double.MAX_VALUE;
		double lowest = Double.MAX_VALUE;
		
		for (int j = 0; j < period; j++) {
			int index = idx - j;
			if (index >= 0 && index < full.size()) {
				highest = Math.max(highest, full.get(index).getHigh());
				lowest = Math.min(lowest, full.get(index).getLow());
			}
		}
		return highest == -Double.MAX_VALUE ? 0.0 : (highest + lowest) / 2.0;
	}

	/**
	 * Body of bar i, close minus open, 0 outside the list.
	 */
	private static double barChange(List<OhlcData> full, int i) {
		return (i >= 0 && i < full.size()) ? (full.get(i).getClose() - full.get(i).getOpen()) : 0.0;
	}

	private static double barRange(List<OhlcData> full, int i) {
		return (i >= 0 && i < full.size()) ? (full.get(i).getHigh() - full.get(i).getLow()) : 0.0;
	}

	/**
	 * Same ratio as the main line of relativeVigorIndex, for any bar i; 0 for bars below period+3,
	 * past the end, or with zero summed range.
	 */
	private static double smoothedBarRatio(List<OhlcData> full, int period, int i) {
		if (i < period + 3 || i < 0 || i >= full.size()) {
			return 0.0;
		}
		
		double numerator = 0.0, denominator = 0.0;
		for (int j = 0; j < period; j++) {
			int index = i - j;
			if (index >= 3) {
				numerator += (barChange(full, index) + 2 * barChange(full, index - 1)
						+ 2 * barChange(full, index - 2) + barChange(full, index - 3)) / 6.0;
				denominator += (barRange(full, index) + 2 * barRange(full, index - 1)
						+ 2 * barRange(full, index - 2) + barRange(full, index - 3)) / 6.0;
			}
		}
		return denominator != 0.0 ? numerator / denominator : 0.0;
	}

	// 0 close, 1 open, 2 high, 3 low, 4 median, 5 typical, 6 weighted close
	private static double priceOf(OhlcData candle, int priceField) {
		switch (priceField) {
		case 1:
			return candle.getOpen();
		case 2:
			return candle.getHigh();
		case 3:
			return candle.getLow();
		case 4:
			return (candle.getHigh() + candle.getLow()) / 2.0;
		case 5:
			return (candle.getHigh() + candle.getLow() + candle.getClose()) / 3.0;
		case 6: {
			// Close counts twice: high 12, low 8, close 11 give (12+8+22)/4 = 10.5.
			double close = candle.getClose();
			return (candle.getHigh() + candle.getLow() + close + close) / 4.0;
		}
		default:
			return candle.getClose();
		}
	}

	/**
	 * Averages the period bars ending at idx and divides by how many were in range, so a window
	 * cut off at the oldest bar returns a mean of fewer bars.
	 */
	private static double simpleAverage(List<OhlcData> full, int idx, int period, int priceField) {
		double sum = 0.0;
		int count = 0;
		
		for (int j = 0; j < period; j++) {
			int index = idx - j;
			if (index >= 0 && index < full.size()) {
				sum += priceOf(full.get(index), priceField);
				count++;
			}
		}
		return count > 0 ? sum / count : 0.0;
	}

	/**
	 * Weights run from 1 for the oldest bar to period for bar idx: prices 1, 2, 3 with period 3
	 * give (1*1 + 2*2 + 3*3)/6 = 2.33.
	 */
	private static double weightedAverage(List<OhlcData> full, int idx, int period, int priceField) {
		double weightedSum = 0.0;
		double weightTotal = 0.0;
		
		for (int j = 0; j < period; j++) {
			int index = idx - period + 1 + j;
			if (index >= 0 && index < full.size()) {
				double weight = j + 1;
				weightedSum += priceOf(full.get(index), priceField) * weight;
				weightTotal += weight;
			}
		}
		return weightTotal > 0.0 ? weightedSum / weightTotal : 0.0;
	}

	// %K summed over the slowing window; useCandle takes the range from closes instead of highs/lows
	private static double stochasticK(List<OhlcData> full, int idx, int kPeriod, int slowing, boolean useCandle) {
		double sumClose = 0.0;
		double sumRange = 0.0;
		int count = 0;
		
		// Each of the slowing windows ending at idx, idx-1 and so on contributes close minus
		// lowest and highest minus lowest over kPeriod bars; windows without kPeriod bars behind
		// them are skipped. The ratio of the sums times 100 is returned, 50 if no window qualified
		// or all ranges were zero. Example: close-low of 6 and 2 over ranges 10 and 10 gives 40.
		for (int k = 0; k < slowing; k++) {
			int i = idx - k;
			if (i < kPeriod - 1 || i < 0) {
				continue;
			}
			
			double highest = -Double.MAX_VALUE;
			double lowest = Double.MAX_VALUE;
			
			for (int j = 0; j < kPeriod; j++) {
				int index = i - j;
				if (index >= 0 && index < full.size()) {
					if (useCandle) {
						double close = full.get(index).getClose();
						highest = Math.max(highest, close);
						lowest = Math.min(lowest, close);
					} else {
						highest = Math.max(highest, full.get(index).getHigh());
						lowest = Math.min(lowest, full.get(index).getLow());
					}
				}
			}
			
			double closeAtI = (i >= 0 && i < full.size()) ? full.get(i).getClose() : 0.0;
			sumClose += closeAtI - lowest;
			sumRange += highest - lowest;
			count++;
		}
		
		if (count == 0 || sumRange == 0.0) {
			return 50.0;
		}
		return 100.0 * sumClose / sumRange;
	}

	/**
	 * mode 0 is the high/low midpoint over rangePeriod bars ending at i; 1 the same over
	 * priceShift bars; 2 the mean of those two midpoints taken priceShift bars earlier; 3 the
	 * midpoint over maPeriod bars priceShift bars earlier; 4 the close priceShift bars newer than
	 * i, clamped to the newest bar. Other modes give 0.
	 */
	public double priceByMode(int tfMinutes, int rangePeriod, int priceShift, int maPeriod, int mode, int idx) {
		List<OhlcData> full = resolveSeries(tfMinutes);
		if (full == null || full.isEmpty()) {
			return 0.0;
		}

		int i = full.size() - 1 - idx;

		switch (mode) {
		case 0:
			return midpointAt(full, i, rangePeriod);
		case 1:
			return midpointAt(full, i, priceShift);
		case 2: {
			// Shifted positions before the oldest bar are clamped to bar 0.
			int prevIdx = Math.max(i - priceShift, 0);
			return (midpointAt(full, prevIdx, rangePeriod) + midpointAt(full, prevIdx, priceShift)) / 2.0;
		}
		case 3: {
			int prevIdx = Math.max(i - priceShift, 0);
			return midpointAt(full, prevIdx, maPeriod);
		}
		case 4: {
			int ahead = Math.min(i + priceShift, full.size() - 1);
			return ahead >= 0 ? full.get(ahead).getClose() : 0.0;
		}
		default:
			return 0.0;
		}
	}

	public double currentPriceByMode(int rangePeriod, int priceShift, int maPeriod, int mode, int idx) {
		return priceByMode(0, rangePeriod, priceShift, maPeriod, mode, idx);
	}

	/**
	 * Line minus signal of priceOscillator at the same bar, both recomputed here.
	 */
	public double priceOscillatorSlope(int tfMinutes, int fast, int slow, int signal, int priceField, int idx) {
		double current = priceOscillator(tfMinutes, fast, slow, signal, priceField, 0, idx);
		double previous = priceOscillator(tfMinutes, fast, slow, signal, priceField, 1, idx);
		return current - previous;
	}

	public double currentPriceOscillatorSlope(int fast, int slow, int signal, int priceField, int idx) {
		return priceOscillatorSlope(0, fast, slow, signal, priceField, idx);
	}
}
