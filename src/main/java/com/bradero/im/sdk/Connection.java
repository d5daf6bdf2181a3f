/*
 * Manages one client's session with an IM service in two stages: an HTTPS POST to an
 * authentication endpoint (AUC) returns a protocol, address, port and token, and connect() then
 * opens a websocket to that address with the token in the query string. Builder gathers the
 * settings and certificates, the constructor prepares one TLS socket factory per stage, and
 * build() runs the first connect(). Websocket listener callbacks move currentState, send an INIT
 * message on open, route incoming JSON to the ChatRoom registered for its group id, and schedule
 * reconnects with a doubling delay. logout() sets a flag that stops further reconnects until
 * connect() is called again.
 */
package com.bradero.im.sdk;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;

/**
 * A connection to the IM server
 *
 */
public class Connection {
    private static final Logger LOGGER = Logger.getLogger(Connection.class.getSimpleName());

    /**
     * One random source, shared by every instance, passed to SSLContext.init when a TLS context is
     * given a custom trust store or when the default certificates are switched off.
     */
    static SecureRandom sr = new SecureRandom();

    /** reference to the websocket connection to the IM server */
    protected WebSocket ws;

    /**
     * Counter for outgoing message ids; sendMessage increments it before each send, so the first
     * message carries id "1".
     */
    private int msgId = 0;

    /**
     * Kept so connect() can reread the server, user and certificate settings on every reconnect,
     * not only during build().
     */
    private Builder mBuilder;

    /** id of the user, much like a username */
    private String userId = null;

    /** id of the client */
    private String clientId = null;

    /** reference to the callback provided to this object */
    private ConnectionCallback connectionCallback = null;

    /** the response of auc */
    private AucResponse mAucResponse = null;

    /**
     * Used only for the HTTPS call to the AUC; it must be built before getSSLHttpClient runs,
     * because that method also reads aucTrustManager.
     */
    private SSLSocketFactory aucSslSocketFactory;
    /** the trust manager that aucSslSocketFactory checks the AUC's certificate with */
    private X509TrustManager aucTrustManager;
    /**
     * Used only for the websocket to the IM server, wrapped in Tls12SocketFactory.
     */
    private SSLSocketFactory imSslSocketFactory;

    /**
     * The SDK's own view of the session, including the AUC phases that the websocket state cannot
     * express; connect() and the websocket listener both write it.
     */
    private ConnectionSocketState currentState = ConnectionSocketState.CREATED;

    /**
     * Rooms keyed by group id; a concurrent map because the websocket listener thread reads it
     * while callers add or remove rooms.
     */
    private Map<String, ChatRoom> chatRooms = new ConcurrentHashMap<>();

    /** callback used to get group list */
    private GetGroupCallback getGroupCallback = null;

    /**
     * Is the user logout by calling {@code logout()} method?
     * */
    private boolean logoutFlag = false;

    /**
     *  Whether onConnect(Connection connection) has already been called.
     *
     *  It is set to true before onConnect(Connection connection) is called,
     *  so the callback is called once only, on the first successful connection,
     *  and not again after a reconnect.
     *
     * */
    private boolean onConnectCalledFlag = false;

    /**
     * Reconnect delay in seconds; it starts at 2 and doubles after each scheduled attempt.
     */
    private static final int INIT_RECONNECT_RATE = 2;
    /**
     * The doubling stops once the delay reaches this value, so the delays run 2, 4, 8, 16, 32, 64,
     * 64 and so on.
     */
    private static final int MAX_RECONNECT_RATE = 64;

    /**
     * Loads the certificates from the given stream into a new keystore
     *
     * @param is -- the inputstream of certificate
     * @return the loaded keystore
     *
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     */
    private KeyStore loadTrustStore(InputStream is)
        throws KeyStoreException,
        NoSuchAlgorithmException,
        CertificateException,
        IOException {

        // load(null) initialises an empty keystore of the platform's default type, so a null
        // stream yields a store with no certificates.
        KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        keystore.load(null);
        if(is != null) {
            BufferedInputStream bis = new BufferedInputStream(is);

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate cert;
            // Certificates are read one after another from the same buffered stream until
            // available() reports no bytes left, so a file holding several concatenated X.509
            // certificates is read in full.
            while (bis.available() > 0) {
                cert = cf.generateCertificate(bis);
                keystore.setCertificateEntry("im.example", cert);
            }
            // The caller's stream is closed here, so a Builder's certificate stream can be read by
            // only one Connection.
            is.close();
        }
        return keystore;
    }

    /**
     * Builds the TLS factory for the AUC call and, as a side effect, sets aucTrustManager to the
     * trust manager that matches it, which getSSLHttpClient needs alongside the factory.
     */
    private SSLSocketFactory getAUCSSLSocketFactory(InputStream is, boolean defaultCertificate)
        throws KeyStoreException,
        NoSuchAlgorithmException,
        CertificateException,
        IOException, KeyManagementException {

        SSLContext context = SSLContext.getInstance("TLS");

        // A supplied certificate stream replaces the default CAs entirely: only certificates from
        // that stream are trusted for the AUC host.
        if (is != null) {
            KeyStore trustStore = loadTrustStore(is);
            String defaultAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(defaultAlgorithm);
            tmf.init(trustStore);
            // The first trust manager from the factory is taken as the X509 one OkHttp needs; the
            // same array is then handed to the context, so both sides agree.
            aucTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];

            context.init(null, tmf.getTrustManagers(), sr);
        } else if (defaultCertificate){
            // Passing nulls makes the context use the JVM's default trust managers and its default
            // random source.
            context.init(null, null, null);
        } else {
            context.init(null, null, sr);
        }
        // Without a custom stream the context trusts the JVM defaults, so the matching default
        // trust manager is looked up separately to give OkHttp a pair that agrees.
        if (is == null) {
            // the JVM's default CAs, which the context above uses
            TrustManagerFactory defaultTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            defaultTmf.init((KeyStore) null);
            aucTrustManager = (X509TrustManager) defaultTmf.getTrustManagers()[0];
        }

        return context.getSocketFactory();
    }

    /**
     * Builds the TLS factory for the websocket; it follows the same three cases as
     * getAUCSSLSocketFactory but asks for a TLSv1.2 context and does not touch aucTrustManager.
     */
    private SSLSocketFactory getSSLSocketFactory(InputStream is, boolean defaultCertificate)
            throws KeyStoreException,
            NoSuchAlgorithmException,
            CertificateException,
            IOException, KeyManagementException {

        SSLContext context = SSLContext.getInstance("TLSv1.2");

        if (is != null) {
            KeyStore trustStore = loadTrustStore(is);
            String defaultAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(defaultAlgorithm);
            tmf.init(trustStore);

            context.init(null, tmf.getTrustManagers(), sr);
        } else if (defaultCertificate){
            context.init(null, null, null);
        } else {
            context.init(null, null, sr);
        }
        return new Tls12SocketFactory(context.getSocketFactory());
    }

    /**
     * Creates a fresh OkHttp client with redirects, retry and a shared timeout in seconds and no
     * cache; any failure while setting up TLS is rethrown as a ServiceException with the HTTP
     * code.
     */
    private OkHttpClient getSSLHttpClient(SSLSocketFactory sslSocketFactory) throws ServiceException {
        OkHttpClient.Builder client = new OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .cache(null)
                .connectTimeout(Constants.HTTP_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(Constants.HTTP_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(Constants.HTTP_TIMEOUT, TimeUnit.SECONDS);
        try {
            // OkHttp takes the socket factory together with the trust manager, so aucTrustManager
            // must already be set by getAUCSSLSocketFactory.
            client.sslSocketFactory(sslSocketFactory, aucTrustManager);

            // prefer TLS 1.2, fall back to compatible TLS and cleartext
            ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2)
                    .build();
            List<ConnectionSpec> specs = new ArrayList<>();
            specs.add(cs);
            specs.add(ConnectionSpec.COMPATIBLE_TLS);
            // With the CLEARTEXT entry in the list, OkHttp also accepts a plain http AUC URL.
            specs.add(ConnectionSpec.CLEARTEXT);

            client.connectionSpecs(specs);
        } catch (Exception exc) {
            throw new ServiceException(Constants.EXCEPTION_HTTP, exc, exc.getLocalizedMessage());
        }

        return client.build();
    }

    /**
     * Posts the app credentials, user id and client id to the AUC and returns the raw response
     * body; connect() does the parsing.
     */
    private String connectAUC(String url, String appId, String appSec,
                              String userId, String clientId
                            )
            throws ServiceException, IOException {

        // userId and clientId are not checked here because the constructor has already rejected
        // empty values.
        if (url == null || url.isEmpty() || appId == null || appId.isEmpty() || appSec == null ||
                appSec.isEmpty()) {
            throw new ServiceException(Constants.EXCEPTION_ILLEGAL_PARAMETERS,
                    "one of the parameters url, appId or appSec is null or empty");
        }

        // A new client is built on each call, so each reconnect makes a fresh HTTPS client.
        OkHttpClient client = getSSLHttpClient(aucSslSocketFactory);

        ObjectNode requestJson = Constants.MAPPER.createObjectNode();
        requestJson.put(Constants.APPID, appId)
                .put(Constants.APPSEC, appSec)
                .put(Constants.SERVICE, Constants.IM_SERVICE)
                .put(Constants.USERID, userId)
                .put(Constants.CLIENTID, clientId)
                .put(Constants.VERSION, Constants.IM_VERSION);

        String reqCont = Constants.MAPPER.writeValueAsString(requestJson);

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                reqCont);

        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        // Send the request and return the response body.
        Response response = client.newCall(request).execute();

        // The HTTP status code is not examined: whatever body comes back is returned, and an empty
        // body makes connect() schedule a retry.
        return response.body().string();
    }

    /**
     * Builder for the IM connection
     * */
    public static class Builder {

        /**
         * Holds the app id, secret, user id, client id and ctype used for the AUC call and the
         * INIT message.
         */
        private ServerInfo serverInfo;
        /**
         * Profile fields sent in the INIT message once the websocket opens.
         */
        private UserInfo userInfo;

        /** The default setting of certificate of aucUrl and imUrl is true,
         * means use the java default CAs to authenticate the server.
         *
         */
        private boolean aucDefaultCertificate = true;
        /**
         * Whether the websocket TLS context is built with the default random source (true) or the
         * shared SecureRandom (false) when no IM certificate stream is given.
         */
        private boolean imDefaultCertificate = true;
        /**
         * A stream of X.509 certificates to trust for the AUC; when set, it takes precedence over
         * aucDefaultCertificate.
         */
        private InputStream aucCertificate = null;
        /**
         * A stream of X.509 certificates to trust for the IM server; when set, it takes precedence
         * over imDefaultCertificate.
         */
        private InputStream imCertificate = null;
        private URL aucUrl;
        private ConnectionCallback callback = null;

        public Builder(ServerInfo serverInfo, UserInfo userInfo) {
            this.serverInfo = serverInfo;
            this.userInfo = userInfo;
            try {
                // Default AUC endpoint; if it fails to parse, aucUrl stays null and the Connection
                // constructor rejects the builder.
                aucUrl    = new URL ("https://auc.example:8443/aucapp");
            } catch (MalformedURLException e) {
                LOGGER.log(Level.SEVERE, "set default auc address failed!!!");
            }
        }

        /**
         * The stream is read and closed when build() runs, not here.
         */
        public Builder setAucCertificate(InputStream aucCertificate) {
            this.aucCertificate = aucCertificate;
            return this;
        }

        public Builder setIMCertificate(InputStream imCertificate) {
            this.imCertificate = imCertificate;
            return this;
        }

        public Builder setCallback(ConnectionCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Overrides the default endpoint; passing null makes build() fail with an
         * illegal-parameters exception.
         */
        public Builder setAucURL(URL url) {
            this.aucUrl = url;
            return this;
        }

        /**
         * Set whether use the default CAs from certificates containing in
         * java keystore file to authenticate aucUrl
         * @param aucDefaultCertificate
         * @return
         */
        public Builder setAucDefaultCertificate(boolean aucDefaultCertificate) {
            this.aucDefaultCertificate = aucDefaultCertificate;
            return this;
        }

        /**
         * Set whether use the default CAs from certificates containing in
         * java keystore file to authenticate imUrl
         * @param imDefaultCertificate
         * @return
         */
        public Builder setIMDefaultCertificate(boolean imDefaultCertificate) {
            this.imDefaultCertificate = imDefaultCertificate;
            return this;
        }

        /**
         * Construction validates the settings and prepares both TLS factories; connect() then
         * performs the AUC call on the caller's thread, while the websocket itself opens
         * asynchronously, so success is signalled later through the callback.
         */
        public Connection build() throws ServiceException
        {
            Connection c = new Connection(this);
            c.connect();
            return c;
        }

        public ServerInfo getServerInfo() {
            return serverInfo;
        }

        public UserInfo getUserInfo() {
            return userInfo;
        }

        public InputStream getAucCertificate() {
            return aucCertificate;
        }

        public InputStream getImCertificate() {
            return imCertificate;
        }

        public URL getAucUrl() {
            return aucUrl;
        }

        public ConnectionCallback getCallback() {
            return callback;
        }

        public boolean isAucDefaultCertificate() {
            return aucDefaultCertificate;
        }

        public boolean isIMDefaultCertificate() {
            return imDefaultCertificate;
        }
    }

    /**
     * Private so instances come only from Builder.build(), which also calls connect() right after.
     */
    private Connection (Builder builder) throws ServiceException {
        if (builder.serverInfo == null || builder.userInfo == null) {
            throw new ServiceException(Constants.EXCEPTION_ILLEGAL_PARAMETERS,
                    "serverInfo or userInfo can not be null");
        }
        String appId    = builder.serverInfo.getAppId();
        String appSec   = builder.serverInfo.getAppSec();
        String userId   = builder.serverInfo.getUserId();
        String clientId = builder.serverInfo.getClientId();
        String ctype    = builder.serverInfo.getCtype();
        URL    aucUrl   = builder.aucUrl;

        // Every server field must be non-empty and an AUC URL must be present before any TLS work
        // starts.
        if (clientId == null || clientId.length() == 0 || appId == null || appId.length() == 0 ||
                appSec == null || appSec.length() == 0 || userId == null || userId.length() == 0 ||
                ctype == null || ctype.length() == 0 || builder.userInfo == null || aucUrl == null) {
            throw new ServiceException(Constants.EXCEPTION_ILLEGAL_PARAMETERS, "The argument can not be null");
        }

        this.mBuilder = builder;
        this.userId = userId;
        this.clientId = clientId;

        this.connectionCallback = builder.callback;

        // Both TLS factories are built now so that reconnects reuse them; certificate streams are
        // consumed at this point.
        try {
            aucSslSocketFactory = getAUCSSLSocketFactory(builder.aucCertificate,
                    builder.aucDefaultCertificate);
            imSslSocketFactory  = getSSLSocketFactory(builder.imCertificate,
                    builder.imDefaultCertificate);
        } catch (JsonProcessingException e) {
            // JsonProcessingException is a subclass of IOException, so it must be caught first to
            // keep its own error code.
            throw new ServiceException(Constants.EXCEPTION_JSON, e, e.getLocalizedMessage());
        } catch (IOException e) {
            throw new ServiceException(Constants.EXCEPTION_IO, e, e.getLocalizedMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new ServiceException(Constants.EXCEPTION_IO, e, e.getLocalizedMessage());
        } catch (KeyManagementException e) {
            throw new ServiceException(Constants.EXCEPTION_LOAD_CERTIFICATE, e, e.getLocalizedMessage());
        } catch (KeyStoreException e) {
            throw new ServiceException(Constants.EXCEPTION_LOAD_CERTIFICATE, e, e.getLocalizedMessage());
        } catch (CertificateException e) {
            throw new ServiceException(Constants.EXCEPTION_LOAD_CERTIFICATE, e, e.getLocalizedMessage());
        }
    }

    /**
     * Current reconnect delay; startReconnect doubles it and onConnected resets it to the initial
     * value.
     */
    private int reconnectRate = INIT_RECONNECT_RATE;

    /**
     * One scheduler thread shared by all connections, so reconnect attempts from different
     * instances run one after another.
     */
    private static final ScheduledExecutorService worker =
            Executors.newSingleThreadScheduledExecutor();

    private Runnable task;

    private void startReconnect() {

        // The scheduled attempt checks the websocket state first; it calls connect() only when the
        // socket is closed or absent (getState reports CLOSED for a null socket) and logout() has
        // not been called since.
        task = new Runnable() {
            @Override
            public void run() {
                try {
                    ConnectionSocketState state = getState();
                    if (state.equals(ConnectionSocketState.CONNECTING_AUC)
                            || state.equals(ConnectionSocketState.CONNECTED_AUC)) {
                        return;
                    }
                    if (state.equals(ConnectionSocketState.CLOSED) && !logoutFlag) {
                        connect();
                    }
                } catch (ServiceException e) {
                    // A failed attempt is only logged; further retries come from the failure paths
                    // inside connect() or the listener, which call startReconnect again.
                    LOGGER.info("IMClient reconnect failed:" + e.getLocalizedMessage());
                }
            }
        };
        LOGGER.info("IM client will reconnect after " + reconnectRate + " seconds");
        // The task runs once after the current delay; the delay is doubled afterwards, so the
        // first retry waits 2 seconds and the next one 4.
        worker.schedule(task, reconnectRate, TimeUnit.SECONDS);
        if (reconnectRate < MAX_RECONNECT_RATE) {
            reconnectRate *= 2;
        }
    }

    /**
     * Authenticate at the AUC and connect to the IM server it returns.
     * */
    public synchronized void connect() throws ServiceException {

        // Cleared so a connect() after logout() enables reconnects again.
        logoutFlag = false;

        currentState = ConnectionSocketState.CONNECTING_AUC;

        String aucResponse;
        JsonNode sourceJson = null;

        try {
            aucResponse = connectAUC(mBuilder.aucUrl.toString(), mBuilder.serverInfo.getAppId(),
                    mBuilder.serverInfo.getAppSec(), mBuilder.serverInfo.getUserId(),
                    mBuilder.serverInfo.getClientId());

            // An empty or blank body is treated like a network failure: state goes back to CREATED
            // and a retry is scheduled.
            if(aucResponse != null && !aucResponse.trim().isEmpty()) {
                sourceJson = Constants.MAPPER.readTree(aucResponse.getBytes());
            } else {
                currentState = ConnectionSocketState.CREATED;
                startReconnect();
                return;
            }

            // A body without a "result" field is also retried, while a "result" that is present
            // but not 0 is treated as a refusal.
            if (!sourceJson.hasNonNull("result")) {
                currentState = ConnectionSocketState.CREATED;
                startReconnect();
                return;
            } else if (!sourceJson.hasNonNull("result") ||
                    sourceJson.get("result").asInt(1) != 0) {
                throw new ServiceException(Constants.EXCEPTION_AUC_CONNECTION,
                        "Could not parse AUC response, unsuccessful authentication)");
            }

        } catch (IOException e) {
            currentState = ConnectionSocketState.CREATED;
            startReconnect();
            return;
        }

        currentState = ConnectionSocketState.CONNECTED_AUC;

        // Missing fields become empty text or 0 through path(), so the URI below is still built
        // and a failure shows up as a websocket error rather than an exception here.
        JsonNode url = sourceJson.path("url");
        String protocol = url.path("protocol").asText();
        String ip       = url.path("ip").asText();
        Integer port    = url.path("port").asInt();
        String token    = sourceJson.path("token").asText();
        mAucResponse = new AucResponse(protocol,  ip, port, token);

        String imServerUri = protocol + "://" + ip + ":" + port + "/?token=" + token;

        LOGGER.fine(clientId + ": Preparing websocket connection to " + protocol + "://" + ip +
                ":" + port);

        try {
            // recreate() keeps the old URI: a new token or address from the AUC needs a new socket
            if (ws != null && ws.getURI().toString().equals(imServerUri)) {
                // recreate() returns a new socket with the old socket's settings, so the listener
                // below is not added a second time.
                ws = ws.recreate().connectAsynchronously();
            } else {
                // A new socket is created on the first connect and whenever the AUC returns a
                // different address or token.
                ws = new WebSocketFactory()
                        .setSSLSocketFactory(imSslSocketFactory)
                        .setConnectionTimeout(Constants.CONNECTION_TIMEOUT)
                        .createSocket(imServerUri)
                        .addListener(new WebSocketAdapter() {
                            // Called when the asynchronous connect fails; the caller hears the
                            // message, the state follows the socket, and another attempt is
                            // scheduled.
                            public void onConnectError(WebSocket websocket, WebSocketException exception)
                                    throws Exception {
                                String message = exception.getLocalizedMessage();
                                LOGGER.log(Level.WARNING, message, exception);
                                if (connectionCallback != null)
                                    connectionCallback.onConnectError(message);
                                currentState = changeWebsocketStateToConnectionState(websocket.getState());
                                startReconnect();
                            }

                            @Override
                            public void onStateChanged(WebSocket websocket, WebSocketState newState)
                                    throws Exception {
                                super.onStateChanged(websocket, newState);

                                // a failed attempt closes too: onConnectError deals with that one
                                if (currentState == ConnectionSocketState.OPEN
                                        && newState == WebSocketState.CLOSED && !logoutFlag) {
                                    LOGGER.info("IM connection lost");
                                    if (connectionCallback != null)
                                        connectionCallback.onConnectionLost();
                                    currentState = changeWebsocketStateToConnectionState(websocket.getState());
                                    startReconnect();
                                }
                            }

                            @Override
                            public void onDisconnected(WebSocket websocket,
                                                       WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame,
                                                       boolean closedByServer)
                                    throws Exception {

                                // Logs close codes only; recovery is handled by onStateChanged and
                                // onConnectError.
                                LOGGER.info(clientId + ": Disconnected from the IM server (server reason = "
                                        + (serverCloseFrame == null ? null : serverCloseFrame.getCloseCode())
                                        + ", client reason = "
                                        + (clientCloseFrame == null ? null : clientCloseFrame.getCloseCode())
                                        + ", closedByServer = " + closedByServer + ")!");
                            }

                            @Override
                            public void onConnected(WebSocket websocket, Map<String, List<String>> headers){
                                LOGGER.info(clientId + ":Successfully connected to IM server!");
                                // A successful open resets the backoff, so the next drop retries
                                // after 2 seconds again.
                                reconnectRate = INIT_RECONNECT_RATE;
                                currentState = ConnectionSocketState.OPEN;
                                // The INIT message identifies the client to the server with its
                                // ctype, user id and profile; it is sent on every open, including
                                // reopens after a reconnect.
                                Message init = new Message();
                                init.setType(MethodType.INIT);
                                init.setSenderId(clientId);
                                ObjectNode content = Constants.MAPPER.createObjectNode();
                                content.put(Constants.CTYPE, mBuilder.serverInfo.getCtype());
                                content.put(Constants.USERID, mBuilder.userInfo.getUserid());
                                content.put("nickname", mBuilder.userInfo.getNickname());
                                content.put("avatarurl", mBuilder.userInfo.getAvatarurl());
                                content.put("location", mBuilder.userInfo.getLocation());
                                // getSex() is read through getMethod(), so the sex value goes out
                                // in its method form.
                                content.put("sex", mBuilder.userInfo.getSex().getMethod());
                                content.put("signature", mBuilder.userInfo.getSignature());
                                init.setContent(content);

                                try {
                                    sendMessage(init);
                                } catch (ServiceException e) {
                                    // A failed INIT is only logged; the session stays OPEN and
                                    // onConnect below still runs.
                                    LOGGER.info("send the init message failed:" + e.getLocalizedMessage());
                                }

                                // The flag is set before the callback runs, so onConnect fires for
                                // the first successful open only.
                                if(connectionCallback != null && !onConnectCalledFlag) {
                                    onConnectCalledFlag = true;
                                    connectionCallback.onConnect(Connection.this);
                                }

                            }

                            @Override
                            public void onBinaryMessage(WebSocket websocket, byte[] binary) {
                                LOGGER.info(clientId + ": binary " + new String(binary));
                            }

                            @Override
                            public void onTextMessage(WebSocket websocket, String message)
                                    throws Exception {
                                LOGGER.finest(clientId + ": " + message);
                                // All text frames go through dealMessage, which runs on the
                                // websocket's listener thread.
                                dealMessage(message);
                            }
                        }).setPingInterval(Constants.PING_TIME_MS).
                                connectAsynchronously();
            }

            LOGGER.fine(clientId + ": Sent websocket connect request to " + protocol + "://" + ip +
                    ":" + port);
        } catch (IOException e) {
            if(connectionCallback != null) {
                connectionCallback.onConnectError(Constants.getLogMessage(Constants.EXCEPTION_IO,
                        "connect IM server" + e.getLocalizedMessage()));
            }
            currentState = ConnectionSocketState.CREATED;
            startReconnect();
        }
    }

    /**
     * Parses an incoming frame, reads its numeric method field and routes it to the ChatRoom
     * callback named by its group id; frames for unknown groups or unhandled methods are dropped,
     * and parse errors are logged.
     */
    private void dealMessage(String message) {
        try {
            JsonNode sourceJson = Constants.MAPPER.readTree(message.getBytes());
            MethodType methodType = MethodType.from(sourceJson.path(Constants.MSG_METHOD).asInt());
            switch (methodType) {
                case JOIN_GROUP_ACK:
                    // The "s" field carries the status code passed on to the room callback; it is
                    // 0 when missing.
                    int result  = sourceJson.path("s").asInt();
                    String groupId = sourceJson.get("groupid").asText();
                    ChatRoom chatRoom = chatRooms.get(groupId);
                    if (chatRoom != null) {
                        chatRoom.getCallback().onEnterResult(chatRoom, result);
                    }
                    break;
                // The ack carries a message id but no group id, so every registered room receives
                // it and has to match the id itself.
                case SEND_MESSAGE_ACK:
                    result      = sourceJson.path("s").asInt();
                    String id   = sourceJson.path(Constants.MSG_ID).asText();

                    for (Map.Entry<String, ChatRoom> entry : chatRooms.entrySet()) {
                        chatRoom = entry.getValue();
                        chatRoom.getCallback().onChatRoomMessageDelivery(id, result);
                    }
                    break;
                case LEAVE_GROUP_ACK:
                    result = sourceJson.path("s").asInt();
                    groupId = sourceJson.get("groupid").asText();
                    chatRoom = chatRooms.get(groupId);
                    if (chatRoom != null) {
                        chatRoom.getCallback().onExitResult(result);
                    }
                    break;
                case MULTICAST:
                    try {
                        // Multicast frames are parsed into a Message, so the room gets the sender,
                        // group and content as fields; a parse failure is logged and the frame is
                        // dropped.
                        final Message m = Message.parse(message);
                        groupId = m.getGroupId();
                        chatRoom = chatRooms.get(groupId);
                        if (chatRoom != null) {
                            chatRoom.getCallback().onChatRoomMessage(m);
                        }
                    } catch (ServiceException e) {
                        LOGGER.log(Level.SEVERE, e.getLocalizedMessage(), e);
                    }
                    break;

                case GROUP_SYSTEM_NOTIFICATION:
                    try {
                        final Message m = Message.parseSystemNotification(message);
                        groupId = m.getGroupId();
                        chatRoom = chatRooms.get(groupId);
                        if (chatRoom != null) {
                            chatRoom.getCallback().onSystemNotification(m);
                        }
                    } catch (ServiceException e) {
                        LOGGER.log(Level.SEVERE, e.getLocalizedMessage(), e);
                    }
                    break;

                // The raw JSON text is handed over unparsed; a list result that arrives with no
                // pending callback is ignored.
                case GET_GROUPLIST_RESULT:
                    if(getGroupCallback != null) {
                        getGroupCallback.onResult(message);
                        // the callback is used for one request only
                        getGroupCallback = null;
                    }
                    break;
                default:
                    break;
            }
        } catch (JsonProcessingException e) {
            LOGGER.log(Level.SEVERE, e.getLocalizedMessage(), e);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Requires an open socket, then sends a JSON frame with the method name and the next id,
     * adding sender, group, group name and content only when they are non-null.
     */
    protected void sendMessage(Message message) throws ServiceException {
        verifyConnection();
        msgId ++;

        ObjectNode json = Constants.MAPPER.createObjectNode();
        json.put(Constants.MSG_METHOD, message.getType().toString())
                .put(Constants.MSG_ID, msgId + "");
        if(message.getSenderId() != null) {
            json.put(Constants.MSG_FROM, message.getSenderId());
        }
        if(message.getGroupId() != null) {
            json.put(Constants.MSG_GROUP, message.getGroupId());
        }
        if(message.getGroupName() != null) {
            json.put(Constants.MSG_GROUP_NAME, message.getGroupName());
        }
        if(message.getContent() != null) {
            json.set(Constants.MSG_CONTENT, message.getContent());
        }

        try {
            String str = Constants.MAPPER.writeValueAsString(json);
            LOGGER.finest("send:" + str);
            // sendText queues the frame; delivery is confirmed later only through a
            // SEND_MESSAGE_ACK in dealMessage.
            ws.sendText(str);
        } catch (JsonProcessingException e) {
            throw new ServiceException(Constants.EXCEPTION_JSON, e, e.getLocalizedMessage());
        }
    }

    /**
     * Throws a not-connected error naming the socket state, or UNINITIALIZED when no socket has
     * been created yet.
     */
    private void verifyConnection() throws ServiceException {
        if(ws == null || !ws.isOpen()) {
            throw new ServiceException(Constants.EXCEPTION_NOT_CONNECTED, "current state = "
                    + ((ws != null) ? ws.getState().toString() : "UNINITIALIZED"));
        }
    }

    /**
     * Open only means the websocket is open; it does not show that the INIT message was accepted.
     */
    protected Boolean isConnected() {
        return (ws != null && ws.isOpen());
    }

    /**
     * Get the state of the underlying websocket connection.
     *
     * @return The state of the connection, {@code CLOSED} if no websocket exists yet; all possible
     * values enumerated in {@link ConnectionSocketState}
     */
    public ConnectionSocketState getState() {
        // Before the first websocket exists, including during the first AUC call, the state is
        // reported as CLOSED.
        if(ws == null) {
            return ConnectionSocketState.CLOSED;
        }
        switch (ws.getState()) {
            case CREATED:
                return ConnectionSocketState.CREATED;
            case CONNECTING:
                return ConnectionSocketState.CONNECTING;
            case OPEN:
                return ConnectionSocketState.OPEN;
            case CLOSING:
                return ConnectionSocketState.CLOSING;
            case CLOSED:
                return ConnectionSocketState.CLOSED;
            default:
                return ConnectionSocketState.CLOSED;
        }
    }

    /**
     * Change the websocket state to {@code ConnectionSocketState}
     *
     * @return The converted connection state.
     */
    private ConnectionSocketState changeWebsocketStateToConnectionState(WebSocketState state) {
        // Maps each websocket state to the enum value of the same name; any other value falls back
        // to CLOSED.
        switch (state) {
            case CREATED:
                return ConnectionSocketState.CREATED;
            case CONNECTING:
                return ConnectionSocketState.CONNECTING;
            case OPEN:
                return ConnectionSocketState.OPEN;
            case CLOSING:
                return ConnectionSocketState.CLOSING;
            case CLOSED:
                return ConnectionSocketState.CLOSED;
            default:
                return ConnectionSocketState.CLOSED;
        }
    }

    /**
     * Disconnect from the server.
     * Call this function when you are completely finished with your connection.
     */
    public void logout() {

        // The flag is set before disconnecting so that onStateChanged does not report a lost
        // connection and any pending reconnect task does nothing.
        logoutFlag = true;
        if (ws != null) {
            ws.disconnect();
        }
    }

    // -----------------------------------< getters >-----------------------------------

    protected String getClientId() {
        return clientId;
    }

    protected String getUserId() {
        return userId;
    }

    // -----------------------------------< IMClient >-----------------------------------

    /**
     * The entry point of group communication.
     *
     * @param roomId uniquely identifies the group
     * @param name of group
     * @param callback
     */
    public ChatRoom enterChatRoom(String roomId, String name, ChatRoomCallback callback)
            throws ServiceException {
        // enter() runs before the room is stored, so if it throws, the room is never registered.
        ChatRoom chatRoom = new ChatRoom(this, roomId, name, callback);
        chatRoom.enter();
        // A second room with the same id replaces the first one, and later acks reach only the
        // newer room.
        chatRooms.put(roomId, chatRoom);
        return chatRoom;
    }

    /**
     * Get the group list of the login user.
     *
     * @param callback to deal with the returned message that contains the chat room list.
     * @throws ServiceException
     */
    public void getGroupList(GetGroupCallback callback) throws ServiceException{
        // Checked before the callback is stored, so a closed connection leaves any earlier pending
        // callback in place.
        verifyConnection();
        Message message = new Message();
        message.setType(MethodType.GET_GROUPLIST);
        message.setSenderId(this.userId);
        // Only one list request can be pending: a second call replaces the callback of the first.
        getGroupCallback = callback;
        sendMessage(message);
    }

    /**
     * Stops routing of later frames for this group id; nothing is sent to the server here.
     */
    protected void removeGroup(String groupId) {
        chatRooms.remove(groupId);
    }
}
