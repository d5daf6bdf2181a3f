/*
 * Content kinds with integer codes, read via getMethod and printed by toString. from maps a code
 * back, so 100 gives CUSTOM and 5 gives UNKNOWN.
 */
package com.bradero.im.sdk;

public enum MessageType {

    TEXT(0),
    IMAGE(1),
    AUDIO(2),
    VIDEO(3),
    CUSTOM(100),
    UNKNOWN(-1);

    private int type;

    MessageType(int type) {
        this.type = type;
    }

    public int getMethod() {
        return type;
    }

    @Override
    public String toString() {
        return Integer.toString(type);
    }

    public static MessageType from(Integer i) {
        for (MessageType mt : MessageType.values()) {
            if (mt.getMethod() == i) {
                return mt;
            }
        }
        return UNKNOWN;
    }
}
