package kd.bos.entity;

import kd.bos.stub.Host;

// Stand-in for the host platform: entity types, from the metadata that the main code ships or open.
public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String name) {
        return Host.type(name);
    }
}
