package eu.mc.sync.logic.services.http;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Decides which outgoing HTTP requests may leave this server ({@code http.mode} and
 * {@code http.allow} in config.yml).
 *
 * <ul>
 * <li>{@code off} (the default, and what any unknown mode means): every request is refused.</li>
 * <li>{@code allow}: an https request to a host listed in http.allow, or a subdomain of one.</li>
 * </ul>
 * Whatever the list says, a host that resolves to a private, loopback or link-local address is
 * refused: a flow written in Discord must not become a way into the server's own network. The
 * host is resolved here for that; the JVM caches the lookup, so the connection that follows goes
 * to the address that was checked.
 */
public final class HttpPolicy {

    public static final String OFF = "off";
    public static final String ALLOW = "allow";

    /** The methods HttpURLConnection can send; others (PATCH) it rejects. */
    static final List<String> METHODS = Collections.unmodifiableList(
            Arrays.asList("GET", "POST", "PUT", "DELETE", "HEAD"));

    /** Name resolution; replaceable in tests, which must not depend on a resolver. */
    interface Resolver {
        InetAddress[] resolve(String host) throws UnknownHostException;
    }

    private final String mode;
    private final List<String> hosts;
    private final Resolver resolver;

    /**
     * @param mode  http.mode as configured
     * @param hosts http.allow, comma separated
     */
    public HttpPolicy(String mode, String hosts) {
        this(mode, hosts, new Resolver() {
            @Override
            public InetAddress[] resolve(String host) throws UnknownHostException {
                return InetAddress.getAllByName(host);
            }
        });
    }

    HttpPolicy(String mode, String hosts, Resolver resolver) {
        // Anything but "allow" (any case, spaces around it) means off, null included.
        this.mode = mode != null && ALLOW.equalsIgnoreCase(mode.trim()) ? ALLOW : OFF;
        this.hosts = parseHosts(hosts);
        this.resolver = resolver;
    }

    public boolean isEnabled() {
        return ALLOW.equals(mode);
    }

    /** The mode in force: {@link #OFF} or {@link #ALLOW}. */
    public String getMode() {
        return mode;
    }

    /**
     * @return why the request is refused, or null when it may be sent
     */
    public String refuse(String method, String url) {
        if (!isEnabled()) {
            return "Outgoing HTTP requests are off (http.mode: off).";
        }
        // Normalised again because refuse can be called with a method that was not cleaned up.
        String verb = method == null ? "" : method.trim().toUpperCase(Locale.ROOT);
        if (!METHODS.contains(verb)) {
            return "Method " + method + " is not supported; use one of " + METHODS + ".";
        }
        if (url == null || url.trim().isEmpty()) {
            return "The request has no URL.";
        }
        String host;
        try {
            URI uri = new URI(url.trim());
            // A plain http URL is refused here too, not only other schemes.
            if (!"https".equalsIgnoreCase(uri.getScheme())) {
                return "Only https URLs are allowed: " + url;
            }
            host = uri.getHost();
            // The connection parses the URL again with java.net.URL; the two must name the same host,
            // or the check below would be about a different server than the one contacted.
            if (host == null || !host.equalsIgnoreCase(new URL(url.trim()).getHost())) {
                return "The URL names no clear host: " + url;
            }
        } catch (URISyntaxException | java.net.MalformedURLException e) {
            return "The URL is not valid: " + url;
        }
        host = host.toLowerCase(Locale.ROOT);
        // "example.com." is the same host as "example.com" and must match the same entry.
        if (host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }
        if (!isListed(host)) {
            return "Host " + host + " is not in http.allow.";
        }
        InetAddress[] addresses;
        try {
            // URI.getHost keeps the brackets around an IPv6 literal; the resolver gets the address
            // without them.
            addresses = resolver.resolve(host.startsWith("[") ? host.substring(1, host.length() - 1) : host);
        } catch (UnknownHostException e) {
            return "Host " + host + " could not be resolved.";
        }
        if (addresses == null || addresses.length == 0) {
            return "Host " + host + " could not be resolved.";
        }
        // Every address is checked, not just the first: a name with one public and one private
        // address is refused.
        for (InetAddress address : addresses) {
            if (isPrivate(address)) {
                return "Host " + host + " resolves to the private address " + address.getHostAddress()
                        + "; private, loopback and link-local addresses are always refused.";
            }
        }
        return null;
    }

    /** A listed host itself, or any subdomain of it (a label boundary, so "evil-example.com" is not "example.com"). */
    private boolean isListed(String host) {
        for (String listed : hosts) {
            // For example, with "example.com" listed, "api.example.com" matches and
            // "badexample.com" does not.
            if (host.equals(listed) || host.endsWith("." + listed)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Addresses that lead into the server's own network rather than to the internet: loopback,
     * link-local, private (10/8, 172.16/12, 192.168/16, IPv6 unique local fc00::/7), shared
     * carrier-grade NAT (100.64/10), "this network" (0/8 and the unspecified address), multicast
     * and the reserved 240/4.
     */
    static boolean isPrivate(InetAddress address) {
        if (address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress()
                || address.isAnyLocalAddress() || address.isMulticastAddress()) {
            return true;
        }
        byte[] bytes = address.getAddress();
        // IPv4. first == 0 is 0/8, and first >= 240 is 240/4 including broadcast. (second & 0xc0)
        // == 64 covers 100.64 to 100.127: 100.100 matches, 100.128 does not.
        if (bytes.length == 4) {
            int first = bytes[0] & 0xff;
            int second = bytes[1] & 0xff;
            return first == 0 || first >= 240 || (first == 100 && (second & 0xc0) == 64);
        }
        // The remaining case is 16-byte IPv6: fc00::/7 means a first byte of 0xfc or 0xfd.
        return (bytes[0] & 0xfe) == 0xfc;
    }

    /** The http.allow entries, lower case; a leading "*." or a trailing dot is tolerated. */
    private static List<String> parseHosts(String hosts) {
        List<String> parsed = new ArrayList<String>();
        if (hosts == null) {
            return parsed;
        }
        // Commas and whitespace both separate. A leading separator yields an empty first entry,
        // which the isEmpty check drops.
        for (String entry : hosts.split("[,\\s]+")) {
            String host = entry.trim().toLowerCase(Locale.ROOT);
            // "*.example.com" means the same as "example.com", because subdomains match anyway.
            if (host.startsWith("*.")) {
                host = host.substring(2);
            }
            // Loops, so repeated dots at either end are removed as well.
            while (host.startsWith(".")) {
                host = host.substring(1);
            }
            while (host.endsWith(".")) {
                host = host.substring(0, host.length() - 1);
            }
            if (!host.isEmpty()) {
                parsed.add(host);
            }
        }
        return parsed;
    }
}
