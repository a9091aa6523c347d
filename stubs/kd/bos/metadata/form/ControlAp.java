// Stand-in of the kd.bos platform: a control of a form's metadata.
package kd.bos.metadata.form;

public class ControlAp<T> {
    private final String key;
    private final String visible;

    public ControlAp(String key, String visible) {
        this.key = key;
        this.visible = visible;
    }

    public String getKey() {
        return key;
    }

    /** The status string of the control's "visible" setting, null when not set. */
    public String getVisible() {
        return visible;
    }
}
