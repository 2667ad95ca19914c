/*
 * Holds up to four HFSC service curves for a flow: link share, real time, upper limit and a
 * general service curve. Every curve starts as an empty HFSCServiceCurve, and each constructor
 * replaces only the curves it names, so the curves it does not set remain empty rather than null.
 */
package com.braritro.powerpro.lan.mserver;

/**
 *
 * Hierarchal Fair-Service Curve Flow Properties
 * Describes the properties that can be applied to an HFSC flow
 *
 */
public class HFSCFlowProperties extends FlowProperties {
	
	

	public HFSCFlowProperties() {

	}
	
	/**
	 * Sets the service curve and upper limit only; real time and link share stay empty.
	 */
	public HFSCFlowProperties(HFSCServiceCurve serviceCurve,HFSCServiceCurve upperLimitCurve){
		this.serviceCurve = serviceCurve;
		this.upperLimitCurve = upperLimitCurve;
	}
	
	

	/**
	 * Fills real time, link share and upper limit; the service curve stays empty.
	 */
	public HFSCFlowProperties(HFSCServiceCurve realTimeCurve,
			HFSCServiceCurve linkShareCurve,
			HFSCServiceCurve upperLimitCurve) {
		this.realTimeCurve = realTimeCurve;
		this.linkShareCurve = linkShareCurve;
		this.upperLimitCurve = upperLimitCurve;
	}

	private HFSCServiceCurve linkShareCurve = new HFSCServiceCurve();
	private HFSCServiceCurve realTimeCurve = new HFSCServiceCurve();
	private HFSCServiceCurve upperLimitCurve = new HFSCServiceCurve();
	private HFSCServiceCurve serviceCurve = new HFSCServiceCurve();
	
	

	public HFSCServiceCurve getUpperLimitCurve() {
		return upperLimitCurve;
	}

	public HFSCServiceCurve getServiceCurve() {
		return serviceCurve;
	}


	public HFSCServiceCurve getRealTimeCurve() {
		return realTimeCurve;
	}

	public void setLinkShareCurve(HFSCServiceCurve linkShareCurve) {
		this.linkShareCurve = linkShareCurve;
	}

	public void setUpperLimitCurve(HFSCServiceCurve upperLimitCurve) {
		this.upperLimitCurve = upperLimitCurve;
	}

	public void setServiceCurve(HFSCServiceCurve serviceCurve) {
		this.serviceCurve = serviceCurve;
	}

	public void setRealTimeCurve(HFSCServiceCurve realTimeCurve) {
		this.realTimeCurve = realTimeCurve;
	}

	public HFSCServiceCurve getLinkShareCurve() {
		return linkShareCurve;
	}
}
