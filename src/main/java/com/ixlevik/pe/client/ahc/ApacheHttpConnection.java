/*
 * Connects a client to a remote engine over HTTP(S) with Apache HttpClient: it posts payment
 * messages, replies and acknowledgements, polls for incoming messages, and queries positions, FX
 * rates, participants and escrow transactions. The constructor derives every endpoint URI from one
 * base URL, builds a TLS context around an alias-selecting key manager, and wires a pooled
 * connection manager, a custom DNS resolver, a retry handler and a service-unavailable strategy
 * into one shared client. The posting methods loop on one request object: they turn certain status
 * codes into HttpRetryException and send listed network exceptions through retryHttpRequest. That
 * method drops the failed address from the resolver, then either rethrows once the configured
 * count is reached or optionally sleeps before the next attempt. Timeouts come from static
 * RequestConfig fields that initHttpConfig fills during construction, so requests depend on a
 * constructor having run first.
 */
package com.ixlevik.pe.client.ahc;

import static java.net.HttpURLConnection.HTTP_BAD_GATEWAY;
import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_INTERNAL_ERROR;
import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_UNAVAILABLE;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

import com.ixlevik.core.security.SecurityConfig;
import com.ixlevik.pe.client.ClientConfig;
import com.ixlevik.pe.client.EngineConnection;
import com.ixlevik.pe.client.RTPMessage;
import com.ixlevik.pe.data.ParticipantType;
import com.ixlevik.pe.engine.InitializationException;
import com.ixlevik.pe.util.HttpConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpRetryException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.ServiceUnavailableRetryStrategy;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.socket.ConnectionSocketFactory;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContexts;

public class ApacheHttpConnection implements EngineConnection
{
    /**
     * Named after the runtime class, so a subclass logs under its own name.
     */
    protected Log logger = LogFactory.getLog(getClass());

    /**
     * Each endpoint URI is built once in the constructor by appending a path to the base URL.
     * messageURI serves posting new messages, posting replies and polling with GET.
     */
    private URI messageURI;
    private URI messageAckURI;
    private URI positionsURI;
    private URI indirectPositionsURI;
    private URI fxRateURI;
    private URI participantAPIURI;
    private URI escrowTranAPIURI;
    private URI testMessageURI;
    /**
     * Sent as the channel header on every request and named in several log lines.
     */
    private String channel;

    protected CloseableHttpClient httpClient;
    /**
     * Replaced in the constructor. The pool resolves host names through this object, and
     * handleNetworkError asks it to drop an address after a failure, so later connections can go
     * to the remaining addresses.
     */
    protected FODNSResolver dnsResolver = new FODNSResolver();
    /**
     * Handed to the client builder, so it runs inside each execute call before the outer retry
     * loops see an exception.
     */
    protected PeClientHttpRequestRetryHandler retryHandler = new PeClientHttpRequestRetryHandler();
    protected ServiceUnavailableRetryStrategy retryStrategy = new PeServiceUnavailableRetryStrategy();
    protected PoolingHttpClientConnectionManager conMan;
    /**
     * Context attribute name that is read back as an InetSocketAddress after a failure. If nothing
     * stored it in the context, getAttribute yields null and that null is passed on to the
     * resolver.
     */
    public static final String SOCK_ADRESS_KEY = "sock-address";

    private static final int HTTP_SERVICE_UNAVAILABLE = HTTP_UNAVAILABLE;

    /**
     * These are static and shared by all instances. Every constructor call rebuilds them from
     * ClientConfig, and each request method reads them when it sets its request config.
     */
    protected static RequestConfig HTTP_DEFAULT_CONFIG;
    protected static RequestConfig HTTP_PAYMENT_REQUEST_CONFIG;
    protected static RequestConfig HTTP_PAYMENT_REPLY_CONFIG;
    protected static RequestConfig HTTP_MESSAGE_GET_CONFIG;

    public ApacheHttpConnection(String url, Map<String, List<String>> myDns, String channelName,
            String sslKeyAlias)
    {
        this.channel = channelName;
        try
        {
            // A null map falls back to the resolver built with no entries.
            if (myDns != null)
            {
                dnsResolver = new FODNSResolver(myDns);
            }
            else
            {
                dnsResolver = new FODNSResolver();
            }
            // Going through URL and then toURI checks both forms. A malformed base throws here and
            // reaches the catch below before any client is built.
            messageURI = new URL(url + "/Message").toURI();
            messageAckURI = new URL(url + "/MessageAck").toURI();
            positionsURI = new URL(url + "/Positions").toURI();
            indirectPositionsURI = new URL(url + "/IndirectPositions").toURI();
            fxRateURI = new URL(url + "/FXRate").toURI();
            // getParticipantStatus appends further path segments to this URI, and
            // getAllParticipantsStatus appends a query string.
            participantAPIURI = new URL(url + "/" + HttpConstants.API_PREFIX + "/" + HttpConstants.PARTICIPANT_PREFIX).toURI();
            escrowTranAPIURI = new URL(url + "/" + HttpConstants.API_PREFIX + "/" + HttpConstants.ESCROW_TRAN_PREFIX).toURI();
            testMessageURI = new URL(url + "/" + HttpConstants.API_PREFIX + "/test/post").toURI();

            SSLContext sslContext = createSSLContext(sslKeyAlias);
            // The socket factory allows TLSv1.2 as its only protocol. Passing null cipher suites
            // leaves the socket's default suites in place, and the default hostname verifier
            // checks the server name against its certificate.
            SSLConnectionSocketFactory sslsf = new PeSSLConnectionSocketFactory(sslContext,
                                                                              new String[] {"TLSv1.2"}, null,
                                                                              SSLConnectionSocketFactory.getDefaultHostnameVerifier());

            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            // The credentials apply only to the message URI's host and port. With no explicit port
            // in the URL, getPort returns -1, which AuthScope treats as any port.
            credsProvider.setCredentials(new AuthScope(messageURI.getHost(), messageURI.getPort()),
                                         new UsernamePasswordCredentials("guest", "guest"));

            // The pool picks a socket factory by URI scheme, so both "http" and "https" base URLs
            // work.
            RegistryBuilder regBuilder = RegistryBuilder.<ConnectionSocketFactory> create().register("http",
                                                                                                    new PePlainConnectionSocketFactory())
                                                        .register("https", sslsf);
            Registry registry = regBuilder.build();

            // Every host lookup for pooled connections goes through dnsResolver. This is what lets
            // handleNetworkError steer later connections away from a failed address.
            conMan = new PoolingHttpClientConnectionManager(registry, dnsResolver);
            // At most 10 connections in total and 10 per route. With a single engine host, both
            // limits mean 10 concurrent requests.
            conMan.setMaxTotal(10);
            conMan.setDefaultMaxPerRoute(10);

            httpClient = HttpClients.custom().setConnectionManager(conMan).setSSLSocketFactory(sslsf).
                                     setDefaultCredentialsProvider(credsProvider).
                                     setRetryHandler(retryHandler).
                                     setServiceUnavailableRetryStrategy(retryStrategy).
                                     build();

            // This must run before any request method, because they read the static configs it
            // fills.
            initHttpConfig();
        }
        catch (Exception ex)
        {
            logger.error("Initialization Error", ex);
            throw new InitializationException(ex.getMessage());
        }
    }

    /**
     * Reads the keystore, the truststore and the password from SecurityConfig. The builder yields
     * the SSLContext instance, and the later init call sets its key managers to the
     * alias-selecting one and its trust managers to those made from the truststore. Keystore and
     * algorithm errors propagate to the constructor's catch.
     */
    public static SSLContext createSSLContext(String keyAlias)
            throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyManagementException
    {
        char[] passwd = SecurityConfig.getInstance().getSSLKeystorePassword();
        KeyStore sslKS = SecurityConfig.getInstance().getSSLKeystore();
        KeyStore trustKS = SecurityConfig.getInstance().getSSLTruststore();

        KeyManager[] keyManagers = buildKeyManagers(sslKS, passwd);
        TrustManager[] trustManagers = buildTrustManagers(trustKS);

        SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(trustKS, SSLTrustStrategy.instance)
                                           .loadKeyMaterial(sslKS, passwd)
                                           .build();
        // Only the first key manager from the default factory is wrapped and cast. A factory
        // returning another type would throw ClassCastException, which the constructor turns into
        // InitializationException.
        SelectableAliasKeyManager sakm = new SelectableAliasKeyManager((X509ExtendedKeyManager)keyManagers[0],
                                                                       keyAlias);
        // Use the alias-selecting key manager so the configured client certificate is presented
        sslContext.init(new KeyManager[] {sakm}, trustManagers, new SecureRandom());

        return sslContext;
    }

    /**
     * The password unlocks the private keys in the store, using the platform's default key-manager
     * algorithm.
     */
    protected static KeyManager[] buildKeyManagers(KeyStore store, char[] password)
            throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException
    {
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(store, password);
        return keyManagerFactory.getKeyManagers();
    }

    /**
     * Builds the trust managers from the platform's default algorithm over the given truststore.
     * createSSLContext passes these to init.
     */
    protected static TrustManager[] buildTrustManagers(KeyStore store)
            throws NoSuchAlgorithmException, KeyStoreException
    {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(store);
        return trustManagerFactory.getTrustManagers();
    }

    /**
     * Converts the second-based ClientConfig constants to milliseconds. For example, 30 becomes
     * 30000. The pool lease wait and the connect timeout share one value. The derived configs copy
     * the default and change only the socket (read) timeout. Payment requests and payment replies
     * both use HTTP_SEND_PAYMENT_TIMEOUT.
     */
    protected void initHttpConfig()
    {
        int connectTimeout = (int)TimeUnit.SECONDS.toMillis(ClientConfig.HTTP_CONNECTION_TIMEOUT);
        int requestTimeout = (int)TimeUnit.SECONDS.toMillis(ClientConfig.HTTP_REQUEST_TIMEOUT);
        int paymentRequestTimeout = (int)TimeUnit.SECONDS.toMillis(ClientConfig.HTTP_SEND_PAYMENT_TIMEOUT);
        int paymentReplyTimeout = (int)TimeUnit.SECONDS.toMillis(ClientConfig.HTTP_SEND_PAYMENT_TIMEOUT);
        int messageGetTimeout = (int)TimeUnit.SECONDS.toMillis(ClientConfig.HTTP_RECEIVE_MESSAGE_TIMEOUT);

        HTTP_DEFAULT_CONFIG = RequestConfig.custom().
                                               setConnectionRequestTimeout(connectTimeout).setConnectTimeout(connectTimeout).
                                               setSocketTimeout(requestTimeout).build();
        HTTP_PAYMENT_REQUEST_CONFIG = RequestConfig.copy(HTTP_DEFAULT_CONFIG).
                                                                 setSocketTimeout(paymentRequestTimeout).build();
        HTTP_PAYMENT_REPLY_CONFIG = RequestConfig.copy(HTTP_DEFAULT_CONFIG).
                                                               setSocketTimeout(paymentReplyTimeout).build();
        HTTP_MESSAGE_GET_CONFIG = RequestConfig.copy(HTTP_DEFAULT_CONFIG).
                                                             setSocketTimeout(messageGetTimeout).build();

        logger.debug("Using HTTP_DEFAULT_CONFIG: \n" + HTTP_DEFAULT_CONFIG);
        logger.debug("Using HTTP_PAYMENT_REQUEST_CONFIG: \n" + HTTP_PAYMENT_REQUEST_CONFIG);
        logger.debug("Using HTTP_PAYMENT_REPLY_CONFIG: \n" + HTTP_PAYMENT_REPLY_CONFIG);
        logger.debug("Using HTTP_MESSGE_GET_CONFIG: \n" + HTTP_MESSAGE_GET_CONFIG);
    }

    /**
     * Posts a new message and returns the engine's reply message. Network failures are retried
     * after a delay, and 500, 502 and 503 are retried at once. Each retry first drops the failed
     * address, and after ClientConfig.RETRY_COUNT attempts the last exception is thrown as is. A
     * read timeout is not one of the retried types, so it comes back wrapped as "Uncaught
     * exception".
     */
    @Override
    public RTPMessage sendNewMessage(RTPMessage rtpMessage) throws IOException
    {
        HttpPost httpPost = new HttpPost(messageURI);
        httpPost.setEntity(createHttpEntity(rtpMessage));
        httpPost.addHeader(HttpConstants.HEADER_CHANNEL, channel);

        CloseableHttpResponse response = null;
        // One context serves all attempts, so the socket address read on a failure is the one from
        // the latest attempt.
        HttpClientContext context = HttpClientContext.create();
        // Starts at 1 and rises after each failed attempt. With RETRY_COUNT 3, the third failure
        // finds 3 >= 3 and rethrows, so the request runs at most three times.
        int retryCount = 1;
        while (true)
        {
            try
            {
                // Set on every pass so each attempt uses the payment-request socket timeout.
                httpPost.setConfig(HTTP_PAYMENT_REQUEST_CONFIG);
                response = httpClient.execute(httpPost, context);
                int responseCode = response.getStatusLine().getStatusCode();
                if (HTTP_OK == responseCode)
                {
                    // A 200 without this header makes getValue run on null. The catch-all below
                    // turns that into IOException "Uncaught exception", which is not retried. The
                    // same applies to a non-numeric processing time; a missing one is skipped.
                    String sts = response.getFirstHeader(HttpConstants.HEADER_REQ_STATUS).getValue();
                    rtpMessage.setReportedStatus(sts);

                    // The processing time is optional: a missing header leaves the duration unset.
                    // A present value must parse as a long.
                    Header processingTimeHeader = response.getFirstHeader(HttpConstants.HEADER_REQ_PTIME);
                    String strProcessingTime = processingTimeHeader == null ? null : processingTimeHeader.getValue();
                    if (strProcessingTime != null)
                    {
                        Long processingTime = Long.parseLong(strProcessingTime);
                        rtpMessage.setProcessingDuration(processingTime);
                    }

                    // The body must be read here, because the finally block closes the response
                    // before the next pass or the return.
                    String replyContent = readReply(response);

                    if (logger.isTraceEnabled())
                    {
                        logger.trace("ResCode:" + responseCode + ", RES: " + replyContent);
                    }

                    // The reply falls back to the request's sequence. If the sequence header is
                    // missing, the reply keeps that sequence with a null type. If the sequence is
                    // present but the type header is missing, the sequence comes from the header
                    // and the type is null.
                    long sequence = rtpMessage.getSequence();
                    String type = rtpMessage.getType();
                    try
                    {
                        String strSeq = response.getFirstHeader(HttpConstants.HEADER_MESSAGE_SEQUENCE).getValue();
                        sequence = Long.parseLong(strSeq);
                        type = response.getFirstHeader(HttpConstants.HEADER_MESSAGE_TYPE).getValue();
                    }
                    catch (Exception e)
                    {
                        logger.debug("Response headers missing: X-PAPSSRTP-MessageSeq, X-PAPSSRTP-MessageType");
                        type = null;
                    }

                    // The reply copies the duration just stored on the request (null or the header
                    // value) and the same reported status.
                    RTPMessage reply = new RTPMessage(type, replyContent, sequence);
                    reply.setProcessingDuration(rtpMessage.getProcessingDuration());
                    reply.setReportedStatus(sts);
                    return reply;
                }
                else if (HTTP_SERVICE_UNAVAILABLE == responseCode
                        || HTTP_BAD_GATEWAY == responseCode
                        || HTTP_INTERNAL_ERROR == responseCode)
                {
                    // These server-side codes go to the HttpRetryException catch, which retries
                    // without waiting.
                    throw new HttpRetryException("Node not available. RespCode: " + responseCode, responseCode);
                }
                else if (HTTP_UNAUTHORIZED == responseCode)
                {
                    // This and the generic error below are not among the retried types. The
                    // catch-all wraps them, so callers see "Uncaught exception" with this
                    // exception as the cause.
                    throw new IOException("Received HTTP_UNAUTHORIZED response. Check TLS Certificates");
                }
                else
                {
                    throw new IOException("Error HTTP Request: " + responseCode);
                }
            }
            // These are retry able network errors
            catch (HttpHostConnectException connectException)
            {
                // Connection-level failures retry with wait set to true, so retryHttpRequest
                // sleeps RETRY_DELAY first. An exception it rethrows leaves the method, because
                // sibling catch clauses do not catch it.
                retryHttpRequest(context, httpPost, retryCount, connectException, true);
                retryCount++;
            }
            catch (ConnectTimeoutException connectException)
            {
                retryHttpRequest(context, httpPost, retryCount, connectException, true);
                retryCount++;
            }
            catch (NoHttpResponseException connectException)
            {
                retryHttpRequest(context, httpPost, retryCount, connectException, true);
                retryCount++;
            }
            catch (NoRouteToHostException connectException)
            {
                retryHttpRequest(context, httpPost, retryCount, connectException, true);
                retryCount++;
            }
            catch (HttpRetryException retryException)
            {
                retryHttpRequest(context, httpPost, retryCount, retryException, false);
                retryCount++;
            }
            catch (Exception ex)
            {
                // Any other exception, including the IOExceptions thrown above and parse or
                // null-header errors, ends the loop without a retry.
                throw new IOException("Uncaught exception", ex);
            }
            finally
            {
                // The finally block runs on every pass, including after a return. It hands the
                // connection back to the pool so the next attempt, or another request, can lease
                // one.
                if (httpPost != null)
                {
                    httpPost.releaseConnection();
                }
                if (response != null)
                {
                    response.close();
                }
            }
        } // while

    }

    /**
     * Posts a reply to a payment and returns the engine's answer. The loop matches sendNewMessage,
     * but HTTP 500 is not retried here, and network failures retry without any delay. It uses the
     * payment-reply timeout.
     */
    @Override
    public RTPMessage replyToPayment(RTPMessage responseMessage) throws IOException
    {
        // Goes to the same URI as sendNewMessage. Only the body and the timeout differ.
        HttpPost httpPost = new HttpPost(messageURI);
        // Unlike createHttpEntity, this sets no content encoding; the body is text/plain in UTF-8.
        HttpEntity httpContent = EntityBuilder.create().setContentType(ContentType.create("text/plain", Charset.forName("UTF-8")))
                .setText(responseMessage.getContent()).build();
        httpPost.setEntity(httpContent);
        httpPost.addHeader(HttpConstants.HEADER_CHANNEL, channel);

        CloseableHttpResponse response = null;
        HttpClientContext context = HttpClientContext.create();
        int retryCount = 1;
        while (true)
        {
            try
            {
                httpPost.setConfig(HTTP_PAYMENT_REPLY_CONFIG);
                response = httpClient.execute(httpPost, context);
                int responseCode = response.getStatusLine().getStatusCode();
                if (HTTP_OK == responseCode)
                {
                    // Missing sequence or type headers are tolerated here. With no sequence
                    // header, the result has type null and sequence 0.
                    String type = null;
                    long sequence = 0;
                    try
                    {
                        String strSeq = response.getFirstHeader(HttpConstants.HEADER_MESSAGE_SEQUENCE).getValue();
                        sequence = Long.parseLong(strSeq);
                        type = response.getFirstHeader(HttpConstants.HEADER_MESSAGE_TYPE).getValue();
                    }
                    catch (Exception e)
                    {
                        logger.warn("Response headers missing: X-PAPSSRTP-MessageSeq, X-PAPSSRTP-MessageType");
                    }

                    String content = readReply(response);

                    if (logger.isTraceEnabled())
                    {
                        logger.trace("ResCode:" + responseCode + ", RES: " + content);
                    }
                    // Unlike the sequence and type headers, the status header is required. If it
                    // is absent, getValue throws and the call ends as "Uncaught exception",
                    // although the body has already been read.
                    RTPMessage result = new RTPMessage(type, content, sequence);
                    // Reported status and processing time
                    String sts = response.getFirstHeader(HttpConstants.HEADER_REQ_STATUS).getValue();
                    result.setReportedStatus(sts);

                    Header processingTimeHeader = response.getFirstHeader(HttpConstants.HEADER_REQ_PTIME);
                    String strProcessingTime = processingTimeHeader == null ? null : processingTimeHeader.getValue();
                    if (strProcessingTime != null)
                    {
                        Long processingTime = Long.parseLong(strProcessingTime);
                        result.setProcessingDuration(processingTime);
                    }
                    return result;
                }
                else if (HTTP_SERVICE_UNAVAILABLE == responseCode
                        || HTTP_BAD_GATEWAY == responseCode)
                {
                    // Only 503 and 502 count as retryable here; any other non-200 code ends the
                    // call.
                    throw new HttpRetryException("Node not available", responseCode);
                }
                else if (HTTP_UNAUTHORIZED == responseCode)
                {
                    throw new IOException("Received HTTP_UNAUTHORIZED response. Check TLS Certificates");
                }
                else
                {
                    throw new IOException("Error HTTP Request: " + responseCode);
                }
            }
            // These are retry able network errors
            catch (HttpHostConnectException connectException)
            {
                // wait is false, so the next attempt follows immediately after the address is
                // dropped.
                retryHttpRequest(context, httpPost, retryCount, connectException, false);
                retryCount++;
            }
            catch (ConnectTimeoutException connectException)
            {
                retryHttpRequest(context, httpPost, retryCount, connectException, false);
                retryCount++;
            }
            catch (NoHttpResponseException connectException)
            {
                retryHttpRequest(context, httpPost, retryCount, connectException, false);
                retryCount++;
            }
            catch (NoRouteToHostException connectException)
            {
                retryHttpRequest(context, httpPost, retryCount, connectException, false);
                retryCount++;
            }
            catch (HttpRetryException retryException)
            {
                retryHttpRequest(context, httpPost, retryCount, retryException, false);
                retryCount++;
            }
            catch (Exception ex)
            {
                throw new IOException("Uncaught exception", ex);
            }
            finally
            {
                if (httpPost != null)
                {
                    httpPost.releaseConnection();
                }
                if (response != null)
                {
                    response.close();
                }
            }
        } // while

    }

    /**
     * Polls once for the next queued message, with no retry loop. It returns null when the
     * engine's status header equals HEADER_REQ_STATUS_EMPTY, and also after a 403 pause. Network
     * failures and 503 drop the current address and rethrow the original exception, so the caller
     * decides whether to poll again. Other failures are wrapped as "Uncaught exception".
     */
    @Override
    public RTPMessage getMessage() throws IOException
    {
        HttpGet httpGet = new HttpGet(messageURI);
        CloseableHttpResponse response = null;
        HttpClientContext context = HttpClientContext.create();
        try
        {
            httpGet.setConfig(HTTP_MESSAGE_GET_CONFIG);
            httpGet.addHeader(HttpConstants.HEADER_CHANNEL, channel);
            response = httpClient.execute(httpGet, context);
            int responseCode = response.getStatusLine().getStatusCode();
            if (HTTP_OK == responseCode)
            {
                Header hdr = response.getFirstHeader(HttpConstants.HEADER_REQ_STATUS);
                // The null check lets a 200 without a status header go on to read a message.
                if (hdr != null && HttpConstants.HEADER_REQ_STATUS_EMPTY.equals(hdr.getValue()))
                {
                    return null;
                }

                // Both headers are required on a real message. A missing one throws a
                // NullPointerException, and the catch-all wraps it.
                String strSeq = response.getFirstHeader(HttpConstants.HEADER_MESSAGE_SEQUENCE).getValue();
                String type = response.getFirstHeader(HttpConstants.HEADER_MESSAGE_TYPE).getValue();

                String msgContent = readReply(response);

                // Only the header's presence matters. A duplicate is logged and still returned to
                // the caller.
                if (response.getFirstHeader(HttpConstants.HEADER_DUPLICATE) != null)
                {
                    logger.warn("Received (Possible) Duplicate payment. Seq: " + strSeq);
                }

                // Parsed after the body is read. A non-numeric sequence becomes a wrapped
                // NumberFormatException.
                long sequence = Long.parseLong(strSeq);
                RTPMessage result = new RTPMessage(type, msgContent, sequence);
                logger.info("Message of type: " + type + " with sequence: " + sequence + " sent to: " + channel);
                return result;
            }
            else if (HTTP_SERVICE_UNAVAILABLE == responseCode)
            {
                throw new HttpRetryException("Node not available", responseCode);
            }
            else if (HTTP_FORBIDDEN == responseCode)
            {
                // A 403 means the channel is inactive. The method waits 5 seconds and then falls
                // through to return null, which slows a caller that polls in a loop. An interrupt
                // ends the sleep early, and the method still returns null.
                logger.info("Received HTTP_FORBIDDEN. Channel " + channel + " is not active.");
                try
                {
                    Thread.sleep(5000);
                }
                catch (InterruptedException e)
                {
                    // Ignore
                }
            }
            else if (HTTP_UNAUTHORIZED == responseCode)
            {
                throw new IOException("Received HTTP_UNAUTHORIZED response. Check TLS Certificates");
            }
            else
            {
                throw new IOException("Error HTTP Request: " + responseCode);
            }
        }
        // These are retry able network errors
        catch (HttpHostConnectException connectException)
        {
            // The cast accepts a null attribute, so handleNetworkError may receive a null address.
            handleNetworkError(httpGet.getURI().getHost(), (InetSocketAddress)context.getAttribute(SOCK_ADRESS_KEY));
            throw connectException;
        }
        catch (ConnectTimeoutException connectException)
        {
            handleNetworkError(httpGet.getURI().getHost(), (InetSocketAddress)context.getAttribute(SOCK_ADRESS_KEY));
            throw connectException;
        }
        catch (HttpRetryException connectException)
        {
            // A 503 reaches this catch too, so a server-side unavailability also removes the
            // address the request used.
            handleNetworkError(httpGet.getURI().getHost(), (InetSocketAddress)context.getAttribute(SOCK_ADRESS_KEY));
            throw connectException;
        }
        catch (NoHttpResponseException connectException)
        {
            handleNetworkError(httpGet.getURI().getHost(), (InetSocketAddress)context.getAttribute(SOCK_ADRESS_KEY));
            throw connectException;
        }
        catch (NoRouteToHostException connectException)
        {
            handleNetworkError(httpGet.getURI().getHost(), (InetSocketAddress)context.getAttribute(SOCK_ADRESS_KEY));
            throw connectException;
        }
        catch (Exception ex)
        {
            throw new IOException("Uncaught exception", ex);
        }
        finally
        {
            if (httpGet != null)
            {
                httpGet.releaseConnection();
            }
            if (response != null)
            {
                response.close();
            }
        }
        // Reached only through the 403 branch, since every other branch returns or throws.
        return null;
    }

    /**
     * Acknowledges a received message by sequence. The request has headers only and no body. The
     * loop matches sendNewMessage, but it also retries a read timeout (SocketTimeoutException)
     * after a delay, and 503 is the only status that is retried. Any other non-200 code, including
     * 401, comes back wrapped.
     */
    @Override
    public void confirmMessage(long sequence) throws IOException
    {
        logger.info("Confirm message with sequence " + sequence + " by: " + channel);
        HttpPost httpPost = new HttpPost(messageAckURI);
        httpPost.addHeader(HttpConstants.HEADER_MESSAGE_SEQUENCE, Long.toString(sequence));
        httpPost.addHeader(HttpConstants.HEADER_CHANNEL, channel);

        CloseableHttpResponse response = null;
        HttpClientContext context = HttpClientContext.create();
        int retryCount = 1;
        while (true)
        {
            try
            {
                httpPost.setConfig(HTTP_PAYMENT_REQUEST_CONFIG);
                response = httpClient.execute(httpPost, context);

                int responseCode = response.getStatusLine().getStatusCode();
                if (HTTP_OK == responseCode)
                {
                    // The body is read and then discarded, apart from trace logging.
                    String s = readReply(response);
                    if (logger.isTraceEnabled())
                    {
                        logger.trace("ResCode:" + responseCode + ", RES: " + s);
                    }
                }
                else if (HTTP_SERVICE_UNAVAILABLE == responseCode)
                {
                    throw new HttpRetryException("Node not available", responseCode);
                }
                else
                {
                    throw new IOException("Error HTTP Request: " + responseCode);
                }
                // Reached only after a 200, because the other branches throw first.
                return;
            }
            // These are retry able network errors
            catch (HttpHostConnectException connectException)
            {
                retryHttpRequest(context, httpPost, retryCount, connectException, true);
                retryCount++;
            }
            catch (ConnectTimeoutException connectException)
            {
                retryHttpRequest(context, httpPost, retryCount, connectException, true);
                retryCount++;
            }
            catch (NoHttpResponseException connectException)
            {
                retryHttpRequest(context, httpPost, retryCount, connectException, true);
                retryCount++;
            }
            catch (SocketTimeoutException socketTimeoutException)
            {
                retryHttpRequest(context, httpPost, retryCount, socketTimeoutException, true);
                retryCount++;
            }
            catch (NoRouteToHostException connectException)
            {
                retryHttpRequest(context, httpPost, retryCount, connectException, true);
                retryCount++;
            }
            catch (HttpRetryException retryException)
            {
                retryHttpRequest(context, httpPost, retryCount, retryException, false);
                retryCount++;
            }
            catch (Exception ex)
            {
                throw new IOException("Uncaught exception", ex);
            }
            finally
            {
                if (httpPost != null)
                {
                    httpPost.releaseConnection();
                }
                if (response != null)
                {
                    response.close();
                }
            }
        }

    }

    /**
     * Closes the shared client. An IOException is logged and not rethrown, so shutdown continues.
     */
    @Override
    public void closeConnection()
    {
        try
        {
            httpClient.close();
        }
        catch (IOException e)
        {
            logger.error("Error closingConnection", e);
        }
    }

    /**
     * Shared by the read-style queries. Every request gets the message-GET timeout. A 200 returns
     * the body. A 503 retries at once, and network failures retry without a delay. Any other
     * status throws with the status header's value, or an empty string if absent; for example, 404
     * with status "E1" gives "Error HTTP Request: 404. ErrorCode: E1". The catch-all then wraps
     * that exception.
     */
    protected String internalExecute(HttpRequestBase httpRequest) throws IOException
    {
        httpRequest.setConfig(HTTP_MESSAGE_GET_CONFIG);
        HttpClientContext context = HttpClientContext.create();
        int retryCount = 1;
        while (true)
        {
            // Declared inside the loop, so each pass closes only the response from its own
            // attempt.
            CloseableHttpResponse response = null;
            try
            {
                response = httpClient.execute(httpRequest, context);

                int responseCode = response.getStatusLine().getStatusCode();
                if (HTTP_OK == responseCode)
                {
                    return readReply(response);
                }
                else if (HTTP_SERVICE_UNAVAILABLE == responseCode)
                {
                    throw new HttpRetryException("Node not available", responseCode);
                }
                else
                {
                    Header hdr = response.getFirstHeader(HttpConstants.HEADER_REQ_STATUS);
                    String errorCode = "";
                    if (hdr != null)
                    {
                        errorCode = hdr.getValue();
                    }
                    throw new IOException("Error HTTP Request: " + responseCode + ". ErrorCode: " + errorCode);
                }
            }
            // These are retry able network errors
            catch (HttpHostConnectException connectException)
            {
                retryHttpRequest(context, httpRequest, retryCount, connectException, false);
                retryCount++;
            }
            catch (ConnectTimeoutException connectException)
            {
                retryHttpRequest(context, httpRequest, retryCount, connectException, false);
                retryCount++;
            }
            catch (NoHttpResponseException connectException)
            {
                retryHttpRequest(context, httpRequest, retryCount, connectException, false);
                retryCount++;
            }
            catch (NoRouteToHostException connectException)
            {
                retryHttpRequest(context, httpRequest, retryCount, connectException, false);
                retryCount++;
            }
            catch (HttpRetryException retryException)
            {
                retryHttpRequest(context, httpRequest, retryCount, retryException, false);
                retryCount++;
            }
            catch (Exception ex)
            {
                // The stack trace is also printed to standard error before the exception is
                // wrapped.
                ex.printStackTrace();
                throw new IOException("Uncaught exception", ex);
            }
            finally
            {
                if (httpRequest != null)
                {
                    httpRequest.releaseConnection();
                }
                if (response != null)
                {
                    response.close();
                }
            }
        }

    }

    /**
     * Reads the whole entity into memory and decodes it as UTF-8, whatever charset the response
     * declares. An unknown length (-1) becomes a 4096-byte starting capacity. The length only
     * sizes the buffer, which grows as needed.
     */
    protected String readReply(CloseableHttpResponse response) throws IOException
    {
        int contentLength = (int)response.getEntity().getContentLength();
        if (contentLength < 0)
        {
            contentLength = 4096;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream(contentLength);
        response.getEntity().writeTo(baos);
        return baos.toString("UTF-8");
    }

    /**
     * Asks the resolver to forget the address that just failed for this host, and logs whether it
     * was removed. The address may be null when the context holds none.
     */
    protected void handleNetworkError(String hostname, InetSocketAddress inetSocketAddress)
    {
        boolean removed = dnsResolver.removeAddr(hostname, inetSocketAddress);
        logger.warn("Removing IP Addr " + inetSocketAddress + " due to Network Error. Hostname: " + hostname + ". Result: "
                + removed);
    }

    /**
     * Always drops the failed address first, even on the last attempt. Once retryCount reaches
     * RETRY_COUNT, it rethrows the caller's exception unchanged. Otherwise it returns, and the
     * caller's loop runs the request again, optionally after sleeping RETRY_DELAY milliseconds. An
     * interrupt during the sleep restores the thread's interrupt flag and returns early, so the
     * retry happens at once.
     */
    protected void retryHttpRequest(HttpClientContext context, HttpRequestBase httpRequest, int retryCount,
            IOException exception, boolean wait)
            throws IOException
    {
        handleNetworkError(httpRequest.getURI().getHost(),
                           (InetSocketAddress)context.getAttribute(SOCK_ADRESS_KEY));

        if (retryCount >= ClientConfig.RETRY_COUNT)
        {
            logger.info("Retry count exceeded " + ClientConfig.RETRY_COUNT + ". Aborting");
            throw exception;
        }
        // else retry
        if (wait)
        {
            try
            {
                Thread.sleep(ClientConfig.RETRY_DELAY);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * A plain GET carrying the channel header. Retries and error mapping come from
     * internalExecute.
     */
    @Override
    public String getPositions() throws IOException
    {
        HttpGet httpGet = new HttpGet(positionsURI);
        httpGet.addHeader(HttpConstants.HEADER_CHANNEL, channel);
        return internalExecute(httpGet);
    }

    /**
     * Delegates with no amount and invoicePayment false, so the query carries no amount parameter
     * and an invoice parameter of "false".
     */
    @Override
    public String getFXRate(String senderCurrency, String senderCountryCode, String receiverCurrency,
            String receiverCountryCode, String receiverBank, String localInstrument) throws IOException
    {
        return getFXRate(senderCurrency, senderCountryCode, receiverCurrency, receiverCountryCode, receiverBank,
                         localInstrument, null, false);
    }

    @Override
    public String getIndirectPositions() throws IOException
    {
        HttpGet httpGet = new HttpGet(indirectPositionsURI);
        httpGet.addHeader(HttpConstants.HEADER_CHANNEL, channel);
        return internalExecute(httpGet);
    }

    /**
     * Posts to the same URI that getIndirectPositions reads with GET. Network failures retry after
     * a delay, and 503 retries at once. For any other non-200 code, the status header value is
     * stored on the message before the error is thrown, so the caller can read it even though the
     * exception arrives wrapped.
     */
    @Override
    public void setAccountOverdraft(RTPMessage rtpMessage) throws IOException
    {
        HttpPost httpPost = new HttpPost(indirectPositionsURI);
        httpPost.addHeader(HttpConstants.HEADER_CHANNEL, channel);
        httpPost.setEntity(createHttpEntity(rtpMessage));

        CloseableHttpResponse response = null;
        HttpClientContext context = HttpClientContext.create();
        int retryCount = 1;
        while (true)
        {
            try
            {
                httpPost.setConfig(HTTP_DEFAULT_CONFIG);
                response = httpClient.execute(httpPost, context);

                int responseCode = response.getStatusLine().getStatusCode();
                if (HTTP_OK == responseCode)
                {
                    String s = readReply(response);
                    if (logger.isTraceEnabled())
                    {
                        logger.trace("ResCode:" + responseCode + ", RES: " + s);
                    }
                }
                else if (HTTP_SERVICE_UNAVAILABLE == responseCode)
                {
                    throw new HttpRetryException("Node not available", responseCode);
                }
                else
                {
                    Header hdr = response.getFirstHeader(HttpConstants.HEADER_REQ_STATUS);
                    String errorCode = "";
                    if (hdr != null)
                    {
                        errorCode = hdr.getValue();
                        rtpMessage.setReportedStatus(hdr.getValue());
                    }
                    throw new IOException("Error HTTP Request: " + responseCode + ". ErrorCode: " + errorCode);
                }
                return;
            }
            // These are retry able network errors
            catch (HttpHostConnectException connectException)
            {
                retryHttpRequest(context, httpPost, retryCount, connectException, true);
                retryCount++;
            }
            catch (ConnectTimeoutException connectException)
            {
                retryHttpRequest(context, httpPost, retryCount, connectException, true);
                retryCount++;
            }
            catch (NoHttpResponseException connectException)
            {
                retryHttpRequest(context, httpPost, retryCount, connectException, true);
                retryCount++;
            }
            catch (NoRouteToHostException connectException)
            {
                retryHttpRequest(context, httpPost, retryCount, connectException, true);
                retryCount++;
            }
            catch (HttpRetryException retryException)
            {
                retryHttpRequest(context, httpPost, retryCount, retryException, false);
                retryCount++;
            }
            catch (Exception ex)
            {
                throw new IOException("Uncaught exception", ex);
            }
            finally
            {
                // This finally block closes the response on each pass but does not call
                // releaseConnection.
                if (response != null)
                {
                    response.close();
                }
            }
        }

    }

    /**
     * Rejects null arguments before any request. BIC selects BIC_PATH, and every other id type
     * selects the GALBEVAN_ID_PATH segment. The id is appended as the last path segment. A
     * MalformedURLException from new URL is not a URISyntaxException, so it propagates directly as
     * an IOException.
     */
    @Override
    public String getParticipantStatus(ParticipantIdType idType, String id) throws IOException
    {
        if (idType == null || id == null)
        {
            throw new IOException("Invalid input; params should not be null");
        }
        String prefix = idType.equals(ParticipantIdType.BIC) ? HttpConstants.BIC_PATH : HttpConstants.GALBEVAN_ID_PATH;
        URI partStatusURI;
        try
        {
            partStatusURI = new URL(participantAPIURI.toString() + "/" + prefix + "/" + id).toURI();
        }
        catch (URISyntaxException e)
        {
            throw new IOException("Could not form URI", e);
        }
        HttpGet httpGet = new HttpGet(partStatusURI);
        httpGet.addHeader(HttpConstants.HEADER_CHANNEL, channel);
        return internalExecute(httpGet);
    }

    /**
     * Each filter is added only when non-null. With both null the query string is empty, and the
     * URI ends in "?". With online true, it ends in "?" followed by the online parameter name and
     * "=true".
     */
    @Override
    public String getAllParticipantsStatus(Boolean online, ParticipantType type) throws IOException
    {
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        if (online != null)
        {
            nvps.add(new BasicNameValuePair(HttpConstants.PARAMETER_PARTICIPANT_ONLINE, online.toString()));
        }
        if (type != null)
        {
            nvps.add(new BasicNameValuePair(HttpConstants.PARAMETER_PARTICIPANT_TYPE, type.toString()));
        }
        HttpGet httpGet = new HttpGet(participantAPIURI + "?" + URLEncodedUtils.format(nvps, "utf-8"));
        httpGet.addHeader(HttpConstants.HEADER_CHANNEL, channel);
        return internalExecute(httpGet);
    }

    /**
     * A null debtor account sends no filter, leaving an empty query after "?".
     */
    @Override
    public String getEscrowTransactions(String debtorAccount) throws IOException
    {
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        if (debtorAccount != null)
        {
            nvps.add(new BasicNameValuePair(HttpConstants.DEBTOR_ACCOUNT, debtorAccount));
        }
        HttpGet httpGet = new HttpGet(escrowTranAPIURI + "?" + URLEncodedUtils.format(nvps, "utf-8"));
        httpGet.addHeader(HttpConstants.HEADER_CHANNEL, channel);
        return internalExecute(httpGet);
    }

    protected HttpEntity createHttpEntity(RTPMessage rtpMessage)
    {
        return createHttpEntity(rtpMessage.getContent());
    }

    /**
     * Declares text/plain in UTF-8 and also sets a Content-Encoding header of "UTF-8". The
     * message-posting methods that send an RTPMessage body go through here.
     */
    protected HttpEntity createHttpEntity(String textContent)
    {
        return EntityBuilder.create().
                                     setContentEncoding("UTF-8").setContentType(ContentType.create("text/plain", Charset.forName("UTF-8"))).
                                     setText(textContent).
                                     build();
    }

    /**
     * Posts one test message and returns the response body, with no retry loop. No content type is
     * given, so EntityBuilder's default applies. Every failure, including the HttpRetryException
     * made for 502 and 503, is wrapped as "Uncaught exception".
     */
    @Override
    public String sendTestMessage(String message) throws IOException
    {
        HttpPost httpPost = new HttpPost(testMessageURI);
        HttpEntity httpContent = EntityBuilder.create().setText(message).build();
        httpPost.setEntity(httpContent);
        httpPost.addHeader(HttpConstants.HEADER_CHANNEL, channel);

        CloseableHttpResponse response = null;
        HttpClientContext context = HttpClientContext.create();
        try
        {
            httpPost.setConfig(HTTP_PAYMENT_REPLY_CONFIG);
            response = httpClient.execute(httpPost, context);
            int responseCode = response.getStatusLine().getStatusCode();
            if (HTTP_OK == responseCode)
            {
                String content = readReply(response);

                if (logger.isTraceEnabled())
                {
                    logger.trace("ResCode:" + responseCode + ", RES: " + content);
                }
                return content;
            }
            else if (HTTP_SERVICE_UNAVAILABLE == responseCode
                    || HTTP_BAD_GATEWAY == responseCode)
            {
                throw new HttpRetryException("Node not available", responseCode);
            }
            else if (HTTP_UNAUTHORIZED == responseCode)
            {
                throw new IOException("Received HTTP_UNAUTHORIZED response. Check TLS Certificates");
            }
            else
            {
                throw new IOException("Error HTTP Request: " + responseCode);
            }
        }
        catch (Exception ex)
        {
            throw new IOException("Uncaught exception", ex);
        }
        finally
        {
            if (httpPost != null)
            {
                httpPost.releaseConnection();
            }
            if (response != null)
            {
                response.close();
            }
        }
    }

    /**
     * Builds the FX-rate query in a fixed parameter order. The amount is added only when non-null,
     * and invoicePayment is sent as "true" or "false". URLEncodedUtils writes a parameter with a
     * null value as its name alone, with no "=".
     */
    @Override
    public String getFXRate(String senderCurrency, String senderCountryCode, String receiverCurrency, String receiverCountryCode,
            String receiverBank, String localInstrument, String amount, boolean invoicePayment) throws IOException
    {
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair(HttpConstants.PARAMETER_SENDER_COUNTRY, senderCountryCode));
        nvps.add(new BasicNameValuePair(HttpConstants.PARAMETER_SENDER_CURRENCY, senderCurrency));
        nvps.add(new BasicNameValuePair(HttpConstants.PARAMETER_RECEIVER_COUNTRY, receiverCountryCode));
        nvps.add(new BasicNameValuePair(HttpConstants.PARAMETER_RECEIVER_CURRENCY, receiverCurrency));
        nvps.add(new BasicNameValuePair(HttpConstants.PARAMETER_RECEIVER_BANK, receiverBank));
        nvps.add(new BasicNameValuePair(HttpConstants.PARAMETER_LOCAL_INSTRUMENT, localInstrument));
        if (amount != null)
        {
            nvps.add(new BasicNameValuePair(HttpConstants.PARAMETER_AMOUNT, amount));
        }
        nvps.add(new BasicNameValuePair(HttpConstants.PARAMETER_INVOICE_PAYMENT, invoicePayment + ""));
        HttpGet httpGet = new HttpGet(fxRateURI + "?" + URLEncodedUtils.format(nvps, "utf-8"));
        httpGet.addHeader(HttpConstants.HEADER_CHANNEL, channel);
        return internalExecute(httpGet);
    }

}
