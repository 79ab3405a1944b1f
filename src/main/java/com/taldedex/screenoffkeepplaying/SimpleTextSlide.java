/*
 * The setters only store values, and onCreateView reads them once, when the slide's view is built.
 * Call them before that view is created, since later calls change nothing on screen.
 */
package com.taldedex.screenoffkeepplaying;

import agency.tango.materialintroscreen.SlideFragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Intro slide with a text and, unless show_image(false), an image above it.
 */
public class SimpleTextSlide extends SlideFragment {

    private String text;
    private int img;
    private boolean show_img = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.slide_text, container, false);
        ((TextView) view.findViewById(R.id.slide_text)).setText(text);
        ImageView image = (ImageView) view.findViewById(R.id.slide_img);
        if (show_img) {
            image.setImageResource(img);
        } else {
            // GONE takes the image out of the layout, so it uses no space.
            image.setVisibility(View.GONE);
        }
        return view;
    }

    public void set_text(String text) {
        this.text = text;
    }

    public void set_img(int drawable) {
        img = drawable;
    }

    public void show_image(boolean show) {
        show_img = show;
    }

    /**
     * Both colours are resource ids, not colour values; the intro activity resolves them.
     */
    @Override
    public int backgroundColor() {
        return R.color.colorPrimary;
    }

    @Override
    public int buttonsColor() {
        return R.color.colorPrimaryDark;
    }
}
