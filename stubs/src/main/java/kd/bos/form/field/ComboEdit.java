package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

/** Stand-in for the platform's combo field editor: its property and the items a plug-in sets. */
public class ComboEdit extends Control {
    private List<ComboItem> comboItems = new ArrayList<>();

    public IDataEntityProperty getProperty() {
        return getView().getModel().getDataEntityType().findProperty(getKey());
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<>() : comboItems;
        List<String> shown = new ArrayList<>();
        for (ComboItem item : this.comboItems) {
            shown.add(item.getValue() + "=" + (item.getCaption() == null ? "" : item.getCaption().getLocaleValue()));
        }
        FormView.record(getView(), "combo " + getKey() + " items " + shown);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
