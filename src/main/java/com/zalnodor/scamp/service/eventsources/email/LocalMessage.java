/*
 * Holds one fetched email, set once in the constructor and never changed.
 */
package com.zalnodor.scamp.service.eventsources.email;

/**
 * An email fetched from an account's server, as HiWay queues it.
 */
public class LocalMessage {
	/**
	 * The IMAP UID, or for POP3 the message number that EmailAccount.fetchNewMail read.
	 */
	private final long eid;
	private final String sender;
	private final String subject;
	/**
	 * Plain text if present, else any text part; may be empty.
	 */
	private final String body;

	public LocalMessage(long eid, String sender, String subject, String body) {
		this.eid = eid;
		this.sender = sender;
		this.subject = subject;
		this.body = body;
	}

	public long getEid() {
		return eid;
	}

	public String getSender() {
		return sender;
	}

	public String getSubject() {
		return subject;
	}

	public String getBody() {
		return body;
	}
}
