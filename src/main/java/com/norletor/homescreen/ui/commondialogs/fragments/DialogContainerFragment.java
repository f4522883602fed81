/*
 * Shows a dialog described by AlertDialogParameters: a required title, an optional message, up to
 * three buttons, an optional warning strip and, for any type other than ALERT_DIALOG, a child
 * fragment from DialogFragmentFactory placed in a container. newInstance stores the parameters in
 * the arguments; onViewCreated reads them and runs updateUi and then addFragment, and updateDialog
 * repeats both on the same view with new parameters. The child fragment reports values and button
 * state back through the BaseDialogFragment.Callback methods, and mResults is handed to the
 * DialogCallback when a button is clicked. A dismissal is reported at most once per instance, from
 * onDismiss or onDestroyView, and not after a button click.
 */
package com.norletor.homescreen.ui.commondialogs.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.norletor.homescreen.ui.R;
import com.norletor.homescreen.ui.RippleEffectButton;
import com.norletor.homescreen.ui.commondialogs.callbacks.DialogCallback;
import com.norletor.homescreen.ui.commondialogs.parameters.AlertDialogParameters;
import com.norletor.homescreen.ui.commondialogs.types.DialogType;

/**
 * Container fragment that hosts the dialog fragments inside it. Note that new
 * types of dialogs can be supported by:
 * 1. Creating a new dialog fragment class that extends from BaseDialogFragment and implements the
 * required methods.
 * 2. Add a new entry in DialogFragmentFactory, so that this container can figure out which fragment
 * to load.
 */
public class DialogContainerFragment extends DialogFragment implements BaseDialogFragment.Callback {
    /**
     * Used both as the tag of the transaction in showDialog and as the prefix of every exception
     * message.
     */
    public static final String TAG = "DialogContainerFragment";

    /**
     * Set in onViewCreated; updateDialog passes it to updateUi, so it needs onViewCreated to have
     * run first.
     */
    private View mParentView;
    /**
     * May be null; every use checks it before calling.
     */
    private DialogCallback mCallback;
    private RippleEffectButton mPositiveButton;
    private RippleEffectButton mNegativeButton;
    private RippleEffectButton mNeutralButton;
    /**
     * Initial disabled states from the parameters; only a button that starts disabled can later be
     * toggled by updateButtonsEnableState.
     */
    private boolean mPositiveButtonDisabled;
    private boolean mNegativeButtonDisabled;
    private boolean mNeutralButtonDisabled;
    /**
     * Marks which initially disabled buttons follow setButtonsEnabled.
     */
    private boolean mPositiveButtonEnabledOnInput;
    private boolean mNegativeButtonEnabledOnInput;
    private boolean mNeutralButtonEnabledOnInput;
    /**
     * Set by any button click and cleared by each updateUi; while set, neither dismissal path
     * notifies the callback.
     */
    private boolean mButtonCallbackCalled;
    /**
     * Set before the dismissal callback runs and never cleared, so onDismiss and onDestroyView
     * together report only once.
     */
    private boolean mDismissReported;
    /**
     * Replaced with a new, empty array on each updateUi; the same instance is passed to
     * onButtonClicked.
     */
    private SparseArray<String> mResults;
    /**
     * When true, a button click also dismisses the dialog after notifying the callback.
     */
    private boolean mEndOfFlow;

    /**
     * Records whether the margins are currently reduced by the strip width, so repeated updates
     * never shift the same views twice.
     */
    private boolean mViewsShiftedLeft;
    /**
     * Recomputed from resources on each updateUi before any shift uses it.
     */
    private static int sWarningStripWidth;

    /**
     * The parameters go into the arguments under "parameters", the key onViewCreated reads and
     * updateUi rewrites, so a recreated fragment can rebuild itself from them.
     */
    public static DialogContainerFragment newInstance(AlertDialogParameters parameters){
        final DialogContainerFragment fragment = new DialogContainerFragment();
        final Bundle args = new Bundle();
        args.putParcelable("parameters", parameters);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The following is needed to render the dialog with transparent background color
        Window window = dialog.getWindow();
        if (window != null) {
            // Dims whatever lies behind the dialog to 65% and clears the window background, so
            // only the inflated layout's own drawing is visible.
            WindowManager.LayoutParams windowParams = window.getAttributes();
            windowParams.dimAmount = 0.65f;
            windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(windowParams);

            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Window.requestFeature has to be called before the window's content is set, which is
            // why it is done here, before the view is attached.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public void onDestroyView() {
        // Keep a retained dialog, or one rebuilt after a configuration change, from reporting a
        // dismissal when its view is destroyed
        if ((getDialog() != null) && (getRetainInstance() || getActivity().isChangingConfigurations())) {
            getDialog().setDismissMessage(null);
        }

        // Notify the callback once, if set, unless a button click already handled it or the
        // dialog is only rebuilt for a configuration change
        if (null != mCallback && !mButtonCallbackCalled && !mDismissReported && !getActivity().isChangingConfigurations()){
            mDismissReported = true;
            mCallback.onDialogDismissed();
        }

        super.onDestroyView();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because DialogFragment places the returned view into the dialog
        // itself.
        return inflater.inflate(R.layout.homescreen_dialogs_container_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        final AlertDialogParameters parameters = getArguments().getParcelable("parameters");
        if (null == parameters) {
            // Fails fast when the arguments lack parameters; nothing else can be drawn.
            throw new IllegalArgumentException(TAG + ": Parameters are null");
        }
        mParentView = view;
        // updateUi must run before addFragment, since addFragment uses mNegativeButton, which only
        // updateUi looks up.
        updateUi(parameters, view);

        addFragment(parameters);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Notify the callback once, if set, unless a button click already handled it
        if (null != mCallback && !mButtonCallbackCalled && !mDismissReported){
            mDismissReported = true;
            mCallback.onDialogDismissed();
        }
        super.onDismiss(dialog);
    }

    private void updateUi(AlertDialogParameters parameters, View parentView){
        // Writes the parameters back into the arguments, so a fragment the system recreates after
        // updateDialog rebuilds from the latest parameters, not the first ones.
        getArguments().putParcelable("parameters", parameters);
        mButtonCallbackCalled = false;
        mResults = new SparseArray<String>();
        mEndOfFlow = parameters.isEndOfFlow();

        setCancelable(parameters.isCancelable());

        final TextView title = parentView.findViewById(R.id.commondialogs_dialog_title);
        final TextView message = parentView.findViewById(R.id.commondialogs_dialog_message);
        final View warningStrip = parentView.findViewById(R.id.commondialogs_warning_strip);
        final FrameLayout dialogFragmentContainer = parentView.findViewById(R.id.commondialogs_dialog_fragment_container);
        // Read before the warning strip branch below, which uses it for every shift.
        sWarningStripWidth = (int) getResources().getDimension(R.dimen.commondialogs_warning_strip_width);

        final CharSequence titleText = parameters.getTitle();
        if (TextUtils.isEmpty(titleText)){
            // A missing or empty title is treated as a programming error and throws.
            throw new IllegalStateException(TAG + ": Dialog title cannot be null or empty");
        }
        title.setText(titleText);

        final CharSequence messageText = parameters.getMessage();
        // An empty message hides its view; a later update with text shows it again.
        if (!TextUtils.isEmpty(messageText)){
            if (message.getVisibility() == View.GONE) {
                message.setVisibility(View.VISIBLE);
            }
            message.setText(messageText);
        } else {
            message.setVisibility(View.GONE);
        }

        final RelativeLayout buttonsContainer = parentView.findViewById(R.id.commondialogs_buttons_container);
        mPositiveButton = parentView.findViewById(R.id.commondialogs_positive_button);
        mNegativeButton = parentView.findViewById(R.id.commondialogs_negative_button);
        mNeutralButton  = parentView.findViewById(R.id.commondialogs_neutral_button);

        // The button bar is hidden entirely when no button is wanted, and ALERT_DIALOG hides the
        // child fragment container because addFragment adds no child for it.
        buttonsContainer.setVisibility(parameters.hasButtons() ? View.VISIBLE : View.GONE);
        dialogFragmentContainer.setVisibility(parameters.getDialogType() == DialogType.ALERT_DIALOG ? View.GONE : View.VISIBLE);

        // With a warning strip, each start margin shrinks by the strip width; for example a width
        // of 8 px turns a 24 px margin into 16 px, and a later update without the strip adds 8 px
        // back to return to 24 px.
        if (parameters.hasWarningStrip()){
            if (!mViewsShiftedLeft){
                shiftViewToLeft(title);
                shiftViewToLeft(message);
                shiftViewToLeft(dialogFragmentContainer);
                shiftViewToLeft(buttonsContainer);
            }
            warningStrip.setVisibility(View.VISIBLE);
        } else {
            if (mViewsShiftedLeft) {
                shiftViewToRight(title);
                shiftViewToRight(message);
                shiftViewToRight(dialogFragmentContainer);
                shiftViewToRight(buttonsContainer);
            }
            warningStrip.setVisibility(View.GONE);
        }

        final CharSequence positiveButtonText = parameters.getPositiveButtonText();
        // Empty texts fall back to the platform yes, no and cancel strings.
        if (TextUtils.isEmpty(positiveButtonText)){
            mPositiveButton.setText(android.R.string.yes);
        } else  {
            mPositiveButton.setText(positiveButtonText);
        }

        final CharSequence negativeButtonText = parameters.getNegativeButtonText();
        if (TextUtils.isEmpty(negativeButtonText)){
            mNegativeButton.setText(android.R.string.no);
        } else  {
            mNegativeButton.setText(negativeButtonText);
        }

        final CharSequence neutralButtonText = parameters.getNeutralButtonText();
        if (TextUtils.isEmpty(neutralButtonText)){
            mNeutralButton.setText(android.R.string.cancel);
        } else  {
            mNeutralButton.setText(neutralButtonText);
        }

        // Enabled state and shadow border are always set together from the same flag.
        mPositiveButtonDisabled = parameters.isPositiveButtonDisabled();
        mPositiveButton.enableShadowBorder(!mPositiveButtonDisabled);
        mPositiveButton.setEnabled(!mPositiveButtonDisabled);

        mNegativeButtonDisabled = parameters.isNegativeButtonDisabled();
        mNegativeButton.enableShadowBorder(!mNegativeButtonDisabled);
        mNegativeButton.setEnabled(!mNegativeButtonDisabled);

        mNeutralButtonDisabled = parameters.isNeutralButtonDisabled();
        mNeutralButton.enableShadowBorder(!mNeutralButtonDisabled);
        mNeutralButton.setEnabled(!mNeutralButtonDisabled);

        mPositiveButtonEnabledOnInput = parameters.isPositiveButtonEnabledOnInput();
        mNegativeButtonEnabledOnInput = parameters.isNegativeButtonEnabledOnInput();
        mNeutralButtonEnabledOnInput  = parameters.isNeutralButtonEnabledOnInput();

        // Listeners are attached on every update and read mCallback at click time, so a callback
        // set later, as through setCallback on a fragment the system recreated, is notified.
        mPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The flag is set before the callback runs, so a dismissal the callback itself
                // triggers is not also reported as onDialogDismissed.
                mButtonCallbackCalled = true;
                if (null != mCallback) {
                    mCallback.onButtonClicked(AlertDialog.BUTTON_POSITIVE, mResults);
                }
                // With mEndOfFlow false the dialog stays open, leaving the callback to call
                // updateDialog or dismissDialog.
                if (mEndOfFlow) {
                    dismissDialog();
                }
            }
        });

        mNegativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                mButtonCallbackCalled = true;
                if (null != mCallback) {
                    mCallback.onButtonClicked(AlertDialog.BUTTON_NEGATIVE, mResults);
                }
                if (mEndOfFlow) {
                    dismissDialog();
                }
            }
        });

        mNeutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                mButtonCallbackCalled = true;
                if (null != mCallback) {
                    mCallback.onButtonClicked(AlertDialog.BUTTON_NEUTRAL, mResults);
                }
                if (mEndOfFlow) {
                    dismissDialog();
                }
            }
        });

        // Visibility and placement are set last, after the texts and listeners for all three
        // buttons.
        configurePositiveButton(parameters);
        configureNegativeButton(parameters);
        configureNeutralButton(parameters);
    }

    private void configurePositiveButton(final AlertDialogParameters parameters){
        mPositiveButton.setVisibility(parameters.hasPositiveButton() ? View.VISIBLE : View.GONE);
    }

    private void configureNegativeButton(final AlertDialogParameters parameters){
        mNegativeButton.setVisibility(parameters.hasNegativeButton() ? View.VISIBLE : View.GONE);
        if (!parameters.hasNegativeButton()){
            return;
        }

        // The layout params persist between updates, so the old placement rules are removed first;
        // otherwise a rule from an earlier set of buttons would remain alongside the new one.
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mNegativeButton.getLayoutParams();

        // Reset rules
        params.removeRule(RelativeLayout.START_OF);
        params.removeRule(RelativeLayout.ALIGN_PARENT_END);

        // If positive button will be visible, place the negative button at the start of the neutral or positive button
        if (parameters.hasPositiveButton()){
            if (parameters.hasNeutralButton()){
                params.addRule(RelativeLayout.START_OF, R.id.commondialogs_neutral_button);
            } else {
                params.addRule(RelativeLayout.START_OF, R.id.commondialogs_positive_button);
            }
            // When the positive button is absent, the negative button instead takes the end slot
            // and the positive button's blue styling, in the branch below.
            mNegativeButton.setBackground(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.commondialogs_button_background));
            mNegativeButton.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.commondialogs_button_text_color));
        }
        // If positive button won't be visible then we need to align with the end of relative layout parent and use the positive button background
        else {
            params.addRule(RelativeLayout.ALIGN_PARENT_END);
            mNegativeButton.setBackground(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.commondialogs_positive_button_background));
            mNegativeButton.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.commondialogs_blue_button_text_color));
        }

        mNegativeButton.setLayoutParams(params);
    }

    private void configureNeutralButton(final AlertDialogParameters parameters) {
        mNeutralButton.setVisibility(parameters.hasNeutralButton() ? View.VISIBLE : View.GONE);
        if (!parameters.hasNeutralButton()){
            return;
        }

        // The start margin is assigned, not added to, so repeated updates do not make it grow.
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mNeutralButton.getLayoutParams();

        // Reset rules
        params.removeRule(RelativeLayout.ALIGN_PARENT_END);
        params.removeRule(RelativeLayout.START_OF);
        params.setMarginStart((int)getResources().getDimension(R.dimen.commondialogs_margin_between_buttons));

        // If positive button will be visible, then neutral button should be a the start of the positive button.
        if (parameters.hasPositiveButton()){
            params.addRule(RelativeLayout.START_OF, R.id.commondialogs_positive_button);
        }
        // If negative button will be visible, then neutral button should be a the start of that button
        else if (parameters.hasNegativeButton()){
            params.addRule(RelativeLayout.START_OF, R.id.commondialogs_negative_button);
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_END);
        }

        mNeutralButton.setLayoutParams(params);
    }

    /**
     * The enabled state and the shadow border change together, as in updateUi.
     */
    private void enableButtonWithShadowBorder(RippleEffectButton button, boolean enable) {
        button.enableShadowBorder(enable);
        button.setEnabled(enable);
    }

    /**
     * Only buttons that the parameters both disabled and marked as enabled-on-input follow the
     * flag; for example, if the positive button starts disabled with enabled-on-input set,
     * setButtonsEnabled(true) enables it, while a negative button that was never disabled stays as
     * it is.
     */
    private void updateButtonsEnableState(boolean enabled){
        if (mPositiveButtonDisabled && mPositiveButtonEnabledOnInput){
            enableButtonWithShadowBorder(mPositiveButton, enabled);
        }
        if (mNegativeButtonDisabled && mNegativeButtonEnabledOnInput){
            enableButtonWithShadowBorder(mNegativeButton, enabled);
        }
        if (mNeutralButtonDisabled && mNeutralButtonEnabledOnInput){
            enableButtonWithShadowBorder(mNeutralButton, enabled);
        }
    }

    /**
     * Undoes shiftViewToLeft by adding the strip width back to the start margin.
     */
    private void shiftViewToRight(final View v){
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        params.setMarginStart(params.getMarginStart() + sWarningStripWidth);
        v.setLayoutParams(params);
        mViewsShiftedLeft = false;
    }

    /**
     * Subtracts the strip width from the start margin, which lets the view extend into the strip's
     * space.
     */
    private void shiftViewToLeft(final View v){
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        params.setMarginStart(params.getMarginStart() - sWarningStripWidth);
        v.setLayoutParams(params);
        mViewsShiftedLeft = true;
    }

    private void addFragment(final AlertDialogParameters parameters){
        final DialogType type = parameters.getDialogType();
        // The type is required even for ALERT_DIALOG, which then adds no child fragment.
        if (null == type){
            throw new IllegalStateException(TAG + ": dialog type cannot be null");
        }

        if (parameters.getDialogType() == DialogType.ALERT_DIALOG) {
            return;
        }

        final BaseDialogFragment fragment = DialogFragmentFactory.getDialogFragment(type, parameters);
        if (null == fragment){
            throw new IllegalStateException(TAG + ": DialogFragmentFactory returned null");
        }

        // The text and QR code fragment needs a wider negative button, so its minimum width is
        // raised only in that case.
        if (fragment instanceof TextAndQRCodeDialogFragment && parameters.hasNegativeButton()) {
            final int minWidth = getResources().getDimensionPixelSize(R.dimen.commondialogs_textqrcode_dialog_learnmore_button_minwidth);
            mNegativeButton.setMinWidth(minWidth);
        }

        final FragmentManager manager = getChildFragmentManager();
        // A child left by an earlier update or by recreation is replaced; otherwise the new one is
        // added, always under the same tag.
        final Fragment storedFragment = manager.findFragmentByTag(BaseDialogFragment.TAG);
        if (null == storedFragment) {
            // commitNow attaches the child synchronously, and allowing state loss lets this run
            // after the activity state was saved.
            manager.beginTransaction().add(R.id.commondialogs_dialog_fragment_container, fragment, BaseDialogFragment.TAG).commitNowAllowingStateLoss();
        } else {
            manager.beginTransaction().replace(R.id.commondialogs_dialog_fragment_container, fragment, BaseDialogFragment.TAG).commitNowAllowingStateLoss();
        }
    }

    // ===============================================================
    // Public interface
    // ===============================================================

    public void showDialog(FragmentManager manager, DialogCallback callback){
        // The callback is set before the synchronous commit, so it is in place before the dialog's
        // view is created.
        mCallback = callback;
        manager.beginTransaction().add(this, TAG).commitNowAllowingStateLoss();
    }

    /**
     * Updates the current dialog with the parameters supplied.
     *
     * If the reused dialog is from a different type than the original,
     * the new set of parameters need to be able to identify it.
     */
    public void updateDialog(AlertDialogParameters parameters, DialogCallback callback){
        // Reuses the existing view: state is reset in updateUi, and addFragment swaps the child
        // fragment for the new type.
        mCallback = callback;
        updateUi(parameters, mParentView);
        addFragment(parameters);
    }

    public void dismissDialog(){
        // dismiss leads to onDismiss, which reports the dismissal unless a button click was
        // recorded since the last update.
        dismiss();
    }

    @Override
    public void setSingleDialogResult(int id, String value) {
        // Leaves exactly one entry; calling with id 3 and then id 5 keeps only id 5.
        mResults.clear(); // Ensure that old keys and junk are removed.
        mResults.append(id, value);
    }

    @Override
    public void addMultiDialogResult(int id, String value) {
        // Keeps earlier entries; a repeated id replaces its value, because SparseArray.append
        // falls back to put for keys that are not larger than every stored key.
        mResults.append(id, value);
    }

    @Override
    public void setButtonsEnabled(boolean enabled) {
        updateButtonsEnableState(enabled);
    }

    @Override
    public void setPositiveEnabled(boolean enabled) {
        // Changes only the enabled state and leaves the shadow border and the disabled flags as
        // they are.
        mPositiveButton.setEnabled(enabled);
    }

    public void setCallback(DialogCallback cb) {
        // Lets a fragment the system recreated get a callback again, since the click listeners and
        // dismissal paths read mCallback when they run.
        mCallback = cb;
    }
}
