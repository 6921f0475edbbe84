package com.lanvebex.collaborative;

import com.lanvebex.properties.models.NotificationBase;
import com.lanvebex.properties.models.SeverityBase;

/**
 * A notification whose Severity and SeverityBase are kept the same: setting one sets the other.
 */
public class CollabNotification extends NotificationBase {

	/**
	 * Same default as the base class, so the one-argument constructor leaves both fields at ERROR.
	 */
	private Severity severity = Severity.ERROR;

	public CollabNotification(String message) {
		super(message);
	}

	public CollabNotification(Severity severity, String message) {
		super(message);
		setSeverity(severity);
	}

	public Severity getSeverity() {
		return severity;
	}

	public void setSeverity(Severity severity) {
		this.severity = severity;
		// Each Severity value must name a SeverityBase constant, or valueOf throws
		// IllegalArgumentException. A null clears both fields.
		this.severityBase = severity == null ? null : SeverityBase.valueOf(severity.value());
	}
}
