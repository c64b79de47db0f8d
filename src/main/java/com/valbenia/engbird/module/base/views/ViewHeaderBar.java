/*
 * Header bar view that builds itself from XML attributes. The constructor reads the title and the
 * left and right button type strings, inflates view_header_bar into this layout and sets the title
 * text. initViews then makes at most one left button and one right button visible, chosen by those
 * strings. The buttons it reveals are kept in public fields so that activities can attach click
 * listeners; fields for buttons that were not chosen stay null.
 */
package com.valbenia.engbird.module.base.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbenia.engbird.R;

public class ViewHeaderBar extends RelativeLayout {
    private String titleText;
    private String leftButtonType;
    private String rightButtonType;
    private TextView textViewTitle;
    /**
     * The button fields are assigned only for the button type chosen, so callers must check the
     * type they set in XML before using a field.
     */
    public View leftButtonBack;
    public View leftButtonSetting;
    public View rightButtonDone;
    public View rightButtonAdd;
    public View rightButtonMail;
    public View rightButtonTest;

    public ViewHeaderBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ViewHeaderBar, 0, 0);
        titleText = ta.getString(R.styleable.ViewHeaderBar_headerBarTitleText);
        leftButtonType = ta.getString(R.styleable.ViewHeaderBar_leftButtonType);
        rightButtonType = ta.getString(R.styleable.ViewHeaderBar_rightButtonType);
        // The attribute values are copied into fields first, because the TypedArray cannot be read
        // after recycle.
        ta.recycle();

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true, the layout's views become children of this
        // RelativeLayout, so the findViewById calls on this view find them.
        inflater.inflate(R.layout.view_header_bar, this, true);
        textViewTitle = (TextView)findViewById(R.id.action_bar_title);
        textViewTitle.setText(titleText);
        initViews();
    }

    /**
     * Both type attributes must be present in XML, because equals is called on them directly.
     * Example: "back" and "add" reveal leftButtonBack and rightButtonAdd. An unmatched value
     * changes no visibility on that side.
     */
    public void initViews() {
        if(leftButtonType.equals("back")) {
            leftButtonBack = findViewById(R.id.action_button_back);
            leftButtonBack.setVisibility(View.VISIBLE);
        }
        else if(leftButtonType.equals("setting")) {
            leftButtonSetting = findViewById(R.id.action_button_setting);
            leftButtonSetting.setVisibility(View.VISIBLE);
        }
        if(rightButtonType.equals("done")) {
            rightButtonDone = findViewById(R.id.action_button_done);
            rightButtonDone.setVisibility(View.VISIBLE);
        }
        else if(rightButtonType.equals("add")) {
            rightButtonAdd = findViewById(R.id.action_button_add);
            rightButtonAdd.setVisibility(View.VISIBLE);
        }
        else if(rightButtonType.equals("mail")) {
            rightButtonMail = findViewById(R.id.action_button_mail);
            rightButtonMail.setVisibility(View.VISIBLE);
        } else if(rightButtonType.equals("log")) {
            rightButtonMail = findViewById(R.id.action_button_log);
            rightButtonMail.setVisibility(View.VISIBLE);
        }
        else if(rightButtonType.equals("export")) {
            rightButtonMail = findViewById(R.id.action_button_export);
            rightButtonMail.setVisibility(View.VISIBLE);
        } else if(rightButtonType.equals("test")) {
            rightButtonTest = findViewById(R.id.action_button_test);
            rightButtonTest.setVisibility(View.VISIBLE);
        }
    }
}
