/* Stand-in of the host platform (kd.bos): the data model of a view (one object of the form's entity). Plain, in memory, only what the module calls. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    int createNewEntryRow(String entry);

    void deleteEntryData(String entry);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean all);

    MainEntityType getDataEntityType();

    int getEntryCurrentRowIndex(String entry);

    DynamicObjectCollection getEntryEntity(String entry);

    Object getValue(String field);

    Object getValue(String field, int row);

    void setDataChanged(boolean changed);

    void setValue(String field, Object value);

    void setValue(String field, Object value, int row);
}
