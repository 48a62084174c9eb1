package kd.bos.form.container;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

/** Stand-in for the platform's tab container: which tab page is active. */
public class Tab extends Control {
    public void activeTab(String tabKey) {
        FormView.record(getView(), "tab " + getKey() + " activates " + tabKey);
    }

    public void selectTab(String tabKey) {
        FormView.record(getView(), "tab " + getKey() + " selects " + tabKey);
    }
}
