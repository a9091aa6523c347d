// Stand-in of the kd.bos platform: the editor of a unit field.
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class UnitEdit extends BasedataEdit {
    public UnitEdit(String key, IFormView view) {
        super(key, view);
    }
}
