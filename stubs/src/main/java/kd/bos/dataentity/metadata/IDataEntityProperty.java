// Stand-in for the host platform: a field of a type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
