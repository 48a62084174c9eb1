package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Stand-in for the platform's list plug-in base: a form plug-in whose view is a list. */
public class AbstractListPlugin extends AbstractFormPlugin {
    public AbstractListPlugin() {
    }
}
