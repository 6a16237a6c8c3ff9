package com.milerel.kclientlibv40;

import android.graphics.Bitmap;

/** A BitmapHolder holds a bitmap that a barcode drawer creates for its caller.
**/

public class BitmapHolder {
	Bitmap bitmap;

	public BitmapHolder(Bitmap initialBitmap) {
		bitmap = initialBitmap;
	}
}
