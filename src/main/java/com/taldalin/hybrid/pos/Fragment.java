/*
 * Compares the hex image to write with the hex image on the card and yields the byte ranges that
 * must be rewritten, at most one per 16-byte block. FindFragment scans 2-byte words and records,
 * per block, the first and last differing word in the left and right arrays. writeFragments then
 * turns each non-empty block into a Fragment, and CardAgent writes each fragment's range to the
 * card.
 */
package com.taldalin.hybrid.pos;

import java.util.ArrayList;

public class Fragment {

	/**
	 * Byte offset and byte length on the card; hexString holds the matching slice of the image to
	 * write, two hex characters per byte.
	 */
	public int offset;
	public int length;
	public String hexString;
	
	/**
	 * Both strings are hex, and the scan runs over hexOnCard's length, so hexToWrite must be at
	 * least as long. A left entry starts one below its block start, meaning no difference yet. The
	 * first differing word sets it, and each differing word moves right to that word's end,
	 * exclusive.
	 */
	public static ArrayList<Fragment> FindFragment(String hexToWrite, String hexOnCard) {
		int[] fragmentsLeft = initFragmentsLeft();
		int[] fragmentsRight = initFragmentsRight();
		
		// Find difference in area
		for (int i = 0; i < hexOnCard.length(); i += 4) {
			String hexWordWrite = hexToWrite.substring(i, i + 4);
			String hexWordCard = hexOnCard.substring(i, i + 4);
			
			if (!hexWordWrite.equals(hexWordCard)) {
				int leftPos = i / 2;
				if (leftPos > fragmentsLeft[leftPos / (16)] && fragmentsLeft[leftPos / (16)] == leftPos / (16) * (16) - 1)
					fragmentsLeft[leftPos / (16)] = leftPos;

				int rightPos =leftPos + 2; // not include right pos
				if (rightPos > fragmentsLeft[leftPos / (16)])
					fragmentsRight[leftPos / (16)] = rightPos;
			}
		}
		
		// Prepare fragment for write
		ArrayList<Fragment> lists = writeFragments(fragmentsLeft, fragmentsRight, hexToWrite);
		
		return lists;
	}

	// if all areas are the same, returns an empty list
	private static ArrayList<Fragment> writeFragments(int[] fragmentsLeft, int[] fragmentsRight, String hexToWrite) {
		ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		
		for (int i = 0; i < 16; i++) {

			// no difference found in this block
			if (fragmentsLeft[i] < i * 16) {
				fragmentsLeft[i] = i * 16;
			}
			
			if (fragmentsLeft[i] < fragmentsRight[i]) {
				Fragment fragment = new Fragment();
				fragment.offset = fragmentsLeft[i];
				fragment.length = fragmentsRight [i] - fragmentsLeft[i];
				fragment.hexString = hexToWrite.substring(fragment.offset * 2, fragment.offset * 2 + fragment.length * 2);
				fragments.add(fragment);
			}
		}
		
		return fragments;
	}

	private static int[] initFragmentsLeft() {
		int[] fragments = new int[16];
		
		for (int i = 0; i < fragments.length; i++) {
			fragments[i] = i * 16 - 1;
		}
		
		return fragments;
	}

	private static int[] initFragmentsRight() {
		int[] fragments = new int[16];
		
		for (int i = 0; i < fragments.length; i++) {
			fragments[i] = i * 16;
		}
		
		return fragments;
	}
	
}
