/*
 * Draws onto a bitmap held by a SketchView and places that view in an AbsoluteLayout as one
 * control of a form. addToLayout creates or reuses the view, sizes it from the Bounds entry for
 * the form's current orientation and allocates its bitmap. The draw methods paint lines,
 * rectangles, ellipses, wrapped text and image files onto the view's canvas through the view's
 * shared strokePaint, then invalidate the view. Each drawing call also tracks whether a color
 * other than opaque black or opaque white was used, and saveImage passes that flag along when
 * writing BMP. The position and size setters write the active Bounds entry and copy the change
 * into the view's layout params.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class GraphicObject extends ControlItem
{
    /**
     * Font name given to setFont; it is passed to CUtil.createTypeface, not drawn as text.
     */
    String text;
    /**
     * Color used by drawText, set by setFont; the constructor starts it at opaque black.
     */
    int textColor;
    int textSize;
    int fontStyle;
    /**
     * Read by drawText: 2 centers each line, 3 right-aligns it, and any other value, including the
     * default 1, left-aligns it.
     */
    int textAlign;
    /**
     * Starts true and is only ever cleared, by any color other than opaque black (-16777216) or
     * opaque white (-1), or by any drawImage call; saveImage hands it to CUtil.saveBitmapAsBmp for
     * BMP output.
     */
    boolean blackAndWhite;
    /**
     * Set by setFormat: all three flags start true, and any call to setFormat turns off those its
     * token string does not name.
     */
    boolean showX10;
    boolean showX11;
    boolean showX12;
    /**
     * Null until addToLayout runs and again after isChecked; every drawing method checks it first,
     * so calls made while it is null draw nothing.
     */
    public SketchView canvasView;

    public GraphicObject()
    {
        this.textColor = Color.rgb(0, 0, 0);
        this.textSize = 0;
        this.fontStyle = 0;
        this.textAlign = 1;
        this.blackAndWhite = true;
        this.showX10 = true;
        this.showX11 = true;
        this.showX12 = true;
        this.canvasView = null;
        this.offset = 7;
        this.type = 0;
        // Two Bounds entries, indexed by form.orientation, so each orientation keeps its own
        // position and size.
        this.bounds = new Bounds[2];
        int index = 0;
        while (index < 2)
        {
            this.bounds[index] = new Bounds();
            ++index;
        }
        this.tag = "";
    }
    
    @Override
    public boolean isChecked() {
        // Drops the view reference. Later draw calls then return early, and drawImage reports that
        // the object is not created.
        this.canvasView = null;
        return true;
    }
    
    @Override
    public boolean addToLayout(final AbsoluteLayout layout, final int index, final Context context, final View view) {
        // A null view means the control is new and needs its own SketchView; otherwise the given
        // view is reused and only its layout params are updated.
        if (view == null) {
            this.canvasView = new SketchView(this, context);
        }
        else {
            this.canvasView = (SketchView)view;
        }
        // The stored visibility, background, editable flag and style are pushed onto the view
        // before it is placed, so a reused view picks up the current settings.
        this.setVisible(this.visible);
        this.setForeColor(this.backColor);
        this.setChecked2(this.editable);
        this.setStyle(this.style);
        if (view == null) {
            // In every toPixels call, the second argument is 1 for horizontal values (x, width)
            // and 2 for vertical ones (y, height).
            this.setViewId(index);
            layout.addView(this.getView(), index, new AbsoluteLayout.LayoutParams(form.toPixels(this.bounds[form.orientation].getWidth(), 1), form.toPixels(this.bounds[form.orientation].getHeight(), 2), form.toPixels(this.bounds[form.orientation].getX(), 1), form.toPixels(this.bounds[form.orientation].getY(), 2)));
        }
        else {
            final AbsoluteLayout.LayoutParams absoluteLayoutParams = (AbsoluteLayout.LayoutParams)this.canvasView.getLayoutParams();
            absoluteLayoutParams.x = form.toPixels(this.bounds[form.orientation].getX(), 1);
            absoluteLayoutParams.y = form.toPixels(this.bounds[form.orientation].getY(), 2);
            absoluteLayoutParams.width = form.toPixels(this.bounds[form.orientation].getWidth(), 1);
            absoluteLayoutParams.height = form.toPixels(this.bounds[form.orientation].getHeight(), 2);
            this.canvasView.setLayoutParams(absoluteLayoutParams);
        }
        // The bitmap is allocated after placement at the pixel size of the active bounds. The draw
        // methods measure their limits with bitmapWidth and bitmapHeight, so those come from this
        // size.
        this.canvasView.allocateBitmap(form.toPixels(this.bounds[form.orientation].getWidth(), 1), form.toPixels(this.bounds[form.orientation].getHeight(), 2));
        return true;
    }
    
    public void drawFrame(int x, int y, int width, int height) {
        // Only the all-zero call clears the view's dirty flag; any other frame leaves it as it
        // was.
        if (x == 0 && y == 0 && width == 0 && height == 0 && this.canvasView != null) {
            this.canvasView.dirty = false;
        }
        if (this.canvasView != null) {
            // A zero width or height means the view's full size. Example: drawFrame(0, 0, 0, 0) on
            // a 300x200 view fills 0..300 by 0..200.
            if (width == 0) {
                width = this.canvasView.getWidth();
            }
            if (height == 0) {
                height = this.canvasView.getHeight();
            }
        }
        // Fills and outlines the area in the background color with a 1-pixel border, so the frame
        // clears to plain background.
        this.drawRectangle(x, y, width, height, CUtil.parseArgbColor(this.backColor), 1, true, CUtil.parseArgbColor(this.backColor));
    }
    
    /**
     * Format codes: 1 BMP, 2 JPEG and 5 PNG at quality 100, 4 PCX, and 3 throws. Any other code
     * writes nothing. canvasView and its bitmap must already exist.
     */
    public void saveImage(final String pathname, final int format) throws Exception {
        try {
            final File file = new File(pathname);
            switch (format) {
                case 4: {
                    CUtil.saveBitmapAsPcx(this.canvasView.bitmap, pathname);
                    break;
                }
                case 5: {
                    file.createNewFile();
                    final FileOutputStream fileOutputStream = new FileOutputStream(file);
                    this.canvasView.bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    break;
                }
                case 2: {
                    file.createNewFile();
                    final FileOutputStream fileOutputStream2 = new FileOutputStream(file);
                    this.canvasView.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream2);
                    fileOutputStream2.flush();
                    fileOutputStream2.close();
                    break;
                }
                case 1: {
                    CUtil.saveBitmapAsBmp(this.canvasView.bitmap, pathname, this.blackAndWhite, false);
                    break;
                }
                case 3: {
                    throw new Exception("GIF encoding is not supported on Android!");
                }
            }
        }
        catch (OutOfMemoryError outOfMemoryError) {
            throw new Exception("Out of memrory!\r\n" + outOfMemoryError.getMessage());
        }
    }
    
    @Override
    public void setBordered(final boolean visible) {
        if (this.canvasView != null) {
            SketchView canvasView;
            int visibility;
            // Despite the method name, this sets the view's visibility: 0 is View.VISIBLE and 4 is
            // View.INVISIBLE, which keeps the view's space in the layout.
            if (visible) {
                canvasView = this.canvasView;
                visibility = 0;
            }
            else {
                canvasView = this.canvasView;
                visibility = 4;
            }
            canvasView.setVisibility(visibility);
        }
    }
    
    @Override
    public void refresh() {
    }

    @Override
    public void setText2(final String s) {
        // Stores the color string as foreColor and applies it to the shared stroke paint, so later
        // lines and outlines use it unless a draw call sets its own color.
        this.foreColor = s;
        this.setPaintColor(CUtil.parseArgbColor(s));
    }
    
    @Override
    public void setWidth2(final int labelHeight) {
        this.labelHeight = labelHeight;
    }
    
    @Override
    public int getLength() {
        return 0;
    }
    
    public void setPaintColor(final int color) {
        if (this.canvasView != null) {
            this.canvasView.strokePaint.setColor(color);
        }
        // -16777216 is opaque black and -1 is opaque white as ARGB ints; any other color marks the
        // drawing as no longer pure black and white.
        if (color != -16777216 && color != -1) {
            this.blackAndWhite = false;
        }
    }
    
    public void setStrokeWidth(final int strokeWidth) {
        if (this.canvasView != null) {
            this.canvasView.strokePaint.setStrokeWidth((float)strokeWidth);
        }
    }
    
    /**
     * The typeface and size go onto strokePaint, which drawText uses directly. The size is
     * converted with form.scaleFontSize, and textColor is applied only when text is drawn.
     */
    public void setFont(final String s, final int size, final int style, final int align, final int color) {
        this.text = s;
        this.textSize = size;
        this.fontStyle = style;
        this.textAlign = align;
        this.textColor = color;
        if (color != -16777216 && color != -1) {
            this.blackAndWhite = false;
        }
        if (this.canvasView != null) {
            this.canvasView.strokePaint.setTypeface(CUtil.createTypeface(s, style));
            this.canvasView.strokePaint.setTextSize((float)form.scaleFontSize(size));
        }
    }
    
    /**
     * Returns "" on success or an error message; the object's state is not changed by a failed
     * load except for blackAndWhite. Zero width or height means up to the canvas edge. drawMode 2
     * stretches the image into the area, 3 fits it while keeping its aspect ratio, and any other
     * value copies its top-left part at 1:1 scale.
     */
    public String drawImage(int x, int y, int width, int height, final int drawMode, final String s, final int option, final int transparencyMode, final int transparentColor) {
        if (this.canvasView == null) {
            return "Graphic object not created!";
        }
        // Cleared before the file is even read, so a failed load still marks the drawing as
        // colored.
        this.blackAndWhite = false;
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the decoder returns no bitmap and only fills outWidth and
        // outHeight; this first pass checks that the file is readable and gets its size for the
        // clamping and subsampling below.
        opts.inJustDecodeBounds = true;
        try {
            decodeFile(s, opts);
        }
        catch (Exception ex) {
            return "Unable to load file!\r\n" + ex.getMessage();
        }
        if (CDadosCarregados.debugLog) {
            try {
                final int attributeInt = new ExifInterface(s).getAttributeInt("Orientation", 0);
                // EXIF orientations 6 and 8 mean the picture is stored turned a quarter turn, so
                // the reported width and height are swapped to match how it will be shown after
                // rotateBitmapByExif.
                if (attributeInt == 6 || attributeInt == 8) {
                    final int outWidth = opts.outWidth;
                    opts.outWidth = opts.outHeight;
                    opts.outHeight = outWidth;
                }
            }
            catch (Exception | OutOfMemoryError ex) {
                // without orientation data the stored size is used
            }
        }
        int loadWidth = width;
        // Example: bitmapWidth 800 and x 100 with width 0 give loadWidth 700, the room to the
        // right edge of the canvas.
        if (width == 0) {
            loadWidth = this.canvasView.bitmapWidth - x;
        }
        try {
            int loadHeight = height;
            if (height == 0) {
                loadHeight = this.canvasView.bitmapHeight - y;
            }
            Bitmap bitmap;
            if (drawMode != 2 && drawMode != 3) {
                // Upper-casing makes the extension test case-insensitive; only names ending in
                // PNG, JPG or JPEG go through BitmapRegionDecoder, and other files are decoded
                // whole.
                final String upperCase = s.toUpperCase();
                if (!CUtil.rightSubstring(upperCase, 3).equals("PNG") && !CUtil.rightSubstring(upperCase, 3).equals("JPG") && !CUtil.rightSubstring(upperCase, 4).equals("JPEG")) {
                    try {
                        bitmap = decodeFile(s, null);
                        if (CDadosCarregados.debugLog) {
                            bitmap = CUtil.rotateBitmapByExif(bitmap, s);
                        }
                    }
                    catch (Exception ex) {
                        return "Unable to load file!\r\n" + ex.getMessage();
                    }
                }
                else {
                    // The region must lie inside the image, so the requested size is cut to the
                    // image size; only the top-left loadWidth x loadHeight part is decoded, which
                    // saves memory on large files.
                    if (loadWidth > opts.outWidth) {
                        loadWidth = opts.outWidth;
                    }
                    if (loadHeight > opts.outHeight) {
                        loadHeight = opts.outHeight;
                    }
                    try {
                        final BitmapRegionDecoder instance = BitmapRegionDecoder.newInstance(s, false);
                        bitmap = instance.decodeRegion(new Rect(0, 0, loadWidth, loadHeight), null);
                        instance.recycle();
                        if (CDadosCarregados.debugLog) {
                            bitmap = CUtil.rotateBitmapByExif(bitmap, s);
                        }
                    }
                    catch (IOException ex) {
                        return "Unable to load file!\r\n" + ex.getMessage();
                    }
                }
            }
            else {
                // In stretch and fit modes, the target is first cut to the room left on the canvas
                // from (x, y).
                if (loadWidth > this.canvasView.bitmapWidth - x) {
                    loadWidth = this.canvasView.bitmapWidth - x;
                }
                if (loadHeight > this.canvasView.bitmapHeight - y) {
                    loadHeight = this.canvasView.bitmapHeight - y;
                }
                // Subsampling is used only when the image is at least as large as the target on
                // both sides; a smaller image is decoded at full size.
                if (loadWidth <= opts.outWidth && loadHeight <= opts.outHeight) {
                    // subsample large images down to roughly the target size
                    final int round = Math.round(opts.outHeight / (float)loadHeight);
                    final int round2 = Math.round(opts.outWidth / (float)loadWidth);
                    int inSampleSize;
                    // Takes the smaller ratio so that neither side drops below the target.
                    // Example: a 4000x3000 image for a 1000x600 area gives 5 for height and 4 for
                    // width, so inSampleSize is 4.
                    if (round < round2) {
                        inSampleSize = round;
                    }
                    else {
                        inSampleSize = round2;
                    }
                    final BitmapFactory.Options opts2 = new BitmapFactory.Options();
                    opts2.inSampleSize = inSampleSize;
                    try {
                        bitmap = decodeFile(s, opts2);
                        if (CDadosCarregados.debugLog) {
                            bitmap = CUtil.rotateBitmapByExif(bitmap, s);
                        }
                    }
                    catch (Exception ex) {
                        return "Unable to load file!\r\n" + ex.getMessage();
                    }
                }
                else {
                    try {
                        bitmap = decodeFile(s, null);
                        if (CDadosCarregados.debugLog) {
                            bitmap = CUtil.rotateBitmapByExif(bitmap, s);
                        }
                    }
                    catch (Exception ex) {
                        return "Unable to load file!\r\n" + ex.getMessage();
                    }
                }
            }
            // The decoder returns null for a file it cannot read as an image, so the path is
            // reported back.
            if (bitmap == null) {
                return "Unable to load file!\r\n" + s;
            }
            int keyColor;
            // Mode 4 uses the caller's key color. Mode 2 takes the top-left pixel with its alpha
            // forced to 255. Pixels are compared after their own alpha is forced to 255, so a mode
            // 4 key matches only if its alpha byte is 255.
            if (transparencyMode == 4) {
                keyColor = transparentColor;
            }
            else if (transparencyMode == 2) {
                keyColor = (bitmap.getPixel(0, 0) | Color.argb(255, 0, 0, 0));
            }
            else {
                keyColor = 0;
            }
            // Mode 3 keeps the file's own alpha. Every other mode makes all pixels opaque first;
            // only modes 2 and 4 then clear the key color.
            if (transparencyMode != 3) {
                // make every pixel opaque, and clear the key color in modes 2 and 4
                if (!bitmap.isMutable()) {
                    // getPixels needs a bitmap it can read in ARGB_8888, so immutable decodes are
                    // copied first.
                    bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                }
                final int pixelCount = bitmap.getWidth() * bitmap.getHeight();
                final int[] pixels = new int[pixelCount];
                bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                final int opaque = Color.argb(255, 0, 0, 0);
                final int clearAlpha = Color.argb(0, 255, 255, 255);
                for (int i = 0; i < pixelCount; ++i) {
                    pixels[i] |= opaque;
                    if ((transparencyMode == 4 || transparencyMode == 2) && pixels[i] == keyColor) {
                        // Masking with 0x00FFFFFF keeps the RGB value but sets alpha to 0, making
                        // that pixel fully transparent.
                        pixels[i] &= clearAlpha;
                    }
                }
                // The adjusted pixels go into a fresh ARGB_8888 bitmap of the same size, which is
                // what gets drawn.
                bitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            }
            // The draw size is worked out again from the original width and height, because
            // loadWidth and loadHeight may have been cut to the image size.
            int drawWidth = width;
            if (width == 0) {
                drawWidth = this.canvasView.bitmapWidth - x;
            }
            int drawHeight = height;
            if (height == 0) {
                drawHeight = this.canvasView.bitmapHeight - y;
            }
            if (drawMode == 2) {
                int clippedWidth;
                if (drawWidth > this.canvasView.bitmapWidth - x) {
                    clippedWidth = this.canvasView.bitmapWidth - x;
                }
                else {
                    clippedWidth = drawWidth;
                }
                int clippedHeight;
                if (drawHeight > this.canvasView.bitmapHeight - y) {
                    clippedHeight = this.canvasView.bitmapHeight - y;
                }
                else {
                    clippedHeight = drawHeight;
                }
                // The whole image is stretched into the area, with the area cut at the canvas
                // edge; the aspect ratio is not kept.
                this.canvasView.canvas.drawBitmap(bitmap, null, new Rect(x, y, clippedWidth + x, clippedHeight + y), CDadosCarregados.paint);
            }
            else if (drawMode != 3) {
                // Plain copy: the source and destination rectangles have the same size, so pixels
                // map 1:1. Zero sizes take the image's size, then the area is cut at the canvas
                // edge.
                if (width == 0) {
                    width = bitmap.getWidth();
                }
                if (height == 0) {
                    height = bitmap.getHeight();
                }
                if (width > this.canvasView.bitmapWidth - x) {
                    width = this.canvasView.bitmapWidth - x;
                }
                if (height > this.canvasView.bitmapHeight - y) {
                    height = this.canvasView.bitmapHeight - y;
                }
                this.canvasView.canvas.drawBitmap(bitmap, new Rect(0, 0, width, height), new Rect(x, y, width + x, height + y), CDadosCarregados.paint);
            }
            else {
                // fit the image into the area, keeping its aspect ratio and centering it
                if (drawWidth > this.canvasView.bitmapWidth - x) {
                    final double ratio = 1.0 - (drawWidth - (this.canvasView.bitmapWidth - x)) / (double)drawWidth;
                    drawWidth = this.canvasView.bitmapWidth - x;
                    drawHeight = (int)(drawHeight * ratio);
                }
                if (drawHeight > this.canvasView.bitmapHeight - y) {
                    final double ratio = 1.0 - (drawHeight - (this.canvasView.bitmapHeight - y)) / (double)drawHeight;
                    drawHeight = this.canvasView.bitmapHeight - y;
                    drawWidth = (int)(drawWidth * ratio);
                }
                // When the image is larger than the area on both sides, the side that must shrink
                // more sets the scale. The other side is cut to match and centered by moving x or
                // y half the gap.
                if (drawWidth < bitmap.getWidth() && drawHeight < bitmap.getHeight()) {
                    final double widthShrink = (bitmap.getWidth() - drawWidth) / (double)bitmap.getWidth();
                    final double heightShrink = (bitmap.getHeight() - drawHeight) / (double)bitmap.getHeight();
                    if (widthShrink >= heightShrink) {
                        final double scale = 1.0 - widthShrink;
                        final double gap = drawHeight - (int)(bitmap.getHeight() * scale);
                        drawHeight = (int)(bitmap.getHeight() * scale);
                        y += (int)Math.abs(gap / 2.0);
                    }
                    else {
                        final double scale = 1.0 - heightShrink;
                        final double gap = drawWidth - (int)(bitmap.getWidth() * scale);
                        drawWidth = (int)(bitmap.getWidth() * scale);
                        x += (int)Math.abs(gap / 2.0);
                    }
                }
                else if (drawWidth < bitmap.getWidth()) {
                    final double scale = 1.0 - (bitmap.getWidth() - drawWidth) / (double)bitmap.getWidth();
                    final double gap = drawHeight - (int)(bitmap.getHeight() * scale);
                    drawHeight = (int)(bitmap.getHeight() * scale);
                    y += (int)Math.abs(gap / 2.0);
                }
                else if (drawHeight < bitmap.getHeight()) {
                    final double scale = 1.0 - (bitmap.getHeight() - drawHeight) / (double)bitmap.getHeight();
                    final double gap = drawWidth - (int)(bitmap.getWidth() * scale);
                    drawWidth = (int)(bitmap.getWidth() * scale);
                    x += (int)Math.abs(gap / 2.0);
                }
                else {
                    final double widthGrowth = (drawWidth - bitmap.getWidth()) / (double)bitmap.getWidth();
                    final double heightGrowth = (drawHeight - bitmap.getHeight()) / (double)bitmap.getHeight();
                    if (widthGrowth >= heightGrowth) {
                        final int scaledWidth = (int)(bitmap.getWidth() * (heightGrowth + 1.0));
                        x += (int)Math.abs((scaledWidth - drawWidth) / 2.0);
                        drawWidth = scaledWidth;
                    }
                    else {
                        final int scaledHeight = (int)(bitmap.getHeight() * (widthGrowth + 1.0));
                        y += (int)Math.abs((scaledHeight - drawHeight) / 2.0);
                        drawHeight = scaledHeight;
                    }
                }
                this.canvasView.canvas.drawBitmap(bitmap, null, new Rect(x, y, drawWidth + x, drawHeight + y), CDadosCarregados.paint);
            }
        }
        catch (OutOfMemoryError outOfMemoryError) {
            return "Out of memory!\r\n" + outOfMemoryError.getMessage();
        }
        this.canvasView.invalidate();
        return "";
    }
    
    /**
     * Wraps text to width and draws it from the top of the box at (x, y). Each line's baseline
     * moves down by 1.2 times that line's measured height, and drawing stops once a baseline would
     * pass y + height.
     */
    public void drawText(final String s, final int x, final int y, final int width, final int height) {
        if (this.canvasView == null) {
            return;
        }
        // The paint changes below sit between saveStrokeStyle and restoreStrokeStyle. Any new exit
        // from this method must still reach the restore call.
        this.canvasView.saveStrokeStyle();
        this.canvasView.strokePaint.setColor(this.textColor);
        this.canvasView.strokePaint.setStrokeWidth(0.0f);
        this.canvasView.strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        final Rect rect = new Rect();
        String remaining = s;
        int lineY = y;
        while (!remaining.equals("")) {
            // breakText counts how many characters of remaining fit in width pixels.
            int breakText = this.canvasView.strokePaint.breakText(remaining, true, width, null);
            // A carriage return is looked for first and a line feed only when there is none;
            // either one inside the fitting part ends the line there.
            int newlineIndex = CUtil.leftSubstring(remaining, breakText).indexOf(13);
            if (newlineIndex < 0) {
                newlineIndex = CUtil.leftSubstring(remaining, breakText).indexOf(10);
            }
            int spaceIndex;
            if (newlineIndex >= 0 && newlineIndex < breakText) {
                breakText = newlineIndex;
                spaceIndex = -1;
            }
            else if (breakText < remaining.length()) {
                spaceIndex = CUtil.leftSubstring(remaining, breakText).lastIndexOf(32);
                if (spaceIndex >= 0 && spaceIndex <= breakText) {
                    breakText = spaceIndex;
                }
            }
            else {
                spaceIndex = -1;
            }
            // Stops when nothing fits and there is no newline or space to break at. For example, a
            // width narrower than one character would otherwise loop forever.
            if (breakText <= 0 && newlineIndex == -1 && spaceIndex == -1) {
                break;
            }
            final String line = CUtil.leftSubstring(remaining, breakText);
            remaining = CUtil.substringFrom(remaining, breakText);
            // After a newline break, exactly one line ending (CRLF, CR or LF) is removed so the
            // next line starts after it.
            if (newlineIndex >= 0) {
                if (remaining.startsWith("\r\n")) {
                    remaining = CUtil.substringFrom(remaining, 2);
                }
                else if (remaining.startsWith("\r")) {
                    remaining = CUtil.substringFrom(remaining, 1);
                }
                else if (remaining.startsWith("\n")) {
                    remaining = CUtil.substringFrom(remaining, 1);
                }
            }
            // The space a line was broken at is dropped so the next line does not start with it.
            if (spaceIndex >= 0 && remaining.startsWith(" ")) {
                remaining = CUtil.substringFrom(remaining, 1);
            }
            this.canvasView.strokePaint.getTextBounds(line, 0, line.length(), rect);
            // The baseline moves down before drawing, so y is the top of the text box and not the
            // first baseline.
            lineY = (int)(lineY + rect.height() * 1.2);
            if (lineY > y + height) {
                break;
            }
            if (this.textAlign == 2) {
                this.canvasView.strokePaint.setTextAlign(Paint.Align.CENTER);
                this.canvasView.canvas.drawText(line, (float)(width / 2 + x), (float)lineY, this.canvasView.strokePaint);
            }
            else if (this.textAlign == 3) {
                this.canvasView.strokePaint.setTextAlign(Paint.Align.RIGHT);
                this.canvasView.canvas.drawText(line, (float)(x + width), (float)lineY, this.canvasView.strokePaint);
            }
            else {
                this.canvasView.strokePaint.setTextAlign(Paint.Align.LEFT);
                this.canvasView.canvas.drawText(line, (float)x, (float)lineY, this.canvasView.strokePaint);
            }
        }
        this.canvasView.invalidate();
        this.canvasView.restoreStrokeStyle();
    }
    
    /**
     * lineStyle 1 draws solid, 2 draws dashes of 10 times the width with gaps of 8 times the
     * width, and 3 draws dots of the width with gaps of 4 times the width; any other value keeps
     * the paint's current style and effect. Example: width 2 in style 2 gives 20-pixel dashes and
     * 16-pixel gaps.
     */
    public void drawLine(final int x1, final int y1, final int x2, final int y2, final int color, int lineWidth, final int lineStyle) {
        // The color flag is updated before the null check, so it changes even when nothing can be
        // drawn.
        if (color != -16777216 && color != -1) {
            this.blackAndWhite = false;
        }
        if (this.canvasView == null) {
            return;
        }
        this.canvasView.saveStrokeStyle();

        this.canvasView.strokePaint.setColor(color);
         if (lineStyle != 1) {
            if (lineStyle != 2) {
                if (lineStyle == 3) {
                    this.canvasView.strokePaint.setPathEffect(new DashPathEffect(new float[] { (float)lineWidth, (float)(lineWidth * 4) }, 0.0f));
                }
            }
            else {
                this.canvasView.strokePaint.setPathEffect(new DashPathEffect(new float[] { (float)(lineWidth * 10), (float)(lineWidth * 8) }, 0.0f));
            }
        }
        else {
            this.canvasView.strokePaint.setStyle(Paint.Style.STROKE);
        }
        this.canvasView.strokePaint.setStrokeWidth((float)lineWidth);
        this.canvasView.canvas.drawLine((float)x1, (float)y1, (float)x2, (float)y2, this.canvasView.strokePaint);
        this.canvasView.invalidate();
        this.canvasView.restoreStrokeStyle();
    }
    
    /**
     * Width and height are extents from (x, y), not corner coordinates. When filled, the fill is
     * drawn first so the outline in color lands on top of it.
     */
    public void drawRectangle(final int x, final int y, int width, int height, final int color, final int lineWidth, final boolean filled, final int fillColor) {
        if (color != -16777216 && color != -1) {
            this.blackAndWhite = false;
        }
        if (filled && fillColor != -16777216 && fillColor != -1) {
            this.blackAndWhite = false;
        }
        if (this.canvasView == null) {
            return;
        }
        this.canvasView.saveStrokeStyle();
        final Rect rect = new Rect(x, y, width + x, height + y);
        if (filled) {
            this.canvasView.strokePaint.setStyle(Paint.Style.FILL);
            this.canvasView.strokePaint.setColor(fillColor);
            this.canvasView.canvas.drawRect(rect, this.canvasView.strokePaint);
        }
        this.canvasView.strokePaint.setColor(color);
        this.canvasView.strokePaint.setStyle(Paint.Style.STROKE);
        this.canvasView.strokePaint.setStrokeWidth((float)lineWidth);
        this.canvasView.canvas.drawRect(rect, this.canvasView.strokePaint);
        this.canvasView.invalidate();
        this.canvasView.restoreStrokeStyle();
    }
    
    /**
     * Same order as drawRectangle: an optional fill first, then the outline, both with the oval
     * fitted to the box at (x, y).
     */
    public void drawEllipse(final int x, final int y, final int width, final int height, final int color, final int lineWidth, final boolean filled, final int fillColor) {
        if (color != -16777216 && color != -1) {
            this.blackAndWhite = false;
        }
        if (filled && fillColor != -16777216 && fillColor != -1) {
            this.blackAndWhite = false;
        }
        if (this.canvasView == null) {
            return;
        }
        this.canvasView.saveStrokeStyle();
        final RectF rectF = new RectF((float)x, (float)y, (float)(x + width), (float)(y + height));
        if (filled) {
            this.canvasView.strokePaint.setStyle(Paint.Style.FILL);
            this.canvasView.strokePaint.setColor(fillColor);
            this.canvasView.canvas.drawOval(rectF, this.canvasView.strokePaint);
        }
        this.canvasView.strokePaint.setStyle(Paint.Style.STROKE);
        this.canvasView.strokePaint.setColor(color);
        this.canvasView.strokePaint.setStrokeWidth((float)lineWidth);
        this.canvasView.canvas.drawOval(rectF, this.canvasView.strokePaint);
        this.canvasView.invalidate();
        this.canvasView.restoreStrokeStyle();
    }
    
    /**
     * Despite the name, this sets the background: the string is stored as backColor and applied as
     * the view's background color. drawFrame later fills with the same value.
     */
    @Override
    public void setForeColor(final String backColor) {
        this.backColor = backColor;
        final int argbColor = CUtil.parseArgbColor(backColor);
        if (this.canvasView != null) {
            this.canvasView.setBackgroundColor(argbColor);
        }
        if (argbColor != -16777216 && argbColor != -1) {
            this.blackAndWhite = false;
        }
    }

    @Override
    public View getView() {
        return this.canvasView;
    }
    
    /**
     * Rebuilds the layout params from the active bounds, so after an orientation change the view
     * moves to that orientation's stored position and size.
     */
    @Override
    public void invalidate() {
        if (this.canvasView != null) {
            this.refresh();
            final int activeIndex = form.orientation;
            this.canvasView.setLayoutParams(new AbsoluteLayout.LayoutParams(form.toPixels(this.bounds[activeIndex].getWidth(), 1), form.toPixels(this.bounds[activeIndex].getHeight(), 2), form.toPixels(this.bounds[activeIndex].getLeft(), 1), form.toPixels(this.bounds[activeIndex].getTop(), 2)));
        }
    }
    
    /**
     * Despite its name and parameter, this sets the left edge. With orientation 1 and scanMode 2,
     * the value is first converted by form.convertX. Only the active orientation's bounds change.
     */
    @Override
    public void setHeight(int left) {
        if (form.orientation == 1 && CDadosCarregados.scanMode == 2) {
            left = form.convertX(left);
        }
        this.bounds[form.orientation].setLeft(left);
        if (this.canvasView != null) {
            final AbsoluteLayout.LayoutParams absoluteLayoutParams = (AbsoluteLayout.LayoutParams)this.canvasView.getLayoutParams();
            absoluteLayoutParams.x = form.toPixels(left, 1);
            this.canvasView.setLayoutParams(absoluteLayoutParams);
        }
    }
    
    @Override
    public void setAlign(int top) {
        if (form.orientation == 1 && CDadosCarregados.scanMode == 2) {
            top = form.convertY(top);
        }
        this.bounds[form.orientation].setTop(top);
        if (this.canvasView != null) {
            final AbsoluteLayout.LayoutParams absoluteLayoutParams = (AbsoluteLayout.LayoutParams)this.canvasView.getLayoutParams();
            absoluteLayoutParams.y = form.toPixels(top, 2);
            this.canvasView.setLayoutParams(absoluteLayoutParams);
        }
    }
    
    @Override
    public void setX(int width) {
        if (form.orientation == 1 && CDadosCarregados.scanMode == 2) {
            width = form.convertX(width);
        }
        this.bounds[form.orientation].setWidth(width);
        if (this.canvasView != null) {
            final AbsoluteLayout.LayoutParams absoluteLayoutParams = (AbsoluteLayout.LayoutParams)this.canvasView.getLayoutParams();
            absoluteLayoutParams.width = form.toPixels(width, 1);
            this.canvasView.setLayoutParams(absoluteLayoutParams);
        }
    }
    
    @Override
    public void setY(int height) {
        if (form.orientation == 1 && CDadosCarregados.scanMode == 2) {
            height = form.convertY(height);
        }
        this.bounds[form.orientation].setHeight(height);
        if (this.canvasView != null) {
            final AbsoluteLayout.LayoutParams absoluteLayoutParams = (AbsoluteLayout.LayoutParams)this.canvasView.getLayoutParams();
            absoluteLayoutParams.height = form.toPixels(height, 2);
            this.canvasView.setLayoutParams(absoluteLayoutParams);
        }
    }
    
    @Override
    public int getX() {
        return this.bounds[form.orientation].getLeft();
    }
    
    @Override
    public int getY() {
        return this.bounds[form.orientation].getTop();
    }
    
    @Override
    public int getWidth() {
        return this.bounds[form.orientation].getWidth();
    }
    
    @Override
    public int getHeight() {
        return this.bounds[form.orientation].getHeight();
    }
    
    @Override
    public String getValue() {
        return this.suffix;
    }
    
    @Override
    public void setValue(final String suffix) {
        this.suffix = suffix;
    }
    
    @Override
    public String getName() {
        return this.prefix;
    }
    
    @Override
    public void setCaption(final String prefix) {
        this.prefix = prefix;
    }
    
    @Override
    public void setChecked2(final boolean editable) {
        this.editable = editable;
    }
    
    @Override
    public void setStyle(final BorderStyle style) {
        this.style = style;
    }
    
    /**
     * Each call first turns all three flags off, so an empty string leaves them all off. Tokens
     * are split on CDadosCarregados.startMarker and compared without regard to case, and unknown
     * tokens are skipped.
     */
    @Override
    public void setFormat(final String s) {
        this.showX10 = false;
        this.showX11 = false;
        this.showX12 = false;
        if (s.equals("")) {
            return;
        }
        final CMyToken tokenizer = new CMyToken(s, CDadosCarregados.startMarker);
        while (tokenizer.HasTokens()) {
            final String token = tokenizer.GetNextToken();
            if (token.equalsIgnoreCase("X10")) {
                this.showX10 = true;
            }
            else if (token.equalsIgnoreCase("X11")) {
                this.showX11 = true;
            }
            else {
                if (!token.equalsIgnoreCase("X12")) {
                    continue;
                }
                this.showX12 = true;
            }
        }
    }

    /**
     * The stream is closed by try-with-resources even when decoding throws. A missing file raises
     * an IOException, while a file the decoder cannot read yields null or, with
     * inJustDecodeBounds, only the size fields.
     */
    private static Bitmap decodeFile(final String s, final BitmapFactory.Options opts) throws IOException {
        try (FileInputStream in = new FileInputStream(s)) {
            return BitmapFactory.decodeStream(in, null, opts);
        }
    }

    /**
     * The id is kept in maxLength and also set on the view, so canvasView must exist before this
     * call; addToLayout calls it only after creating the view.
     */
    public void setViewId(final int id) {
        this.maxLength = id;
        this.canvasView.setId(id);
    }
}
