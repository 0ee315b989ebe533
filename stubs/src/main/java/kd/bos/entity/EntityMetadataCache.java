package kd.bos.entity;

import kd.bos.host.Metadata;

/**
 * Stand-in for the host's metadata cache: entity types loaded with the tenant data.
 */
public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return Metadata.entity(entityName);
    }
}
