/*
 * Static numeric helpers: a base-2 logarithm computed via log10, and the tax share within a gross
 * amount, rounded to hundredths.
 */
package com.fendedex.designer.util;

/**
 * Mathematics Utility Class
 *
 */
@SuppressWarnings({ "rawtypes" })
public final class MathUtil  {
	
	private static final double LOG2_OF_10 =  3.321928094887362;
	
	private static final double LOG10_OF_2 =  0.3010299956639812;
	
	private MathUtil() {
		
	}

	public static final double log2(final double double_value) {
		return Math.log10(double_value) * LOG2_OF_10;
	}

	public static final double decalcTaxes(final double double_bruttoValue,final int int_taxRate) {
		// E.g. 119.0 at rate 19: 100*119*19/119 = 1900, rounded, times 0.01 gives 19.0.
		return Math.round(100.0d * double_bruttoValue * int_taxRate/(int_taxRate+100))*0.01;
	}
	

}
