package com.braritro.framework.client.exception;

import java.awt.Component;

/**
 * Carries a message and optionally an AWT Component, which getComponent returns, or null when the
 * one-argument constructor was used.
 */
public class ShortVetoException extends BrariTroException {


	private Component component;


	public ShortVetoException(String text) {
		super(text);
	}


	public ShortVetoException(String text, Component component) {
		super(text);
		this.component = component;
	}


	public Component getComponent() {
		return component;
	}


}
