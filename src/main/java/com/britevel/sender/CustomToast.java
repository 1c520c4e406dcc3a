/*
 * Shows a toast built from the generic_toast layout with the given text as soon as it is
 * constructed; show() displays the same toast again. The context must be a MainActivity, since it
 * is cast to one to inflate the layout.
 */
package com.britevel.sender;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class CustomToast {
    private Toast mToast;

    public CustomToast(Context context, CharSequence text, int duration) {
        MainActivity mainActivity = (MainActivity)context;
        LayoutInflater inflater = mainActivity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.generic_toast,
                mainActivity.findViewById(R.id.toast_layout));

        TextView textVew = layout.findViewById(R.id.toast_text);
        textVew.setText(text);

        mToast = new Toast(context);
        mToast.setDuration(duration);
        mToast.setView(layout);
        mToast.show();
    }

    public void show() {
        mToast.show();
    }
}
