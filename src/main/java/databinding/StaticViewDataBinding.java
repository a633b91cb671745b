package databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/**
 * Base of the hand-written bindings that DataBindingUtil hands out: views found by id, and no
 * binding variables or expressions, so there is never anything to execute.
 */
public abstract class StaticViewDataBinding extends ViewDataBinding {

    protected StaticViewDataBinding(View root) {
        super((Object) null, root, 0);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }
}
