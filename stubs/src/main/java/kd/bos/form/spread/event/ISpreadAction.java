package kd.bos.form.spread.event;

/**
 * Stand-in for the host's spreadsheet event contract.
 */
public interface ISpreadAction {
}
