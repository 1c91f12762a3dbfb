/*
 * Sixteen-digit string constants naming GSM, WCDMA and reselection pages.
 */
package com.ralnonex.lib.Samplers.Radio;

public final class RadioConsts {

	public static final String GSM_PAGE = "0200000000000000";
	public static final String WCDMA_PAGE = "0900000000000000";
    public static final String RESELECTION_PAGE = "0800000000000000";

}
