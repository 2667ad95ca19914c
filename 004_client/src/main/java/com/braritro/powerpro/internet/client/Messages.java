/*
 * Looks up localized strings by key from this package's messages bundle, using the client context
 * locale.
 */
package com.braritro.powerpro.internet.client;

import com.braritro.framework.client.context.ClientContextFactory;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JPanel;

public class Messages extends JPanel {
	private static final String BUNDLE_NAME="com.braritro.powerpro.internet.client.messages" ;//$NON-NLS-1$

	private Messages() {
	}

	public static String getString(String key) {
		// The bundle is fetched on every call, so a locale change in the client context applies to
		// the next lookup.
		ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, ClientContextFactory.getClientContext().getLocale());
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key yields the key wrapped in exclamation marks, such as !InetHostType.0!.
			return '!' + key + '!';
		}
	}
}
