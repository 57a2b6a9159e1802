/*
 * Carries a list of interactions together with per-media-type counts, stored as (media type id,
 * total) pairs in a list. Each typed setter appends a pair under the MediaType id. Each typed
 * getter scans for the first pair with that id and yields 0 when none exists.
 * getInteractionTotalsAsJSON emits every stored pair in insertion order. The interaction list is
 * copied on the way in and on the way out, so callers never hold the internal list.
 */
package com.syratec.agentconsole.model;

import com.syratec.text.common.MediaType;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InteractionListWithTotals {
	private static final Logger LOGGER = LoggerFactory.getLogger(InteractionListWithTotals.class);

	private List<Interaction> interactionList = new LinkedList<>();
	private List<MediaTotal> totals = new LinkedList<>();
	/**
	 * Immutable pair of a media type id and its count; the values are fixed at construction.
	 */
	private static class MediaTotal {
		private int mediaType = 0;
		private int total = 0;
		public MediaTotal(int mediaType, int total) {
			this.mediaType = mediaType;
			this.total = total;
		}
		
		public int getMediaType() {
			return mediaType;
		}
		
		public int getTotal() {
			return total;
		}
	}
	
	/**
	 * Linear scan over the pairs, where the first match wins. An unset media type and an explicit
	 * total of 0 both return 0, so callers cannot tell them apart.
	 */
	private int getMediaTotal(int mediaType) {
		for (MediaTotal mediaTotal: totals) {
			if (mediaTotal.getMediaType() == mediaType) {
				return mediaTotal.getTotal();
			}
		}
		
		return 0;
	}
	
	/**
	 * Appends without replacing. Setting emails to 3 and then to 5 leaves two EMAIL pairs:
	 * getTotalEmails still returns 3, and the JSON lists both.
	 */
	private void setMediaTotal(int mediaType, int total) {
		MediaTotal mediaTotal = new MediaTotal(mediaType, total);
		totals.add(mediaTotal);
	}
	
	public int getTotalChats() {
		return getMediaTotal(MediaType.CHAT.getId());
	}
	
	public void setTotalChats(int totalChats) {
		setMediaTotal(MediaType.CHAT.getId(), totalChats);
	}
	
	public int getTotalEmails() {
		return getMediaTotal(MediaType.EMAIL.getId());
	}
	
	public void setTotalEmails(int totalEmails) {
		setMediaTotal(MediaType.EMAIL.getId(), totalEmails);
	}
	
	public int getTotalSocials() {
		return getMediaTotal(MediaType.SOCIAL.getId());
	}
	
	public void setTotalSocials(int totalSocials) {
		setMediaTotal(MediaType.SOCIAL.getId(), totalSocials);
	}

	public int getTotalOnlineWorkItems() {
		return getMediaTotal(MediaType.ONLINEWORKITEM.getId());
	}

	public void setTotalOnlineWorkItems(int totalOnlineWorkItems) {
		setMediaTotal(MediaType.ONLINEWORKITEM.getId(), totalOnlineWorkItems);
	}

	public int getTotalOfflineWorkItems() {
		return getMediaTotal(MediaType.OFFLINEWORKITEM.getId());
	}

	public void setTotalOfflineWorkItems(int totalOfflineWorkItems) {
		setMediaTotal(MediaType.OFFLINEWORKITEM.getId(), totalOfflineWorkItems);
	}

	public int getTotalCases() {
		return getMediaTotal(MediaType.CASE.getId());
	}

	public void setTotalCases(int totalCases) {
		setMediaTotal(MediaType.CASE.getId(), totalCases);
	}

	public int getTotalSMSs() {
		return getMediaTotal(MediaType.SMS.getId());
	}

	public void setTotalSMSs(int totalSMSs) {
		setMediaTotal(MediaType.SMS.getId(), totalSMSs);
	}

	public List<Interaction> getInteractionList() {
		return new LinkedList<>(interactionList);
	}
	
	/**
	 * A null argument leaves the current list untouched, while an empty list clears it. Otherwise
	 * the elements are copied in, so later changes to the caller's list do not affect this object.
	 */
	public void setInteractionList(List<Interaction> interactionList) {
		if (interactionList != null) {
			this.interactionList.clear();
			if (!interactionList.isEmpty()) {
				this.interactionList.addAll(interactionList);
			}
		}
	}
	
	public List<MediaTotal> getTotals() {
		return new LinkedList<>(totals);
	}
	
	/**
	 * Builds one {"mediaType": id, "total": n} object per stored pair. A pair that fails to
	 * serialize is logged and left out, and the rest are still returned.
	 */
	public JSONArray getInteractionTotalsAsJSON() {
		JSONArray totalList = new JSONArray();
		for (MediaTotal mediaTotal : totals) {
			try {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("mediaType", mediaTotal.getMediaType());
				jsonObj.put("total", mediaTotal.getTotal());
				totalList.put(jsonObj);
			} catch (JSONException ex) {
				LOGGER.error("Error adding mediaType/total to JSONArray [{}]", ex.getLocalizedMessage(), ex);
			}		
		}
		
		return totalList;
	}	
}
