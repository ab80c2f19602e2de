/* Stand-in of the host platform (kd.bos): entity types by number, from kd.bos.host.Meta. */
package kd.bos.entity;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        return new BasedataEntityType(number);
    }
}
