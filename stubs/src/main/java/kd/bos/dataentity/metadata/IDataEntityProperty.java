package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in for the host's entity property contract.
 */
public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();
}
