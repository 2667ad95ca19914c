/*
 * Holds the settings of a CBQ flow and turns them into a tc parameter string. Fields start with
 * fixed defaults for maxburst, avpkt, allot, mpu, prio and cell, while bandwidth, rate, weight and
 * minburst start null. The copy constructor and setters overwrite them, and generateTCParams reads
 * the current values at call time, so any change made before the call shows up in its output.
 */
package com.braritro.powerpro.lan.mserver;

/**
 *
 * Provides class encapsulating properties of a CBQ type flow
 *
 */
public class CBQFlowProperties extends FlowProperties {

	public CBQFlowProperties() {

	}

	/**
	 * Sets only bandwidth, rate and weight; every other field keeps its declared default, e.g.
	 * maxburst 20 and allot 1514.
	 */
	public CBQFlowProperties(String bandwidth, String rate, String weight) {
		this.bandwidth = bandwidth;
		this.rate = rate;
		this.weight = weight;
	}

	/**
	 * Copies all twelve fields from the given instance; a null argument throws
	 * NullPointerException.
	 */
	public CBQFlowProperties(CBQFlowProperties flowProperties) {
		this.bandwidth = flowProperties.bandwidth;
		this.rate = flowProperties.rate;
		this.weight = flowProperties.weight;
		this.maxburst = flowProperties.maxburst;
		this.avpkt = flowProperties.avpkt;
		this.minburst = flowProperties.minburst;
		this.bounded = flowProperties.bounded;
		this.isolated = flowProperties.isolated;
		this.allot = flowProperties.allot;
		this.mpu = flowProperties.mpu;
		this.prio = flowProperties.prio;
		this.cell = flowProperties.cell;
	}

	private String bandwidth;
	private String rate;
	private int maxburst = 20;
	private int avpkt = 1000;
	/**
	 * Boxed so that null can mean unset; generateTCParams then leaves out the minburst option
	 * entirely.
	 */
	private Integer minburst;
	private boolean bounded;
	private boolean isolated;
	private int allot = 1514;
	private int mpu = 64;
	private String weight;
	private int prio = 8;
	private int cell = 8;

	public int getAllot() {
		return allot;
	}

	public int getAvpkt() {
		return avpkt;
	}

	public String getBandwidth() {
		return bandwidth;
	}

	public int getCell() {
		return cell;
	}

	public int getMaxburst() {
		return maxburst;
	}

	public Integer getMinburst() {
		return minburst;
	}

	public int getMpu() {
		return mpu;
	}

	public int getPrio() {
		return prio;
	}

	public String getRate() {
		return rate;
	}

	public String getWeight() {
		return weight;
	}

	public boolean isBounded() {
		return bounded;
	}

	public boolean isIsolated() {
		return isolated;
	}

	public void setAllot(int allot) {
		this.allot = allot;
	}

	public void setAvpkt(int avpkt) {
		this.avpkt = avpkt;
	}

	public void setBandwidth(String bandwidth) {
		this.bandwidth = bandwidth;
	}

	public void setBounded(boolean bounded) {
		this.bounded = bounded;
	}

	public void setCell(int cell) {
		this.cell = cell;
	}

	public void setIsolated(boolean isolated) {
		this.isolated = isolated;
	}

	public void setMaxburst(int maxburst) {
		this.maxburst = maxburst;
	}

	public void setMinburst(Integer minburst) {
		this.minburst = minburst;
	}

	public void setMpu(int mpu) {
		this.mpu = mpu;
	}

	public void setPrio(int prio) {
		this.prio = prio;
	}

	public void setRate(String rate) {
		this.rate = rate;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}
	
	

	/** Builds the tc parameter string for this CBQ flow. */
	public String generateTCParams() {

		// Options are written in a fixed order, each preceded by a space, and a null bandwidth or
		// rate prints as the text null. With all defaults, bandwidth 10Mbit, rate 1Mbit and weight
		// null, the result is " bandwidth 10Mbit rate 1Mbit maxburst 20 avpkt 1000 allot 1514 mpu
		// 64 prio 8 cell 8".
		StringBuilder buf = new StringBuilder();
		buf.append(" bandwidth ").append(bandwidth);
		buf.append(" rate ").append(rate);
		buf.append(" maxburst ").append(maxburst);
		buf.append(" avpkt ").append(avpkt);
		if (minburst != null) {
			buf.append(" minburst ").append(minburst);
		}
		if (bounded) {
			buf.append(" bounded ");
		}
		if (isolated) {
			buf.append(" isolated ");
		}
		buf.append(" allot ").append(allot);
		buf.append(" mpu ").append(mpu);
		if (weight != null) {
			buf.append(" weight ").append(weight);
		}
		buf.append(" prio ").append(prio);
		buf.append(" cell ").append(cell);

		return buf.toString();

	}

}
