package com.bradero.im.sdk;

/**
 * The IM server's address and the token that the AUC hands out.
 */
public class AucResponse {

    private String protocol;
    private String ip;
    private Integer port;
    private String token;

    /**
     * Values are stored as given, with no checks. port is boxed, so it may be null.
     */
    public AucResponse(String protocol, String ip, Integer port, String token) {
        this.protocol = protocol;
        this.ip = ip;
        this.port = port;
        this.token = token;
    }
}
