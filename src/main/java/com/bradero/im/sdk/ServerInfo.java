/*
 * Five strings fixed at construction and exposed only through getters; nothing is validated here,
 * though building a Connection with an empty secret throws EXCEPTION_ILLEGAL_PARAMETERS, as
 * ConnectionTest shows.
 */
package com.bradero.im.sdk;

/**
 * The application's credentials at the AUC and the identity of this client.
 */
public class ServerInfo {

    private String appId;
    private String appSec;
    private String userId;
    private String clientId;
    /**
     * Reaches the IM server in the INIT profile under the key "ctype".
     */
    private String ctype;

    public ServerInfo(String appId, String appSec, String userId, String clientId, String ctype) {
        this.appId = appId;
        this.appSec = appSec;
        this.userId = userId;
        this.clientId = clientId;
        this.ctype = ctype;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSec() {
        return appSec;
    }

    public String getUserId() {
        return userId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getCtype() {
        return ctype;
    }
}
