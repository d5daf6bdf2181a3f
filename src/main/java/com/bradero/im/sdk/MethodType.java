/*
 * Protocol method codes carried under the MSG_METHOD key. The Message parsers turn that integer
 * into a constant via from, and toString prints the number. The codes are sparse, so an unlisted
 * value such as 4 maps to UNKNOWN.
 */
package com.bradero.im.sdk;

public enum MethodType {

	UNICAST(1),
	MULTICAST(2),
	BROADCAST(3),
	ENTER_CHATROOM(5),
	EXIT_CHATROOM(6),
	SEND_MESSAGE_ACK(9),
	JOIN_GROUP_ACK(11),
	LEAVE_GROUP_ACK(12),
	ACK(14),
	INIT(15),
	GET_GROUPLIST(35),
	GET_GROUPLIST_RESULT(36),
    GROUP_SYSTEM_NOTIFICATION(38),
	UNKNOWN(-1);

	private int method;
	
	MethodType(int method) {
		this.method = method;
	}
	
	public int getMethod() {
		return method;
	}
	
	@Override
	public String toString() {
		return Integer.toString(method);
	}

    public static MethodType from(Integer i) {
        for (MethodType mt : MethodType.values()) {
            if (mt.getMethod() == i) {
                return mt;
            }
        }
        return UNKNOWN;
    }
}
