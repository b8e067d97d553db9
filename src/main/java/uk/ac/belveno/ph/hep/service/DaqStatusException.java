/*
 * Signals a DaqException for an action the current DaqService status forbids, optionally building
 * the message from that status.
 */
package uk.ac.belveno.ph.hep.service;

public class DaqStatusException extends DaqException {

    public DaqStatusException(String msg) {
        super(msg);
    }

    public DaqStatusException(DaqService.DaqStatus status) {
        super("Cannot invoke required action while status is: "
                + status.getInterpretation());
    }

}
