// Stand-in of the kd.bos platform: an operation run from a form.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, String entityId) {
        super(operateKey, entityId);
    }
}
