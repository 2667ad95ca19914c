package com.braritro.framework.events.client;

import java.util.Date;
import java.util.EventObject;

/**
 * This event is used to register the event objects, the event-id and other external time stamp attributes<br>
 * The method used to access the event object is {@link #getEventObject()}<br>The method used to access the event id (name)
 * is {@link #getEventName()} <br>
 * 
 */

public class BrariTroServerEvent extends EventObject
{
	private static final String EMPTY_STR = "";

	private static final String NONAME = "noname";

	private String sender;

	private String eventName;

	private int marker;

	private Date when;

	private Object eventObject;

	/**
	 * 
	 * This constructor creates an event object to register the sender name of an entity and the name of the event is saved for future identification<br>
	 * 
	 * @param sender
	 * @param eventName
	 * @param eventObject
	 * @param marker
	 */
	public BrariTroServerEvent(String sender, String eventName, Object eventObject, int marker)
	{
		// The sender string is also the EventObject source.
		super(sender);
		this.sender = sender;
		this.eventName = eventName;
		this.marker = marker;
		this.eventObject = eventObject;
		// Creation time. It is shown by toString but ignored by equals.
		when = new Date();
	}

	/**
	 * The method returns the event object passed upon the creation of event
	 * 
	 * @return the event object
	 */
	public Object getEventObject()
	{
		return eventObject;
	}

	/**
	 * The method return the eventName
	 * 
	 * @return the event name
	 */
	public String getEventName()
	{
		return eventName;
	}

	/**
	 * This method returns the sender name
	 * 
	 * @return the sender name
	 */
	public String getSender()
	{
		return sender;
	}

	/**
	 * The method will return the marker assigned to the event upon creation
	 * 
	 * @return the event marker
	 */
	public Integer getMarker()
	{
		return marker;
	}

	/**
	 * Events are equal when sender, event name and marker match. The event object and the
	 * timestamp are not compared.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (!(obj instanceof BrariTroServerEvent)) return false;

		BrariTroServerEvent that = (BrariTroServerEvent)obj;
		if ((that.sender == null) ? (sender != null) : !that.sender.equals(sender)) return false;
		if ((that.eventName == null) ? (eventName != null) : !that.eventName.equals(eventName)) return false;
		if (that.marker != marker) return false;
		return true;

	}

	@Override
	public String toString()
	{

		// Indexed placeholders let optional parts be left out while later arguments keep their
		// positions; unused arguments are ignored by String.format.
		StringBuilder builder = new StringBuilder("<html>Event: <b>%1$s</b>");
		if (sender != null)
			builder.append(", Sender: <b>%2$s</b>");
		if (eventObject != null)
			builder.append(", Object: <b>%3$s</b>");
		builder.append(", Marker: <b>%4$s</b>");
		builder.append(", Timestamp: <b>%5$s</b>");
		builder.append("</html>");

		// Keeps the text from the last dot, including the dot. For example, "a.b.Svc" shows as
		// ".Svc".
		String tmpSender = sender!=null? ((sender.lastIndexOf(".")>=0) ? sender.substring(sender.lastIndexOf(".")) : sender) : null;

		return String.format(builder.toString(), (eventName != null ? eventName : NONAME), tmpSender, (eventObject !=null ? eventObject.toString() : EMPTY_STR), marker, when.toString());

	}

	@Override
	public int hashCode()
	{
		// Uses the same fields as equals, so equal events hash alike.
		int hash = 37 + sender.hashCode();
		hash += eventName != null ? eventName.hashCode() * 17 : NONAME.hashCode();
		hash += marker * 17;
		return hash;

	}

}
