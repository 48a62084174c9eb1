package kd.bos.form.control;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;

/** Stand-in for the platform's toolbar: a plug-in listens to the clicks on its items. */
public class Toolbar extends Control {
    public void addItemClickListener(AbstractFormPlugin plugin) {
        if (getView() instanceof FormView) {
            ((FormView) getView()).addItemClickListener(getKey(), plugin);
        }
    }
}
