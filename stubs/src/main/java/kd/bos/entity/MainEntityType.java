/* Stand-in of the host platform (kd.bos): the type of a main entity. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    /** A declared field or entry of the entity, or null. */
    public IDataEntityProperty findProperty(String name) {
        return getProperty(name);
    }
}
