/*
 * Holds a URL path as an ordered list of decoded segments plus a trailing-slash flag. parse and
 * parsePath split an encoded path on '/', decode each piece and append it; append adds one raw
 * segment after trimming. build encodes each segment again and puts a '/' before each one.
 * toString builds with a null charset, leaving its handling to UrlCodec.
 */
package urlbuild;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.net.URLDecoder;

import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;

import text.StringTools;

import web.UrlCodec;

public class UrlPath {
   // 路径分段列表，每段需要编码
   private List segments;
   // 结尾是否需要'/'
   private boolean trailingSlash;
   
   public static UrlPath parse(final String path, final Charset charset) {
      final UrlPath urlPath = new UrlPath();
      urlPath.parsePath(path, charset);
      return urlPath;
   }
   
   /**
    * 增加一个路径节点<br>
    * 传入的节点会去除首尾空白和'/'
    *
    * @param segment 路径节点
    * @return this
    */
   public UrlPath append(final CharSequence segment) {
      addSegment(trimSegment(segment), false);
      return this;
   }
   
   /**
    * 获取 URL 的路径部分，开头带'/'，结尾看情况
    *
    * @param charset 编码
    * @return 路径
    */
   public String build(final Charset charset) {
      // An empty or never-created list yields "", whatever trailingSlash says.
      if (CollUtil.isEmpty(segments)) {
         return "";
      }
      final StringBuilder sb = new StringBuilder();
      for (final String segment : (List<String>) segments) {
         sb.append('/');
         sb.append(
             UrlCodec.encodePathSegment(segment, charset));
      }
      // Example: segments [a, b] give "/a/b/" when trailingSlash is set and "/a/b" otherwise.
      if (this.trailingSlash || StringTools.isEmpty(sb)) {
         sb.append('/');
      }
      return sb.toString();
   }
   
   /**
    * 将编码过的 path 值，解析为原始节点<br>
    * path按照 '/' 分段
    *
    * @param path    编码的路径，不包含其他部分
    * @param charset 解码用的编码
    * @return this
    */
   public UrlPath parsePath(final String path, final Charset charset) {
      if (StringTools.isNotEmpty(path)) {
         // The trailing slash is recorded here because trimSegment strips it before splitting.
         if (StringTools.endsWith(path, '/')) {
            this.trailingSlash = true;
         }
         // Example: "/a/b/" sets trailingSlash, trims to "a/b" and appends the decoded segments a
         // and b.
         for (final String seg : StringTools.split(trimSegment(path), '/')) {
            addSegment(URLDecoder.decodeForPath(seg, charset), false);
         }
      }
      return this;
   }
   
   /**
    * 添加一个分段
    *
    * @param segment  分段
    * @param atStart true添加到起始位置，否则添加到结尾
    */
   private void addSegment(final CharSequence segment, final boolean atStart) {
      // The list is created on the first add; both callers here pass atStart false, so segments
      // keep their order.
      if (segments == null) {
         segments = new LinkedList();
      }
      final String segmentStr = StringTools.asString(segment);
      if (atStart) {
         segments.add(0, segmentStr);
      } else {
         segments.add(segmentStr);
      }
   }
   
   /**
    * 修正路径节点，去除首尾空白和'/'
    *
    * @param segment 节点
    * @return 修正后的path，首尾不含'/'
    */
   private static String trimSegment(final CharSequence segment) {
      // A null segment fails here, before any trimming.
      Assert.notNull(segment, "Path segment must be not null!");
      // A lone "/" becomes empty. Other input loses outer whitespace, then one leading and one
      // trailing '/', then whitespace again, so " /a/ " becomes "a" and "//a" becomes "/a".
      if ("/".contentEquals(segment)) {
         return "";
      }
      return
          StringTools.trim(
              StringTools.removeSuffix(
                  StringTools.removePrefix(
                      StringTools.trim(segment),
                      "/"),
                  "/"));
   }
   
   @Override
   public String toString() {
      return build(null);
   }
}
