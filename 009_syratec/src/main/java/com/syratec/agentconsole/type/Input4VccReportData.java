/*
 * Immutable request for a report on one item in one tenant, optionally with a recipient address
 * and a new-email flag; all values are fixed at construction and only read afterwards.
 */
package com.syratec.agentconsole.type;

public class Input4VccReportData {
	private Long tenantId;
	private String itemId;
	private String toEmail;
	private boolean isNewEmail;
	
	/**
	 * The short form sets isNewEmail to false and toEmail to an empty string rather than null.
	 */
	public Input4VccReportData(String itemId, Long tenantId) {
	    this.itemId = itemId;
	    this.tenantId = tenantId;
	    this.isNewEmail = false;
	    this.toEmail = "";
	}

	public Input4VccReportData(String itemId, Long tenantId, boolean isNewEmail, String emailToAddress) {
	    this.itemId = itemId;
	    this.tenantId = tenantId;
	    this.isNewEmail = isNewEmail;
	    this.toEmail = emailToAddress;
	}

	public Long getTenantId() {
		return tenantId;
	}
	
	public String getItemId() {
		return itemId;
	}

	public String getToEmail() {
		return toEmail;
	}

	public boolean isNewEmail() {
		return isNewEmail;
	}
}
