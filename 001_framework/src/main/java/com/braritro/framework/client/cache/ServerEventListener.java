/*
 * Listens on the event topic and keeps the shared cache map from holding stale entries by reacting
 * to CacheEvents. onMessage unwraps an ObjectMessage that holds either one event or a HashSet of
 * them, skips every event that is not a CacheEvent and hands the rest to processCacheEvent.
 * Removing or modifying a bean nulls its entry, and a reset clears either the whole map or the
 * entries of one type and its superclasses. Every change to the map happens while holding its
 * monitor, the same lock that CachePurgeThread takes during a sweep.
 */
package com.braritro.framework.client.cache;

import com.braritro.framework.cache.client.CacheEvent;
import com.braritro.framework.cache.client.CacheObject;
import com.braritro.framework.client.MessageListenerBase;
import com.braritro.framework.client.base.NumberIdDTO;
import com.braritro.framework.events.client.BrariTroServerEvent;
import com.braritro.framework.logger.session.LogUtil;

import java.util.HashSet;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.ObjectMessage;
import javax.naming.Context;

import org.apache.log4j.Logger;

public class ServerEventListener extends MessageListenerBase{
	private static final Logger LOGGER = Logger.getLogger(ServerEventListener.class);
	public static final String EVENT_TOPIC = "topic/EventProcessTopic";
	
	private Map<CacheObject, CacheValue> cacheMap;
	
	public ServerEventListener(Map<CacheObject, CacheValue> cacheMap, Context context) {
		super(context, EVENT_TOPIC);
		this.cacheMap = cacheMap;
	}

	public void detachFromEventTopic() {
		super.detachFromTopic();
	}

	/**
	 * Verarbeitet die empfangenen Server-Events; CacheEvents werden an
	 * den Cache weitergereicht, damit keine alten Informationen im Cache liegen bleiben.
	 * 
	 * @param message
	 */
	public void onMessage(Message message) {
		if (message instanceof ObjectMessage) {
			ObjectMessage objMsg = (ObjectMessage) message;
			try {
				// Collecting into a set first lets single events and batches share the same loop
				// below.
				HashSet<BrariTroServerEvent> events = new HashSet<BrariTroServerEvent>();
				try {
					if (objMsg.getObject() instanceof HashSet) {
						events.addAll((HashSet)objMsg.getObject());
					} else if (objMsg.getObject() instanceof BrariTroServerEvent) {
						events.add((BrariTroServerEvent)objMsg.getObject());
					}
				} catch (MessageFormatException mfe) {
					//die Klasse des gesendeten Events ist auf der Empfangsseite
					//nicht vorhanden, die Nachricht wird ignoriert
					if (mfe.getCause() instanceof ClassNotFoundException) {
						return;
					}
					throw mfe;
				}
				for (BrariTroServerEvent e : events) {
					if (!(e instanceof CacheEvent)) {
						continue;
					}
					processCacheEvent(e);
				} //for
			} catch (JMSException jmse) {
				LOGGER.error(this, jmse);
				jmse.printStackTrace();
			} //try
		} // if
	}
	
	/**
	 * Walks up from the given type, stopping before Object. For a class C extending B, a hit under
	 * (id, C) ends the walk, and otherwise (id, B) is tried next. The key that is found stays in
	 * the map, but with a null value.
	 */
	private void clearObjectFromCache(Class type, Number id) {
		//setze den Cache-Eintrag der ersten Klasse in der Hierarchie, die
		//einen Eintrag hat, auf 'null'
		synchronized (cacheMap) {
			while (type.getSuperclass() != null) {
				CacheObject key = new CacheObject(id, type);
				if (cacheMap.remove(key) != null) {
					cacheMap.put(key, null);
					break;
				}
				type = type.getSuperclass();
			} // while
		} //synchronized
	}
	
	private void processCacheEvent(BrariTroServerEvent e) {
		CacheEvent evt = (CacheEvent)e;
		// Both removal and modification are handled the same way, because the event object carries
		// only the id that is needed to find the entry.
		if (evt.isRemoveBean() || evt.isModifyBean()) {
			NumberIdDTO dto = (NumberIdDTO)evt.getEventObject();
			try {
				clearObjectFromCache(evt.getType(), dto.getNumberId());
			} catch (ClassNotFoundException e1) {
				//Klasse ist hier nicht bekannt, Event wird ignoriert
			}
		}
		if (evt.isResetCache()) {
			// A reset without a type, whose event name is null, clears the whole cache.
			if (evt.getEventName() == null) {
				synchronized (cacheMap) {
					cacheMap.clear();
				}
			} else {
				try {
					Class type = evt.getType();
					if (type != null) {
						synchronized(cacheMap){
							// Each round scans a copy of the key set for keys of exactly the type
							// being visited, then moves one level up, so Object itself is never
							// matched.
							while (type.getSuperclass() != null) {
								//durchsuche den cache nach implementierten classen
								for (Object key : new HashSet<Object>(cacheMap.keySet())) {
									// The map also holds other keys, such as the DTO classes of DTOCacheObject's key sets.
									if (!(key instanceof CacheObject) || !((CacheObject) key).getType().equals(type)) {
										continue;
									}
									CacheObject co = (CacheObject) key;
									//remove returns the value associated with key, or null if no object exists.
									if (cacheMap.remove(co) != null) {
										// The entry is put back under a fresh key built from the
										// old key part and the visited type, with a null value.
										cacheMap.put(new CacheObject(co.getKey(), type), null);
									}
								}
								type = type.getSuperclass();
							}
						} //synchronized
					} else {
						// A reset that has a name but no resolvable type only logs the sender and
						// leaves the map as it is.
						LogUtil.error(this, String.format("Invalid event type specified for %1$s", evt.getSender()));
					}
				} catch (ClassNotFoundException e2) {
					//Klasse ist hier nicht bekannt, Event wird ignoriert
				}
			}
		}
	}


}
