/*
 * Tests UrlPath and UrlQuery with UTF-8: paths keep decoded segments and are percent-encoded only
 * at build, and query strings are parsed from raw text, from a full URL or from a map, then
 * re-encoded.
 */
package urlbuild;

import static org.junit.Assert.assertEquals;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class UrlBuildTest {
    private static final Charset U = StandardCharsets.UTF_8;

    /**
     * Parses and re-encodes a query string.
     */
    private static String query(String q, boolean isFormUrlEncoded) {
        return UrlQuery.parse(q, U, isFormUrlEncoded).encode(U);
    }

    @Test
    public void pathKeepsTrailingSlashDecodesSegmentsAndEncodesAtBuild() {
        assertEquals("/a/b/c/", UrlPath.parse("/a/b/", U).append("c").build(U));
        assertEquals("/a/b", UrlPath.parse("a/b", U).build(U));
        UrlPath p = UrlPath.parse("/中 文/x%20y", U);
        assertEquals("/%E4%B8%AD%20%E6%96%87/x%20y", p.build(U));
        assertEquals("/中 文/x y", p.toString());
        assertEquals("/a%20b/c", new UrlPath().append(" /a b/ ").append("c").build(U));
        // A path holding only "/" builds to "", not "/".
        assertEquals("", UrlPath.parse("/", U).build(U));
    }

    @Test
    public void queryParseRules() {
        assertEquals("a=1%3D2&b", query("a=1=2&b", false));
        // "&amp;" is read as a plain "&" separator.
        assertEquals("a=1&b=2", query("a=1&amp;b=2", false));
        assertEquals("x=%E4%B8%AD&y=", query("http://h/p?x=%E4%B8%AD&y=", true));
        // "+" is read as a space and re-encoded as %20; repeated keys keep their order.
        assertEquals("k=v%20w&k=2", query("k=v+w&k=2", false));
        assertEquals("a=1&", query("a=1&", false));
    }

    @Test
    public void queryFromMapJoinsIterablesAndPrintsNullAsKeyOnly() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("list", Arrays.asList(1, 2));
        m.put("n", null);
        m.put("s", "a&b=c 中+");
        // Null values print the key only, iterables are joined by commas, and "&", "=", space and
        // "+" are escaped.
        assertEquals("list=1,2&n&s=a%26b%3Dc%20%E4%B8%AD%2B", new UrlQuery(m).encode(U));
    }
}
