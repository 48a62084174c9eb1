package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in for the platform's toolbar item click: the toolbar and the item key. */
public class ItemClickEvent extends EventObject {
    private final String itemKey;

    public ItemClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
