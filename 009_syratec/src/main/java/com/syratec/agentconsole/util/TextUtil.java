package com.syratec.agentconsole.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * This class contains utility stuff for text processing
 *
 */
public class TextUtil {

   private static final Logger LOGGER = LoggerFactory.getLogger(TextUtil.class);

   public TextUtil() {
   }


   /**
    * Counts number of occurrences of the received regular expresion in a given string
    *
    * @param  String str
    * @param  String subStrAsRegex
    * @return int
    *
    */
   public int numSubstrings(String str, String subStrAsRegex) {
      // The regex is compiled on every call. Matches do not overlap, so "aaa" with "aa" counts 1.
      String regex = subStrAsRegex;
      String input = str;
      Pattern p = Pattern.compile(regex);
      Matcher m = p.matcher(input);

      int count = 0;
      while (m.find()) {
         count = count + 1;
      }

      return count;
   }


   /**
    * Returns number of times a string occurs in other string
    * @param  str
    * @param  subStr
    * @return
    */
   public int countSubstrings(String str, String subStr) {
      // Count number of substring occurrences with string manipulation
      int iSubstrings = (str.length() - str.replace(subStr, "").length()) / subStr.length();

      // Counts non-overlapping occurrences from the length lost: "abcabc" with "bc" gives (6-2)/2
      // = 2. An empty subStr divides by zero and throws ArithmeticException.
      return iSubstrings;
   }


   /**
    * Substitutes the portions of text related to videochat operations
    * with a readable description of the operation
    *
    * @param  String textToSanitize
    * @return String
    *
    */
   public String filterOutSightcallMessages(String textToSanitize) {
      // Both markers are regular expressions, so the brackets are escaped.
      String sightcallIniMarker = "\\[\\[\\[SIGHTCALL";
      String sightcallFinMarker = "\\]\\]\\]";
      String saneText = textToSanitize;
      String[] tmpTokens = null;
      String[] tmpInnerTokens = null;

      // Each pass rewrites the first marker block. An opening marker with no later "]]]"
      // leaves the rest of the text as it is.
      while (this.numSubstrings(saneText, sightcallIniMarker) > 0) {
         LOGGER.info("TextUtil::filterOutSightcallMessages() WE ENTERED THE CLEANING LOOP");
         tmpTokens = saneText.split(sightcallIniMarker, 2);
         tmpInnerTokens = tmpTokens[1].split(sightcallFinMarker, 2); // The actual text to translate is at [0]
         if (tmpInnerTokens.length < 2) {
            break;
         }
         saneText = tmpTokens[0] + this.translateSightcall(tmpInnerTokens[0]) + tmpInnerTokens[1];
      }

      return saneText;

   }

   /**
    * Finds the keyword that describes the video session event and
    * returns a more friendly message to inform about videochat operations
    *
    * @param  String
    * @return String
    *
    */
   private String translateSightcall(String textToAdapt) {
      // Order matters. SESSION is checked first, and CANCELLATION is checked before CANCEL because
      // it contains it. Anything unmatched reads as "link sent".
      String workCopy = textToAdapt.toUpperCase();
      if (workCopy.contains("SESSION")) {
         if (workCopy.contains("REQUEST")) {
            return "  Video and/or Audio session request received  ";
         } else if (workCopy.contains("REJECT")) {
            return "  Video and/or Audio session rejected  ";
         } else if (workCopy.contains("CANCEL")) {
            return "  Video and/or Audio session canceled  ";
         } else if (workCopy.contains("ACCEPT")) {
            return "  Video and/or Audio session accepted  ";
         } else {
            return "  Video and/or Audio session link sent  ";
         }
      } else if (workCopy.contains("ESCALATION")) {
         return "  Video and/or Audio escalation sent  ";
      } else if (workCopy.contains("CANCELLATION")) {
         return "  Video and/or Audio cancellation sent  ";
      } else if (workCopy.contains("ACTIVATE")) {
         return "  Video and/or Audio activated  ";
      } else if (workCopy.contains("TERMINATE")) {
         return "  Video and/or Audio terminated  ";
      } else if (workCopy.contains("REJECT")) {
         return "  Video and/or Audio session rejected  ";
      } else if (workCopy.contains("CANCEL")) {
         return "  Video and/or Audio session canceled  ";
      } else {
         return "  Video and/or Audio session link sent  ";
      }

   }

   /**
    * Reduces string size.
    *
    * @param input input string
    * @param maxBytes maximum number of UTF-8 bytes
    *
    * @return the string cut to at most maxBytes UTF-8 bytes
    */
   public static String reduceSize(String input, int maxBytes) {

       // The full byte encoding is done only to test the size. Null, empty and fitting input are
       // returned as is.
       if ((input == null) || (input.isEmpty()) || (input.getBytes(StandardCharsets.UTF_8).length <= maxBytes)) {
           return input;
       }

       char[] inputChar = input.toCharArray();
       CharsetEncoder charsetEncoder = StandardCharsets.UTF_8.newEncoder();
       // Lone surrogates encode as "?" instead of throwing.
       charsetEncoder.onMalformedInput(CodingErrorAction.REPLACE);
       charsetEncoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
       charsetEncoder.reset();
       CharBuffer inCharBuffer = CharBuffer.allocate(inputChar.length);
       inCharBuffer.put(input);
       inCharBuffer.rewind();
       // The encoder stops before a character that does not fit, so multi-byte sequences are never
       // split. "aé" with maxBytes 2 gives "a". A negative maxBytes throws
       // IllegalArgumentException here.
       ByteBuffer outCharBuffer = ByteBuffer.allocate(maxBytes);
       charsetEncoder.encode(inCharBuffer, outCharBuffer, true);
       charsetEncoder.flush(outCharBuffer);
       int length = outCharBuffer.position();
       byte[] resultByte = new byte[length];
       outCharBuffer.rewind();
       outCharBuffer.get(resultByte, 0, resultByte.length);
       return new String(resultByte, StandardCharsets.UTF_8);
   }

   /**
    * Reduces string length to maxLength, and logs a warning with the attribute name.  No-op if the string is null,  or if its length is at most maxLength
    * @param s string to trim
    * @param maxLength maximum length
    * @param attributeName attribute name to include in the log warning
    * @return truncated string or original string if its length is at most maxLength
    */
   public static String reduceStringLength(String s, int maxLength, String attributeName) {
       if(Objects.isNull(s)) {
           return null;
       }
       if(s.length() <= maxLength) {
           return s;
       }

       LOGGER.warn("Attribute [{}] trimmed to Max length [{}]", attributeName, maxLength);
       // Length counts UTF-16 chars, not bytes or code points, so the cut can fall between the
       // halves of a surrogate pair.
       return s.substring(0, maxLength);
   }

}
