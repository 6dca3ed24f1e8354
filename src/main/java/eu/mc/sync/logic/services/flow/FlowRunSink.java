package eu.mc.sync.logic.services.flow;

/** Where finished (and refused) runs are reported; the plugin hands them on as flow_run interactions. */
public interface FlowRunSink {

    /**
     * Takes one report, whose meta() is what travels on to the relay.
     */
    void report(FlowRunReport report);
}
