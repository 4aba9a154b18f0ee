package kd.bos.dataentity.metadata;

// Stand-in for the host platform: the type of a record.
public interface IDataEntityType {
    String getName();
}
