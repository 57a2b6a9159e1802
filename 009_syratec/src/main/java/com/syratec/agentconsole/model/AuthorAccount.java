/*
 * Describes one author's account on a social or messaging channel: a type string, handle name and
 * id, image and profile URLs, an update time and an int relation. The String constants list the
 * known account type names, and getTypeFromString maps free text onto them by case-insensitive
 * comparison. toJSON reads every value through its getter, so the handle-name fallback in
 * getHandleName also shapes the JSON output.
 */
package com.syratec.agentconsole.model;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthorAccount {
	private static final Logger LOGGER = LoggerFactory.getLogger(AuthorAccount.class);
	/**
	 * Default for the type field; getTypeFromString has no branch for it, so passing this name
	 * there returns null.
	 */
	public static final String ACCOUNT_UNKNOWN = "Unknown";

	public static final String ACCOUNT_FACEBOOK = "Facebook";

	public static final String ACCOUNT_TWITTER = "Twitter";

	public static final String ACCOUNT_BEDO = "debo";

	public static final String ACCOUNT_BLOGGER = "blogger";

	public static final String ACCOUNT_DELICIOUS = "delicious";

	public static final String ACCOUNT_DEVIANART = "devianart";

	public static final String ACCOUNT_DIGG = "digg";

	public static final String ACCOUNT_EMAIL = "Email";

	public static final String ACCOUNT_FLICKR = "flickr";

	public static final String ACCOUNT_FRIENDFEED = "friendfee";

	public static final String ACCOUNT_GOOGLEPLUS = "googleplus";

    public static final String ACCOUNT_GOOGLE = "google";
	
	public static final String ACCOUNT_LASTFM = "last.fm";
	
	public static final String ACCOUNT_LINKEDIN = "linkedin";

	public static final String ACCOUNT_MYSPACE = "myspace";

	public static final String ACCOUNT_NEWSVINE = "newsvine";

	public static final String ACCOUNT_NING = "ning";

	public static final String ACCOUNT_ORKUT = "orkut";

	public static final String ACCOUNT_PINTEREST = "pinterest";

	public static final String ACCOUNT_REDDIT = "reddit";

	public static final String ACCOUNT_RSS = "rss";

	public static final String ACCOUNT_STUMBLEUPON = "stumbleupon";

	public static final String ACCOUNT_TECHNORATI = "technoratir";

	public static final String ACCOUNT_TUMBLR = "tumblr";

	public static final String ACCOUNT_VIMEO = "vimeo";

	public static final String ACCOUNT_WORDPRESS = "wordpress";

	public static final String ACCOUNT_YAHOO = "yahoo";

	public static final String ACCOUNT_YOUTUBE = "youtube";
	

	public static final String ACCOUNT_ARTICLE = "article";
	
	public static final String ACCOUNT_NOTE = "note";
	
	public static final String ACCOUNT_TWDM = "twitter direct";

	public static final String ACCOUNT_TELLIGENT_WIKI = "Telligent WiKi";

	public static final String ACCOUNT_TELLIGENT_BLOG = "Telligent Blog";

	public static final String ACCOUNT_TELLIGENT_FORUM = "Telligent Forum";

	// User Status
	public static final String ACCOUNT_TELLIGENT_STATUS = "Telligent Status";
	
	public static final String ACCOUNT_VOXEO = "Twitter Voxeo";

	public static final String ACCOUNT_FACEBOOK_PM = "Facebook PM";

	public static final String ACCOUNT_CHAT = "Chat";

	/**
	 * authorId starts as null and is not included in toJSON.
	 */
	private String authorId;
	/**
	 * type starts as the unknown constant, handle name, handle id and image URL as empty strings,
	 * and the update time as 0; the constructor sets the remaining fields.
	 */
	private String type = ACCOUNT_UNKNOWN;
	private String handleName = "";
	private String handleId = "";
	private String imageURL = "";
	private Long updateTime = 0L;
	private int relation;
	private String profileURL;

	public AuthorAccount() {
		authorId = null;
		// relation reads -1 until setRelation stores a value, and any int is accepted.
		relation = -1;
		profileURL = "";
	}

	/**
	 * profileURL starts as an empty string, so toJSON writes an empty value rather than dropping
	 * the key until a null is set.
	 */
	public String getProfileURL() {
		return profileURL;
	}

	public void setProfileURL(String profileURL) {
		this.profileURL = profileURL;
	}

	public int getRelation() {
		return relation;
	}

	public void setRelation(int p_iRelation) {
		relation = p_iRelation;
	}

	/**
	 * Because org.json's put drops a key whose value is null, a null update time or profile URL
	 * leaves that key out of the result.
	 */
	public JSONObject toJSON() {
		JSONObject lvJSON = new JSONObject();

		try {
			lvJSON.put("type", this.getType());
			lvJSON.put("handleName", this.getHandleName());
			lvJSON.put("handleId", this.getHandleId());
			lvJSON.put("imageURL", this.getImageURL());
			lvJSON.put("updateTime", this.getUpdateTime());
			lvJSON.put("relation", this.getRelation());
			lvJSON.put("profileURL", this.getProfileURL());
		} catch (Exception ex) {
			LOGGER.error("Unexpected error", ex);
			// Unlike the other serializers here, any exception is logged and turned into a null
			// result rather than a partial object.
			return null;
		}

		return lvJSON;
	}

	/**
	 * Maps a type name, ignoring case, to its account type constant.
	 *
	 * @param lvType type name
	 * @return the matching account type, or null if none matches
	 */
	public static String getTypeFromString(String lvType) {
		// Null input returns null before any comparison, so the equalsIgnoreCase calls below never
		// receive null.
		if (lvType == null) {
			return null;
		} else if (lvType.equalsIgnoreCase(ACCOUNT_TWITTER)) {
			return ACCOUNT_TWITTER;
		} else if (lvType.equalsIgnoreCase(ACCOUNT_FACEBOOK)) {
			return ACCOUNT_FACEBOOK;
		} else if (lvType.equalsIgnoreCase(ACCOUNT_BEDO)) {
			return ACCOUNT_BEDO;
		} else if (lvType.equalsIgnoreCase(ACCOUNT_BLOGGER)) {
			return ACCOUNT_BLOGGER;
		} else if (lvType.equalsIgnoreCase(ACCOUNT_DELICIOUS)) {
			return ACCOUNT_DELICIOUS;
		} else if (lvType.equalsIgnoreCase(ACCOUNT_DEVIANART)) {
			return ACCOUNT_DEVIANART;
		} else if (lvType.equalsIgnoreCase(ACCOUNT_DIGG)) {
			return ACCOUNT_DIGG;
		} else if (lvType.equalsIgnoreCase(ACCOUNT_EMAIL)) {
			return ACCOUNT_EMAIL;
		} else if (lvType.equalsIgnoreCase(ACCOUNT_FLICKR)) {
			return ACCOUNT_FLICKR;
		} else if (lvType.equalsIgnoreCase(ACCOUNT_FRIENDFEED)) {
			return ACCOUNT_FRIENDFEED;
		} else if (lvType.equalsIgnoreCase(ACCOUNT_GOOGLEPLUS)) {
			return ACCOUNT_GOOGLEPLUS;
		}  else if (lvType.equalsIgnoreCase(ACCOUNT_GOOGLE)) {
            return ACCOUNT_GOOGLE;
        } else if (lvType.equalsIgnoreCase(ACCOUNT_LASTFM)) {
			return ACCOUNT_LASTFM;
		} else if (lvType.equalsIgnoreCase(ACCOUNT_LINKEDIN)) {
			return ACCOUNT_LINKEDIN;
		} else if (lvType.equalsIgnoreCase(ACCOUNT_MYSPACE)) {
			return ACCOUNT_MYSPACE;
		} else if (lvType.equalsIgnoreCase(ACCOUNT_NEWSVINE)) {
			return ACCOUNT_NEWSVINE;
		} else if (lvType.equalsIgnoreCase(ACCOUNT_NING)) {
			return ACCOUNT_NING;
		} else if (lvType.equalsIgnoreCase(ACCOUNT_ORKUT)) {
			return ACCOUNT_ORKUT;
		} else if (lvType.equalsIgnoreCase(ACCOUNT_PINTEREST)) {
            return ACCOUNT_PINTEREST;
        }else if (lvType.equalsIgnoreCase(ACCOUNT_REDDIT)) {
			return ACCOUNT_REDDIT;
		} else if (lvType.equalsIgnoreCase(ACCOUNT_RSS)) {
			return ACCOUNT_RSS;
		} else if (lvType.equalsIgnoreCase(ACCOUNT_STUMBLEUPON)) {
			return ACCOUNT_STUMBLEUPON;
		} else if (lvType.equalsIgnoreCase(ACCOUNT_TECHNORATI)) {
			return ACCOUNT_TECHNORATI;
		} else if (lvType.equalsIgnoreCase(ACCOUNT_TUMBLR)) {
			return ACCOUNT_TUMBLR;
		} else if (lvType.equalsIgnoreCase(ACCOUNT_VIMEO)) {
			return ACCOUNT_VIMEO;
		} else if (lvType.equalsIgnoreCase(ACCOUNT_WORDPRESS)) {
			return ACCOUNT_WORDPRESS;
		} else if (lvType.equalsIgnoreCase(ACCOUNT_YAHOO)) {
			return ACCOUNT_YAHOO;
		} else if (lvType.equalsIgnoreCase(ACCOUNT_YOUTUBE)) {
			return ACCOUNT_YOUTUBE;
		} else if (lvType.equalsIgnoreCase(ACCOUNT_ARTICLE)) {
			return ACCOUNT_ARTICLE;
		} else if (lvType.equalsIgnoreCase(ACCOUNT_NOTE)) {
			return ACCOUNT_NOTE;
		} else if (lvType.equalsIgnoreCase(ACCOUNT_TWDM)) {
			return ACCOUNT_TWDM;
		} else if (lvType.equalsIgnoreCase(ACCOUNT_TELLIGENT_WIKI)) {
			return ACCOUNT_TELLIGENT_WIKI;
		} else if (lvType.equalsIgnoreCase(ACCOUNT_TELLIGENT_BLOG)) {
			return ACCOUNT_TELLIGENT_BLOG;
		} else if (lvType.equalsIgnoreCase(ACCOUNT_TELLIGENT_FORUM)) {
			return ACCOUNT_TELLIGENT_FORUM;
		} else if (lvType.equalsIgnoreCase(ACCOUNT_TELLIGENT_STATUS)) {
			return ACCOUNT_TELLIGENT_STATUS;
		} else if (lvType.equalsIgnoreCase(ACCOUNT_VOXEO)) {
			return ACCOUNT_VOXEO;
		} else if (lvType.equalsIgnoreCase(ACCOUNT_FACEBOOK_PM)) {
			return ACCOUNT_FACEBOOK_PM;
		}  else if(lvType.equalsIgnoreCase(ACCOUNT_CHAT)) {
			return ACCOUNT_CHAT;
		} else if (lvType.equalsIgnoreCase(ACCOUNT_EMAIL)) {
			return ACCOUNT_EMAIL;
		}
		// Text matching none of the names, including the unknown constant, gives null, so callers
		// get either a canonical constant or null.
		return null;
	}

	public String getAuthorId() {
		return authorId;
	}

	public void setAuthorId(String authorId) {
		this.authorId = authorId;
	}

	public Long getUpdateTime() {
		return updateTime;
	}

	/**
	 * Accepts null, which the getter then returns unchanged.
	 */
	public void setUpdateTime(Long lTime) {
		updateTime = lTime;
	}

	public String getType() {
		return type;
	}

	/**
	 * Stores any string; nothing here checks it against the constants or normalizes its case.
	 */
	public void setType(String type) {
		this.type = type;
	}

	public String getHandleName() {
		// A name needs at least two characters to be used: null, an empty string or a single
		// character such as "a" makes the method return the handle id instead.
		if (handleName != null && handleName.length() > 1) {
			return handleName;
		} else {
			return getHandleId();
		}
	}

	public void setHandleName(String handleName) {
		this.handleName = handleName;
	}

	public String getHandleId() {
		return handleId;
	}

	public void setHandleId(String handleId) {
		this.handleId = handleId;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}
}
