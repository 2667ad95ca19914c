/*
 * Describes a flow's upload and download either as two plain speed strings or as two
 * FlowProperties policies, each pair set by its own constructor. isPolicyProvisioned reports
 * whether the policy form is fully filled, while equality and hashing look only at the speed
 * strings.
 */
package com.braritro.powerpro.lan.mserver;

import java.io.Serializable;

/**
 * Used to describe upload/download bandwith of a flow.
 * May hold upload/download speeds, or may hold
 * full policy specification for upload and/or download.
 */
public class FlowBandwith implements Serializable{
	private String upload;
	private FlowProperties policyUpload;
	private String download;
	private FlowProperties policyDownload;
	
	public FlowBandwith(){
		
	}
	
	public FlowBandwith(String upload,String download){
		this.upload = upload;
		this.download = download;
	}
	
	public FlowBandwith(FlowProperties policyUpload,FlowProperties policyDownload){
		this.policyUpload = policyUpload;
		this.policyDownload = policyDownload;
	}
	public String getUpload() {
		return upload;
	}

	public void setUpload(String upload) {
		this.upload = upload;
	}

	public String getDownload() {
		return download;
	}

	public FlowProperties getPolicyUpload() {
		return policyUpload;
	}

	public FlowProperties getPolicyDownload() {
		return policyDownload;
	}
	
	/**
	 * True only when both policies are set; a single policy alone counts as not provisioned.
	 */
	public boolean isPolicyProvisioned(){
		return (policyDownload != null && policyUpload != null);
	}

	public void setDownload(String download) {
		this.download = download;
	}

	public void setPolicyUpload(FlowProperties policyUpload) {
		this.policyUpload = policyUpload;
	}

	public void setPolicyDownload(FlowProperties policyDownload) {
		this.policyDownload = policyDownload;
	}
	
	@Override
	public int hashCode(){
		// Uses only upload and download, matching equals; both must be non-null or a
		// NullPointerException is thrown.
		return 37 + upload.hashCode()*17 + download.hashCode()*17;
	}
	
	@Override
	public boolean equals(Object obj){
		if(obj instanceof FlowBandwith){
			FlowBandwith that = (FlowBandwith)obj;
			// Policies are ignored, so two instances with the same speeds are equal even when
			// their policies differ.
			return this.upload.equals(that.upload) && this.download.equals(that.download);
		}
		return false;
	}
	
}
