/*
 * Declares no methods, so it serves only as a type to implement.
 */
package app.auth;

public interface TicketInfoSink {
}
