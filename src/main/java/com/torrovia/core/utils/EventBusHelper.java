/*
 * Hands out named EventBus instances from a static map. Each bus is created on the first request
 * for its name, and the same object is returned for that name afterwards. The string constants are
 * fixed names for callers.
 */
package com.torrovia.core.utils;

import java.util.HashMap;

import org.simple.eventbus.EventBus;

public class EventBusHelper
{
	public static final String NEW_SMS_MESSAGE = "new_sms_message";
	public static final String EVENT_BUS_MAO_SERVICE_NAME = "mao_service";
	public static final String SHOW_ONGOING_NOTIFICATION = "showOngoingNotification";
	public static final String HIDE_ONGOING_NOTIFICATION = "cancelOngoingNotification";

	private static HashMap<String, EventBus> eventBuses = new HashMap<String, EventBus>();

	public static EventBus getEventBus(String desc)
	{
		// Locking on the class makes check-then-create atomic, so two threads asking for one name
		// get the same bus.
		synchronized (EventBusHelper.class)
		{
			EventBus eventBus = eventBuses.get(desc);

			if (eventBus == null)
			{
				eventBus = new EventBus(desc);
				eventBuses.put(desc, eventBus);
			}

			return eventBus;
		}
	}

	public static EventBus getEventBus(Object obj)
	{
		// Named by the fully qualified class name, so all instances of one class share a bus.
		return getEventBus(obj.getClass().getName());
	}

	public static EventBus getGeXinPushBus()
	{
		return getEventBus("GeXinPush");
	}
	
	public static EventBus getNetworkStatusBus(){
		return getEventBus("network");
	}

}
