/*
 * Carries either a typed account event with its push message, or an Alert with a title and
 * message. consumed starts false and is set by whoever shows the event.
 */
package com.norraria.lib.model;

/**
 * An account event or an alert (title, message) posted for the screens to show as a dialog;
 * consumed once that dialog closes.
 */
public class BusEvent {
	public enum BusEventType {
		ExpiredUpload,
		OutOfSpace,
		Notification,
		Alert
	}

	private BusEventType eventType;
	private PushMessage push;
	private boolean consumed;
	private String title;
	private String message;

	/**
	 * Title and message stay null for this kind of event.
	 */
	public BusEvent(BusEventType eventType, PushMessage push) {
		this.eventType = eventType;
		this.push = push;
	}

	/**
	 * Always of type Alert, with no push message.
	 */
	public BusEvent(String title, String message) {
		this.eventType = BusEventType.Alert;
		this.title = title;
		this.message = message;
	}

	public String getTitle() {
		return title;
	}
	public String getMessage() {
		return message;
	}
	public BusEventType getEventType() {
		return eventType;
	}
	public PushMessage getPush() {
		return push;
	}
	public boolean isConsumed() {
		return consumed;
	}
	public void setConsumed(boolean consumed) {
		this.consumed = consumed;
	}
}
