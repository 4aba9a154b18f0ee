// Stand-in for the host platform: the data of a form: header fields and entries.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    DynamicObject getDataEntity();

    Object getValue(String field);

    Object getValue(String field, int row);

    void setValue(String field, Object value);

    void setValue(String field, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entry);

    int getEntryCurrentRowIndex(String entry);

    void setEntryCurrentRowIndex(String entry, int row);

    void deleteEntryData(String entry);

    int[] batchCreateNewEntryRow(String entry, TableValueSetter values);
}
