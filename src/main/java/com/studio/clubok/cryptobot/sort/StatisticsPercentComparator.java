/*
 * Orders statistics entries ascending by the natural ordering of their percent field.
 */
package com.studio.clubok.cryptobot.sort;

import com.studio.clubok.cryptobot.bot.Statistics;

import java.util.Comparator;

public class StatisticsPercentComparator implements Comparator<Statistics> {
	@Override
	public int compare(Statistics a, Statistics b) {
		return a.percent.compareTo(b.percent);
	}
}
