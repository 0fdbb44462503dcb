package com.melraro.android.imagepicker;

/**
 * Host callback when an image fragment is tapped. ImagePickerActivity uses it to pop that
 * fragment.
 */
public interface OnImageViewFragmentTapped {
    /**
     *
     * @param fragment - Should be of type android.app.Fragment
     */
    void onFragmentTapped(Object fragment);
}
