package com.lanvebex.collaborative;

/**
 * 
 *        The severity type define the severity of the notification
 * 
 *       Possible values: - 1: "error" - 2: "warning" - 3: "information"
 *      
 * 
 */
public enum Severity {

    /**
     * Declaration order matches the numeric categories 1, 2 and 3 used by getSeverity.
     */
    ERROR, WARNING, INFORMATION;

    public String value() {
        return name();
    }

    public static Severity fromValue(String v) {
        return valueOf(v);
    }
    
    /**
     * Any category outside 1 to 3 falls back to ERROR.
     */
    public static Severity getSeverity(int category) {
    	Severity severity = ERROR;
    	switch (category) {
		case 1:
			severity = Severity.ERROR;
			break;
		case 2:
			severity = Severity.WARNING;
			break;
		case 3:
			severity = Severity.INFORMATION;
			break;

		default:
			break;
		}
    	
    	return severity;
    }

}
