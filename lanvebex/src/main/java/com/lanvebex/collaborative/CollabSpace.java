package com.lanvebex.collaborative;

/**
 * Holds one collaborative space identifier, which stays null until it is set.
 */
public class CollabSpace {

    protected String collabSpaceID;

    /**
     * Gets the value of the collabSpaceID property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getCollabSpaceID() {
        return collabSpaceID;
    }

    /**
     * Sets the value of the collabSpaceID property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setCollabSpaceID(String value) {
        this.collabSpaceID = value;
    }

}
