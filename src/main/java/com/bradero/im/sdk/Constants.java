/*
 * Shared SDK constants: timeouts, the default authentication URL, request parameter names, error
 * codes, and the short JSON keys used in messages. It also holds one Jackson ObjectMapper that
 * Message uses for parsing. ServiceException's constructors turn an error code into text through
 * getLogMessage. getLogMessage reads the MESSAGES table, which the static block fills when the
 * class loads.
 */
package com.bradero.im.sdk;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

public class Constants {
	public static final String COPYRIGHT = "(c) 2016 Example Corp.";
	public static final int CONNECTION_TIMEOUT = 10000;
	public static final int PING_TIME_MS = 20000;
	public static final int HTTP_TIMEOUT = 10;
	public static final String DEFAULT_AUC_URL = "https://auc.service.example:8443/aucapp";
    public static final String IM_SERVICE = "im";
    public static final String IM_VERSION = "1.0";

	public static final String APPID = "appid";
	public static final String APPSEC = "appsec";
	public static final String SERVICE = "service";
	public static final String USERID = "userid";
	public static final String CLIENTID = "clientid";
    public static final String VERSION = "version";
	public static final String CTYPE = "ctype";
	
	public static final String EXCEPTION_JSON = "0001E";
	public static final String EXCEPTION_IO = "0002E";
	public static final String EXCEPTION_HTTP = "0003E";
	public static final String EXCEPTION_ILLEGAL_PARAMETERS = "2000E";
	public static final String EXCEPTION_AUC_CONNECTION = "2003E";
	public static final String EXCEPTION_WEBSOCKET_CONNECTION = "2004E";
	public static final String EXCEPTION_IM_CONNECTION = "2005E";
	public static final String EXCEPTION_NOT_CONNECTED = "2010E";
	public static final String EXCEPTION_LOAD_CERTIFICATE = "2011E";
	
	/**
	 * Single shared mapper; Message.parse and parseSystemNotification both read JSON through it.
	 */
	public static final ObjectMapper MAPPER = new ObjectMapper();
	/**
	 * Filled once in the static block below. Codes with no entry, such as
	 * EXCEPTION_LOAD_CERTIFICATE, make getLogMessage return the bare code.
	 */
	public static final Map<String, String> MESSAGES = new HashMap<String, String>();
	static {
		MESSAGES.put(EXCEPTION_JSON, "JSON processing error (Reason: %s)");
		MESSAGES.put(EXCEPTION_IO, "I/O Error (Reason: %s)");
		MESSAGES.put(EXCEPTION_HTTP, "HTTP Error (Reason: %s)");
		MESSAGES.put(EXCEPTION_AUC_CONNECTION, "Error during authentication (Reason: %s)");
		MESSAGES.put(EXCEPTION_IM_CONNECTION, "Error during connecting to the messaging server (Reason: %s)");
		MESSAGES.put(EXCEPTION_WEBSOCKET_CONNECTION, "Error during establishing the websocket connection (Reason: %s)");
		MESSAGES.put(EXCEPTION_NOT_CONNECTED, "Cannot execute action as not connected to the messaging server!");
		MESSAGES.put(EXCEPTION_ILLEGAL_PARAMETERS, "Illegal parameters (Details: %s)");
	}

    /*
     * All messages sent via the Messaging Service are json strings, here are the names of some
     * keys used in the these strings
     */
    public static final String MSG_METHOD = "d";
    public static final String MSG_FROM = "f";
    public static final String MSG_GROUP = "g";
    public static final String MSG_GROUP_NAME = "gn";
    public static final String MSG_CONTENT = "m";
    public static final String MSG_ID = "i";
    public static final String MSG_TIME = "t";

    /**
     * Uses the same key string "t" as MSG_TIME.
     */
    public static final String MSG_TYPE = "t";
    public static final String MSG_BODY = "b";

	/**
	 * Builds "code: template" from MESSAGES, or just the code if it has no template. For example,
	 * getLogMessage("2003E", "timeout") gives "2003E: Error during authentication (Reason:
	 * timeout)", and getLogMessage("2011E") gives "2011E".
	 */
	public static String getLogMessage(String code, Object... parameters) {
		String baseMessage = MESSAGES.get(code);
		StringBuilder message = new StringBuilder();

		if (baseMessage != null) {
			// A template containing %s needs at least one parameter, or String.format throws
			// MissingFormatArgumentException. Extra parameters are ignored, so the 2010E template,
			// which has no placeholder, is safe with any arguments.
			message.append(code).append(": ").append(String.format(baseMessage, parameters));
		} else {
			message.append(code);
		}

		return message.toString();
	}
}
