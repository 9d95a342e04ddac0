/*
 * Orders algorithms with checked entries before unchecked ones, breaking ties by the natural
 * ordering of their symbols.
 */
package com.studio.clubok.cryptobot.sort;

import com.studio.clubok.cryptobot.bot.Algorithm;

import java.util.Comparator;

public class AlgorithmCheckedSymbolComparator implements Comparator<Algorithm> {
	@Override
	public int compare(Algorithm a, Algorithm b) {
		int result = a.isChecked == b.isChecked ? 0 : a.isChecked ? -1 : 1;

		if (result == 0) {
			result = a.symbol.compareTo(b.symbol);
		}

		return result;
	}
}
