package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;

/** Stand-in for the platform's basedata field editor: its F7-select and view-detail listeners. */
public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> selectListeners = new ArrayList<>();
    private final List<Consumer<BeforeF7ViewDetailEvent>> viewDetailListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        selectListeners.add(listener);
    }

    public void addBeforeF7ViewDetailListener(Consumer<BeforeF7ViewDetailEvent> listener) {
        viewDetailListeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return selectListeners;
    }

    public List<Consumer<BeforeF7ViewDetailEvent>> getBeforeF7ViewDetailListeners() {
        return viewDetailListeners;
    }
}
