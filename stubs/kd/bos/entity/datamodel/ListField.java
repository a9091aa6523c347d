// Stand-in of the kd.bos platform: a column of a list.
package kd.bos.entity.datamodel;

public class ListField {
    private final String key;

    public ListField(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
