/*
 * Holds client values that outlive a session, such as the account, workplace and locale, in one
 * map that is also the only thing serialized. Writers lock the map, and a null value is never
 * stored because setting null removes the key. The locale lives as three string entries and is
 * cached in a transient field that getLocale rebuilds on demand. Equality compares map contents,
 * while the hash code is fixed per instance when it is created.
 */
package com.braritro.framework.client.context;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Context fuer Werte, die nicht an den Lifecycle von Sessions gebunden sind,
 * z.B. Geschaeftskonto, Arbeitsplatz und Locale.
 */
public class ClientContext implements Externalizable {
	private HashMap<Object, Object> contextValueMap = new HashMap<Object, Object>();

	/**
	 * Keys for the information in the context map.
	 */
	private static final String ACCOUNT = "ACCOUNT";
	private static final String WORKPLACE = "WORKPLACE";
	private static final String LOCALE_LANGUAGE = "LOCALE.LANGUAGE";
	private static final String LOCALE_COUNTRY = "LOCALE.COUNTRY";
	private static final String LOCALE_VARIANT = "LOCALE.VARIANT";
	private transient Locale locale;

	/**
	 * Computed once from the class name and the identity hash, so it does not follow map changes
	 * and is not carried across serialization.
	 */
	private int instanceHash = (getClass().getName() + "@" + Integer.toHexString(super.hashCode())).hashCode();
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ClientContext) {
			return contextValueMap.equals(((ClientContext)obj).contextValueMap);
		}
		return false;
	}
	
	/**
	 * Returns a copy, so changes made through it do not reach the map.
	 */
	public Set<Object> getKeysSet() {
		return new HashSet<Object>(contextValueMap.keySet());
	}
	
	@Override
	public int hashCode() {
		return instanceHash;
	}
	
	/**
	 * Copies the entries and the cached locale of another context; the stored values themselves
	 * are shared, not cloned.
	 */
	protected ClientContext(ClientContext originalContext) {
		this();
		contextValueMap.putAll(originalContext.contextValueMap);
		locale = originalContext.locale;
	}
	
	public ClientContext() {
	}
	
	public void clear() {
		synchronized(contextValueMap) {
			contextValueMap.clear();
		}
	}

	public void setContextValue(Object key, Object value) {
		synchronized(contextValueMap) {
			if (value != null) {
				contextValueMap.put(key, value);
			} else  {
				contextValueMap.remove(key);
			}
		}
	}

	public Object getContextValue(Object key) {
		return contextValueMap.get(key);
	}

	/**
	 * Liefert den Wert zum Schluessel oder defaultValue, falls keiner gesetzt ist.
	 * @param key
	 * @param defaultValue
	 */
	public <T> T getContextValue(Object key, T defaultValue) {
		// The cast is unchecked, so a stored value of another type fails only at the caller's
		// assignment, not here.
		T result = (T)contextValueMap.get(key);
		if (result == null) {
			return defaultValue;
		}
		return result;
	}

	public void removeContextValue(Object key) {
		contextValueMap.remove(key);
	}

	/**
	 * Liefert die Locale aus dem Context.
	 * Falls keine Locale im Context vorliegt wird die Standardlocale geholt.
	 */
	public Locale getLocale() {
		if (locale == null) {
			// Without a language entry the JVM default is returned but not cached, so each call
			// reads the current default.
			if (!contextValueMap.containsKey(LOCALE_LANGUAGE)) {
				return Locale.getDefault();
			} else {
				// setLocale always stores all three entries, so a context filled through it has
				// country and variant strings, empty when unset.
				locale = new Locale(
						(String)contextValueMap.get(LOCALE_LANGUAGE),
						(String)contextValueMap.get(LOCALE_COUNTRY),
						(String)contextValueMap.get(LOCALE_VARIANT)
				);
			}
		}
		return locale;
	}
	
	/**
	 * Returns the live map itself; ClientContextFactory locks on it directly.
	 */
	public HashMap getContextValueMap() {
		return contextValueMap;
	}
	
	public void setLocale(Locale locale) {
		// getLocale makes the locale again from the new values
		this.locale = null;
		setContextValue(LOCALE_LANGUAGE, locale.getLanguage());
		setContextValue(LOCALE_COUNTRY, locale.getCountry());
		setContextValue(LOCALE_VARIANT, locale.getVariant());
	}

	/**
	 * Identifiziert das aktuelle Geschaeftskonto der Anwendung.
	 * @param account
	 */
	public void setAccount(Integer account) {
		setContextValue(ACCOUNT, account);
	}

	/**
	 * Identifiziert den Arbeitsplatz innerhalb der client installation.
	 * @param workPlace
	 */
	public void setWorkplace(Integer workPlace) {
		setContextValue(WORKPLACE, workPlace);
	}
	
	/**
	 * Liefert das aktuelle Geschaeftskonto der Installation.
	 */
	public Integer getAccount() {
		return (Integer)contextValueMap.get(ACCOUNT);
	}

	/**
	 * Liefert den Arbeitsplatz der Installation.
	 */
	public Integer getWorkplace() {
		return (Integer)contextValueMap.get(WORKPLACE);
	}

	
	/**
	 * Only the map is written; readExternal replaces it, and the locale cache stays empty until
	 * getLocale rebuilds it.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		synchronized(contextValueMap) {
			out.writeObject(contextValueMap);
		}
	}

	public void readExternal(ObjectInput in) throws ClassNotFoundException, IOException {
		contextValueMap = (HashMap<Object, Object>)in.readObject();
	}
}
