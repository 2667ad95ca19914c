/*
 * Models a tc qdisc on an interface, either at the top or under a TCClass that is its tree parent.
 * Non-ingress handles come from TCQueueHandleUtil and are released on removeObject, while ingress
 * uses the fixed handle ffff:. Both parameter builders start with the device, then the parent or
 * root, then the handle.
 */
package com.braritro.powerpro.gateway.tc.model;

import com.braritro.powerpro.gateway.tc.TCQueueHandleUtil;

public abstract class TCQueue extends TCObject {

	private static final String INGRESS = "ingress";
	private int handle;
	private String qdisc;
	private String intfName;

	protected TCQueue(String qdisc, String intfName){
		this(qdisc, intfName, null);
	}

	protected TCQueue(String qdisc, String intfName, TCClass parentClass) {
		super(parentClass);

		if (!INGRESS.equals(qdisc)) {
			// Ingress is fixed at ffff: in tc, so only other kinds draw from the allocator.
			handle = TCQueueHandleUtil.requestHandle();
		}else {
			handle = 0xffff;
		}

		this.qdisc = qdisc;
		this.intfName = intfName;
	}

	protected TCQueue(String qdisc, TCClass parentClass) {
		// A nested qdisc takes the interface of the queue that owns its parent class.
		this(qdisc, parentClass.getParentQueue().getIntfName(), parentClass);
	}

	@Override
	public String generateTCParams() {
		StringBuilder builder = new StringBuilder();
		builder.append(" dev ")
		.append(intfName)
		;

		if (getParentClass() != null) {
			builder.append(" parent ")
			.append(getParentClass().getHandleAsString())
			;
		}else {
			if (!INGRESS.equals(qdisc)) {
				builder.append(" root ")
				;
			}
		}

		// With kind htb, handle 1 and no parent this yields " dev eth0 root  handle 1: htb ".
		builder.append(" handle ")
		.append(getHandleAsString())
		.append(" ")
		.append(qdisc)
		.append(" ")
		;

		return builder.toString();
	}


	@Override
	public String generateTCRemoveParams() {
		StringBuilder builder = new StringBuilder();
		builder.append(" dev ")
		.append(intfName)
		;

		if (getParentClass() != null) {
			builder.append(" parent ")
			.append(getParentClass().getHandleAsString())
			;
		}else {
			// As in generateTCParams, a top-level ingress qdisc is not "root"; it is named by its
			// kind after the handle.
			if (!INGRESS.equals(qdisc)) {
				builder.append(" root ")
				;
			}
		}

		builder.append(" handle ")
		.append(getHandleAsString())
		;
		if (INGRESS.equals(qdisc)) {
			builder.append(" ").append(qdisc);
		}

		return builder.toString();
	}

	public int getHandle() {
		return handle;
	}

	@Override
	public String getHandleAsString() {
		return String.format("%1$x:", handle);
	}

	public String getIntfName() {
		return intfName;
	}

	public TCClass getParentClass() {
		// The tree parent must be a TCClass, or this cast throws.
		return (TCClass) getParentObject();
	}

	public String getQdisc() {
		return qdisc;
	}



	@Override
	public void removeObject() {
		super.removeObject();
		// Released after the subtree is gone, so child commands run while the handle is still
		// held.
		TCQueueHandleUtil.releaseHandle(this.handle);
	}

	public void setHandle(int handle) {
		this.handle = handle;
	}

	public void setQDisc(String qdisc) {
		this.qdisc = qdisc;
	}

}
