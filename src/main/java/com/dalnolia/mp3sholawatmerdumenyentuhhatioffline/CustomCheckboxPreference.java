/*
 * A CheckBoxPreference whose title can wrap onto several lines, because the title TextView is
 * switched out of single-line mode every time the row is bound.
 */
package com.dalnolia.mp3sholawatmerdumenyentuhhatioffline;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The title is looked up under android.R.id.title. If the bound layout has no such view,
        // the default binding is left as it is.
        TextView txtTitle = (TextView) holder.findViewById(android.R.id.title);
        if (txtTitle != null) {
            txtTitle.setSingleLine(false);
        }
    }
}
