// Stand-in for the host platform: fills the base data that records refer to.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IRefrencedataProvider {
    void fillReferenceData(Object[] objects, IDataEntityType type);
}
