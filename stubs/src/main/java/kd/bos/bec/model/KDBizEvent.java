package kd.bos.bec.model;

/**
 * Stand-in for the host's business event.
 */
public class KDBizEvent {
    private final String eventNumber;

    public KDBizEvent(String eventNumber) {
        this.eventNumber = eventNumber;
    }

    public String getEventNumber() {
        return eventNumber;
    }
}
