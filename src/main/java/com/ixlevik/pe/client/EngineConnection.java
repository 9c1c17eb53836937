package com.ixlevik.pe.client;

import com.ixlevik.pe.data.ParticipantType;

import java.io.IOException;

/**
 * Implementations are created reflectively by ConnectionFactory from a class name. Each must offer
 * a public constructor taking (url, myDns, channelName, sslKeyAlias).
 */
public interface EngineConnection {
	
	/**
	 * Tells getParticipantStatus how to read its idValue argument.
	 */
	public static enum ParticipantIdType {
		GALBEVAN_ID,
		BIC
	};	
	
	RTPMessage sendNewMessage (RTPMessage msg) throws IOException;
	
	RTPMessage replyToPayment (RTPMessage msg) throws IOException;

	RTPMessage getMessage () throws IOException;
	
	void confirmMessage (long msgId) throws IOException;
	
	/**
	 * 
	 * @return the participant positions
	 * @throws IOException
	 */
	public String getPositions() throws IOException;
	
	/**
	 * 
	 * @return the indirect participant positions
	 * @throws IOException
	 */
	public String getIndirectPositions() throws IOException;
	
	public void setAccountOverdraft (RTPMessage msg) throws IOException;
	
	void closeConnection ();
	
	/**
	 * All arguments, including amount and valueDate, are passed as strings. The rate is returned
	 * as the raw response string.
	 */
	public String getFXRate (String baseCurrency, String quoteCurrency, String amount, String sourceMmbId,
			String targetMmbId, String valueDate) throws IOException;
	
	public String getFXRate (String baseCurrency, String quoteCurrency, String amount, String sourceMmbId,
			String targetMmbId, String valueDate, String rateType, boolean includeDetails) throws IOException;


	/**
	 * 
	 * @param idType Value of type {@link EngineConnection.ParticipantIdType}
	 * @param idValue Value depending on the set {@link EngineConnection.ParticipantIdType}
	 * @return the participant status
	 * @throws IOException
	 */
	public String getParticipantStatus(ParticipantIdType idType, String idValue) throws IOException;
	
	/**
	 * 
	 * @param isActive optional filter by active status
	 * @param eligibility optional filter by ParticipantType
	 * @return the status of all matching participants
	 * @throws IOException
	 */
	public String getAllParticipantsStatus(Boolean isActive, ParticipantType eligibility) throws IOException;

	/**
	 * 
	 * @param idValue id of the participant
	 * @return the escrow transactions of the participant
	 * @throws IOException
	 */
	public String getEscrowTransactions(String idValue) throws IOException;
	
	/**
	 * 
	 * @param document A test XML document
	 * @return A signed response from the server on the xmlDocument if successful
	 * @throws IOException
	 */
	public String sendTestMessage(String document) throws IOException;
	
	

}
