/*
 * Keeps a probabilistic set of strings in a byte array, using one byte per position and setting it
 * to 1 when marked. Each key maps to numberOfHash positions through chained MD5 hashes; add marks
 * those positions and mightContain checks them. toString emits the array as Base64, and the string
 * constructors decode that text to rebuild the filter.
 */
package com.adventnet.wms.common.transcript.subscribers.internal;

import com.adventnet.wms.common.CommonUtil;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Base64;

public class BloomFilter {

	private byte[] filterSet;
	/**
	 * Counts add calls, and it starts at 0 even when the filter is decoded from a string.
	 */
	private int size;
	private int filterSize;
	private int numberOfHash = 1;
	private MessageDigest messageDigest;

	public BloomFilter(int numberOfElements, int numberOfHash) throws Exception {
		this(null, numberOfElements, numberOfHash);
	}

	public BloomFilter(String encodedFilterString, int numberOfHash) throws Exception {
		this(encodedFilterString, 0, numberOfHash);
	}
	
	public BloomFilter(String filter, int numberOfElements, int numberOfHash) throws Exception{
		if(CommonUtil.isEmpty(filter) && numberOfElements<0) {
			throw new IllegalArgumentException("Either encodedFilterString should not be empty or numberOfElements should be > 0");
		}
		if (numberOfHash < 0 || numberOfHash > 10) {
			throw new IllegalArgumentException("HashFunction count should be between 0 - 10");
		}
		
		if(!CommonUtil.isEmpty(filter)) {
			filterSet = Base64.getDecoder().decode(filter);
		} else {
			filterSet = new byte[numberOfElements];
		}
		filterSize = filterSet.length;
		this.numberOfHash = numberOfHash;
		size = 0;
		messageDigest = MessageDigest.getInstance("MD5");
	}

	private int getHash(int key) {
		byte[] bytes = ByteBuffer.allocate(4).putInt(key).array();
		messageDigest.update(bytes);
		// digest() resets the digest, so each call is independent; the modulo keeps indices in 0
		// to filterSize - 2, for example 0 to 98 for 100 bytes.
		return Math.abs(new BigInteger(1, messageDigest.digest()).intValue()) % (filterSize - 1);
	}
	

	private int[] getSetArray(String key) {
		int[] tmpSet = new int[numberOfHash];
		tmpSet[0] = getHash(key.hashCode());
		for (int i = 1; i < numberOfHash; i++) {
			// Each further position is the hash of the previous one, so a key always gives the
			// same chain.
			tmpSet[i] = getHash(tmpSet[i - 1]);
		}
		return tmpSet;
	}

	public void add(String key) throws Exception {
		if (size >= filterSize) {
			throw new Exception("filterSize reached size : " + size);
		}
		int[] tmpset = getSetArray(key);
		for (int i : tmpset) {
			filterSet[i] = 1;
		}
		size++;
	}

	public boolean mightContain(String key) {
		int[] tmpSet = getSetArray(key);
		for (int i : tmpSet) {
			// One unmarked position proves the key was never added; if all are marked, the key may
			// still be a false positive.
			if (filterSet[i] != 1) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return Base64.getEncoder().encodeToString(filterSet);
	}
}
