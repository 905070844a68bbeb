/*
 * Implements TicketInfoSink with no members of its own; loadTicketInfo passes a new one to
 * fetchOrderDetails.
 */
package app.auth;

public final class EmptyTicketInfoSink implements TicketInfoSink {
    EmptyTicketInfoSink() {
    }
}
