// Stand-in for Picasso's request builder (com.squareup.picasso, obfuscated members): e() = no fade (this
// stand-in never fades), a() = fit (scale to the view's size), d() = center inside (keep the aspect ratio
// within it), a(p, p...) = memory-cache policy, a(q, q...) = network policy (files need none), into(view)
// decodes the file and shows it.
package com.squareup.picasso;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.List;

public class RequestCreator {
	private final Picasso picasso;
	private final String uri;
	private boolean fit;
	private boolean centerInside;
	private boolean skipCacheRead;
	private boolean skipCacheWrite;

	RequestCreator(Picasso picasso, String uri) {
		this.picasso = picasso;
		this.uri = uri;
	}

	public RequestCreator e() {
		return this;
	}

	public RequestCreator a() {
		fit = true;
		return this;
	}

	public RequestCreator d() {
		centerInside = true;
		return this;
	}

	public RequestCreator a(p policy, p[] more) {
		List<p> all = Arrays.asList(more);
		skipCacheRead = policy == p.NO_CACHE || all.contains(p.NO_CACHE);
		skipCacheWrite = policy == p.NO_STORE || all.contains(p.NO_STORE);
		return this;
	}

	public RequestCreator a(q policy, q[] more) {
		return this;
	}

	public void into(final ImageView view) {
		final int w = view.getWidth(), h = view.getHeight();
		if (fit && (w == 0 || h == 0)) {
			// Not laid out yet: load once the view knows its size.
			view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					view.getViewTreeObserver().removeOnPreDrawListener(this);
					if (view.getWidth() > 0 && view.getHeight() > 0)
						into(view);
					return true;
				}
			});
			return;
		}
		String key = uri + (fit ? "\n" + w + "x" + h + (centerInside ? "i" : "") : "");
		Bitmap bitmap = skipCacheRead ? null : picasso.cache.get(key);
		if (bitmap == null) {
			bitmap = decode(Uri.parse(uri).getPath(), w, h);
			if (bitmap == null) {
				view.setImageDrawable(null);
				return;
			}
			if (!skipCacheWrite)
				picasso.cache.put(key, bitmap);
		}
		view.setImageBitmap(bitmap);
	}

	private Bitmap decode(String path, int w, int h) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		if (fit) {
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, o);
			if (o.outWidth <= 0 || o.outHeight <= 0)
				return null;
			o.inSampleSize = 1;
			while (o.outWidth / (o.inSampleSize * 2) >= w && o.outHeight / (o.inSampleSize * 2) >= h)
				o.inSampleSize *= 2;
			o.inJustDecodeBounds = false;
		}
		Bitmap b = BitmapFactory.decodeFile(path, o);
		if (b == null || !fit)
			return b;
		int tw = w, th = h;
		if (centerInside) {
			float s = Math.min((float) w / b.getWidth(), (float) h / b.getHeight());
			tw = Math.max(1, Math.round(b.getWidth() * s));
			th = Math.max(1, Math.round(b.getHeight() * s));
		}
		return Bitmap.createScaledBitmap(b, tw, th, true);
	}
}
