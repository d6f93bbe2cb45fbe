package com.fendedex.designer;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

/**
 * Robolectric's own AbsSpinner shadow calls the selection listener inside setSelection; Android
 * calls it after the next layout. This shadow leaves setSelection to Android's code.
 */
@Implements(AbsSpinner.class)
public class SpinnerAsOnDevice extends ShadowAdapterView {
}
