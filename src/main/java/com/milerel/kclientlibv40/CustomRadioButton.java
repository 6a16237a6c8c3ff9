/*
 * RadioButton subclass that carries a package-visible int value; its constructor calls an empty
 * init hook.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.widget.RadioButton;

public class CustomRadioButton extends RadioButton
{
    int value;

    public CustomRadioButton(Context context)
    {
        super(context);
        init();
    }

    public void init()
    {
    }
    
}
