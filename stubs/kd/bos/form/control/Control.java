// Stand-in of the kd.bos platform: a control of a form; its state lives in the view.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    protected final String key;
    protected final IFormView view;
    protected final List<Object> listeners = new ArrayList<>();

    public Control(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    public void addClickListener(ClickListener listener) {
        listeners.add(listener);
    }

    /** The listeners registered in this request. */
    public List<Object> getListeners() {
        return listeners;
    }

    public void setVisible(String flag, boolean visible) {
        view.setVisible(visible, key);
    }

    public void setEnable(String flag, boolean enable, int row) {
        view.setEnable(enable, row, key);
    }
}
