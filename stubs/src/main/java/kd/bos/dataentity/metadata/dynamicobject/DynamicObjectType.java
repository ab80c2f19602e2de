/* Stand-in of the host platform (kd.bos): the type of a DynamicObject (entity, entry row or query row). */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.host.Meta;

public class DynamicObjectType {
    private final String name;
    private final Meta.EntityMeta meta;

    public DynamicObjectType(String name) {
        this(name, Meta.entity(name));
    }

    public DynamicObjectType(String name, Meta.EntityMeta meta) {
        this.name = name;
        this.meta = meta;
    }

    public String getName() {
        return name;
    }

    /** Field types of this type (kd.bos.host machinery). */
    public Meta.EntityMeta getMeta() {
        return meta;
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection c = new DataEntityPropertyCollection();
        for (String f : meta.fields()) {
            c.add(getProperty(f));
        }
        return c;
    }

    /** The declared field, or null. */
    public DynamicProperty getProperty(String name) {
        String type = meta.fieldType(name);
        if (type == null) {
            return null;
        }
        if ("date".equals(type)) {
            return new DateTimeProp(name);
        }
        if ("ref".equals(type) && "bos_org".equals(meta.refEntity(name))) {
            return new OrgProp(name);
        }
        return new DynamicProperty(name);
    }
}
