/*
 * Stand-in for Android-Binding's gueei.binding.observables.StringObservable: a text value that
 * tells its listeners (the views BindingActivity bound to it) when it changes.
 */
package gueei.binding.observables;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class StringObservable {

    public interface Listener {
        void onChange(String value);
    }

    private volatile String value;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public StringObservable(String value) {
        this.value = value;
    }

    public String get() {
        return value;
    }

    // Listeners hear only real changes, so a view that writes back its own text stops there.
    public void set(String value) {
        if (Objects.equals(this.value, value)) {
            return;
        }
        this.value = value;
        for (Listener l : listeners) {
            l.onChange(value);
        }
    }

    public void subscribe(Listener listener) {
        listeners.add(listener);
    }
}
