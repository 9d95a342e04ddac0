/*
 * Orders algorithms ascending by the natural ordering of their symbol field.
 */
package com.studio.clubok.cryptobot.sort;

import com.studio.clubok.cryptobot.bot.Algorithm;

import java.util.Comparator;

public class AlgorithmSymbolComparator implements Comparator<Algorithm> {
	@Override
	public int compare(Algorithm a, Algorithm b) {
		return a.symbol.compareTo(b.symbol);
	}
}
