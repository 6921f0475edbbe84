package com.lanvebex.collaborative;

/**
 * Holds one organization identifier, which stays null until it is set.
 */
public class Organization {

    protected String orgID;

    /**
     * Gets the value of the orgID property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getOrgID() {
        return orgID;
    }

    /**
     * Sets the value of the orgID property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setOrgID(String value) {
        this.orgID = value;
    }

}
