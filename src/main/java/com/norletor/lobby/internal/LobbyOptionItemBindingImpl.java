/*
 * Binds an OptionState to a single text view for one lobby option row. setVm registers the state
 * as an observable and marks it dirty. Property changes reported through onFieldChange set one
 * dirty bit each. executeBindings clears the bits and reapplies only the title text, the activated
 * state or the click handling that depend on them. A click calls select on whatever state is bound
 * at that moment.
 */
package com.norletor.lobby.internal;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.norletor.board.commonui.BR;
import com.norletor.board.commonui.generated.callback.OnClickListener;

public class LobbyOptionItemBindingImpl extends LobbyOptionItemBinding implements OnClickListener.Listener {

    /**
     * Both tables are null because the layout has no included layouts and no extra views with ids;
     * mapBindings only finds the root.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    // listeners
    private final android.view.View.OnClickListener mCallback2;
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;

    public LobbyOptionItemBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }
    /**
     * bindings[0] is the root text view, which is the only view the layout has.
     */
    private LobbyOptionItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
            , (androidx.appcompat.widget.AppCompatTextView) bindings[0]
            );
        // Clears the tag so the view no longer carries the marker used to find it during binding.
        this.title.setTag(null);
        setRootTag(root);
        // listeners
        mCallback2 = new OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigning rather than OR-ing drops any other bits. 0x10 appears in all three
                // masks in executeBindings, so the next pass refreshes the text, the activated
                // state and the click handling.
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only the vm variable is accepted; any other id is ignored and reported as not set by
        // returning false.
        if (BR.vm == variableId) {
            setVm((com.norletor.lobby.internal.OptionState) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setVm(@Nullable com.norletor.lobby.internal.OptionState Vm) {
        // Listens to the new state under local id 0, which is the only id that onFieldChange
        // routes to onChangeVm.
        updateRegistration(0, Vm);
        this.mVm = Vm;
        synchronized(this) {
            // Bit 0x1 is in every mask, so replacing the state, including with null, refreshes all
            // three view properties.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.vm);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeVm((com.norletor.lobby.internal.OptionState) object, fieldId);
        }
        return false;
    }
    private boolean onChangeVm(com.norletor.lobby.internal.OptionState Vm, int fieldId) {
        // Bit meanings: 0x1 for the whole state, 0x2 for clickable, 0x4 for title and 0x8 for
        // activated. An unknown field id returns false and marks nothing.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.clickable) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == BR.title) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == BR.activated) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Reading and clearing the flags under the lock means a change that arrives during the
        // pass sets fresh bits for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean vmClickable = false;
        java.lang.CharSequence vmTitle = null;
        com.norletor.lobby.internal.OptionState vm = mVm;
        boolean vmActivated = false;

        // Each mask combines one property bit with 0x1 and 0x10. For example, a title change sets
        // 0x4: 0x4 & 0x15 is non-zero, so the title is read, while 0x4 & 0x13 and 0x4 & 0x19 are
        // 0, so clickable and activated are skipped.
        if ((dirtyFlags & 0x13L) != 0) {
                // read com.norletor.lobby.internal.OptionState.clickable
                if (vm != null) {
                    vmClickable = vm.isClickable();
                }
        }
        if ((dirtyFlags & 0x15L) != 0) {
                // read com.norletor.lobby.internal.OptionState.title
                if (vm != null) {
                    vmTitle = vm.getTitle();
                }
        }
        // With a null vm the defaults remain, so the view shows no title, is not activated and is
        // not clickable.
        if ((dirtyFlags & 0x19L) != 0) {
                // read com.norletor.lobby.internal.OptionState.activated
                if (vm != null) {
                    vmActivated = vm.isActivated();
                }
        }
        // batch finished
        if ((dirtyFlags & 0x15L) != 0) {
            // api target 1

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.title, vmTitle);
        }
        if ((dirtyFlags & 0x19L) != 0) {
            // api target 11

            if (getBuildSdkInt() >= 11) {
                this.title.setActivated(vmActivated);
            }
        }
        if ((dirtyFlags & 0x13L) != 0) {
            // api target 1

            androidx.databinding.adapters.ViewBindingAdapter.setOnClick(this.title, mCallback2, vmClickable);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        com.norletor.lobby.internal.OptionState vm = mVm;
        // vm != null
        boolean vmJavaLangObjectNull = false;
        // Reads mVm at click time, so a click after the state is cleared does nothing.
        vmJavaLangObjectNull = (vm) != (null);
        if (vmJavaLangObjectNull) {


            vm.select();
        }
    }
}
