package com.lanvebex.properties.models;

/**
 * A message with its code, the original message it was built from, and its severity (ERROR unless set).
 */
public class NotificationBase {

	protected String message;
	protected String code;
	/**
	 * Kept apart from message and set only through its setter.
	 */
	protected String originMessage;
	/**
	 * This class has no setter for it; CollabNotification changes it alongside its own severity.
	 */
	protected SeverityBase severityBase = SeverityBase.ERROR;

	public NotificationBase(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getOriginMessage() {
		return originMessage;
	}

	public void setOriginMessage(String originMessage) {
		this.originMessage = originMessage;
	}

	public SeverityBase getSeverityBase() {
		return severityBase;
	}
}
