package com.syratec.agentconsole.model;

/**
 * The chat transcript settings of a profile. ProfileOptions extends it with the rest of the
 * profile's settings.
 */
public class TranscriptProfileInfo {

	// Send Chat to Customer
	int sendChatToCustomer;
	String sendChatEmailAddresses;

	// Enable Customer Request Chat Transcript
	boolean enableCustomerRequestChatTranscript = false;

	public int getSendChatToCustomer() {
		return sendChatToCustomer;
	}

	public void setSendChatToCustomer(int sendChatToCustomer) {
		this.sendChatToCustomer = sendChatToCustomer;
	}

	public String getSendChatEmailAddresses() {
		return sendChatEmailAddresses;
	}

	public void setSendChatEmailAddresses(String sendChatEmailAddresses) {
		this.sendChatEmailAddresses = sendChatEmailAddresses;
	}

	public boolean isEnableCustomerRequestChatTranscript() {
		return enableCustomerRequestChatTranscript;
	}

	public void setEnableCustomerRequestChatTranscript(boolean enableCustomerRequestChatTranscript) {
		this.enableCustomerRequestChatTranscript = enableCustomerRequestChatTranscript;
	}
}
