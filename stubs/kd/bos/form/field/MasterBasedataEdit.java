// Stand-in of the kd.bos platform: the editor of a master base-data field.
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class MasterBasedataEdit extends BasedataEdit {
    public MasterBasedataEdit(String key, IFormView view) {
        super(key, view);
    }
}
