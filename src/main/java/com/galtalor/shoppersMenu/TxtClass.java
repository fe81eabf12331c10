/*
 * Holds one mini-statement row as four display strings for date, description, amount and type, set
 * once by the constructor and read through getters.
 */
package com.galtalor.shoppersMenu;

public class TxtClass {
    String date;
    String description;
    String amt;
    String type;

    public TxtClass(String date, String description, String amt, String type) {
        this.date = date;
        this.description = description;
        this.amt = amt;
        this.type = type;
    }

    public String getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public String getAmt() {
        return amt;
    }

    public String getType() {
        return type;
    }
}
