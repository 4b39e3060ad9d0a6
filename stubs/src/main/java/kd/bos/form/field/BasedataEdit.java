// Stand-in for the host platform's base data field control: holds the picker and detail listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private final List<BeforeF7ViewDetailListener> viewDetailListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public void addBeforeF7ViewDetailListener(BeforeF7ViewDetailListener listener) {
        viewDetailListeners.add(listener);
    }

    public void fireBeforeF7Select(BeforeF7SelectEvent evt) {
        f7Listeners.forEach(l -> l.beforeF7Select(evt));
    }

    public void fireBeforeF7ViewDetail(BeforeF7ViewDetailEvent evt) {
        viewDetailListeners.forEach(l -> l.beforeF7ViewDetail(evt));
    }
}
