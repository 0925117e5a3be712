package com.telvator.bfglib;

/**
 * A named message with an optional object; observers are matched on the name only.
 */
public class NSNotification {

	private final String name;
	private final Object object;

	/**
	 * Only notificationWithName creates one, and the name and object never change afterwards. The
	 * object may be null.
	 */
	private NSNotification(String name, Object object) {
		this.name = name;
		this.object = object;
	}

	public static NSNotification notificationWithName(String name, Object object) {
		return new NSNotification(name, object);
	}

	public String getName() {
		return name;
	}

	public Object getObject() {
		return object;
	}
}
