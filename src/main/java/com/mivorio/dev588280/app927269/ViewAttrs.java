package com.mivorio.dev588280.app927269;

/**
 * Attribute arrays of the app's custom views.
 */
final class ViewAttrs {

    private ViewAttrs() {
    }

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
