package eu.mc.sync.rest.service;

/**
 * How one attempt to deliver a batch of interactions ended, as far as the queue is concerned.
 */
public enum SendOutcome {

    /** The API took the batch; it can be forgotten. */
    DELIVERED,

    /** Nothing is wrong with the batch itself (outage, rate limit, rejected token): keep it and try again. */
    RETRY_LATER,

    /** Sending the same batch again cannot succeed (refused, or no token configured): drop it. */
    DISCARD
}
