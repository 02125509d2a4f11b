/*
 * Stand-in for Android-Binding's gueei.binding.Command: the action a layout's binding:onClick
 * names; BindingActivity calls Invoke with the clicked view.
 */
package gueei.binding;

import android.view.View;

public abstract class Command {
    public abstract void Invoke(View view, Object... args);
}
