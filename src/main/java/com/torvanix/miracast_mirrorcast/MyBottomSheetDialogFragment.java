/*
 * A bottom sheet fragment whose text travels in its arguments Bundle: newInstance stores it under
 * ARG_TEXT and onCreateView reads it back into the inflated view. Because the text lives in the
 * arguments, it is still there when the system recreates the fragment from them.
 */
package com.torvanix.miracast_mirrorcast;

import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Modal bottom sheet that shows the text it was created with.
 */
public class MyBottomSheetDialogFragment extends BottomSheetDialogFragment {
    private static final String ARG_TEXT = "text";

    public static MyBottomSheetDialogFragment newInstance(String text) {
        MyBottomSheetDialogFragment fragment = new MyBottomSheetDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The bottom_sheet layout's root must be a TextView, or this cast throws
        // ClassCastException.
        TextView view = (TextView) inflater.inflate(R.layout.bottom_sheet, container, false);
        view.setText(getArguments().getString(ARG_TEXT));
        return view;
    }
}
