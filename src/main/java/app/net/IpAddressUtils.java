/*
 * Validates dotted-quad IPv4 strings with a regular expression and packs a valid address into one
 * 32-bit int.
 */
package app.net;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract public class IpAddressUtils {

    public static boolean isValidIpv4(String ip) {
        // Each octet alternative accepts 0 to 255 without leading zeros, so "01" and "256" fail,
        // and matches() requires the whole string to fit.
        String regex = "(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])"
                + "(\\." + "(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])"
                + "){3}";
        Pattern mPattern = Pattern.compile(regex);
        Matcher m = mPattern.matcher(ip);
        return m.matches();
    }

    public static int toIpInt(String addr) {
        if (isValidIpv4(addr)) {
            Pattern pattern = Pattern.compile("\\d+");
            Matcher matcher = pattern.matcher(addr);

            // Packs the four octets into one int, first octet in the highest byte
            int res = 0;
            int i = 0;
            while (matcher.find()) {
                res |= (Integer.parseInt(matcher.group()) << ((3 - i) * 8));
                i++;
            }
            return res;

        }
        // Any string that fails isValidIpv4 ends here.
        throw new RuntimeException("Invalid addr");
    }
}
