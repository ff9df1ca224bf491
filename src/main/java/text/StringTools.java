/*
 * Static string helpers that delegate to hutool's CharSequenceUtil, which accepts null input. Only
 * split adds its own rule, and the other helpers forward their arguments as they are.
 */
package text;

import cn.hutool.core.text.CharSequenceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers for urlbuild, over hutool's CharSequenceUtil.
 */
public abstract class StringTools {
   public static boolean isEmpty(final CharSequence str) {
      return CharSequenceUtil.isEmpty(str);
   }

   public static boolean isNotEmpty(final CharSequence str) {
      return CharSequenceUtil.isNotEmpty(str);
   }

   public static boolean isBlank(final CharSequence str) {
      return CharSequenceUtil.isBlank(str);
   }

   /**
    * hutool names this method endWith, and a null or empty string gives false.
    */
   public static boolean endsWith(final CharSequence str, final char c) {
      return CharSequenceUtil.endWith(str, c);
   }

   /** An empty string gives an empty list, so UrlPath.parse("/") has no segments. */
   public static List<String> split(final CharSequence str, final char separator) {
      // isEmpty is also true for null, so a null string also gives an empty list. That list is a
      // new, mutable ArrayList.
      return isEmpty(str) ? new ArrayList<>() : CharSequenceUtil.split(str, separator);
   }

   public static String asString(final CharSequence str) {
      // Returns null for null input, otherwise toString of the sequence.
      return CharSequenceUtil.str(str);
   }

   public static String trim(final CharSequence str) {
      return CharSequenceUtil.trim(str);
   }

   public static String removePrefix(final CharSequence str, final CharSequence prefix) {
      // Returns the text unchanged when it does not start with prefix.
      return CharSequenceUtil.removePrefix(str, prefix);
   }

   public static String removeSuffix(final CharSequence str, final CharSequence suffix) {
      return CharSequenceUtil.removeSuffix(str, suffix);
   }

   public static String substringFrom(final CharSequence str, final int fromIndex) {
      // Returns the tail starting at fromIndex. For example, substringFrom("/a/b", 1) gives "a/b".
      return CharSequenceUtil.subSuf(str, fromIndex);
   }

   public static String nullToEmpty(final CharSequence str) {
      // Turns null into "" so callers can concatenate without a null check.
      return CharSequenceUtil.nullToEmpty(str);
   }
}
