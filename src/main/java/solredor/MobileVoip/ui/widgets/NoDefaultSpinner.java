package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import solredor.VoipStunt.R;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * A Spinner subclass which can have a null selection.
 * <p>
 * This spinner displays the prompt while no entry is selected.
 */
public class NoDefaultSpinner extends Spinner {

    public NoDefaultSpinner(Context context) {
        super(context);
        this.context = context;
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        // The adapter must not be null, because wrapAdapter reads its class loader.
        super.setAdapter(wrapAdapter(adapter));
        try {
            // Clear the pending selection so no item is selected initially.
            Method m = AdapterView.class.getDeclaredMethod("setNextSelectedPositionInt", new Class[]{int.class});
            m.setAccessible(true);
            // A position of -1 makes the spinner ask for the view at -1, which the proxy answers
            // with the prompt.
            m.invoke(this, new Object[]{-1});
            // This marks the current position.
            m = AdapterView.class.getDeclaredMethod("setSelectedPositionInt", new Class[]{int.class});
            m.setAccessible(true);
            m.invoke(this, new Object[]{-1});
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a proxy of SpinnerAdapter which intercepts getView calls.
     */
    protected SpinnerAdapter wrapAdapter(SpinnerAdapter adapter) {
        // Only SpinnerAdapter methods are proxied, so callers cannot cast the result back to the
        // concrete adapter type.
        return (SpinnerAdapter) Proxy.newProxyInstance(adapter.getClass().getClassLoader(),
                new Class[]{SpinnerAdapter.class}, new AdapterViewHandler(adapter));
    }

    /**
     * Handles the invocations on the SpinnerAdapter. This implementation
     * intercepts the getView methods and sees if the position is < 0 (no
     * selection).
     */
    protected class AdapterViewHandler implements InvocationHandler {

        protected SpinnerAdapter adapter;

        protected Method getViewMethod;

        protected AdapterViewHandler(SpinnerAdapter adapter) {
            this.adapter = adapter;
            try {
                getViewMethod = SpinnerAdapter.class.getMethod("getView",
                        new Class[]{int.class, View.class, ViewGroup.class});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Intercepts the getView methods and calls the
         * {@link AdapterViewHandler#getViewOrPrompt(int, View, ViewGroup)} method.
         * All other methods are invoked on the adapter normally.
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                // Only getView with a negative position is intercepted; getDropDownView and every
                // other call go straight to the adapter.
                if (method.equals(getViewMethod) && ((Integer) args[0]).intValue() < 0) {
                    return getViewOrPrompt(((Integer) args[0]).intValue(), (View) args[1], (ViewGroup) args[2]);
                }
                return method.invoke(adapter, args);
            } catch (InvocationTargetException e) {
                // The adapter's own exception is unwrapped and rethrown, so callers see it instead
                // of a reflection wrapper.
                throw e.getTargetException();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        protected View getViewOrPrompt(int position, View view, ViewGroup parent) {
            if (position < 0) { // position < 0 then prompt
                TextView v = (TextView) ((LayoutInflater) NoDefaultSpinner.this.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.dropdown_item, parent, false);
                // The prompt view uses the dropdown_item layout and the spinner's prompt text.
                v.setText(NoDefaultSpinner.this.getPrompt());
                return v;
            }
            return adapter.getView(position, view, parent);
        }

    }

    private Context context;

}
