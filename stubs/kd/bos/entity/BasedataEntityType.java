// Stand-in of the kd.bos platform: the main entity type of a base-data form.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name, String displayName, String appId) {
        super(name, displayName, appId);
    }
}
