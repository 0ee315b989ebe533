package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRow;

/**
 * Stand-in for the host's hyperlink click on a list row.
 */
public class BillListHyperLinkClickEvent extends HyperLinkClickEvent {
    private final ListSelectedRow currentRow;

    public BillListHyperLinkClickEvent(Object source, String fieldName, ListSelectedRow currentRow) {
        super(source, fieldName);
        this.currentRow = currentRow;
    }

    public ListSelectedRow getCurrentRow() {
        return currentRow;
    }
}
