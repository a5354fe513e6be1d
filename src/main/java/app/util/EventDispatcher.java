/*
 * Maps integer event ids to lists of listeners held by one shared instance; dispatchEvent calls
 * the listeners of one id in the order they were added.
 */
package app.util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hands each dispatched event to the listeners registered for its id, on the caller's thread.
 */
public class EventDispatcher
{
	public static interface OnEventListener
	{
		public void onEvent(int id, Object data);
	}

	static EventDispatcher instance = null;

	public static EventDispatcher getInstance()
	{
		if(instance == null)
		{
			instance = new EventDispatcher();
		}

		return instance;
	}

	HashMap<Integer, ArrayList<OnEventListener>> listeners = new HashMap<Integer, ArrayList<OnEventListener>>();

	public void addEventListener(int id, OnEventListener l)
	{
		if(!listeners.containsKey(id))
		{
			listeners.put(id, new ArrayList<OnEventListener>());
		}

		// Duplicates are not filtered, so a listener added twice runs twice per event.
		listeners.get(id).add(l);
	}

	public void dispatchEvent(int id, Object data)
	{
		if(listeners.containsKey(id))
		{
			// Loops over a copy, so a listener added during dispatch throws no
			// ConcurrentModificationException and is first called on the next event.
			for(OnEventListener l : new ArrayList<OnEventListener>(listeners.get(id)))
			{
				l.onEvent(id, data);
			}
		}
	}
}
