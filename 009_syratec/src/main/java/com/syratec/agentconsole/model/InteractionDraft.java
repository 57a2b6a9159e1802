/*
 * Holds an email reply draft for an interaction: the recipients, the subject, the disposition and
 * profile ids, and a JSON array of attachment upload ids kept as a string. getAttachments builds
 * the attachment list on first use from two sources: the ids in attachmentsString and, when
 * includeOriginalAttachments is set, the uploads stored against interactionId. The merged list is
 * deduplicated by upload id. tenantId, interactionId, attachmentsString and the include flag must
 * be set before the first getAttachments call, because the result is cached and later changes to
 * them are not picked up.
 */
package com.syratec.agentconsole.model;

import com.syratec.agentconsole.email.FileUploadInfo;
import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.agentconsole.util.Utilities;
import com.syratec.foundation.SccAppContextUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

public class InteractionDraft {
	private Long creationTime;
	private Long updateTime;
	private Long tenantId;
	
	private String interactionId;
	private Long agentId;

	private String subject;
	private String toAddresses;
	private String ccAddresses;
	private String bccAddresses;
	private String attachmentsString;
	private boolean includeOriginalAttachments;
	/**
	 * Null means the attachments have not been loaded yet; getAttachments uses this to decide
	 * whether to query the data service.
	 */
	private Collection<FileUploadInfo> attachments = null;
	
	private Long dispositionId;
	private Long profileId;
	
	public Long getCreationTime() {
		return creationTime;
	}
	
	public void setCreationTime(Long creationTime) {
		this.creationTime = creationTime;
	}
	
	public Long getUpdateTime() {
		return updateTime;
	}
	
	public void setUpdateTime(Long updateTime) {
		this.updateTime = updateTime;
	}
	
	public Long getTenantId() {
		return tenantId;
	}
	
	public void setTenantId(Long tenantId) {
		this.tenantId = tenantId;
	}
	
	public String getInteractionId() {
		return interactionId;
	}
	public void setInteractionId(String interactionId) {
		this.interactionId = interactionId;
	}
	
	public Long getAgentId() {
		return agentId;
	}
	public void setAgentId(Long agentId) {
		this.agentId = agentId;
	}
	
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	public String getToAddresses() {
		return toAddresses;
	}
	
	public void setToAddresses(String toAddresses) {
		this.toAddresses = toAddresses;
	}
	
	public String getCcAddresses() {
		return ccAddresses;
	}
	
	public void setCcAddresses(String ccAddresses) {
		this.ccAddresses = ccAddresses;
	}
	
	public String getBccAddresses() {
		return bccAddresses;
	}
	
	public void setBccAddresses(String bccAddresses) {
		this.bccAddresses = bccAddresses;
	}
	
	public String getAttachmentsString() {
		return attachmentsString;
	}
	
	public void setAttachmentsString(String attachments) {
		this.attachmentsString = attachments;
	}
	
	public boolean isIncludeOriginalAttachments() {
		return includeOriginalAttachments;
	}
	
	public void setIncludeOriginalAttachments(boolean includeOriginalAttachments) {
		this.includeOriginalAttachments = includeOriginalAttachments;
	}
	
	/**
	 * Starts a fresh list on every call, fills it from the stored id list and then from the
	 * original interaction's uploads, and returns a copy deduplicated by upload id. Both lookups
	 * are scoped by tenantId.
	 */
	private Collection<FileUploadInfo> loadDraftAttachments() {
		SCCDataService sccDataService = SccAppContextUtil.getService(SCCDataService.class);
		attachments = new ArrayList<FileUploadInfo>();
		if (!Utilities.isEmpty(getAttachmentsString())) {
			 Set<String> attachmentIds = new HashSet<>();
			 // Each array element is turned into a string, so [12, "12"] yields the single id
			 // "12"; the HashSet drops repeated ids before the query.
			 new JSONArray(getAttachmentsString())
			 	.forEach(attachmentId -> attachmentIds.add(attachmentId.toString()));
			// A string such as "[]" is not empty text but parses to no ids, so the lookup is
			// skipped.
			if (!attachmentIds.isEmpty()) {			
				attachments.addAll(sccDataService.getFileUploadsByIds(tenantId, attachmentIds));
			}
		}
		
		if (isIncludeOriginalAttachments()) {
			attachments.addAll(sccDataService.getFileUploadsBySocialItemId(tenantId, interactionId));
		}
		
		// The same upload can appear in both sources when a draft re-lists an original attachment,
		// so duplicates are collapsed by upload id.
		return Utilities.deduplicate(attachments, FileUploadInfo::getUploadId);
	}

	/**
	 * Lazily loads once and caches; the cached list is returned as is on later calls, even if the
	 * draft's fields have changed since.
	 */
	public Collection<FileUploadInfo> getAttachments() {
		if (attachments == null) {
			attachments = loadDraftAttachments();
		}
		return attachments;
	}

	public Long getDispositionId() {
		return dispositionId;
	}
	
	public void setDispositionId(Long dispositionId) {
		this.dispositionId = dispositionId;
	}
	
	public Long getProfileId() {
		return profileId;
	}
	
	public void setProfileId(Long campaignId) {
		this.profileId = campaignId;
	}
}
