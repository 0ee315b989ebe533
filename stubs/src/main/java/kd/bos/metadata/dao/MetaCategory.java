package kd.bos.metadata.dao;

/**
 * Stand-in for the host's metadata categories.
 */
public enum MetaCategory {
    Form, Entity
}
