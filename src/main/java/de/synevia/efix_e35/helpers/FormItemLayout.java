/*
 * Form row that pairs a title TextView and an EditText, found among its children by R.id.title and
 * R.id.input. Each setter stores its value in a field and also applies it once the views exist, so
 * calls can be chained before the layout is attached. setViews then replays the stored values on
 * the first onAttachedToWindow. Focus changes and clicks on the input go to a single listener held
 * by the layout, with a click reported as gaining focus.
 */
package de.synevia.efix_e35.helpers;

import android.content.Context;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.synevia.efix_e35.R;

public class FormItemLayout extends RelativeLayout
        implements View.OnFocusChangeListener, View.OnClickListener {

    private EditText mInputView;
    private TextView mTitleView;

    private final static String allowedChars = "[0-9 ]+";

    public FormItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FormItemLayout(Context context) {
        this(context, null, 0);
    }

    public FormItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Views are looked up here rather than in the constructors, since children inflated from
        // XML are added after the parent is constructed.
        setViews();
    }

    private void setViews() {
        // mTitleView doubles as the done flag, so detaching and reattaching doesn't replay the
        // stored values over what the user typed.
        if (mTitleView == null) {
            mTitleView = findViewById(R.id.title);
            setTitle(mTitle);
            mInputView = findViewById(R.id.input);
            mInputView.setOnFocusChangeListener(this);
            mInputView.setOnClickListener(this);
            if (mHint != null) {
                setHint(mHint);
            }
            // Always applied, TYPE_CLASS_TEXT unless set; a raw input type of 0 counts as unset.
            setInputType(mInputType);
            if (mRawInputType != 0) {
                setRawInputType(mRawInputType);
            }
            if (mCharacterFilter != null) {
                setTextFilter(mCharacterFilter);
            }
            // A length filter is only replayed together with a character filter; a length filter
            // set alone stays in its field but is not put on the input.
            if (mLengthFilter != null) {
                if (mCharacterFilter != null) {
                    setTwoFilters(mCharacterFilter, mLengthFilter);
                }
            }
            setImeOptions(mImeOptions);
            // Set last, so the text passes through the filters just installed.
            setFieldValue(mFieldValue);
        }
    }

    private String mTitle;

    public FormItemLayout setTitle(final String title) {
        mTitle = title;
        if (mTitleView != null) {
            mTitleView.setText(title);
        }
        return this;
    }

    private String mHint;

    public FormItemLayout setHint(final String hint) {
        mHint = hint;
        if (mInputView != null) {
            // The hint is parsed as HTML inside <small>, so it shows smaller and any markup
            // characters in it are interpreted, not shown.
            mInputView.setHint(Html.fromHtml("<small>" + mHint + "</small>"));
        }
        return this;
    }

    private InputFilter mCharacterFilter;

    public FormItemLayout setTextFilter(final InputFilter characterFilter) {
        mCharacterFilter = characterFilter;
        if (mInputView != null) {
            // Replaces all filters on the input, dropping an earlier length filter from the view,
            // though mLengthFilter still holds it.
            InputFilter[] filters = {characterFilter};
            mInputView.setFilters(filters);
        }
        return this;
    }

    private InputFilter.LengthFilter mLengthFilter;

    public FormItemLayout setTwoFilters(final InputFilter characterFilter, InputFilter.LengthFilter lengthFilter) {
        mCharacterFilter = characterFilter;
        mLengthFilter = lengthFilter;
        if (mInputView != null) {
            InputFilter[] filters = {characterFilter, lengthFilter};
            mInputView.setFilters(filters);
        }
        return this;
    }

    private int mInputType = InputType.TYPE_CLASS_TEXT;

    public FormItemLayout setInputType(int inputType) {
        mInputType = inputType;
        if (mInputView != null) {
            mInputView.setInputType(inputType);
        }
        return this;
    }

    private int mRawInputType;

    public FormItemLayout setRawInputType(int inputType) {
        mRawInputType = inputType;
        if (mInputView != null) {
            mInputView.setRawInputType(inputType);
        }
        return this;
    }

    private int mImeOptions;

    public FormItemLayout setImeOptions(int imeOptions) {
        mImeOptions = imeOptions;
        if (mInputView != null) {
            mInputView.setImeOptions(imeOptions);
        }
        return this;
    }

    private OnFocusChangeListener mFocusChangeListener;

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        // Overridden so the listener is not put on the layout itself; it gets the EditText's focus
        // changes and clicks, with the EditText as v.
        mFocusChangeListener = l;
    }

    private String mFieldValue;

    public String getFieldValue() {
        // Reads the live input, so the layout must be attached; before that mInputView is null and
        // this throws NullPointerException.
        return mInputView.getText().toString();
    }

    public void setFieldValue(String fieldValue) {
        mFieldValue = fieldValue;
        if (mInputView != null) {
            mInputView.setText(fieldValue);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (mFocusChangeListener != null) {
            mFocusChangeListener.onFocusChange(v, hasFocus);
        }
    }

    @Override
    public void onClick(View v) {
        // Focus listeners fire only on a change, so without this a tap on an already focused input
        // would go unreported.
        onFocusChange(v, true);
    }
}
