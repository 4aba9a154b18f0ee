package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

// Stand-in for the host platform: fills the base data that records refer to.
public interface IRefrencedataProvider {
    void fillReferenceData(Object[] objects, IDataEntityType type);
}
