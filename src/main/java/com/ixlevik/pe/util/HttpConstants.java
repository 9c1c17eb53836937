/*
 * Holds string constants for HTTP header names, request parameter names, a protocol version, path
 * prefixes and path segments. It has no methods or state. Every field is a static final String set
 * from a literal, so it is a compile-time constant: code compiled against it copies the value in
 * and must be recompiled after a change.
 */
package com.ixlevik.pe.util;

public class HttpConstants {
	/**
	 * The seven header names below all share the X-PAPSSRTP- prefix.
	 */
	public final static String HEADER_REQ_STATUS = "X-PAPSSRTP-ReqSts";
	public final static String HEADER_REQ_PTIME = "X-PAPSSRTP-ProcessingTime";
	public final static String HEADER_CHANNEL = "X-PAPSSRTP-Channel";
	public final static String HEADER_MESSAGE_SEQUENCE = "X-PAPSSRTP-MessageSeq";
	public final static String HEADER_MESSAGE_TYPE = "X-PAPSSRTP-MessageType";
	public final static String HEADER_DUPLICATE = "X-PAPSSRTP-PossibleDuplicate";
	public final static String HEADER_VERSION = "X-PAPSSRTP-Version";
	
	public static final String PARAMETER_SENDER_COUNTRY = "SenderCountry";
	public static final String PARAMETER_RECEIVER_COUNTRY = "ReceiverCountry";
	public static final String PARAMETER_SENDER_CURRENCY = "SenderCurrency";
	public static final String PARAMETER_RECEIVER_CURRENCY = "ReceiverCurrency";
	public static final String PARAMETER_RECEIVER_BANK = "ReceiverBank";
	public static final String PARAMETER_LOCAL_INSTRUMENT = "LclInstrm";
	public static final String PARAMETER_INVOICE_PAYMENT = "isInvoice";
	public static final String PARAMETER_AMOUNT = "amount";
	
	/**
	 * The version is kept as the string "1", not a number.
	 */
	public static final String PROTOCOL_VERSION = "1";
	
	/**
	 * EMPTY is a plain marker string.
	 */
	public static final String HEADER_REQ_STATUS_EMPTY = "EMPTY";
	
	public static final String API_PREFIX = "api";
	public static final String PARTICIPANT_PREFIX = "participants";
	
	// parameter values
	public static final String PARAMETER_PARTICIPANT_ONLINE = "online";
	public static final String PARAMETER_PARTICIPANT_TYPE = "type";
	
	// path values
	public static final String BIC_PATH = "BIC";
	/**
	 * The field name and its value differ: the path segment is the literal PAPSSID.
	 */
	public static final String GALBEVAN_ID_PATH = "PAPSSID";
	public static final String ESCROW_TRAN_PREFIX = "escrow";
	public static final String DEBTOR_ACCOUNT = "dbtrAccount";
}
