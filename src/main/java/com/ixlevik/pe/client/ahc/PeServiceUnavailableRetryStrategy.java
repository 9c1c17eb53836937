/*
 * Turns off HttpClient's automatic resend on service-unavailable responses, so a status such as
 * 503 reaches the caller, whose own loop decides whether to retry.
 */
package com.ixlevik.pe.client.ahc;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultServiceUnavailableRetryStrategy;
import org.apache.http.protocol.HttpContext;

public class PeServiceUnavailableRetryStrategy extends DefaultServiceUnavailableRetryStrategy {

	@Override
	public boolean retryRequest(HttpResponse response, int executionCount,
			HttpContext context) {
		// Never retry on service-unavailable responses
		return false;
	}
	
	

}
