/*
 * Tests HttpPolicy, which is built from a mode, a comma-separated host list and a resolver. refuse
 * returns null for an allowed request, or a text giving the reason for a refusal. Lookups go
 * through a map-backed resolver, so each test sets the address a host resolves to before it calls
 * refuse.
 */
package eu.mc.sync.logic.services.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class HttpPolicyTest {

    /** Host name to address, so the rules are tested without a resolver. */
    private final Map<String, String> dns = new HashMap<String, String>();

    /**
     * Resolves from the dns map, and a host with no entry fails with UnknownHostException. Each
     * map value is a literal address, so getByName parses it without a network lookup.
     */
    private final HttpPolicy.Resolver resolver = new HttpPolicy.Resolver() {
        @Override
        public InetAddress[] resolve(String host) throws UnknownHostException {
            String address = dns.get(host);
            if (address == null) {
                throw new UnknownHostException(host);
            }
            return new InetAddress[] { InetAddress.getByName(address) };
        }
    };

    @Test
    public void offRefusesEverything() {
        HttpPolicy policy = new HttpPolicy("off", "api.example.com", resolver);
        // The host resolves to a public address, so the refusal can only come from the mode.
        dns.put("api.example.com", "93.184.216.34");
        assertFalse(policy.isEnabled());
        assertNotNull(policy.refuse("GET", "https://api.example.com/"));
        assertEquals("an unknown mode is off", "off", new HttpPolicy("al low", "", resolver).getMode());
    }

    @Test
    public void allowAdmitsListedHostsAndTheirSubdomainsOnly() {
        // The list is split on commas and spaces around the entries are trimmed. A plain entry
        // admits its subdomains, and the wildcard entry admits x.other.org.
        HttpPolicy policy = new HttpPolicy("allow", " example.com, *.other.org ", resolver);
        dns.put("example.com", "93.184.216.34");
        dns.put("api.example.com", "93.184.216.35");
        dns.put("evil-example.com", "93.184.216.36");
        dns.put("x.other.org", "93.184.216.37");
        assertTrue(policy.isEnabled());
        assertNull(policy.refuse("GET", "https://example.com/a"));
        // The method and the host are matched without regard to case, and a query string does not
        // matter.
        assertNull(policy.refuse("post", "https://API.example.com/hook?x=1"));
        assertNull(policy.refuse("GET", "https://x.other.org/"));
        // A name that only ends with the listed text, without a dot boundary, is refused. The
        // reason names the http.allow setting.
        assertTrue(policy.refuse("GET", "https://evil-example.com/").contains("http.allow"));
        // A listed name used as the start of a longer domain is not a match.
        assertTrue(policy.refuse("GET", "https://example.com.evil.net/").contains("http.allow"));
        assertNotNull("plain http", policy.refuse("GET", "http://example.com/"));
        assertNotNull("unsupported method", policy.refuse("PATCH", "https://example.com/"));
    }

    @Test
    public void privateLoopbackAndLinkLocalAddressesAreRefusedEvenWhenListed() {
        HttpPolicy policy = new HttpPolicy("allow", "example.com,127.0.0.1", resolver);
        // Covers loopback, the private IPv4 ranges, link-local, shared address space and the
        // unspecified address, plus IPv6 loopback, link-local and unique-local addresses.
        String[] inside = { "127.0.0.1", "10.1.2.3", "172.16.0.9", "192.168.1.1", "169.254.169.254",
                "100.64.0.1", "0.0.0.0", "::1", "fe80::1", "fd00::1" };
        for (String address : inside) {
            // Each pass maps the same host name to a different address, so the refusal comes from
            // the resolved address, not from the name.
            dns.put("in.example.com", address);
            String refusal = policy.refuse("GET", "https://in.example.com/");
            assertNotNull(address, refusal);
            assertTrue(refusal, refusal.contains("private address"));
        }
        // A URL that uses the literal address as its host is refused as well.
        dns.put("127.0.0.1", "127.0.0.1");
        assertNotNull(policy.refuse("GET", "https://127.0.0.1/"));
    }
}
