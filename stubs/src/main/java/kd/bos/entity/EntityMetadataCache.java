// Stand-in for the host platform: entity types, from the metadata that the main code ships or open.
package kd.bos.entity;

import kd.bos.stub.Host;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String name) {
        return Host.type(name);
    }
}
