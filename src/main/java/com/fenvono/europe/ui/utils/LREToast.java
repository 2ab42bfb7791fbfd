/*
 * Builds a toast whose view is inflated from a custom layout, with the message text set into that
 * layout's text view.
 */
package com.fenvono.europe.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvono.europe.R;

public class LREToast extends Toast
{
    public LREToast(Context context, String text, int duration)
    {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View customToastView = inflater.inflate(R.layout.toast_lre, null);
        TextView toastMessageView = (TextView) customToastView.findViewById(R.id.toast_text);
        toastMessageView.setText(text);
        // Pins the toast to the top edge and stretches it across the full width, with no offset.
        setGravity(Gravity.TOP|Gravity.FILL_HORIZONTAL, 0, 0);
        setDuration(duration);
        setView(customToastView);
    }
}
