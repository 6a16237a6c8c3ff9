package com.milerel.kclientlibv40;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/** 
* Holds a bitmap together with the canvas and paint used to draw on it
*/

public class DrawingSurface {

/**
 * The three fields belong together: paint and canvas are expected to draw onto this bitmap.
 */
Bitmap bitmap=null;
Canvas canvas=null;
Paint paint=null;

}
