// Stand-in of the kd.bos platform: hears F7 pickers before they open.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
