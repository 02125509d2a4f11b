/*
 * Stand-in for Android-Binding's gueei.binding.app.BindingActivity: setAndBindRootView inflates a
 * layout and binds the attributes of the namespace http://www.gueei.com/android-binding/ to the
 * models' public fields: binding:text="X" to the StringObservable X (shown in the TextView, and
 * kept in step both ways for an EditText), binding:onClick="Y" to the Command Y.
 */
package gueei.binding.app;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import gueei.binding.Command;
import gueei.binding.observables.StringObservable;

public class BindingActivity extends Activity {
    private static final String NS = "http://www.gueei.com/android-binding/";

    public View setAndBindRootView(int layoutId, final Object... models) {
        // The binding attributes are only readable while each view is created, so a factory
        // creates the views that carry them and binds them there.
        final LayoutInflater inflater = getLayoutInflater().cloneInContext(this);
        inflater.setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                String text = attrs.getAttributeValue(NS, "text");
                String click = attrs.getAttributeValue(NS, "onClick");
                // Only binding:text and binding:onClick are handled, and any other attribute of
                // the binding namespace, such as binding:visibility, is ignored in this stub,
                // while Android-Binding binds it.
                if (text == null && click == null) {
                    return null;
                }
                View view = createView(inflater, name, context, attrs);
                if (text != null) {
                    bindText((TextView) view, (StringObservable) field(models, text));
                }
                if (click != null) {
                    final Command command = (Command) field(models, click);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            command.Invoke(v);
                        }
                    });
                }
                return view;
            }

            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                return onCreateView(null, name, context, attrs);
            }
        });
        View root = inflater.inflate(layoutId, (ViewGroup) findViewById(android.R.id.content), false);
        setContentView(root);
        return root;
    }

    private void bindText(final TextView view, final StringObservable value) {
        view.setText(value.get());
        value.subscribe(new StringObservable.Listener() {
            @Override
            public void onChange(final String text) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (text == null || !text.equals(view.getText().toString())) {
                            view.setText(text);
                        }
                    }
                });
            }
        });
        if (view instanceof EditText) {
            view.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    value.set(s.toString());
                }
            });
        }
    }

    // Creates a view the way the platform inflater does: a bare name is a framework widget.
    private static View createView(LayoutInflater inflater, String name, Context context, AttributeSet attrs) {
        String[] prefixes = name.indexOf('.') < 0
                ? new String[] { "android.widget.", "android.view.", "android.webkit." }
                : new String[] { null };
        for (String prefix : prefixes) {
            try {
                return inflater.createView(context, name, prefix, attrs);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new InflateException("class not found: " + name);
    }

    // The value of the first model's public field of that name.
    private static Object field(Object[] models, String name) {
        for (Object model : models) {
            try {
                return model.getClass().getField(name).get(model);
            } catch (NoSuchFieldException e) {
                // look in the next model
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no public field " + name + " in the bound models");
    }
}
