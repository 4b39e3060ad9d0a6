// Stand-in for the host platform's list filter panel: holds the picker listeners of its filter fields.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

public class FilterContainer extends Control {
    private final List<BeforeFilterF7SelectListener> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        listeners.add(listener);
    }

    public void fireBeforeF7Select(BeforeFilterF7SelectEvent evt) {
        listeners.forEach(l -> l.beforeF7Select(evt));
    }
}
