/*
 * Subtracts and divides doubles through BigDecimal.valueOf, so 0.3 minus 0.1 gives 0.2, not
 * 0.19999999999999998.
 */
package com.cyvolio.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Exact decimal arithmetic on doubles, for amounts.
 */
public class Arith {

	private static final int DIV_SCALE = 10;

	public static double sub(double v1, double v2) {
		return BigDecimal.valueOf(v1).subtract(BigDecimal.valueOf(v2)).doubleValue();
	}

	public static double div(double v1, double v2) {
		// The quotient is rounded half up to ten places, and a zero divisor throws
		// ArithmeticException.
		return BigDecimal.valueOf(v1).divide(BigDecimal.valueOf(v2), DIV_SCALE, RoundingMode.HALF_UP).doubleValue();
	}

}
