/*
 * Keeps URL query parameters in a TableMap, in the order they are added. Values arrive through put
 * and putAll, which turn iterables and iterators into comma-joined strings and other objects into
 * strings, or through parseQuery, which scans a raw query string and stores decoded keys and
 * values. encode walks the stored entries in order, writing encoded key=value pairs joined by '&'
 * and leaving out '=' when a value is null.
 */
package urlbuild;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.IterUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.map.TableMap;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BiConsumer;

import text.StringTools;

import web.UrlCodec;

public class UrlQuery {
   
   /**
    * Keys are CharSequence; values are strings, or null for a name that appeared without '='.
    */
   private final TableMap params;
   
   public UrlQuery() {
      // Passing null takes the empty-map branch, which gives a map sized 16.
      this(null);
   }
   
   public UrlQuery(final Map queryMap) {
      if (MapUtil.isNotEmpty(queryMap)) {
         // Sized to the incoming map; an empty or null map gets the default of 16 instead.
         this.params = new TableMap(
             queryMap.size());
         putAll(queryMap);
      } else {
         this.params = new TableMap(16);
      }
   }
   
   /**
    * 解析 query 字符串，按照key、value和&符号解析 <br>
    *                key1=v1&key2=v2
    *
    * @param query URL
    * @return UrlQuery
    */
   public static UrlQuery parse(final String query, final Charset charset, final boolean isFormUrlEncoded) {
      final UrlQuery urlQuery = new UrlQuery();
      urlQuery.parseQuery(query, charset, isFormUrlEncoded);
      return urlQuery;
   }
   
   /**
    * 增加 Key-Value 对到 query
    *
    * @param key   键
    * @param value 值，0个、1个或多个
    * @return this
    */
   public UrlQuery put(final CharSequence key, final Object value) {
      // The value goes through toParamValue first, so collections are stored as one comma-joined
      // string.
      this.params.put(key, toParamValue(value));
      return this;
   }
   
   /**
    * 将表单的键值对放入 UrlQuery
    *
    * @param form 表单的键值对
    * @return this
    */
   public UrlQuery putAll(final Map form) {
      if (MapUtil.isNotEmpty(form)) {
         // Keys must be CharSequence, because each entry is routed through put(CharSequence,
         // Object).
         form.forEach((BiConsumer<CharSequence, Object>) this::put);
      }
      return this;
   }
   
   /**
    * 将 Query 中的key-Value对转换为字符串形式，需要编码的键值对会被编码<br>
    * 键值对之间按照添加顺序排序
    *
    * @param charset 编码
    * @return 字符串
    */
   public String encode(final Charset charset) {
      // An empty query encodes to "".
      if (MapUtil.isEmpty(this.params)) {
         return "";
      }
      return encodeQuery(this.params, charset);
   }
   
   /**
    * 解析URL的Query部分<br>
    * Query部分是body形式：例如key1=value1&key2=value2<br>
    * 获取到的key和value会被解码
    *
    * @param query           Query部分字符串，例如a=1&amp;b=2
    * @param charset         decode charset
    * @param isFormUrlEncoded 是否先截取'?'之后的部分
    */
   public UrlQuery parseQuery(final String query, final Charset charset, final boolean isFormUrlEncoded) {
      if (StringTools.isBlank(query)) {
         return this;
      }
      final String queryStr;
      if (isFormUrlEncoded) {// 检查 url
         final int indexOfQuery = query.indexOf('?');
         if (indexOfQuery > -1) {
            queryStr = StringTools.substringFrom(query, indexOfQuery + 1);
            if (StringTools.isBlank(queryStr)) {
               return this;
            }
         } else {
            queryStr = query;
         }
      } else {
         queryStr = query;
      }
      final int len = queryStr.length();
      String name = null;
      int pos = 0;
      int i;
      char c;
      // The name is taken at the first '=' after the last '&', and later '=' characters stay in
      // the value. Example: "a=1=2&b" stores a with "1=2", and b with a null value.
      for (i = 0; i < len; i++) {
         c = queryStr.charAt(i);
         if (c == '&') {
            putParam(name, queryStr.substring(pos, i), charset);
            // 兼容 urlQuery 中的"&amp;"
            if (i + 4 < len && "amp;".equals(queryStr.substring(i + 1, i + 5))) {
               i += 4;
            }
            name = null;
            pos = i + 1;
         } else if (c == '=' && name == null) {
            name = queryStr.substring(pos, i);
            pos = i + 1;
         }
      }
      
      // Stores the last pair, which no '&' ends; i equals len here, so the value runs to the end
      // of the string.
      putParam(name, queryStr.substring(pos, i), charset);
      
      return this;
   }
   
   /**
    * 将参数解码后加入到 query 中
    *
    * @param key     键
    * @param value   值
    * @param charset 编码
    */
   private void putParam(final String key, final String value, final Charset charset) {
      // When a name is present, a null value becomes "", so "a=" is stored as a with "" and
      // encodes back as "a=".
      if (null != key) {
         this.params.put(
             UrlCodec.decode(key, charset),
             StringTools.nullToEmpty(UrlCodec.decode(value, charset)));
      } else if (null != value) {
         // 只有值
         params.put(UrlCodec.decode(value, charset), null);
      }
   }
   
   /**
    * 编码URL请求<br>
    * QueryParams存储为有序列表
    *
    * @param queryParams 请求参数对象
    * @param charset     编码，如果query中包含中文，需此项传入编码
    * @return 编码后的参数字符串
    */
   private static String encodeQuery(final TableMap queryParams, final Charset charset) {
      if (MapUtil.isEmpty(queryParams)) {
         return "";
      }
      final StringBuilder builder = new StringBuilder();
      boolean isFirst = true;
      // Entries come out of the TableMap in their stored order, which fixes the output order.
      for (final Map.Entry param : (Iterable<Map.Entry>) queryParams) {
         if (isFirst) {
            isFirst = false;
         } else {
            builder.append("&");
         }
         
         final CharSequence key = (CharSequence) param.getKey();
         if (key != null) {
            builder.append(UrlCodec.encodeQueryPart(StringTools.asString(key), charset));
            final CharSequence value = (CharSequence) param.getValue();
            // A null value writes only the key, with no '='.
            if (value != null) {
               builder.append("=");
               builder.append(UrlCodec.encodeQueryPart(StringTools.asString(value), charset));
            }
         }
      }
      return builder.toString();
   }
   
   /**
    * 格式化参数值<br>
    * 支持 Iterator、Iterable 格式
    *
    * @param value 参数值
    * @return 格式化后的参数字符串
    */
   private static String toParamValue(final Object value) {
      // 多值时转换为逗号分隔的字符串
      String result;
      // Example: a List of "x" and "y" becomes "x,y" before encodeQuery encodes it.
      if (value instanceof Iterable) {
         //用逗号配隔的字符串集合
         result = CollUtil.join((Iterable) value, ",");
      } else if (value instanceof Iterator) {
         result = IterUtil.join((Iterator) value, ",");
      } else {
         result = cn.hutool.core.convert.Convert.toStr(value);
      }
      return result;
   }
   
   @Override
   public String toString() {
      // Encodes with a null charset, leaving its handling to UrlCodec.
      return encode(null);
   }
   
}
