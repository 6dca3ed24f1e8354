package eu.mc.sync.logic.services.flow;

/** How the assigned programs are fetched from the relay. */
public interface FlowProgramTransport {

    /**
     * One fetch. Never null in practice; {@link FlowProgramService} still reads a null as
     * {@link FlowProgramAnswer#unreached()}.
     */
    FlowProgramAnswer fetchPrograms();
}
