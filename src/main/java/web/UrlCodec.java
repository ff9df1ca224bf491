package web;

import cn.hutool.core.net.RFC3986;
import cn.hutool.core.net.URLDecoder;

import java.nio.charset.Charset;

/**
 * Percent-encoding for urlbuild; a null charset leaves the text as it is.
 */
public abstract class UrlCodec {
   public static String encodePathSegment(final String segment, final Charset charset) {
      return charset == null ? segment : RFC3986.SEGMENT.encode(segment, charset);
   }

   /** Escapes '&' and '=' too, so names and values keep the pairs apart, and '+', which decode reads as a space. */
   public static String encodeQueryPart(final String part, final Charset charset) {
      return charset == null ? part : RFC3986.QUERY_PARAM_NAME.encode(part, charset).replace("+", "%2B");
   }

   /** '+' decodes to a space. */
   public static String decode(final String text, final Charset charset) {
      return charset == null ? text : URLDecoder.decode(text, charset);
   }
}
