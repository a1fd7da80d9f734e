package com.zalnodor.scamp;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.telephony.SmsMessage;

import java.io.Serializable;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collections;

/**
 * We're in SMS.  Someone sends us a message.  They might have sent several
 * messages; we need to treat them as a single incoming message.  This class
 * handles reassembling these multipart messages.
 *
 */

public class CompleteMessage implements Serializable {

	/**
	 * A new message starts at SAY_SUBJECT. This class only stores the state; callers decide the
	 * transitions.
	 */
	public static enum PlayingState {
		SAY_SUBJECT, PROMPT_LISTEN, SAY_BODY, PROMPT_LONG, SAY_BODY_LONG,
		CALL, PROMPT_REPLY, REPLY_START, REPLY_RECORDING, TRANSCRIBE,
		REPLY_VERIFY, REPLY_FAIL, REPLY_COMPLETE, REPLY_SEND, FINISHED;
	}

	private static final long serialVersionUID = 2959597417404523705L;
	
	private static final int NEXT_MESSAGE_THRESHOLD = 3000;
	
	private long timestamp;
	
	private final String displayOriginatingAddress;
	
	private final String originatingAddress;
	
	private final String subject;
	
	private StringBuffer message;
	
	public String contactName;
	
	public Bitmap contactPhoto = null;
	
	private final boolean isEmail;
	
	
	private ArrayList<String> messageParts;
	
	private boolean complete;
	
	/**
	 * Contains android SQLLite DB information needed for setting
	 * the sent status of a message sent by this application.
	 */
	private final ContentValues reply;
	
	// for email messages:
	private String shortMessage;
	
	// for email messages:
	private boolean hasShortMessage;
	private String messageRemainder;
	private final String orgEmail;
	
	private PlayingState playingState = PlayingState.SAY_SUBJECT;
	private int countdownReply = 2;
	private boolean promptMode = false;
	private int recordingPhase = 0;
	private String replyRecordedText = "";
	
	private boolean responseSent = false;
	
	private final long emailId;
	
	public CompleteMessage(SmsMessage sms) {
		displayOriginatingAddress = sms.getDisplayOriginatingAddress();
		originatingAddress = sms.getOriginatingAddress();
		this.isEmail = false;
		this.orgEmail = "";
		this.emailId = 0L;
		this.timestamp = sms.getTimestampMillis();
		this.subject = null;
		this.message = new StringBuffer();
		// For a multipart SMS, messageParts is kept until every part has arrived through
		// appendMessage.
		this.complete = addCorrectPart(sms.getDisplayMessageBody());
		if (this.complete) {
			messageParts = null;
		}
		
		// Seeded with the sender address. body, thread_id, person and date are added later, five
		// keys in all.
		reply = new ContentValues(5);
		reply.put("address", displayOriginatingAddress);
	}

	
	/**
	 * Call this constructor when you have a single text block
	 * from a particular email.
	 * 
	 * @param org owner of mail account
	 * @param from email id of message sender
	 * @param subject subject line of message
	 * @param message the complete message text
	 */
	public CompleteMessage(
			String org, long eid, String from, 
			String subject, String message,
			SharedPreferences prefs) {
		displayOriginatingAddress = from;
		originatingAddress = from;
		isEmail = true;
		orgEmail = org;
		emailId = eid;
		timestamp = 0L;
		// SMS messages keep a null subject; email messages never do.
		this.subject = (subject==null)  ? "" : subject;
		this.message = new StringBuffer(message);
		shortMessage = limitEmail(message, prefs);
		
		// limitEmail builds its result from the start of the text, so a shorter result is a prefix
		// and the rest becomes the remainder. Otherwise hasShortMessage stays false and
		// getRemainder() returns null.
		if (shortMessage.length() != message.length()) {
			hasShortMessage = true;
			messageRemainder = this.message.substring(shortMessage.length());
		}
		complete = true;
		// Email messages have no reply values. setReplyBody skips them, but setReplyValues and
		// getReplyValues throw NullPointerException.
		reply = null;
	}
	
	public CompleteMessage(String from, String smsText) {
		displayOriginatingAddress = from;
		originatingAddress = from;
		this.isEmail = false;
		this.orgEmail = "";
		this.emailId = 0L;
		this.timestamp = System.currentTimeMillis();
		this.subject = null;
		this.message = new StringBuffer(smsText);
		// The text is taken as already whole, so no part reassembly happens.
		this.complete = true;
		if (this.complete) {
			messageParts = null;
		}
		
		reply = new ContentValues(5);
		reply.put("address", displayOriginatingAddress);
	}
	
	@Override
	public String toString() {
		return (this.isEmail ? "EMAIL:" : "SMS:") + "from=" + displayOriginatingAddress;
	}
	
	/**
	 * A message may be broken into a number of parts.  We need
	 * to take this into account when adding the message body to this complete
	 * message.  If the order is out of whack, it's our best guess.
	 * 
	 * @param messageBody
	 * @return true if this completes the message.
	 */
	private final boolean addCorrectPart(String messageBody) {
		boolean retus = false;
		if (isEmail) {
			message.append(messageBody);
			retus = true;
		}
		else {
			String[] parts = messageBody.split("/", 2); // should have two fields.
			// A body without any '/' is a single part and completes the message at once.
			if (parts.length == 1) {
				message.append(parts[0]);
				retus = true;
			}
			else if (parts[0].length() == 2 && parts[1].length() >= 2
					&& parts[0].charAt(0) == '('
					&& parts[1].charAt(1) == ')'
					&& Character.isDigit(parts[0].charAt(1))
					&& Character.isDigit(parts[1].charAt(0))
					) {
				// Part markers look like "(2/3)text". Splitting on the first '/' gives "(2" and
				// "3)text", so index = 1 (zero-based) and length = 3. Only single digits are read;
				// a longer index fails the length test and a two-digit total the ')' test above.
				int index = parts[0].charAt(1) - '1';
				int length = parts[1].charAt(0) - '0';
				if (messageParts == null) {
					// One slot per part, counted from the first marker seen (at least one), so
					// parts fill their own slot in any order.
					messageParts = new ArrayList<String>(Collections.nCopies(Math.max(length, 1), null));
				}
				// Positions outside the slots go to the front, so set() never throws.
				if (index < 0 || index >= messageParts.size()) {
					index =  0; // default to one message.
				}
				messageParts.set(index, parts[1].substring(2));
				
				// Once every slot is filled, the first `length` entries are joined in part order.
				if (!messageParts.contains(null)) {
					// our count has reached the correct length - finalize
					for(int i=0; i< length && i < messageParts.size(); i++) {
						message.append(messageParts.get(i));
					}
					retus = true;
				}
			}
			else {
				// A '/' without a part marker is plain text in a single part.
				message.append(messageBody);
				retus = true;
			}
		}
		return retus;
	}
	
	/**
	 * Called on incoming sms messages after the first one.
	 * 
	 * @param sms
	 * @return true if the part was added to this message.
	 */
	public final boolean appendMessage(SmsMessage sms) {
		boolean retus = false;
		// Parts from another sender return false. Once the message is complete, parts from the
		// same sender also return false and are dropped.
		if (sms.getDisplayOriginatingAddress().equals(displayOriginatingAddress)) {
			if (!complete) {
				this.complete = addCorrectPart(sms.getDisplayMessageBody());
				// The timestamp follows the latest part received.
				this.timestamp = sms.getTimestampMillis();
				retus = true;
			}
			// else drop the message - we're done.
		}
		return retus;
	}
	
    /**
	 * Limits the email body to a number of words based on the setting.
	 * @param email
	 * @return email limited based on setting.
	 */
	private String limitEmail(String email, SharedPreferences prefs) {
		// The limit is stored as a string, so a non-numeric value throws NumberFormatException.
		// Zero or below returns the whole text.
		int limitEmail = Integer.parseInt(prefs.getString("emailLimit", "50"));
		
		if (limitEmail > 0) {
			StringBuilder shortMessageBody = new StringBuilder();
			
			BreakIterator wordIterator = BreakIterator.getWordInstance();
			wordIterator.setText(email);
			// Example with a limit of 2: "Hi there, you" splits into "Hi", " ", "there", ",", " ",
			// "you". Four segments are kept, giving "Hi there,"; punctuation uses up a segment
			// too.
			int begin = wordIterator.first();
			int end = wordIterator.next();
			int count = 0;
			// words and the separators between them each count once
			while (end != BreakIterator.DONE && count < limitEmail * 2) {
				shortMessageBody.append(email.substring(begin, end));
				begin = end;
				end = wordIterator.next();
				count += 1;
			}
		
			email = shortMessageBody.toString();
		}
		return email;		
	}
	
	public final String getDisplayOriginatingAddress() {
		return displayOriginatingAddress;
	}    
	
	public final String getOriginatingAddress() {
		return originatingAddress;
	}
	
	public final String getSubject() {
		return subject;
	}
	
	public final boolean isEmail() {
		return isEmail;
	}
	
	/**
	 * Returns true if the message had an email source.
	 */
	public final boolean hasEmailSource() {
		// Decided from the address text alone, not from isEmail, so an SMS whose address contains
		// '@' also counts.
		return this.displayOriginatingAddress.contains("@");
	}
	
	public final String getMessage() {
		return message.toString();
	}
	
	public final boolean isComplete() {
		return this.complete;
	}
	
	/**
	 * Make the response message body - if it's a "reply" to an SMS message.
	 * Null in the case of email.
	 * @param body the reply body
	 */
	public final void setReplyBody(String body) {
		if (reply != null) {
			reply.put("body", body);
		}
	}
	
	public final void setReplyValues(String thread_id, String person) {
		this.reply.put("thread_id", thread_id);
		this.reply.put("person", person);
	}
	
	public final ContentValues getReplyValues() {
		// time stamp must be now - otherwise, it won't show up in the thread.
		this.reply.put("date", System.currentTimeMillis());
		return this.reply;
	}
	
	public final long getTimestamp() {
		return this.timestamp;
	}
	
	public String getShortMessage() {
		return this.shortMessage;
	}
	
	public String getRemainder() {
		return this.messageRemainder;
	}
	
	public boolean hasShortMessage() {
		return this.hasShortMessage;
	}
	
	public PlayingState getPlayingState() {
		return this.playingState;
	}
	
	public void setPlayingState(PlayingState state) {
		this.playingState = state;
	}
	
	public void setCountdownReplyReady(int c) {
		this.countdownReply = c;
	}
	
	public int getCountdownReplyReady() {
		return this.countdownReply;
	}
	
	public void setPromptMode(boolean mode) {
		this.promptMode = mode;
	}
	
	public boolean getPromptMode() {
		return this.promptMode;
	}

	public void setRecordingPhase(int phase) {
		this.recordingPhase = phase;
	}
	
	public int getRecordingPhase() {
		return this.recordingPhase;
	}
	
	public void setReplyRecordedText(String text) {
		// The text also becomes the SMS reply body; a null text throws here.
		this.replyRecordedText = new String(text);
		setReplyBody(replyRecordedText);
	}
	
	public String getReplyRecordedText() {
		return this.replyRecordedText;
	}

	public void setResponseSent(boolean b) {
		this.responseSent = b;
	}
	
	public boolean getResponseSent() {
		return this.responseSent;
	}
	
	public String getOrgEmail() {
		return orgEmail;
	}

	public long getEmailId() {
		return emailId;
	}
}
