/*
 * Static helpers that pull reporting fields out of an Interaction, such as subject, addresses,
 * author, customer details, offer interval, skill, media type and campaign. Several branch on
 * channel type and return null or an empty Optional for channels they don't handle. Some fetch
 * services or the ID converter from the application context, which must therefore be available.
 */
package com.syratec.agentconsole.event;

import com.syratec.agentconsole.model.Author;
import com.syratec.agentconsole.model.Interaction;
import com.syratec.agentconsole.model.ProfileOptions;
import com.syratec.agentconsole.service.AuthorManagerService;
import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.agentconsole.util.IDConvertor;
import com.syratec.agentconsole.util.Utilities;
import com.syratec.foundation.SccAppContextUtil;

import java.util.Optional;

public final class InteractionExtractor {

	private InteractionExtractor() {
	}

	public static String getInteractionSubject(Interaction interaction) {
		switch (interaction.getChannelType()) {
		case PREVIEW_CHAT:
		case PROACTIVE_CHAT:
		case VIDEO:
		case CHAT:
		case SOCIAL_CHAT:
		// Chat-like channels use the customer's original question as the subject; any channel not
		// listed, SOCIAL for example, gives null.
		case SMS: {
			return interaction.getChatOriginalQuestion();
		}
		case EMAIL: {
			return interaction.getTitle();
		}
		default: {
			return null;
		}
		}
	}

	public static String getInteractionToAddress(Interaction interaction) {
		switch (interaction.getChannelType()) {
		case SMS:
			// For SMS the number is read as a named field through the data service; the
			// interaction's tenant id string must parse as a long, or NumberFormatException is
			// thrown.
			SCCDataService sccDataService = SccAppContextUtil.getService(SCCDataService.class);
			return sccDataService.getInteractionFieldValue(Long.parseLong(interaction.getTenantId()),
					interaction.getId(), "campaignSMSNumber");
		case EMAIL:
			return interaction.getToAddress();
		default:
			return null;
		}
	}

	public static String getInteractionFromAddress(Interaction interaction) {
		return interaction.getAuthorAccount();
	}

	public static Author getAuthor(Long tenantId, Interaction interaction) {
		Author author = interaction.getmAuthor();
		if (author != null) {
			// Prefers the contact returned for the tenant and ids; if that lookup returns null,
			// the interaction's own author is kept, and a null author is returned as null.
			Author vccContact = SccAppContextUtil.getService(AuthorManagerService.class).getVCCContact(tenantId,
					author.getId(), author.getVccContactId());
			if (vccContact != null) {
				author = vccContact;
			}
		}
		return author;
	}

	public static Long getContactId(Author author) {
		Long result = null;
		if (author != null) {
			result = author.getVccContactId();
		}
		return result;
	}

	public static String getCustomerName(Author author) {
		String result = null;
		if (author != null) {
			result = Utilities.join(" ", author.getFname(), author.getLname());
		}
		return result;
	}

	public static String getCustomerEmail(Author author) {
		String result = null;
		if (author != null) {
			// A null author gives null, but an author without an email gives an empty string.
			result = (author.getEmail()) != null ? author.getEmail() : "";
		}
		return result;
	}

	private static ProfileOptions getProfileOptions(Long tenantId, Interaction interaction) {
		return new ProfileOptions(tenantId, Long.parseLong(interaction.getSCCProfileId()));
	}

	/**
	 * Only positive times count: a chat time-to-accept of 0 gives an empty Optional, as do
	 * PREVIEW_CHAT, PROACTIVE_CHAT and any channel not listed, all of which reach the default -1.
	 */
	public static java.util.Optional<Integer> getOfferInterval(Long tenantId, Interaction interaction) {
		int timeToAccept;
		switch (interaction.getChannelType()) {
		case VIDEO:
		case CHAT:
		case SOCIAL_CHAT:
		case SMS:
			timeToAccept = getProfileOptions(tenantId, interaction).getChatTimeToAccept();
			break;
		case EMAIL:
			timeToAccept = getProfileOptions(tenantId, interaction).getEmailTimeToAccept();
			break;
		case SOCIAL:
			timeToAccept = getProfileOptions(tenantId, interaction).getSocialTimeToAccept();
			break;
		default:
			timeToAccept = -1;
			break;
		}
		if (timeToAccept > 0) {
			return java.util.Optional.of(timeToAccept);
		} else {
			return java.util.Optional.empty();
		}
	}

	public static Long getSkillId(Long tenantId, Interaction interaction) {
		Long groupId = interaction.getVccGroupId();
		// A null or negative group id counts as missing and is replaced by converting the value
		// from getSccGroupId for the tenant.
		if (groupId == null || groupId < 0) {
			groupId = IDConvertor.getInstance().getVCCSkillId(tenantId, interaction.getSccGroupId());
		}
		return groupId;
	}

	public static String getMediaType(Interaction interaction) {
		return interaction.getChannelType().toString();
	}

	public static Long getCampaignId(Long tenantId, Interaction interaction) {
		return IDConvertor.getInstance().getVCCCampaignId(tenantId, Long.valueOf(interaction.getSCCProfileId()));
	}
}
