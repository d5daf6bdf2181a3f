/*
 * Group membership states with integer codes, printed by toString. from maps a code back and gives
 * UNKNOWN when no code matches.
 */
package com.bradero.im.sdk;

public enum GroupStatus {

    LEFT(0),
    JOINED(1),
    KICKED_OUT(2),
    UNKNOWN(-1);

    private int status;

    GroupStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return Integer.toString(status);
    }

    public static GroupStatus from(Integer i) {
        for (GroupStatus gs : GroupStatus.values()) {
            // Unboxes i, so a null argument throws NullPointerException.
            if (gs.getStatus() == i) {
                return gs;
            }
        }
        return UNKNOWN;
    }

}
