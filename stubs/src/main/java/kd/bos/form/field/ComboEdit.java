// Stand-in for the host platform: a combo field; its choices are shown in the view's log.
package kd.bos.form.field;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.stub.FormView;

public class ComboEdit extends Control {
    public ComboEdit(String key, IFormView view) {
        super(key, view);
    }

    public void setComboItems(List<ComboItem> items) {
        StringBuilder line = new StringBuilder("combo " + getKey() + ":");
        items.forEach(i -> line.append(' ').append(i.getValue()).append('=').append(i.getCaption()));
        ((FormView) getView()).log(line.toString());
    }
}
