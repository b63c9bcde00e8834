package cn.m4399.operate;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class IpUtils {

    /**
     * The first IPv4 and the first IPv6 address of the device's network interfaces, "" where there
     * is none; loopback and link-local addresses are skipped when skipLocal is true.
     */
    public static String[] getIpAddresses(boolean skipLocal) {
        // Index 0 holds the IPv4 address, index 1 the IPv6 address.
        String[] ips = {"", ""};
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (skipLocal && (address.isLoopbackAddress() || address.isLinkLocalAddress())) {
                        continue;
                    }
                    // Only the first address of each family is kept, in the order the interfaces
                    // are listed.
                    if (address instanceof Inet4Address && ips[0].isEmpty()) {
                        ips[0] = address.getHostAddress();
                    } else if (address instanceof Inet6Address && ips[1].isEmpty()) {
                        ips[1] = address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // no interface can be read: the addresses stay empty
        }
        // The array always has two entries, each possibly "".
        return ips;
    }
}
