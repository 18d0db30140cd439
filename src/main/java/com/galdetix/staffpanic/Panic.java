/*
 * Holds one panic report as strings and hands them out through getters. The description and the
 * action taken come back as placeholder text when they equal the text null; otherwise their first
 * letter is capitalized, so "fire in lab" reads "Fire in lab". The other fields come back
 * unchanged.
 */
package com.galdetix.staffpanic;

import org.apache.commons.lang3.StringUtils;

public class Panic {
    /**
     * All fields are set once by the constructor; there are no setters.
     */
    private String panicType, panicLocation, panicDescription, panicStatus, panicDateCreated, panicDateUpdated, panicActionTaken;

    public Panic(String panicType, String panicLocation, String panicDescription, String panicStatus, String panicDateCreated, String panicDateUpdated, String panicActionTaken) {
        this.panicType = panicType;
        this.panicLocation = panicLocation;
        this.panicDescription = panicDescription;
        this.panicStatus = panicStatus;
        this.panicDateCreated = panicDateCreated;
        this.panicDateUpdated = panicDateUpdated;
        this.panicActionTaken = panicActionTaken;
    }

    public String getPanicType() {
        return panicType;
    }

    public String getPanicLocation() {
        return panicLocation;
    }

    public String getPanicDescription() {
        // Matches the literal four-letter text null, not a Java null reference.
        if (panicDescription.equals("null")) {
            return "You didn't provide a Panic Description";
        }

        return StringUtils.capitalize(panicDescription);
    }

    public String getPanicStatus() {
        return panicStatus;
    }

    public String getPanicDateCreated() {
        return panicDateCreated;
    }

    public String getPanicDateUpdated() {
        return panicDateUpdated;
    }

    public String getPanicActionTaken() {
        if (panicActionTaken.equals("null")) {
            return "Not attended to";
        }

        return StringUtils.capitalize(panicActionTaken);
    }
}
