/*
 * Checks the plugin's refusals of outgoing HTTP under http.mode. Requests come both from a flow
 * triggered by a chat message and from requests the relay holds pending. The tests expect each
 * refusal to carry its reason, both in the relay's result line and in the flow's log output.
 */
package eu.mc.sync;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Outgoing HTTP under http.mode, from a flow and from the relay's pending requests. Every
 * name the JVM resolves here is 127.0.0.1, so no request can pass the policy; these are its refusals.
 */
public class OutgoingHttpTest extends StandInTest {

    /**
     * The flow fires on a message event containing "fetch", makes one HTTP call and logs the
     * resulting status and error placeholders.
     */
    private static final String FETCHER = FlowsTest.program("fetcher",
            "{'event':'message','contains':'fetch'}", "[{'type':'http','url':'https://api.relay.example/v1/message'},"
                    + "{'type':'log','text':'{http.status} {http.error}'}]");
    private static final String OFF = "Outgoing HTTP requests are off (http.mode: off).";

    @Test
    public void offRefusesEveryRequestAndReportsItOnce() throws Exception {
        relay.command(FlowsTest.flows(FETCHER));
        FlowsTest.startWith(this, 1);
        relay.command("http GET https://api.relay.example/v1/message");
        relayPrints("{\"state\":\"forbidden\",\"error\":\"" + OFF + "\"} for");
        server.console("join Alex");
        server.console("chat Alex fetch it");
        // A refused flow request logs status 0 followed by the refusal text.
        relayPrints("\"log\":\"0 " + OFF + "\"");
        // The server is stopped and nulled before counting, so no later result line can arrive and
        // the teardown does not stop it twice.
        server.stop();
        server = null;
        assertEquals(1, count(relay.printed(), "http result "));
    }

    @Test
    public void allowRefusesUnlistedHostsAndPrivateAddressesWithTheReason() throws Exception {
        relay.command(FlowsTest.flows(FETCHER));
        FlowsTest.startWith(this, 1, "http.mode: \"allow\"", "http.allow: \"relay.example\"");
        relay.command("http POST https://api.modrinth.com/v2/hook {\"a\": 1}");
        relay.command("http GET https://api.relay.example/v1/commands");
        relayPrints("{\"state\":\"forbidden\",\"error\":\"Host api.modrinth.com is not in http.allow.\"} for");
        // The listed host passes http.allow, but it is still refused because it resolves to the
        // private address 127.0.0.1.
        relayPrints("{\"state\":\"forbidden\",\"error\":\"Host api.relay.example resolves to the private address 127.0.0.1;");
        server.console("join Alex");
        server.console("chat Alex fetch it");
        relayPrints("\"log\":\"0 Host api.relay.example resolves to the private address 127.0.0.1;");
    }
}
