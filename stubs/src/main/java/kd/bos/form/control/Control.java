// Stand-in for the host platform: a control of a form, by key.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    private final String key;
    private final IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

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
        clickListeners.add(listener);
    }

    /** The user's click: each registered listener is told. */
    public void click() {
        new ArrayList<>(clickListeners).forEach(l -> l.click(new EventObject(this)));
    }

    public boolean hasClickListener() {
        return !clickListeners.isEmpty();
    }
}
