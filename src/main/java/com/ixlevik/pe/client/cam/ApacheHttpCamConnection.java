/*
 * Sends RTPMessage text to the CAM service as HTTP POSTs and builds the reply message from the
 * response body and headers. The constructor builds an HttpClient from a pooled connection manager
 * that resolves hosts through FODNSResolver, a TLSv1.2 socket factory, guest credentials, and the
 * retry handler and strategy from the ahc package. sendMessage loops around execute. Connection
 * failures and 500/502/503 responses go through retryHttpRequest, which drops the failing address
 * from the resolver's rotation and then either rethrows at ClientConfig.RETRY_COUNT or lets the
 * loop try again. Other errors end the call as an IOException.
 */
package com.ixlevik.pe.client.cam;

import com.ixlevik.pe.client.ClientConfig;
import com.ixlevik.pe.client.RTPMessage;
import com.ixlevik.pe.client.ahc.ApacheHttpConnection;
import com.ixlevik.pe.client.ahc.FODNSResolver;
import com.ixlevik.pe.client.ahc.PeClientHttpRequestRetryHandler;
import com.ixlevik.pe.client.ahc.PePlainConnectionSocketFactory;
import com.ixlevik.pe.client.ahc.PeSSLConnectionSocketFactory;
import com.ixlevik.pe.client.ahc.PeServiceUnavailableRetryStrategy;
import com.ixlevik.pe.engine.InitializationException;
import com.ixlevik.pe.util.HttpConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NoHttpResponseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.ServiceUnavailableRetryStrategy;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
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

public class ApacheHttpCamConnection implements CamConnection {
	
	protected Log logger = LogFactory.getLog(ApacheHttpCamConnection.class);
	private URI messageURI;
	private String channel;
	protected CloseableHttpClient httpClient;
	/**
	 * Replaced in the constructor, with the myDns mapping when one is given.
	 */
	protected FODNSResolver dnsResolver = new FODNSResolver();
	protected PeClientHttpRequestRetryHandler retryHandler = new PeClientHttpRequestRetryHandler();
	protected ServiceUnavailableRetryStrategy retryStrategy = new PeServiceUnavailableRetryStrategy();  
	
	protected PoolingHttpClientConnectionManager conMan;
	
	public static final String SOCK_ADRESS_KEY = "sock-address";
	
	/**
	 * Static, so all instances share it and each construction rebuilds it from ClientConfig;
	 * sendMessage applies it to every attempt.
	 */
	protected static RequestConfig HTTP_DEFAULT_CONFIG;
	

	/**
	 * @param strUrl - base URL of the CAM service
	 * @param myDns - mapping of host names to the names resolved in their place
	 * @param channelName - channel name
	 * @param sslKeyAlias - alias of the key used to build the SSL context
	 */
	public ApacheHttpCamConnection(String strUrl, Map<String, List<String>> myDns, String channelName, String sslKeyAlias) {
		
		this.channel = channelName;
		
		try{
			
			if(myDns != null)
				dnsResolver = new FODNSResolver(myDns);
			else
				dnsResolver = new FODNSResolver();
				
			// "/CAM/message" is appended to the base URL exactly as given, so a trailing slash on
			// strUrl yields a double slash.
			messageURI = new URL(strUrl+"/CAM/message").toURI();
			
			SSLContext sslContext = ApacheHttpConnection.createSSLContext(sslKeyAlias);
			
			
			// Only TLSv1.2 is offered; null cipher suites leave the factory's defaults in place.
			SSLConnectionSocketFactory sslsf = new PeSSLConnectionSocketFactory(sslContext, new String[]{"TLSv1.2"}, null, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
			
			CredentialsProvider credsProvider = new BasicCredentialsProvider();
			
			// Credentials apply only to the message URI's host and port. A URL without an explicit
			// port gives -1, which AuthScope treats as any port.
			credsProvider.setCredentials(
			        new AuthScope(messageURI.getHost(), messageURI.getPort()),
			        new UsernamePasswordCredentials("guest", "guest"));
			
			RegistryBuilder<ConnectionSocketFactory> regBuilder = RegistryBuilder.<ConnectionSocketFactory>create()
			      .register("http", new PePlainConnectionSocketFactory())
			      .register("https", sslsf);
			 
			Registry<ConnectionSocketFactory> registry = regBuilder.build();
	
			// The pool resolves hosts through dnsResolver, so an address removed there is no
			// longer handed out for new connections.
			conMan = new PoolingHttpClientConnectionManager(registry, dnsResolver);
			
			// At most 10 pooled connections overall and per route, so a single target host may use
			// all 10.
			conMan.setMaxTotal(10);
			conMan.setDefaultMaxPerRoute(10);
			
			httpClient = HttpClients.custom().setConnectionManager(conMan).setSSLSocketFactory(sslsf)
					.setDefaultCredentialsProvider(credsProvider).setRetryHandler(retryHandler)
					.setServiceUnavailableRetryStrategy(retryStrategy).build();
					
	
			initHttpConfig();
		}
		catch(Exception ex){
			// Any setup failure, such as a malformed URL or a bad key alias, becomes an
			// InitializationException carrying only the message; the full cause goes to the log.
			logger.error("Initialization Error", ex);
			throw new InitializationException(ex.getMessage());
		}
	}
	
	protected void initHttpConfig(){
		// ClientConfig values are in seconds, e.g. 30 becomes 30000 ms. The connect timeout also
		// bounds the wait for a free pooled connection.
		int connectTimeout = (int) TimeUnit.SECONDS.toMillis(ClientConfig.HTTP_CONNECTION_TIMEOUT);
		int requestTimeout = (int) TimeUnit.SECONDS.toMillis(ClientConfig.HTTP_REQUEST_TIMEOUT);
		HTTP_DEFAULT_CONFIG = RequestConfig.custom()
			    .setConnectionRequestTimeout(connectTimeout)
			    .setConnectTimeout(connectTimeout)
			    .setSocketTimeout(requestTimeout)
			    .build();
		logger.debug("Using HTTP_DEFAULT_CONFIG: \n" + HTTP_DEFAULT_CONFIG);
	}

	@Override
	public RTPMessage sendMessage(RTPMessage message) throws IOException {

		HttpEntity content = EntityBuilder.create()
					.setContentEncoding("UTF-8")
					.setContentType(ContentType.create("text/plain", Charset.forName("UTF-8")))
					.setText(message.getContent())
					.build();

		HttpPost httpPost = new HttpPost(messageURI);
		
		httpPost.setEntity(content);
		
		httpPost.addHeader(HttpConstants.HEADER_CHANNEL, channel);
		
		CloseableHttpResponse response = null;

		HttpClientContext context = HttpClientContext.create();
		// Counts failed attempts. retryHttpRequest rethrows once the count reaches RETRY_COUNT, so
		// with RETRY_COUNT 3 there are at most 3 attempts: the counter goes 1, 2, then 3 and
		// throws.
		int retryCount = 1;
		
		while(true){
			try{
				httpPost.setConfig(HTTP_DEFAULT_CONFIG);
				response = httpClient.execute(httpPost, context);
				
				int responseCode = response.getStatusLine().getStatusCode();
				
				if ( HttpURLConnection.HTTP_OK != responseCode ){
					
					// 500, 502 and 503 become HttpRetryException, which the catch below retries.
					// 401 and every other non-200 code become a plain IOException, which the
					// generic catch wraps and which ends the call.
					if ( HttpURLConnection.HTTP_UNAVAILABLE == responseCode ||
							HttpURLConnection.HTTP_BAD_GATEWAY == responseCode ||
							HttpURLConnection.HTTP_INTERNAL_ERROR == responseCode ){
	
							throw new HttpRetryException("Node not available. RespCode: "+responseCode, responseCode);
					}
					else if ( HttpURLConnection.HTTP_UNAUTHORIZED == responseCode ){
						throw new IOException("Received HTTP_UNAUTHORIZED response. Check TLS Certificates");
					}
					
					throw new IOException("Error HTTP Request: " + responseCode );
					
				}
				
				// A 200 reply without this header throws NullPointerException, which the generic
				// catch turns into an IOException.
				String sts = response.getFirstHeader(HttpConstants.HEADER_REQ_STATUS).getValue();
				message.setReportedStatus(sts);
				
				Header processingTimeHeader = response.getFirstHeader(HttpConstants.HEADER_REQ_PTIME);
				String strProcessingTime = processingTimeHeader == null ? null : processingTimeHeader.getValue();
				if(strProcessingTime != null){
					// A non-numeric value throws NumberFormatException and ends the call the same
					// way.
					Long processingTime = Long.parseLong(strProcessingTime);
					message.setProcessingDuration(processingTime);
				}
				
				String replyContent = readReply(response);
				if(logger.isTraceEnabled())logger.trace("ResCode:"+responseCode+", RES: "+ replyContent);
				
				// Starts from the request's sequence and type. If the sequence header is missing,
				// the request's sequence stays; if it parses but the type header is missing, the
				// reply keeps the parsed sequence with a null type.
				long sequence = message.getSequence(); 
				String type = message.getType();
				
				try{
					String strSeq = response.getFirstHeader(HttpConstants.HEADER_MESSAGE_SEQUENCE).getValue();
					sequence = Long.parseLong(strSeq);
					type = response.getFirstHeader(HttpConstants.HEADER_MESSAGE_TYPE).getValue();
				}
				catch(Exception e){
					logger.debug("Response headers missing: X-PAPSSRTP-MessageSeq, X-PAPSSRTP-MessageType");
					type = null;
				}
				
				RTPMessage reply = new RTPMessage(type, replyContent, sequence);
				// Copies the duration set on the request above, present only when the
				// processing-time header came back.
				reply.setProcessingDuration(message.getProcessingDuration());
				reply.setReportedStatus(sts);
				return reply;
				
			} catch (HttpHostConnectException connectException) {

				// Connection-level failures (refused, connect timeout, no response, no route)
				// retry after RETRY_DELAY and drop the failing address from the resolver.
				retryHttpRequest(context, httpPost, retryCount, connectException, true);
				retryCount++;
				
			} catch (ConnectTimeoutException connectException) {
				retryHttpRequest(context, httpPost, retryCount, connectException, true);
				retryCount++;
			}
			catch(NoHttpResponseException connectException){
				retryHttpRequest(context, httpPost, retryCount, connectException, true);
				retryCount++;
			}
			catch(NoRouteToHostException connectException) {
				retryHttpRequest(context, httpPost, retryCount, connectException, true);
				retryCount++;
			}
			catch(HttpRetryException retryException){
				// Server-error statuses retry immediately, without the delay.
				retryHttpRequest(context, httpPost, retryCount, retryException, false);
				retryCount++;
			}
			catch(Exception ex){
				// Everything else, including the IOExceptions thrown above for 401 and other
				// statuses, leaves the loop wrapped in one IOException.
				throw new IOException("Uncaught exception", ex);
			}
			finally {
				// Runs after every attempt, so the connection goes back to the pool before the
				// next try or the exit.
				if(httpPost != null) httpPost.releaseConnection();
				if(response != null) response.close();
			}
		}
		
	}
	
	protected void retryHttpRequest(HttpClientContext context, HttpRequestBase httpRequest,
			int retryCount, IOException exception, boolean wait) throws IOException{
		// Runs before the count check, so the failing address leaves rotation even on the last
		// attempt. If the context lacks the SOCK_ADRESS_KEY attribute, the null makes removeAddr
		// drop the host's first active address.
		handleNetworkError(httpRequest.getURI().getHost(), (InetSocketAddress)context.getAttribute(SOCK_ADRESS_KEY));
		if(retryCount >= ClientConfig.RETRY_COUNT){
			logger.info("Retry count exceeded "+ClientConfig.RETRY_COUNT+". Aborting");
			throw exception;
		}
		if(wait){
			// An interrupt during the delay ends the wait; the flag stays set for the next attempt.
			try {Thread.sleep(ClientConfig.RETRY_DELAY);} catch (InterruptedException e) {Thread.currentThread().interrupt();}
		}
	}
	
	protected void handleNetworkError(String hostname, InetSocketAddress inetSocketAddress) {
		boolean removed = dnsResolver.removeAddr(hostname, inetSocketAddress);
		logger.warn("Removing IP Addr "+inetSocketAddress+" due to Network Error. Hostname: "+hostname+". Result: "+removed);
	}
	
	protected String readReply(CloseableHttpResponse response) throws IOException{
		
		// An unknown length (-1) falls back to a 4 KB initial buffer, which still grows as the
		// body is written.
		int contentLength = (int) response.getEntity().getContentLength();
		if(contentLength<0)
			contentLength = 4*1024;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream(contentLength);
		response.getEntity().writeTo(baos);
		
		// Decoded as UTF-8 whatever charset the response declares.
		return baos.toString("UTF-8");
		
	}
	

}
