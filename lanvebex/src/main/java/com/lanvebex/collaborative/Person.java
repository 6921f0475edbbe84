package com.lanvebex.collaborative;

/**
 * Holds one person's identifier and names, which stay null until they are set.
 */
public class Person {

    /**
     * No getters here; being protected, the fields are read by subclasses or same-package code.
     */
    protected String personID;
    protected String personFullName;
    protected String personFirstName;
    protected String personLastName;

    public void setPersonID(String value) {
        this.personID = value;
    }

    public void setPersonFullName(String value) {
        this.personFullName = value;
    }

    public void setPersonFirstName(String value) {
        this.personFirstName = value;
    }

    public void setPersonLastName(String value) {
        this.personLastName = value;
    }
}
