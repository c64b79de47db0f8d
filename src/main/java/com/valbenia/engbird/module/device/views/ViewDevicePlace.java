/*
 * Compound row view that inflates its own layout into itself and shows an icon with a title,
 * optional spacers on each side and a checked background colour. The title comes from the
 * placeTitle XML attribute and setTitle can replace it later.
 */
package com.valbenia.engbird.module.device.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbenia.engbird.R;

public class ViewDevicePlace extends RelativeLayout {

    private String titleText;
    private Integer imageSource;

    private ImageView imageView;
    private TextView textView;

    public ViewDevicePlace(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Only the XML constructor exists, so this view is built from layout files. The attribute
        // array is recycled straight away because the title string is the only value taken from
        // it.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ViewDevicePlace, 0, 0);
        titleText = typedArray.getString(R.styleable.ViewDevicePlace_placeTitle);

        typedArray.recycle();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's children sit directly under this RelativeLayout
        // and every findViewById here searches that inflated tree.
        inflater.inflate(R.layout.view_device_place, this, true);

        imageView = (ImageView)findViewById(R.id.icon);
        textView = (TextView)findViewById(R.id.title);
        textView.setText(titleText);
    }

    public void setIcon(Integer resource){
        imageView.setImageResource(resource);
    }

    public void setTitle(String title){
        textView.setText(title);
    }

    /**
     * Spacers are only ever made visible; no method in this class hides them again.
     */
    public void showSpacerBottom(){
        View view = findViewById(R.id.spacer_bottom);
        view.setVisibility(VISIBLE);
    }

    public void showSpacerRight(){
        View view = findViewById(R.id.spacer_right);
        view.setVisibility(VISIBLE);
    }

    public void showSpacerLeft(){
        View view = findViewById(R.id.spacer_left);
        view.setVisibility(VISIBLE);
    }

    public void showSpacerTop(){
        View view = findViewById(R.id.spacer_top);
        view.setVisibility(VISIBLE);
    }

    /**
     * GONE removes the text and icon from layout so they take no space, leaving an empty cell;
     * spacers and background are left as they were.
     */
    public void setBlank(){
        textView.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
    }

    public void setChecked(boolean checked){
        if (checked) {
            findViewById(R.id.out_layout).setBackgroundResource(R.color.normalBackground);
        } else{
            findViewById(R.id.out_layout).setBackgroundResource(R.color.normalWhite);
        }
    }

}
