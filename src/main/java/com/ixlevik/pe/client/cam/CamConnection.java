/*
 * Contract for sending one RTPMessage to the CAM service and returning its reply.
 */
package com.ixlevik.pe.client.cam;

import com.ixlevik.pe.client.RTPMessage;

import java.io.IOException;

public interface CamConnection {
	
	public RTPMessage sendMessage(RTPMessage message) throws IOException;

}
