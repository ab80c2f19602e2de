/* Stand-in of the host platform (kd.bos): an organisation reference field. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class OrgProp extends DynamicProperty {
    public OrgProp(String name) {
        super(name);
    }
}
