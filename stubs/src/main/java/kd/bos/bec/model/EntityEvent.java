package kd.bos.bec.model;

import java.util.List;

/**
 * Stand-in for the host's entity event: the entity and the keys of its bills.
 */
public class EntityEvent extends KDBizEvent {
    private final String entityNumber;
    private final List<String> businesskeys;

    public EntityEvent(String eventNumber, String entityNumber, List<String> businesskeys) {
        super(eventNumber);
        this.entityNumber = entityNumber;
        this.businesskeys = businesskeys;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public List<String> getBusinesskeys() {
        return businesskeys;
    }
}
