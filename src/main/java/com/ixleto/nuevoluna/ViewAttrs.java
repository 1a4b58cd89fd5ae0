package com.ixleto.nuevoluna;

/** Styleable attribute arrays of the app's custom views. */
final class ViewAttrs {

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
