/*
 * Compound view that inflates large_tour_value_element into itself and exposes setters for its
 * digits, unit text and icon. The only constructor takes attributes, as the framework needs when
 * the view is declared in an XML layout.
 */
package de.synevia.efix_e35.helpers;

import android.content.Context;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.synevia.efix_e35.R;

public class LargeTourValueItem extends LinearLayout {

    private View mRootview;
    private TextView tvUnit;
    private TextView tvTourDetailDigits;
    private ImageView ivSymbol;

    public LargeTourValueItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, the inflated views become children of this layout and the
        // returned view is this layout itself.
        mRootview = inflater.inflate(R.layout.large_tour_value_element, this, true);
        tvTourDetailDigits = mRootview.findViewById(R.id.tvTourDetailDigits);
        tvUnit = mRootview.findViewById(R.id.tvTourDetailUnit);
        ivSymbol = mRootview.findViewById(R.id.ivTourDetailIcon);
    }

    public void setUnitText(String text) {
        tvUnit.setText(text);
    }

    public void setDigitsText(SpannableString text) {
        tvTourDetailDigits.setText(text);
    }

    public void setSymbol(int resource_id) {
        // The drawable is resolved without a theme.
        ivSymbol.setImageDrawable(getResources().getDrawable(resource_id));
    }
}
