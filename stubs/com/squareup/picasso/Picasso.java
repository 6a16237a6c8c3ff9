// Stand-in for com.squareup.picasso.Picasso, the image loader (Maven Central serves it only under its real member
// names; the code calls obfuscated ones). load(uri) makes a request that decodes a file:// image into an
// ImageView; decoded images are kept in a memory cache. Loading is done at once, on the caller's thread, so
// there is never a pending request to cancel.
package com.squareup.picasso;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

public class Picasso {
	private static Picasso instance;

	final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	public static synchronized Picasso get() {
		if (instance == null)
			instance = new Picasso();
		return instance;
	}

	public RequestCreator load(String uri) {
		return new RequestCreator(this, uri);
	}

	public void cancelRequest(ImageView view) {
	}
}
