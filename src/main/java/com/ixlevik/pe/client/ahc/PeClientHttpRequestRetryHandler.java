/*
 * Tells HttpClient whether to resend a request after an I/O failure, logging each failure with the
 * socket address stored in the context. The order of the checks matters: SocketTimeoutException
 * and ConnectTimeoutException are both subclasses of InterruptedIOException. They must therefore
 * be tested before the general InterruptedIOException case, which retries.
 */
package com.ixlevik.pe.client.ahc;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.protocol.HttpContext;

public class PeClientHttpRequestRetryHandler implements HttpRequestRetryHandler {
	private Log logger = LogFactory.getLog(this.getClass());
	
	@Override
	public boolean retryRequest(IOException exception, int executionCount,
			HttpContext context) {
		logger.warn("Exception: "+exception +" Execution Count: "+executionCount + "IP: "+ context.getAttribute(ApacheHttpConnection.SOCK_ADRESS_KEY));
		
		// executionCount counts the attempts made so far, so the fifth failure returns false and
		// there are at most five attempts in all.
		if (executionCount >= 5) {
            // Do not retry if over max retry count
            return false;
        }
        if (exception instanceof SocketTimeoutException) {
            // Read timeout
        		return false;
        }
        if (exception instanceof ConnectTimeoutException) {
            // Connect timeout
        		return false;
        }
        if (exception instanceof InterruptedIOException) {
            // Timeout
        		return true;
        }
        if (exception instanceof UnknownHostException) {
            // Unknown host
        		return false;
        }
        if (exception instanceof ConnectException) {
        		// Connection refused
        		return false;
        }
        if (exception instanceof SSLException) {
            // SSL handshake exception
        		return false;
        }
        HttpClientContext clientContext = HttpClientContext.adapt(context);
        HttpRequest request = clientContext.getRequest();
        // Requests that carry a body count as not idempotent and aren't resent. The HttpPost sent
        // by ApacheHttpCamConnection is one of these, so it ends here with false.
        boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
        if (idempotent) {
            // Retry if the request is considered idempotent 
            return true;
        }
        return false;   
	}

}
