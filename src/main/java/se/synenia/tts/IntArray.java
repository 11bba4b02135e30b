/*
 * Growable list of ints backed by an array that starts with 32 slots and doubles when nearly full;
 * size counts how many leading slots hold added values.
 */
package se.synenia.tts;

import java.util.Arrays;

public class IntArray {
	public IntArray() {
		data = new int[32];
		size = 0;
	}

	public final void add(int ch) {
		// Growth happens one slot early: with 31 values in 32 slots, adding the 32nd first doubles
		// the array to 64.
		if (size + 1 >= data.length) {
			data = Arrays.copyOf(data, data.length * 2);
		}
		data[size++] = ch;	
	}
	
	/**
	 * Only the count resets; the array keeps its current capacity.
	 */
	public final void clear() {
		size = 0;
	}
	
	public final int get(int i) {
		return data[i];
	}

	public final boolean isEmpty() {
		return size == 0;
	}
	
	public final int size() {
		return size;
	}
	
	private int[] data;
	private int size;
}
