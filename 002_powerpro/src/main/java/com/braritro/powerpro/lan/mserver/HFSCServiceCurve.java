/*
 * One HFSC service curve given as three strings, umax, dmax and rate, kept as text with no
 * parsing.
 */
package com.braritro.powerpro.lan.mserver;

import java.io.Serializable;

/**
 *
 * A service curve associated with an HFSC flow
 *
 */
public class HFSCServiceCurve implements Serializable {
	private String dmax;
	private String umax;
	private String rate;
	public HFSCServiceCurve() {
		
	}
	
	public String getUmax() {
		return umax;
	}
	public String getDmax() {
		return dmax;
	}
	
	public String getRate() {
		return rate;
	}

	/**
	 * Parameter order is umax, dmax, rate.
	 */
	public HFSCServiceCurve(String umax, String dmax,  String rate) {
		this.umax = umax;
		this.dmax = dmax;
		
		this.rate = rate;
	}
	
	
	/**
	 * True only when all three values are null, as for an instance from the no-argument
	 * constructor; an empty string counts as set.
	 */
	public boolean isEmpty(){
		return umax == null && dmax  == null && rate == null;
	}



	public void setDmax(String dmax) {
		this.dmax = dmax;
	}

	public void setUmax(String umax) {
		this.umax = umax;
	}

	
	public void setRate(String rate) {
		this.rate = rate;
	}
	

}
