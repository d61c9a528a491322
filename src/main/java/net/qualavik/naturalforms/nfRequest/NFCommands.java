/*
 * Base class for server commands. A subclass sets the command name, version, content path,
 * headers, query parameters and one kind of body. GetObservable then returns an RxJava Observable
 * that, when subscribed, builds the URL and request, runs it synchronously and hands a 200
 * response to the subclass's Map. Non-200 responses and exceptions set an error on the owning
 * NFRequest and signal onError. The transport client starts from addCustomCert and adds logging, a
 * shared connection pool and 5-minute timeouts; on API 16 to 21 it also adds a TLS 1.2 socket
 * factory.
 */
package net.qualavik.naturalforms.nfRequest;

import android.content.res.AssetManager;
import android.os.Build;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.util.LogUtil;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;
import okhttp3.logging.HttpLoggingInterceptor;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public abstract class NFCommands<R> {
    /**
     * Shared by every transport client built here. It keeps up to 5 idle connections, each for up
     * to 5 minutes.
     */
    private static final ConnectionPool pool = new ConnectionPool(5, 5, TimeUnit.MINUTES);

    /**
     * The first constructor creates it with 10 threads. stopExecutor clears it, and the next
     * constructor then creates a new pool.
     */
    private static ExecutorService executor;
    private static OkHttpClient masterClient;
    /**
     * Reassigned from the current executor by every constructor and shared by all commands.
     */
    private static Scheduler scheduler;
    private String baseUrl;
    private String method;
    private String contentPath = null;
    /**
     * Default version and command name used in the URL path until a subclass changes them, giving
     * a path such as .../getserverdetails/1.
     */
    private int version = 1;
    private String commandName = "getserverdetails";
    private Map<String, String> headers;
    private Map<String, String> query;
    private String body;
    private File bodyFile;
    private Object bodyObj;
    protected NFRequest nfRequest;
    private OkHttpClient transport;
    private String contentType;
    protected String sessionToken;
    /**
     * Holds the exception from a failed request. hasErrored and getException read it.
     */
    private Exception exception;
    private boolean debug;

    /**
     * The method is upper-cased with Locale.US so it does not depend on the device locale.
     */
    public NFCommands(NFRequest nfRequestIn, String baseUrlIn, String methodIn) {
        nfRequest = nfRequestIn;
        baseUrl = baseUrlIn;
        method = methodIn.toUpperCase(Locale.US);

        if(executor == null){
            executor = Executors.newFixedThreadPool(10);
        }
        if(masterClient == null){
            masterClient = new OkHttpClient();
        }

        scheduler = Schedulers.from(executor);
        headers = new HashMap<>();
        query = new HashMap<>();
        // Each command builds its own transport client, though all of them share the static
        // connection pool.
        transport = getUnsafeOkHttpClient();
    }

    /**
     * Shuts down the pool and clears it, so a command created afterwards gets a new executor.
     * Calling it twice without a constructor in between throws NullPointerException.
     */
    public static void stopExecutor() {
        executor.shutdown();
        executor = null;
    }

    /**
     * Starts from the client made by addCustomCert so its TLS settings carry over. It then adds
     * the shared pool, a logging interceptor, redirects across HTTP and HTTPS, retry on connection
     * failure, no cache, and 5-minute connect, write and read timeouts. Any exception is rethrown
     * unchecked, so the command constructor fails.
     */
    private static OkHttpClient getUnsafeOkHttpClient() {
        try {
            OkHttpClient.Builder builder = addCustomCert().newBuilder()
                    .connectionPool(pool)
                    ;
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            // BASIC logs only the request and response lines, not headers or bodies.
            logging.setLevel(HttpLoggingInterceptor.Level.BASIC) ;
            builder.addInterceptor(logging);

            builder
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .retryOnConnectionFailure(true)
                    .cache(null)
                    .connectTimeout(5, TimeUnit.MINUTES)
                    .writeTimeout(5, TimeUnit.MINUTES)
                    .readTimeout(5, TimeUnit.MINUTES);

            return enableTls12OnPreLollipop(builder).build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Replaces the socket factory only on API levels 16 through 21; on other levels the builder is
     * returned unchanged. The platform's default trust manager is kept, and the connection specs
     * list TLS 1.2 first, then compatible TLS, then cleartext. Any failure is logged and the
     * builder is returned with whatever changes were made before it.
     */
    public static OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder client) {
        if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 22) {
            try {
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
                TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                // OkHttp needs exactly one X509TrustManager to pair with the custom socket
                // factory. Any other result goes to the catch below and skips the rest of the TLS
                // setup.
                if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                    throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
                }
                X509TrustManager trustManager = (X509TrustManager) trustManagers[0];

                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, trustManagers, new SecureRandom());
                client.sslSocketFactory(new Tls12SocketFactory(sslContext.getSocketFactory()), trustManager);

                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();

                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);

                client.connectionSpecs(specs);
            } catch (Exception exc) {
                LogUtil.log("Error while setting TLS 1.2", exc, null);
            }
        }

        return client;
    }
    /**
     * This class is needed to enable TLS1.2 on pre Lollipop devices.
     * The current connection will work against this minimum requirement.
     */
    private static class Tls12SocketFactory extends SSLSocketFactory {
        /**
         * Applied to every SSL socket this factory creates, leaving TLS 1.2 as the only enabled
         * protocol.
         */
        private final String[] TLS_V12_ONLY = {"TLSv1.2"};

        /**
         * All socket creation and cipher queries go to this factory, and patch is applied to each
         * socket it returns.
         */
        final SSLSocketFactory delegate;

        public Tls12SocketFactory(SSLSocketFactory base) {
            this.delegate = base;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return patch(delegate.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
            return patch(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
                throws IOException, UnknownHostException {
            return patch(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return patch(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return patch(delegate.createSocket(address, port, localAddress, localPort));
        }

        /**
         * Non-SSL sockets are returned unchanged.
         */
        private Socket patch(Socket s) {
            if (s instanceof SSLSocket) {
                ((SSLSocket) s).setEnabledProtocols(TLS_V12_ONLY);
            }
            return s;
        }
    }
    /**
     * Calls GettingObservable first, on the caller's thread, so a subclass can prepare fields
     * before the request is built. Nothing is sent until someone subscribes. No scheduler is
     * applied here, so the request runs on the subscribing thread.
     */
    public Observable<R> GetObservable()
    {
        GettingObservable();

        final String URL = baseUrl ;
        return Observable.create(
            new Observable.OnSubscribe<R>() {
                @Override public void call(Subscriber<? super R> subscriber) {
                    try {
                        // Only the scheme, host and path segments of baseUrl are carried over. Any
                        // port, query or fragment in it is dropped. If baseUrl cannot be parsed,
                        // parse returns null and the resulting exception goes to the outer catch.
                        HttpUrl httpUrl = HttpUrl.parse(URL);
                        HttpUrl.Builder builder = new HttpUrl.Builder()
                            .scheme(httpUrl.scheme())
                            .host(httpUrl.host());

                        if(httpUrl.pathSize() <= 0) {
                            // must be this first
                            builder.addPathSegment("services");
                        } else {
                            int size = httpUrl.pathSize();
                            for(int ix = 0; ix < size; ix++) {
                                builder.addPathSegment(httpUrl.pathSegments().get(ix));
                            }
                        }
                        builder.addPathSegment(commandName.toLowerCase())
                            .addPathSegment(String.valueOf(version));

                        if(contentPath != null && contentPath.length() > 0) {
                            builder.addPathSegment(contentPath);
                        }

                        // Query parameters and headers come from HashMaps, so they are added in no
                        // set order.
                        for(String name : query.keySet()) {
                            builder.addQueryParameter(name, query.get(name));
                        }

                        HttpUrl url = builder.build();

                        Request.Builder requestBuilder = new Request.Builder()
                            .url(url);

                        for(String name : headers.keySet()) {
                            requestBuilder.addHeader(name, headers.get(name));
                        }
                        // When set, the session token is sent in addition to the entries in the
                        // headers map.
                        if(sessionToken != null) {
                            requestBuilder.addHeader("X-NFS-Token", sessionToken);
                        }
                        if(debug) {
                            requestBuilder.addHeader("X-NFS-Debug", "true");
                        }

                        // Any method other than GET or POST leaves the builder at its default,
                        // which OkHttp sends as GET.
                        if(method.equalsIgnoreCase("GET")) {
                            requestBuilder.get();
                        } else if(method.equalsIgnoreCase("POST")) {
                            // The three body setters clear one another, so at most one branch
                            // applies. A file body falls back to application/octet-stream when no
                            // content type was given. An object body is serialized to JSON with
                            // the application's shared ObjectMapper.
                            RequestBody body = null;
                            if(NFCommands.this.body != null) {
                                body = RequestBody.create(MediaType.parse(contentType), NFCommands.this.body);
                            } else if(bodyFile != null) {
                                body = RequestBody.create(MediaType.parse(contentType == null ? "application/octet-stream" : contentType), bodyFile);
                            } else if(bodyObj != null) {
                                String s = NaturalFormsApplication.objectMapper.writeValueAsString(bodyObj);
                                body = RequestBody.create(MediaType.parse("application/json"), s);
                            }
                            requestBuilder.post(body);
                        }

                        Request request = requestBuilder.build();

                        Call call = transport.newCall(request);
                        try {
                            Response response = call.execute();
                            // Any status other than 200, including other 2xx codes, is handled as
                            // an error. The body is read as JSON. When its response node has a
                            // message, that message goes into the exception passed to onError;
                            // otherwise the HTTP reason phrase is used. A body that is not valid
                            // JSON also falls back to the reason phrase.
                            if(response.code() != HttpURLConnection.HTTP_OK) {
                                String responseString = response.body().string();
                                try {
                                    JsonNode rootNode = NaturalFormsApplication.objectMapper.readTree(responseString);
                                    JsonNode responseNode = rootNode.get("response");

                                    if(isDebug()) {
                                        nfRequest.logFlow("NFJsonResponseCommand.Map responseString="+responseString,null);
                                    }

                                    if(responseNode != null && responseNode.has("message")) {
                                        String message = responseNode.get("message").textValue();
                                        nfRequest.setError(message);
                                        subscriber.onError(new Exception(message));
                                    }else {
                                        nfRequest.setError(response.message());
                                        subscriber.onError(new Exception(response.message()));
                                    }

                                } catch (JsonProcessingException e) {
                                    nfRequest.setError(response.message());
                                    subscriber.onError(new Exception(response.message()));
                                }
                            }else {
                                // Only a 200 response reaches the subclass's Map, and its result
                                // is emitted as the single item.
                                R dataOut = Map(response);
                                subscriber.onNext(dataOut);
                                subscriber.onCompleted();
                            }
                        } catch(Exception exc) {
                            // Failures during the call or in Map are recorded for hasErrored and
                            // getException. The user-facing error is the no-network string, or the
                            // SSL handshake string when the handshake failed.
                            NFCommands.this.exception = exc;

                            String error = NaturalFormsApplication.GetInstance().getResources().getString(net.qualavik.naturalforms.R.string.server_nonetwork_msg);

                            if (exc instanceof SSLHandshakeException) {
                                error = NaturalFormsApplication.GetInstance().getResources()
                                        .getString(net.qualavik.naturalforms.R.string.server_ssl_handshake_error_msg);
                            }

                            nfRequest.setError(error);
                            nfRequest.logFlow("NFCommands.call error", exc);
                            subscriber.onError(exc);
                        }
                    } catch (Exception e) {
                        // Failures while building the URL or the request are handled the same way
                        // as failures during the call.
                        NFCommands.this.exception = e;

                        String error = NaturalFormsApplication.GetInstance().getResources().getString(net.qualavik.naturalforms.R.string.server_nonetwork_msg);

                        if (e instanceof SSLHandshakeException) {
                            error = NaturalFormsApplication.GetInstance().getResources()
                                    .getString(net.qualavik.naturalforms.R.string.server_ssl_handshake_error_msg);
                        }

                        nfRequest.setError(error);
                        nfRequest.logFlow("NFCommands.call error", e);
                        subscriber.onError(e);
                    }
                }
            }
        );
    }

    /**
     * When the configured server name contains one particular host, the client trusts only the
     * certificates read from the ca-cert.pem asset. For any other server it uses the platform
     * trust store with the modern and compatible TLS specs. The result is the base client that
     * getUnsafeOkHttpClient builds on.
     */
    protected static OkHttpClient addCustomCert() {
        OkHttpClient client = null;

        String server = NaturalFormsApplication.getServer();
        if (server.contains("formsvendor.example")) {
            String CERTIFICATE_NAME = "ca-cert.pem";

            AssetManager assetManager = NaturalFormsApplication.GetInstance().getApplicationContext().getAssets();

            try {
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(null, null);

                // start adding certificate
                InputStream caInput = assetManager.open(CERTIFICATE_NAME);
                BufferedInputStream bis = new BufferedInputStream(caInput);
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                // Reads certificates until the buffered stream reports no bytes left, storing each
                // under its own alias.
                int certIndex = 0;
                try {
                    while (bis.available() > 0) {
                        Certificate certificate = cf.generateCertificate(bis);
                        keyStore.setCertificateEntry("nfAndroid" + certIndex++, certificate);
                    }
                } finally {
                    bis.close();
                }

                // A factory initialized with this key store trusts the entries of this key store
                // instead of the system store.
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(keyStore);

                TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, trustManagers, null);

                client = new OkHttpClient.Builder()
                        .sslSocketFactory(context.getSocketFactory(),
                                (X509TrustManager) trustManagers[0])
                        .build();
            } catch (Exception ex) {
                // On failure the stack trace is printed, client stays null and null is returned.
                ex.printStackTrace();
            }
        } else {
            client = new OkHttpClient.Builder()
                    .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS,
                            ConnectionSpec.COMPATIBLE_TLS))
                    .build();
        }

        return client;
    }

    /**
     * True once a request on this command has thrown an exception. Non-200 responses handled in
     * the response branch do not set it.
     */
    public boolean hasErrored() {
        return exception != null;
    }

    public Exception getException() {
        return exception;
    }

    /**
     * Called only for HTTP 200 responses. An exception thrown here reaches the subscriber's
     * onError through the error handling in GetObservable.
     */
    protected abstract R Map(final Response response) throws Exception;

    /**
     * Hook that GetObservable runs before it creates the Observable; it does nothing by default.
     */
    protected void GettingObservable() {
    }

    protected final String getHeader(final String key) {
        if(headers.containsKey(key)) {
            return headers.get(key);
        }
        return null;
    }

    protected final void setHeader(final String key, final String val) {
        headers.put(key, val);
    }

    protected final String getParams(final String key) {
        if(query.containsKey(key)) {
            return query.get(key);
        }
        return null;
    }

    protected final void setParams(final String key, String val) {
        query.put(key, val);
    }

    protected final int getVersion() {
        return version;
    }

    protected final void setVersion(int ver) {
        version = ver;
    }

    /**
     * The value's toString is lower-cased and used as the path segment that follows the version.
     */
    protected final void setContentPath(NFRequest.ContentPathType contentPathIn) {
        contentPath = contentPathIn.toString().toLowerCase();
    }

    protected final String getCommandName() {
        return commandName;
    }

    /**
     * Lower-cased here, so the command segment in the URL is lower-case.
     */
    protected final void setCommandName(String commandNameIn) {
        commandName = commandNameIn.toLowerCase();
    }

    protected final String getSessionToken() {
        return sessionToken;
    }

    protected final void setSessionToken(final String sessionTokenIn) {
        sessionToken = sessionTokenIn;
    }

    protected final boolean isDebug() { return debug; }

    protected final void setIsDebug(boolean debug) { this.debug = debug; }

    protected final String getContentType() {
        return contentType;
    }

    protected final void setContentType(String ctype) {
        contentType = ctype;
    }

    /**
     * Each body setter clears the other two body fields, so only one kind of body is sent.
     * setBodyString and setBodyObject also clear contentType, so a content type for a string body
     * must be set after calling it.
     */
    protected final void setBodyString(String body) {
        this.body = body;
        bodyFile = null;
        contentType = null;
        bodyObj = null;
    }

    protected final void setBodyObject(Object bodyObj) {
        body = null;
        bodyFile = null;
        contentType = null;
        this.bodyObj = bodyObj;
    }

    protected final void setBodyFile(String contentType, File bodyFile) {
        body = null;
        this.bodyFile = bodyFile;
        this.contentType = contentType;
        bodyObj = null;
    }
}
