/* Stand-in of the host platform (kd.bos): entity types by number, from kd.bos.host.Meta; a number no metadata declares is refused. */
package kd.bos.entity;

import kd.bos.exception.KDBizException;
import kd.bos.host.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        if (!Meta.declared(number)) {
            throw new KDBizException("No metadata declares the entity " + number + ".");
        }
        return new BasedataEntityType(number);
    }
}
