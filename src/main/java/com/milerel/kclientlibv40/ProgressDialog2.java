/*
 * AlertDialog whose content is a vertical LinearLayout of a large title, a message and a
 * horizontal 0 to 100 progress bar, built in the constructor so setTitle, setMessage and
 * setProgress can write to these views at any time.
 */
package com.milerel.kclientlibv40;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

// custom dialog with title text above message and progress value
public class ProgressDialog2 extends AlertDialog {
    
    TextView titleView;
    ProgressBar progressBar;
    TextView messageView;

    public ProgressDialog2(Context context) {
        super(context);
        buildLayout(context);
    }

    public void buildLayout(Context context) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        titleView = new TextView(context); 
        titleView.setTextAppearance(context, android.R.style.TextAppearance_Large); 

        messageView = new TextView(context);

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(false); 
        // The bar stays hidden until setProgress receives a non-negative value.
        progressBar.setVisibility(View.INVISIBLE); 
        progressBar.setMax(100);

        root.addView(titleView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
        root.addView(messageView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
        root.addView(progressBar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT); 

        setView(root);
    }

    @Override
    public void setMessage(CharSequence message) {
        // Writes to the custom message view instead of AlertDialog's own message area.
        messageView.setText(message); 
    }

    @Override
    public void setTitle(CharSequence title) {
        // The appended line break leaves a blank line under the title.
        titleView.setText(title+"\r\n"); 
    }

    public void setProgress(int progress) {
        // Any negative value hides the bar; for example, -1 hides it and 40 shows it at 40 of 100.
        if (progress < 0)
            progressBar.setVisibility(View.INVISIBLE);
        else {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(progress);
        }
    }
    
}
