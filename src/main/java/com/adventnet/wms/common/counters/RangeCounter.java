/*
 * Records a stream of long values as a histogram whose buckets are bounded by each value rounded
 * down and up to one significant digit, plus an optional finer histogram that uses two significant
 * digits. add updates the count, total, min, max and both bucket maps under one lock, and values
 * outside the configured bounds land in the end buckets. getHash turns the counter into Hashtables
 * that parse rebuilds and merge folds into another counter, matching buckets by their lower bound.
 * getSpread lists buckets from highest to lowest, and getPercentageRange reads percentile upper
 * bounds off the fine histogram.
 */
package com.adventnet.wms.common.counters;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class RangeCounter {
	
	/**
	 * Lower bound rounded down to one significant digit; values below it are counted in the bucket
	 * keyed 0.
	 */
	private long rmin;
	/**
	 * Upper bound rounded up to one significant digit, for example 347 becomes 400; values above
	 * it are counted in the bucket keyed by this bound, whose upper end grows as needed.
	 */
	private long rmax;
	private AtomicLong count;
	private long totalValue;
	private long maxValue;
	/**
	 * Long.MAX_VALUE marks that nothing has been added yet, which minValue() reports as 0.
	 */
	private long minValue = Long.MAX_VALUE;
	/**
	 * Coarse buckets, keyed by their lower bound (the "rs" of their hash).
	 */
	private ConcurrentHashMap<Long, RangeValue> range = new ConcurrentHashMap<Long, RangeValue>();
	
	// for higher precision, we use the below variables
	private long hpRMin;
	/**
	 * Two-digit ceiling of rmax, so 347 becomes 350.
	 */
	private long hpRMax;
	private boolean hpEnabled = true;
	/**
	 * Fine buckets, filled only while hpEnabled is true.
	 */
	private ConcurrentHashMap<Long, RangeValue> hpRange = new ConcurrentHashMap<Long, RangeValue>();
	
	// used for calculating percentage
	private double[] percentageRanges = new double[] {50d, 75d, 90d, 92.5d, 95d, 96d, 97d, 98d, 98.5d, 99d, 99.5d, 100d};

	public RangeCounter(long rmin, long rmax) {
		// hpRMin keeps its default of 0 here.
		this.hpRMax = (rmax > 0) ? hpCeil(rmax) : 0L; // high precision is on by default
		this.rmin = (rmin > 0) ? floor(rmin) : 0L;
		this.rmax = (rmax > 0) ? ceil(rmax) : 0L;
		this.count = new AtomicLong();
	}
	
	public RangeCounter(long rmin, long rmax, boolean hpEnabled) {
		if(hpEnabled) {
			this.hpRMin = 0L;
			this.hpRMax = (rmax > 0) ? hpCeil(rmax) : 0L;
		}
		this.rmin = (rmin > 0) ? floor(rmin) : 0L;
		this.rmax = (rmax > 0) ? ceil(rmax) : 0L;
		this.count = new AtomicLong();
		this.hpEnabled = hpEnabled;
	}
	
	/**
	 * Used only by parse; minValue and totalValue keep their defaults, and hpRMin and hpRMax stay
	 * 0.
	 */
	private RangeCounter(long rmin, long rmax, long count, long maxValue) {
		this.rmin = rmin;
		this.rmax = rmax;
		this.count = new AtomicLong();
		this.count.addAndGet(count);
		this.maxValue = maxValue;
	}
	
	/**
	 * Swaps in new maps and a new counter instead of clearing the existing ones.
	 */
	public void reset() {
		count = new AtomicLong();
		maxValue = 0;
		minValue = Long.MAX_VALUE;
		totalValue = 0L;
		range = new ConcurrentHashMap<Long, RangeValue>();
		hpRange = new ConcurrentHashMap<Long, RangeValue>();
	}
	
	public long maxValue() {
		return this.maxValue;
	}
	
	public long minValue() {
		if(minValue == Long.MAX_VALUE) {
			return 0L;
		}
		return minValue;
	}
	
	public long totalValue() {
		return totalValue;
	}
	
	public long count() {
		return count.longValue();
	}

	/**
	 * Synchronized so that the totals, the extremes and the check-then-create of a bucket happen
	 * as one step; returns the count after this value.
	 */
	public synchronized long add(long value) {
		count.incrementAndGet();
		totalValue += value;
		maxValue = (value > maxValue) ? value : maxValue;
		minValue = (value < minValue) ? value : minValue;
		long spread = floor(value);
		// Example with rmin 100 and rmax 1000: 347 floors to 300; 50 floors to 50, which is below
		// 100, so its key is 0; 5300 floors to 5000, which is clamped to 1000.
		spread = (spread < rmin) ? 0 : (spread > rmax) ? rmax : spread;
		RangeValue rv = range.get(spread);
		if(rv == null) {
			// After clamping, this branch only runs for key 0 when rmin is above 0, which gives
			// the bucket [0, rmin].
			if(spread < rmin) {
				rv = new RangeValue(spread, rmin, new AtomicLong());
			}
			else if(spread == rmax){
				rv = new RangeValue(spread, ceil(value), new AtomicLong());
			}
			else {
				// ceil(spread + 1) is the next step of the leading digit: 300 gives ceil(301) =
				// 400, so the bucket is [300, 400].
				rv = new RangeValue(spread, ceil(spread + 1), new AtomicLong());
			}
			range.put(spread, rv);
		}
		// The top bucket stretches to cover its largest value, so after adding 5300 its upper end
		// becomes ceil(5300) = 6000.
		if((spread == rmax) && (rv.rmax < ceil(value))) {
			rv.rmax = ceil(value);
		}
		rv.counter.incrementAndGet();
		
		if(hpEnabled) {
			// Same bucketing as above at two significant digits: 347 falls in [340, 350].
			long hpSpread = hpFloor(value);
			hpSpread = (hpSpread < hpRMin) ? 0 : (hpSpread > hpRMax) ? hpRMax : hpSpread;
			RangeValue hpRV = hpRange.get(hpSpread);
			if(hpRV == null) {
				if(hpSpread < hpRMin) {
					hpRV = new RangeValue(hpSpread, hpRMin, new AtomicLong());
				}
				else if(hpSpread == hpRMax){
					hpRV = new RangeValue(hpSpread, hpCeil(value), new AtomicLong());
				}
				else {
					hpRV = new RangeValue(hpSpread, hpCeil(hpSpread + 1), new AtomicLong());
				}
				hpRange.put(hpSpread, hpRV);
			}
			if((hpSpread == hpRMax) && (hpRV.rmax < hpCeil(value))) {
				hpRV.rmax = hpCeil(value);
			}
			hpRV.counter.incrementAndGet();
		}
		
		return count.longValue();
	}
	
	public ArrayList getSpread() {
		ArrayList list = new ArrayList();
		ArrayList<RangeValue> spreadList = Collections.list(range.elements());
		// Orders by lower bound, highest first.
		Collections.sort(spreadList, new Comparator<RangeValue>() {
			public int compare(RangeValue o1, RangeValue o2) {
				if(o1 == null || o2 == null) {
					return 0;
				}
				if(o1.rmin < o2.rmin) {
					return 1;
				}
				else if(o1.rmin > o2.rmin) {
					return -1;
				}
				return 0;
			}
		});
		
		for(RangeValue rv: spreadList) {
			list.add(rv.getHash());
		}
		
		return list;
	}
	
	public ArrayList getHPSpread() {
		ArrayList list = new ArrayList();
		ArrayList<RangeValue> spreadList = Collections.list(hpRange.elements());
		Collections.sort(spreadList, new Comparator<RangeValue>() {
			public int compare(RangeValue o1, RangeValue o2) {
				if(o1 == null || o2 == null) {
					return 0;
				}
				if(o1.rmin < o2.rmin) {
					return 1;
				}
				else if(o1.rmin > o2.rmin) {
					return -1;
				}
				return 0;
			}
		});
		
		for(RangeValue rv: spreadList) {
			list.add(rv.getHash());
		}
		
		return list;
	}
	
	public LinkedHashMap<Double, Long> getPercentageRange() {
		long reValue = 0l;
        int position = 0;
        double percentage = 0d;
        long totalCount = count.get();
        LinkedHashMap<Double, Long> percentageRange = new LinkedHashMap<Double, Long>();
        if(!hpEnabled) {
        	return percentageRange;
        }

        // Reversed so that buckets run from the lowest lower bound upward while the percentages
        // accumulate.
        ArrayList spreads = getHPSpread();
        Collections.reverse(spreads);
        int spreadsSize = spreads.size();
        for (int i = 0; i < spreadsSize; i++) {
            Hashtable<String, Long> ht = (Hashtable<String, Long>) spreads.get(i);
            reValue = ht.get("re");
            // Running share of all values seen so far, in percent.
            percentage += (ht.get("count").doubleValue() / totalCount) * 100;
            // Each threshold the running share reaches maps to this bucket's upper end. With
            // counts 5, 4, 1 out of 10 and upper ends 20, 30, 40: 50 maps to 20, 75 and 90 map to
            // 30, and the rest map to 40.
            while (position < percentageRanges.length && percentage >= percentageRanges[position]) {
                percentageRange.put(percentageRanges[position], reValue);
                position++;
            }
        }

        // Fills any thresholds that the summed doubles never reached with the last upper end; with
        // no buckets at all, every threshold maps to 0.
        while (position < percentageRanges.length) {
            percentageRange.put(percentageRanges[position], reValue);
            position++;
        }

        return percentageRange;
    }
	
	/**
	 * The keys here are the ones parse and merge read back; minValue and totalValue are not
	 * included.
	 */
	public Hashtable getHash() {
		Hashtable value = new Hashtable();
		value.put("rmin", rmin);
		value.put("rmax", rmax);
		value.put("count", count.longValue());
		value.put("maxValue", maxValue);
		value.put("spread", getSpread());
		if(hpEnabled) {
			value.put("hpSpread", getHPSpread());
		}
		return value;
	}
	
	/**
	 * Returns null if a required key is missing or holds the wrong type, because any exception is
	 * caught.
	 */
	public static RangeCounter parse(Hashtable ht) {
		try {
			RangeCounter wrc = new RangeCounter((Long)ht.get("rmin"), (Long)ht.get("rmax"), (Long)ht.get("count"), (Long)ht.get("maxValue"));
			ArrayList<Hashtable> spread = (ArrayList<Hashtable>)ht.get("spread");
			for(Hashtable r: spread) {
				RangeValue rv = new RangeValue(r);
				wrc.range.put(rv.rmin, rv);
			}
			wrc.mergeHPSpread((ArrayList<Hashtable>)ht.get("hpSpread"));
			return wrc;
		}
		catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Neighbouring buckets, taken highest first, are folded downward into the current group while
	 * the group count is at most bcmin, the combined count is at most bcmax, and the gap between
	 * them times mx is at most the lower bucket's lower bound. Example with mx 1, bcmin 5, bcmax
	 * 10: [300,400] with count 2 and [200,300] with count 3 have a gap of 0, so they become
	 * [200,400] with count 5.
	 */
	public ArrayList getSpread(int mx, int bcmin, int bcmax) {
		ArrayList list = new ArrayList();
		ArrayList<RangeValue> groupList = new ArrayList<RangeValue>();
		ArrayList<RangeValue> spreadList = Collections.list(range.elements());
		if(spreadList.size() == 0) {
			return list;
		}
		Collections.sort(spreadList, new Comparator<RangeValue>() {
			public int compare(RangeValue o1, RangeValue o2) {
				if(o1 == null || o2 == null) {
					return 0;
				}
				if(o1.rmin < o2.rmin) {
					return 1;
				}
				else if(o1.rmin > o2.rmin) {
					return -1;
				}
				return 0;
			}
		});
		RangeValue first = spreadList.get(0);
		// groups are built on copies so the stored ranges stay untouched
		RangeValue prev = new RangeValue(first.rmin, first.rmax, new AtomicLong(first.counter.get()));
		groupList.add(prev);
		for(int i = 1; i < spreadList.size(); i++) {
			RangeValue newVal = spreadList.get(i);
			if(!((prev.counter.get() <= bcmin) && ((prev.counter.get() + newVal.counter.get()) <= bcmax) && (((prev.rmin - newVal.rmax) * mx) <= newVal.rmin))) {
				prev = new RangeValue(newVal.rmin, newVal.rmax, new AtomicLong(newVal.counter.get()));
				groupList.add(prev);
			}
			else {
				prev.counter.addAndGet(newVal.counter.get());
				prev.rmin = newVal.rmin;
			}
		}
		
		for(RangeValue rv: groupList) {
			list.add(rv.getHash());
		}
		
		return list;
	}
	
	/**
	 * Widens the bounds, adds the counts, keeps the larger maxValue and merges buckets that share
	 * a lower bound; returns false on bad input, but any fields already updated by then stay
	 * updated.
	 */
	public boolean merge(Hashtable ht) {
		try {
			this.rmin = ((Long)ht.get("rmin")) < this.rmin ? (Long)ht.get("rmin") : this.rmin;
			this.rmax = ((Long)ht.get("rmax")) > this.rmax ? (Long)ht.get("rmax") : this.rmax;
			this.count.addAndGet((Long)ht.get("count"));
			this.maxValue = ((Long)ht.get("maxValue")) > this.maxValue ? (Long)ht.get("maxValue") : this.maxValue;
			ArrayList<Hashtable> spread = (ArrayList<Hashtable>)ht.get("spread");
			for(Hashtable r: spread) {
				RangeValue rv = new RangeValue(r);
				RangeValue base = range.get(rv.rmin);
				if(base == null) {
					base = rv;
					range.put(rv.rmin, rv);
				}
				else {
					base.merge(rv);
				}
			}
			mergeHPSpread((ArrayList<Hashtable>)ht.get("hpSpread"));
			return true;
		}
		catch (Exception e) {
			
		}
		return false;
	}
	
	// hpSpread is in the hash only when high precision is on
	private void mergeHPSpread(ArrayList<Hashtable> hpSpread) {
		if(hpSpread == null) {
			return;
		}
		for(Hashtable r: hpSpread) {
			RangeValue rv = new RangeValue(r);
			// putIfAbsent either stores the parsed bucket itself or returns the existing one to
			// merge into.
			RangeValue base = hpRange.putIfAbsent(rv.rmin, rv);
			if(base != null) {
				base.merge(rv);
			}
		}
	}
	
	/**
	 * Two significant digits rounded up, so 347 gives 350; returns -1 if the conversion throws.
	 */
	private long hpCeil(long value) {
		try {
			return new BigDecimal(value, new MathContext(2, RoundingMode.CEILING)).longValue();
		}
		catch (Exception e) {
		}
		return -1l;
	}
	
	private long hpFloor(long value) {
		try {
			return new BigDecimal(value, new MathContext(2, RoundingMode.FLOOR)).longValue();
		}
		catch (Exception e) {
		}
		return -1l;
	}
	
	/**
	 * One significant digit, so 347 gives 400 here and 300 in floor.
	 */
	private long ceil(long value) {
		try {
			return new BigDecimal(value, new MathContext(1, RoundingMode.CEILING)).longValue();
		}
		catch (Exception e) {
		}
		return -1l;
	}
	
	private long floor(long value) {
		try {
			return new BigDecimal(value, new MathContext(1, RoundingMode.FLOOR)).longValue();
		}
		catch (Exception e) {
		}
		return -1l;
	}
	
	private static class RangeValue {
		
		public long rmin;
		public long rmax;
		public AtomicLong counter;
		
		private RangeValue(long rmin, long rmax, AtomicLong counter) {
			this.rmin = rmin;
			this.rmax = rmax;
			this.counter = counter;
		}
		
		/**
		 * Reads the "rs", "re" and "count" keys written by getHash; a missing key throws when it
		 * is unboxed.
		 */
		private RangeValue(Hashtable<String, Long> ht) {
			this.rmin = ht.get("rs");
			this.rmax = ht.get("re");
			this.counter = new AtomicLong();
			this.counter.addAndGet(ht.get("count").longValue());
		}
		
		private Hashtable getHash() {
			Hashtable v = new Hashtable();
			v.put("rs", rmin);
			v.put("re", rmax);
			v.put("count", counter.longValue());
			return v;
		}
		
		/**
		 * Only buckets with the same lower bound combine: the wider upper end is kept and the
		 * counts are added. Otherwise the call does nothing.
		 */
		private void merge(RangeValue rv) {
			if(this.rmin == rv.rmin) {
				this.rmax = this.rmax < rv.rmax ? rv.rmax : this.rmax;
				this.counter.addAndGet(rv.counter.longValue());
			}
		}
	}

}
