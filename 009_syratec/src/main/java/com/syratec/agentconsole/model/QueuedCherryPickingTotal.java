/*
 * Counts, per agent, how many chats, emails, social items and cases have been added to the
 * cherry-picking queue, using four atomic counters. increment adds to one counter and reports
 * whether that counter is still open; buildMessage takes all four totals at once and closes the
 * counters. Once buildMessage has run, every later increment reports false and later builds return
 * null, so each instance yields at most one non-null message unless all four totals were zero.
 */
package com.syratec.agentconsole.model;

import com.syratec.agentconsole.handler.AgentEventsHandler;
import com.syratec.text.common.EventType;
import com.syratec.text.common.MediaType;
import com.syratec.text.common.MessageType;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps track of amount of media type contacts which have been added to the cherry-picking queue for an agent
 *
 */
public class QueuedCherryPickingTotal {
	private final Long tenantId;
	private final Long userId;

	/**
	 * Start at 0 and are set to Integer.MIN_VALUE by buildMessage; nothing in this class sets them
	 * back to zero.
	 */
	private final AtomicInteger totalChats;
	private final AtomicInteger totalEmails;
	private final AtomicInteger totalSocials;
	private final AtomicInteger totalCases;

	public QueuedCherryPickingTotal(Long tenantId, Long userId) {
		super();
		this.tenantId = tenantId;
		this.userId = userId;

		this.totalChats = new AtomicInteger(0);
		this.totalEmails = new AtomicInteger(0);
		this.totalSocials = new AtomicInteger(0);
		this.totalCases = new AtomicInteger(0);
	}

	/**
	 * True when at least one argument is above zero; with no arguments or only zeros and negatives
	 * it returns false.
	 */
	private boolean shouldSend(final int... data) {
		for (final int i : data) {
			if (i > 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns null when no counter was positive. Example: chats 3, others 0 → a message with
	 * totals 3, 0, 0, 0, and all four counters now hold MIN_VALUE.
	 */
	public JSONObject buildMessage() {
		// fetch current values and reset to something "special";
		// later increments then report a negative value
		final int chats = totalChats.getAndSet(Integer.MIN_VALUE);
		final int emails = totalEmails.getAndSet(Integer.MIN_VALUE);
		final int socials = totalSocials.getAndSet(Integer.MIN_VALUE);
		final int cases = totalCases.getAndSet(Integer.MIN_VALUE);

		// A second call reads MIN_VALUE plus any later increments, which stays negative, so it
		// returns null.
		if (shouldSend(chats, emails, socials, cases)) {
			final JSONObject message = new JSONObject();

			JSONObject context;

			JSONObject body;
			context = AgentEventsHandler.getHeader(tenantId, EventType.INTERACTION_EVENTS,
					MessageType.NEW_CHERRY_INTERACTION_STATS.getMsgId(), Long.valueOf(0), "", false, 1, "");

			// One entry per media type in a fixed order (chat, email, social, case), each carrying
			// its total even when zero.
			final JSONArray bodyContent = new JSONArray();
			{
				{
					body = new JSONObject();
					body.put("mediaType", MediaType.CHAT.getId());
					body.put("total", chats);

					bodyContent.put(body);
				}
				{
					body = new JSONObject();
					body.put("mediaType", MediaType.EMAIL.getId());
					body.put("total", emails);

					bodyContent.put(body);
				}
				{
					body = new JSONObject();
					body.put("mediaType", MediaType.SOCIAL.getId());
					body.put("total", socials);

					bodyContent.put(body);
				}
				{
					body = new JSONObject();
					body.put("mediaType", MediaType.CASE.getId());
					body.put("total", cases);

					bodyContent.put(body);
				}
			}

			final JSONObject payLoad = new JSONObject();
			payLoad.put("messageId", MessageType.NEW_CHERRY_INTERACTION_STATS.getMsgId());
			payLoad.put("body", bodyContent);

			message.put("context", context);
			message.put("payLoad", payLoad);

			return message;
		}

		return null;
	}

	/**
	 * After buildMessage the counter is MIN_VALUE, so incrementAndGet yields MIN_VALUE + 1 and
	 * this returns false. An unknown media type touches no counter, leaves newValue at 0 and
	 * therefore returns true.
	 */
	public boolean increment(final int mediaType) {
		int newValue = 0;

		switch (mediaType) {
			case Agents.MEDIA_TYPE_SOCIAL:
				newValue = totalSocials.incrementAndGet();
				break;
			case Agents.MEDIA_TYPE_CHAT:
				newValue = totalChats.incrementAndGet();
				break;
			case Agents.MEDIA_TYPE_EMAIL:
				newValue = totalEmails.incrementAndGet();
				break;
			case Agents.MEDIA_TYPE_CASE:
				newValue = totalCases.incrementAndGet();
				break;
			default:
		}

		return newValue >= 0;
	}

	public Long getTenantId() {
		return tenantId;
	}

	public Long getUserId() {
		return userId;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();

		builder.append("QueuedCherryPickingTotal [tenantId=").append(tenantId);
		builder.append(", userId=").append(userId);
		// Appending an AtomicInteger uses its toString, so this prints the live value,
		// MIN_VALUE-based once buildMessage has run.
		builder.append(", totalChats=").append(totalChats);
		builder.append(", totalEmails=").append(totalEmails);
		builder.append(", totalSocials=").append(totalSocials);
		builder.append(", totalCases=").append(totalCases).append("]");

		return builder.toString();
	}
}
