/*
 * Three tests that need no network or server: code lookups in the enums, the code and text of
 * ServiceException, and Message parsing of literal frames.
 */
package com.bradero.im.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The wire codes, the error codes and the reading of frames that every job rests on.
 */
public class CodesTest {

    @Test
    public void codesMapToTheirConstantsAndUnknownOtherwise() {
        assertEquals(MethodType.GET_GROUPLIST_RESULT, MethodType.from(36));
        // A code with no constant maps to UNKNOWN instead of throwing, in each of the three enums.
        assertEquals(MethodType.UNKNOWN, MethodType.from(4));
        assertEquals(MessageType.CUSTOM, MessageType.from(100));
        assertEquals(MessageType.UNKNOWN, MessageType.from(4));
        assertEquals(GroupStatus.KICKED_OUT, GroupStatus.from(2));
        assertEquals(GroupStatus.UNKNOWN, GroupStatus.from(3));
    }

    @Test
    public void serviceExceptionCarriesCodeAndTemplateText() {
        ServiceException e = new ServiceException(Constants.EXCEPTION_IO, "timeout");
        assertEquals("0002E", e.getCode());
        assertEquals("0002E: I/O Error (Reason: timeout)", e.getMessage());

        e = new ServiceException(Constants.EXCEPTION_LOAD_CERTIFICATE, new RuntimeException(), "bad");
        assertEquals("2011E", e.getCode());
        // With a cause given, the message is the bare code, and the reason text does not appear in
        // it.
        assertEquals("2011E", e.getMessage());
    }

    @Test
    public void parseReadsTheFrameAndRejectsMalformedJson() throws ServiceException {
        // The asserts below tie each key to a getter: d to the type (2 is MULTICAST), f to the
        // sender, g to the group, m to the content, t to the time and i to the id.
        Message m = Message.parse("{\"d\":2,\"f\":\"alice\",\"g\":\"r1\",\"m\":{\"t\":0,\"b\":\"hi\"},"
                + "\"t\":1700,\"i\":\"7\"}");
        assertEquals(MethodType.MULTICAST, m.getType());
        assertEquals("alice", m.getSenderId());
        assertEquals("r1", m.getGroupId());
        assertEquals("hi", m.getContent().path(Constants.MSG_BODY).asText());
        // The numeric time comes back as the string "1700", and the string id "7" as the number 7.
        assertEquals("1700", m.getTime());
        assertEquals(7, m.getId());

        m = Message.parseSystemNotification("{\"d\":38,\"g\":\"other\",\"m\":{\"g\":\"r1\"}}");
        assertEquals(MethodType.GROUP_SYSTEM_NOTIFICATION, m.getType());
        // A system notification takes its group from the inner m.g, so the outer g "other" is
        // ignored.
        assertEquals("r1", m.getGroupId());

        try {
            Message.parse("{\"d\":2,");
            fail("malformed JSON must not parse");
        } catch (ServiceException e) {
            assertEquals(Constants.EXCEPTION_JSON, e.getCode());
        }
    }
}
