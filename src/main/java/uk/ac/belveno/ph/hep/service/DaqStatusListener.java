package uk.ac.belveno.ph.hep.service;

/**
 * The listener interface for the Daq Status updates.
 *
 * @see DaqService
 */
public interface DaqStatusListener {

    /**
     * Called with the new status on each status update.
     */
    void newStatus(DaqService.DaqStatus status);

}
