/*
 * Prints MAC conversions between string, long and byte forms, MAC checks and repairs, traffic
 * strings parsed to kilobytes and kilobytes formatted back, and the name of every host type. Each
 * result goes straight to standard output; the only error caught is the invalid MAC.
 */
import com.braritro.powerpro.internet.client.InetHostType;
import com.braritro.powerpro.internet.client.InternetUtils;
import com.braritro.powerpro.internet.client.InvalidMacAddress;

import java.util.Arrays;

/** What a caller of 004_client does: MAC and traffic conversions, and the host type names from its messages. */
public class InternetClientExample {
	public static void main(String[] args) throws Exception {
		// The mixed-case hex groups show how each conversion treats letter case.
		String mac = "02:00:00:AB:cd:10";
		long packed = InternetUtils.macStringToLong(mac);
		System.out.println(mac + " is " + packed + ", back: " + InternetUtils.macLongToString(packed)
				+ ", as bytes: " + Arrays.toString(InternetUtils.macStringToByte(mac)));
		System.out.println("checkMac " + mac + ": " + InternetUtils.checkMac(mac, false) + ", 02:00:00:AB:cd: "
				+ InternetUtils.checkMac("02:00:00:AB:cd", false) + "; fixMac 001122aabbcc: " + InternetUtils.fixMac("001122aabbcc"));
		try {
			// G is not a hex digit, so this throws InvalidMacAddress.
			InternetUtils.macStringToLong("02:00:00:AB:cd:1G");
		} catch (InvalidMacAddress ex) {
			System.out.println("02:00:00:AB:cd:1G refused");
		}

		for (String traffic : new String[] { "12KB", "120 MB", "3 gb", "7 TB" })
			System.out.println("traffic \"" + traffic + "\" in KB: " + InternetUtils.strTrafficToLong(traffic));
		// 3145728 is 3 × 1024 × 1024; null shows how both formatters handle a missing value.
		for (Long kilobytes : new Long[] { 2048L, 1536L, 3145728L, null })
			System.out.println("KB " + kilobytes + " shown as " + InternetUtils.getTrafficAsString(kilobytes) + " ("
					+ InternetUtils.getTrafficAsDoubleString(kilobytes) + ")");

		for (InetHostType type : InetHostType.values())
			System.out.println("host type " + type.name() + " is named \"" + type + "\"");
		System.out.println("host types in set 5: " + Arrays.toString(InetHostType.fromSet(5)));
	}
}
