/*
 * Serves as the base for dialogs that edit one section of a form in place. The dialog is pinned at
 * the top of the window over a display section (mDisplayViews) inside a ScrollView. The
 * constructor runs the setupViews, setupListeners and setupCobrand hooks in that order. A click or
 * a center/enter key press on the section calls performShow, which enlarges a bottom spacer,
 * scrolls the section to the top, places the window there, calls onShow and then asks the activity
 * to show the dialog by id. Done goes through validate and closeEdit(true) before dismissal, while
 * cancel calls closeEdit(false).
 */
package com.cyrazo.android.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.android.R;
import com.cyrazo.android.activity.CoziBaseActivity;
import com.cyrazo.android.data.CobrandProvider;
import com.cyrazo.android.model.Model;
import com.cyrazo.android.util.ActivityUtils;
import com.cyrazo.android.util.IOUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class EditDialog extends Dialog
{
    protected CoziBaseActivity mActivity;
    private Model mModel;
    private int mDialogId;
    private ScrollView mScrollView;
    private ViewGroup mDisplayViews;
	private List<TextView> mAccordionOptions;
    /**
     * Set from the cobrand setting before setupViews runs, so subclasses can read it while
     * building their views.
     */
    protected boolean mUseGrayButtons;

    public EditDialog(Activity activity,
                      int dialogId,
                      int layoutId,
                      ScrollView scrollView,
                      ViewGroup displayViews,
                      Model model)
    {
        super(activity, R.style.EditDialog);
        mUseGrayButtons = false;

        mActivity = (CoziBaseActivity) activity;
        mDialogId = dialogId;
        mScrollView = scrollView;
        mDisplayViews = displayViews;
        mModel = model;
        mUseGrayButtons = CobrandProvider.getInstance(activity).useGrayNavIcons();

        setupViews(layoutId);
        setupListeners();
	    // Created only after setupViews and setupListeners have run, so those hooks must not use
	    // the accordion options.
	    mAccordionOptions = new ArrayList<TextView>();
        setupCobrand();
    }

    public CoziBaseActivity getActivity()
    {
        return mActivity;
    }

    protected void setDisplayViewsVisibility(int visibility)
    {
        mDisplayViews.setVisibility(visibility);
    }

    protected void setupViews(int layoutId)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutId);
        // Top gravity makes the window y offset set in delayedScroll count from the top edge.
        getWindow().setGravity(Gravity.TOP);
        ((EditDialogLayout)findViewById(R.id.edit_dialog)).setAdjustView(mDisplayViews);
    }

    protected void setupCobrand()
    {
        if (mUseGrayButtons)
        {
            Button button = (Button)  findViewById(R.id.done);
            ActivityUtils.makeButtonGray(button);
        }
    }

    private void delayedShow(long msDelay)
    {
        Runnable runnable = new Runnable()
        {
            public void run()
            {
                // The dialog is shown through the activity's managed dialog id, so this works only
                // when the activity returns this dialog for mDialogId.
                mActivity.showDialog(mDialogId);
            }
        };

        Handler handler = new Handler();
        handler.postDelayed(runnable, msDelay);
    }

    private int getScrollViewTop()
    {
        int top = 0;
        View view = mScrollView;
        // Climbs from the scroll view to the first ancestor whose top is not 0 and returns that
        // top. Reaching a non-View parent returns 0. Example: a scroll view at top 0 inside a
        // layout at top 120 gives 120.
        while (view.getTop() == 0)
        {
            ViewParent parent = view.getParent();
            if (!(parent instanceof View))
                return top;
            view = (View) parent;
        }
        top = view.getTop();
        return top;
    }

    private void delayedScroll(long msDelay, final View source)
    {
        Runnable runnable = new Runnable()
        {
            public void run()
            {
                // The scroll stops this many pixels above the display section, and the window is
                // placed the same distance below the scroll view's top.
                int padding = mScrollView.findViewById(R.id.dialog_wrap).getPaddingTop();
                mScrollView.smoothScrollTo(mDisplayViews.getLeft(),
                                           mDisplayViews.getTop() - padding);
                WindowManager.LayoutParams lp = getWindow().getAttributes();
		        lp.y = getScrollViewTop() + padding;
                getWindow().setAttributes(lp);
                onShow(source); // called after the scroll and setting Y location
                // The dialog appears 50 ms later, after onShow has prepared its contents.
                delayedShow(50);
            }
        };

        Handler handler = new Handler();
        handler.postDelayed(runnable, msDelay);
    }

    protected ViewGroup getDisplayViews()
    {
        return mDisplayViews;
    }

    protected int getDisplayViewsChildCount()
    {
        return mDisplayViews.getChildCount();
    }

    protected View getDisplayViewsChildAt(int index)
    {
        return mDisplayViews.getChildAt(index);
    }

    protected View findDisplayViewById(int id)
    {
        return mDisplayViews.findViewById(id);
    }

    protected boolean isEditableOffline()
    {
        return true;
    }

    protected List<? extends View> getListenerTargets()
    {
        // By default the whole display section is clickable; overrides can return other views.
        return Collections.singletonList(mDisplayViews);
    }

    public void performShow(final View source)
    {
        // An editor that isn't editable offline shows DIALOG_NO_OFFLINE_EDIT instead when there
        // is no connection.
        if (!isEditableOffline() && !IOUtils.isConnected(getContext()))
        {
            getActivity().showDialog(CoziBaseActivity.DIALOG_NO_OFFLINE_EDIT);
        }
        else
        {
            // A nonzero id from preEmptDialog shows that dialog instead of this editor; 0 means
            // the editor opens.
            int preEmpt = preEmptDialog();
            if (0 != preEmpt)
            {
                getActivity().showDialog(preEmpt);
            }
            else
            {
                // A 1000-pixel spacer gives the scroll view room to bring a section near the end
                // of the content up to the top. closeEdit shrinks the spacer back.
                setBottomPadding(1000);
                delayedScroll(50, source);
            }
        }
    }

    protected void setupListeners()
    {
        setOnDismissListener(new OnDismissListener()
        {
            public void onDismiss(DialogInterface dialog)
            {
                // Clears any minimum height on the display section when the dialog goes away.
                mDisplayViews.setMinimumHeight(0);
                mDisplayViews.requestLayout();
            }
        });

        mDisplayViews.setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Reacting only on key up means one press opens the editor once.
                if (((KeyEvent.KEYCODE_DPAD_CENTER == keyCode)     || (KeyEvent.KEYCODE_ENTER == keyCode))
                    && (event.getAction() == KeyEvent.ACTION_UP))
                {
                    performShow(v);
                    return true;
                }

                return false;
            }
        });

        for (View display : getListenerTargets())
        {
            display.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View clickedView)
                {
                    performShow(clickedView);
                }
            });
        }

        setupDoneListener();

        // Cancelling closes the edit without saving and without calling validate.
        setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                closeEdit(false);
            }
        });
    }

    protected void setupDoneListener()
    {
        findViewById(R.id.done).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                closeAndDismiss(true);
            }
        });
    }

    protected void closeAndDismiss(boolean save)
    {
        // Cancel skips validation. A failing validate keeps the dialog open and closes nothing.
        if (!save || validate())
        {
            closeEdit(save);
            dismiss();
        }
    }

    protected void onShow(View source)
    {
        // do nothing by default
    }

    protected int preEmptDialog()
    {
        return 0;
    }

    private void setBottomPadding(int padding)
    {
        View bottomPadding = mActivity.findViewById(R.id.edit_dialog_bottom_padding);
        // Activity layouts without the spacer are tolerated.
        if (null != bottomPadding)
        {
            ViewGroup.LayoutParams lp = bottomPadding.getLayoutParams();
            lp.height = padding;
            bottomPadding.setLayoutParams(lp);
            bottomPadding.requestLayout();
        }
    }

    protected boolean validate()
    {
        return true;
    }

    protected void closeEdit(boolean save)
    {
        // Returns the spacer to toolbar height and scrolls back to the top, undoing what
        // performShow set up. Focus moves to the dialog's decor view.
        setBottomPadding(getResources().getDimensionPixelSize(R.dimen.toolbar_height));
        getWindow().getDecorView().requestFocus();
        mScrollView.smoothScrollTo(0, 0);
        // Activities implementing OnCloseEditListener are told about every close, whether saved or
        // not.
        if (mActivity instanceof OnCloseEditListener)
        {
            ((OnCloseEditListener) mActivity).onCloseEdit(this);
        }
    }

    protected Resources getResources()
    {
        return getContext().getResources();
    }

    /**
     * Rebuilds the option list from scratch, showing each option's toString with separators
     * between entries and the selected entry in bold. A tap bolds that entry. If the listener then
     * returns true, onAccordionOptionSelected runs and the list collapses; otherwise it stays
     * open. hideDone hides the done button until clearAccordionOptions shows it again.
     */
    protected void showAccordionOptions(List options, int selected, boolean hideDone, final OnOptionSelectedListener listener)
    {
        clearAccordionOptions();

        final LinearLayout container = (LinearLayout) findViewById(R.id.edit_dialog_options);
        for (int i = 0; i < options.size(); ++i)
        {
		    final int position = i;
            if (i > 0)
            {
                getLayoutInflater().inflate(R.layout.form_separator, container);
            }
            TextView tv = (TextView) getLayoutInflater().inflate(R.layout.edit_dialog_option, null);

            tv.setText(options.get(i).toString());
            tv.setOnClickListener(new View.OnClickListener()
            {
			    public void onClick(View v)
                {
                    highlightAccordionOption(position);
                    if (listener.onOptionSelected(position))
                    {
                        onAccordionOptionSelected();
                        clearAccordionOptions();
                    }
                }
            });
            container.addView(tv);
		    mAccordionOptions.add(tv);
        }

		highlightAccordionOption(selected);
        if (hideDone)
        {
            findViewById(R.id.done).setVisibility(View.GONE);
        }
    }

	private void highlightAccordionOption(int index)
    {
		for (int i = 0; i < mAccordionOptions.size(); ++i)
        {
            TextView currTV = mAccordionOptions.get(i);
			// Only the entry at index is bold; an out-of-range index such as -1 leaves every entry
			// plain.
			currTV.setTypeface(i == index ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
    }

    protected void onAccordionOptionSelected()
    {
    }

    protected void clearAccordionOptions()
    {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
		// The window goes back to wrapping its content once the options are removed.
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);

		LinearLayout container = (LinearLayout) findViewById(R.id.edit_dialog_options);
		container.removeAllViews();
        findViewById(R.id.done).setVisibility(View.VISIBLE);
		mAccordionOptions.clear();
    }

	protected Model getModel()
    {
        return mModel;
    }

	/**
	 * Implemented by the hosting activity to learn when an edit ends.
	 */
	public interface OnCloseEditListener
    {
        public void onCloseEdit(EditDialog sender);
    }

    public interface OnOptionSelectedListener
    {
        /**
         * Returning true collapses the option list after the choice.
         */
        public boolean onOptionSelected(int position);
    }
}
