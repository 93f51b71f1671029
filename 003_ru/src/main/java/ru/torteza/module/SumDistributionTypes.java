/*
 * Names the three sum distribution type strings that PackPayments.distributeSum tells apart.
 */
package ru.torteza.module;

public final class SumDistributionTypes {

	private static String DEFAULT_TYPE     = "default";
	private static String CONSISTENT_TYPE  = "consistent";
	private static String UNIFORM_TYPE     = "uniform";

}
