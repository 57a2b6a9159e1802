/*
 * Rewrites src URLs in HTML email bodies that point at the attachment service path into cid:
 * references, and records the matching entries in the caller's attachment JSONArray, which it
 * changes in place. replaceHtmlSrcUrl matches entries by uploadId. replaceHtmlUrlForComposeEmail
 * copies files referenced from another interaction into the new one through AttachmentService, and
 * also rewrites the raw text. getEmailHeader builds In-Reply-To and References headers from the
 * stored reply data.
 */
package com.syratec.agentconsole.util;

import com.syratec.agentconsole.email.AttachmentService;
import com.syratec.agentconsole.email.FileUploadInfo;
import com.syratec.agentconsole.service.SCCDataService;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.utility.JSONUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The utility class for message operations.
 *
 */
public final class MessageUtil {

   private MessageUtil() {
   }

   private static final Logger LOGGER = LoggerFactory.getLogger(MessageUtil.class);
   /**
    * A src containing this path points at a stored attachment. The text after its last separator
    * is the file name, and the segment right after the path is the source interaction id.
    */
   private static final String ATTACHMENT_URL =  "/strsvcs/rs/svc/attachments/interactions/email/";
   private static final String MESSAGE = "message";
   private static final String OLDFILENAME = "oldfilename";

   /**
    * @param message: html content
    * @param lvListOfAttachment: list of attachement from Agent storage
    * @param lvInteractionId: generated interaction id
    * @param tenantId: tenant id
    * @param userId: user name
    * @return String: updated html content
    */

   public static String replaceHtmlSrcUrl(String message, JSONArray lvListOfAttachment, String lvInteractionId,
      long tenantId, String userId) {
      if (message == null) {
         return message;
      }

      Document doc = null;
      try {
         doc = Jsoup.parse(message);
         if (doc == null) {
            return message;
         }

         // The empty case-insensitive regex matches any value, so this selects every element
         // carrying a src attribute, not only images.
         Elements images = doc.select("[src~=(?i)]");
         LOGGER.debug("input elements count: {}", images.size());
         for (Element image : images) {
            String lvSrc = image.attr("src");
            if (lvSrc != null) {
               if (lvSrc.contains(ATTACHMENT_URL)) {
                  // Example: with "/" as the separator, ".../email/77/abc123" yields "abc123".
                  String fileName = StringUtils.substringAfterLast(lvSrc, File.separator);
                  LOGGER.trace("Found filename {}", fileName);
                  int index = indexOfAttachmentByUploadId(lvListOfAttachment, fileName);
                  JSONObject jsonObj = null;
                  // When no entry has this uploadId, names that are empty, ".", ".." or contain a
                  // slash are skipped and their src is left as it is. Any other name gets a new
                  // inline entry of size 0 whose disk name sits under the interaction id.
                  if (index == -1) {
                     if (!isPathSegment(fileName)) {
                        continue;
                     }
                     jsonObj = new JSONObject();
                     jsonObj.put("tenantId", tenantId);
                     jsonObj.put("userId", userId);
                     jsonObj.put("fileSize", 0);
                     jsonObj.put("origFileName", fileName);
                     jsonObj.put("diskFileName", lvInteractionId + File.separator + fileName);
                     jsonObj.put("inline", true);
                     lvListOfAttachment.put(jsonObj);
                  } else {
                     // For an existing entry, the name is taken from the last segment of its disk
                     // file name and also stored as origFileName, so the cid below follows the
                     // stored name.
                     jsonObj = lvListOfAttachment.getJSONObject(index);
                     fileName = StringUtils.substringAfterLast(jsonObj.getString("diskFileName"), File.separator);
                     jsonObj.put("origFileName", fileName);
                     jsonObj.put("inline", true);
                     lvListOfAttachment.put(index, jsonObj);
                  }
                  // The cid is the file name up to its first dot, e.g. "img.01.png" gives
                  // "cid:img".
                  image.attr("src", "cid:" + StringUtils.substringBefore(fileName, "."));
                  LOGGER.debug("Found src [{}], replacing with [{}]", lvSrc,
                     "cid:" + StringUtils.substringBefore(fileName, "."));
               }
            }
         }
         // Jsoup wraps a fragment in html, head and body, so the returned text is a full document.
         return doc.html();

      } catch (Exception e) {
         // On any failure the original message is returned, but entries already added to
         // lvListOfAttachment stay there.
         LOGGER.error("Exception occurred for ", e);
      }
      return message;
   }

   public static String[] replaceHtmlUrlForComposeEmail(String message, JSONArray lvListOfAttachment, String interactionId, long tenantId, String userId) {
      // Slot 0 receives the reserialised HTML with cid: links and slot 1 the raw message with its
      // URLs rewritten. Both stay null when message is null.
      String[] result = new String[2];
      if (message == null) {
         return result;
      }

      Document doc = null;
      doc = Jsoup.parse(message);
      String sourceInteractionId = null;
      if (doc != null) {
         Elements images = doc.select("[src~=(?i)]");
         LOGGER.debug("input elements count: {}", images.size());
         for (Element image : images) {
            String lvSrc = image.attr("src");
            if (lvSrc != null) {
               if (lvSrc.contains(ATTACHMENT_URL)) {
                  String fileName = StringUtils.substringAfterLast(lvSrc, File.separator);
                  LOGGER.debug("Found filename {}", fileName);
                  // Only the value from the last matching src survives the loop, and it alone
                  // drives the text replacement after it.
                  sourceInteractionId = StringUtils.substringBetween(lvSrc, ATTACHMENT_URL, File.separator);
                  // Matching on oldfilename lets a second image with the same name, seen later in
                  // this call, reuse the entry copied for the first instead of copying again.
                  int index = indexOfAttachmentByOldFileName(lvListOfAttachment, fileName);
                  JSONObject jsonObj = JSONUtil.getJSONObjectByIndex(lvListOfAttachment, index);

                  // A copy happens only when both names are single path segments and no entry
                  // exists. Otherwise jsonObj may stay null and the cid falls back to fileName.
                  if (isPathSegment(fileName) && isPathSegment(sourceInteractionId) && jsonObj == null) {
                     jsonObj = getUpdatedMessage(message, fileName, tenantId, sourceInteractionId, interactionId, lvSrc);
                     // getUpdatedMessage carries the rewritten message under "message". It is read
                     // here and removed before the entry joins the list.
                     message = JSONUtil.getString(jsonObj, MESSAGE, message, true);
                     jsonObj.put("userId", userId);
                     jsonObj.put("inline", true);
                     jsonObj.put(OLDFILENAME, fileName);
                     jsonObj.remove(MESSAGE);
                     lvListOfAttachment.put(jsonObj);
                  }

                  String resultFileName = JSONUtil.getString(jsonObj, "origFileName", fileName, true);
                  LOGGER.debug("Found src [{}], replacing with [{}]", lvSrc,
                     "cid:" + StringUtils.substringBefore(resultFileName, "."));
                  image.attr("src", "cid:" + StringUtils.substringBefore(resultFileName, "."));
               }
            }
         }

         if (sourceInteractionId != null) {
            // The id is replaced as literal text, only where it follows the attachment URL.
            message = StringUtils.replace(message, ATTACHMENT_URL + sourceInteractionId + "/",
               ATTACHMENT_URL + interactionId + "/");
         }
         result[0] = doc.html();
         result[1] = message;
         return result;
      }
      return result;
   }

   private static JSONObject getUpdatedMessage(String message, String fileName, long tenantId, String sourceInteractionId, String interactionId, String lvSrc) {
      // A name containing a dot is treated as a file in the source interaction's directory; a name
      // without one is treated as an upload id looked up in the database.
      AttachmentService attachmentService = SccAppContextUtil.getService(AttachmentService.class);
      JSONObject jsonObj = new JSONObject();
      if (fileName.contains(".")) {
         jsonObj = attachmentService.copyFileToInteractionDirectory(tenantId, interactionId, sourceInteractionId + "/" + fileName);
         // Example: lvSrc ".../email/11/pic.png" with uploadId "u9" and interactionId "22" becomes
         // ATTACHMENT_URL + "22/attachment_by_id/u9/u9".
         message = StringUtils.replace(message, lvSrc, ATTACHMENT_URL + interactionId + "/attachment_by_id/" + JSONUtil.getString(jsonObj, "uploadId", "", true) + "/" +
         JSONUtil.getString(jsonObj, "uploadId", "", true));
      } else {
         List<FileUploadInfo> fileUploadInfo = SccAppContextUtil.getService(SCCDataService.class).getFileUploadsById(tenantId, fileName);
         // When no upload is found, the returned object holds only the unchanged message.
         if (fileUploadInfo != null && !fileUploadInfo.isEmpty()) {
            LOGGER.debug("Found the attachment in DB");
            jsonObj = attachmentService.copyFileToInteractionDirectory(tenantId, interactionId, fileUploadInfo.get(0).getDiskFileName());
            message = StringUtils.replace(message, lvSrc, StringUtils.replace(lvSrc, fileName, jsonObj.getString("uploadId")));
         }
      }
      jsonObj.put(MESSAGE, message);
      return jsonObj;
   }

   /**
    * True only for a non-empty name that is neither "." nor ".." and has no forward or back slash,
    * so joining it into a path cannot leave its directory.
    */
   private static boolean isPathSegment(String name) {
      return StringUtils.isNotEmpty(name) && !".".equals(name) && !"..".equals(name)
         && !StringUtils.containsAny(name, '/', '\\');
   }

   /**
    * Compares fileName case-insensitively with each entry's uploadId and returns the first
    * matching index. It returns -1 when nothing matches or the list is null or empty.
    */
   private static int indexOfAttachmentByUploadId(JSONArray lvListOfAttachment, String fileName) {

      if (lvListOfAttachment == null || lvListOfAttachment.length() == 0) {
         return -1;
      }
      for (int i = 0; i < lvListOfAttachment.length(); i++) {
         if (lvListOfAttachment.getJSONObject(i).has("uploadId")) {
            if (lvListOfAttachment.getJSONObject(i).get("uploadId").toString().equalsIgnoreCase(fileName)) {
               return i;
            }
         }
      }
      return -1;
   }

   /**
    * Same as indexOfAttachmentByUploadId, but matches on oldfilename.
    */
   private static int indexOfAttachmentByOldFileName(JSONArray lvListOfAttachment, String fileName) {

      if (lvListOfAttachment == null || lvListOfAttachment.length() == 0) {
         return -1;
      }
      for (int i = 0; i < lvListOfAttachment.length(); i++) {
         if (lvListOfAttachment.getJSONObject(i).has(OLDFILENAME)) {
            if (lvListOfAttachment.getJSONObject(i).get(OLDFILENAME).toString().equalsIgnoreCase(fileName)) {
               return i;
            }
         }
      }
      return -1;
   }

   public static String replaceHtmlSrcUrlForEmailTranscript(String message, String itemId) {
      // Example: ATTACHMENT_URL + "42/attachment/x" becomes "42/x".
      return StringUtils.replace(message, ATTACHMENT_URL + itemId + "/attachment", itemId);
   }

    public static Map<String, String> getEmailHeader(Long tenantId, String itemId) {
        Map<String, String> result = new HashMap<>();
        // The result stays empty when itemId is null, no reply data exists, or no Message-ID is
        // found.
        if (itemId == null) {
            return result;
        }
        String replyData = SccAppContextUtil.getService(SCCDataService.class).getInteractionReplyData(tenantId, itemId);
        if (replyData == null) {
              return result;
          }

        String references = null;
        String messageId = null;
       if (!StringUtils.isEmpty(replyData)) {
          // Reply data is a JSON array of key/value objects. The value under __OmniEmailHeaders__
          // is itself a JSON string of the original headers, and only the first such entry is
          // read.
          JSONArray array = new JSONArray(replyData);
          for (int i = 0; i < array.length(); i++) {
             JSONObject obj = (JSONObject) array.get(i);
             String key = (String) obj.get("key");
             if ("__OmniEmailHeaders__".equals(key)) {
                JSONObject emailHeaderObj = new JSONObject((String) obj.get("value"));
                if (emailHeaderObj.has("References")) {
                   references = (String) emailHeaderObj.get("References");
                }
                if (emailHeaderObj.has("Message-ID")) {
                   messageId = (String) emailHeaderObj.get("Message-ID");
                }
                break;
             }
          }
          // Example: Message-ID "<m2>" with References "<m1>" gives In-Reply-To "<m2>" and
          // References "<m1> <m2>".
          if (messageId != null) {
              result.put("In-Reply-To", messageId);
              if (references != null) {
                // Sometimes references come with the new line, we want to remove that too.
                references = references.replaceAll("(\r\n|\n|\r)", "");
                references += " " + messageId;
              } else {
                references = messageId;
              }
              result.put("References", references);
          }
       }
       LOGGER.debug("InReplyTo {} References {}", messageId, references);
       return result;
    }

}
