package kd.bos.dataentity.metadata;

// Stand-in for the host platform: a field of a type.
public interface IDataEntityProperty {
    String getName();
}
