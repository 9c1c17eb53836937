package com.ixlevik.pe.client;

/**
 * A message exchanged with the hub: its type, XML content and hub sequence, with the status and
 * processing time the hub reported for it.
 */
public class RTPMessage {
	private String type;
	private String content;
	private long sequence;
	private String reportedStatus;
	private long processingDuration;

	public RTPMessage(String type, String content, long sequence) {
		this.type = type;
		this.content = content;
		this.sequence = sequence;
	}

	public String getType() {
		return type;
	}

	public String getContent() {
		return content;
	}

	public long getSequence() {
		return sequence;
	}

	public String getReportedStatus() {
		return reportedStatus;
	}

	public void setReportedStatus(String reportedStatus) {
		this.reportedStatus = reportedStatus;
	}

	/**
	 * @return the processing time the hub reported, in milliseconds
	 */
	public long getProcessingDuration() {
		return processingDuration;
	}

	public void setProcessingDuration(long processingDuration) {
		this.processingDuration = processingDuration;
	}
}
