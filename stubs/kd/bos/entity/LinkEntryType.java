// Stand-in of the kd.bos platform: the type of a link entry (rows that point at source bill rows).
package kd.bos.entity;

public class LinkEntryType extends EntryType {
    public LinkEntryType(String name, EntityType parent, String displayName) {
        super(name, parent, displayName);
    }
}
