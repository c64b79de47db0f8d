/*
 * Builds one settings row by inflating a layout into this RelativeLayout. It fills the title,
 * check icon and bottom border from XML attributes at construction, and setTitle, setCheck and
 * showBorderBottom later change those same child views.
 */
package com.valbenia.engbird.module.settings.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbenia.engbird.R;

public class ViewLanguageSettingsRow extends RelativeLayout {
    private String titleText;
    private boolean isChecked;
    private boolean showBorderBottom;


    private TextView textViewTitle;
    private ImageView imageViewCheck;
    private View borderBottom;


    /**
     * Reads all three attributes before inflating. Both booleans default to true when the
     * attribute is absent. The findViewById lookups must come after inflate, because the title,
     * check and border views only exist once the layout is attached to this row.
     */
    public ViewLanguageSettingsRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ViewLanguageSettingsRow, 0, 0);

        this.titleText = typedArray.getString(R.styleable.ViewLanguageSettingsRow_titleText);
        this.isChecked = typedArray.getBoolean(R.styleable.ViewLanguageSettingsRow_isChecked, true);
        this.showBorderBottom = typedArray.getBoolean(R.styleable.ViewLanguageSettingsRow_showBorderBottom, true);

        // The values are already copied into fields, so the TypedArray can be returned to the pool
        // before any child view is touched.
        typedArray.recycle();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_language_setting_row, this, true);

        this.textViewTitle = (TextView) findViewById(R.id.title);
        this.textViewTitle.setText(titleText);

        this.imageViewCheck = (ImageView) findViewById(R.id.ic_check);

        borderBottom = findViewById(R.id.border_bottom);

        setCheck(this.isChecked);

        showBorderBottom(this.showBorderBottom);
    }

    public void setTitle(String title) {
        this.textViewTitle.setText(title);
    }

    /**
     * GONE rather than INVISIBLE, so a hidden check icon also gives up its space in the row's
     * layout.
     */
    public void setCheck(boolean check) {
        if (check) {
            this.imageViewCheck.setVisibility(View.VISIBLE);
        } else {
            this.imageViewCheck.setVisibility(View.GONE);
        }
    }

    public void showBorderBottom(boolean show) {
        if (show) {
            this.borderBottom.setVisibility(VISIBLE);
        } else {
            this.borderBottom.setVisibility(View.GONE);
        }
    }
}
