/*
 * Gives each sex the integer code that the INIT profile sends.
 */
package com.bradero.im.sdk;

public enum Sex {

    UNKNOWN(0),
    MALE(1),
    FEMALE(2);

    private int sex;

    Sex(int sex) {
        this.sex = sex;
    }

    public int getMethod() {
        return sex;
    }
}
