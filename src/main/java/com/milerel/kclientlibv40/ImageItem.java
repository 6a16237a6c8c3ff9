/*
 * Shows a picture file inside a bordered container, with a text caption laid over it at its own
 * inner rectangle, and turns taps on it into script actions. addToLayout builds a container
 * (blinkLoop adds the image and caption views) or reuses one, replays every stored property onto
 * the views, places the container from the bounds of the current orientation, and attaches the
 * enabled click, long-click and dimming touch listeners. isChecked detaches those listeners and
 * drops the view references. Most setters store their value first and touch the views only when
 * they exist, so they can run before addToLayout. setValue and setPressedPath resolve paths and
 * reload through loadImage, which picks a zoom view, Picasso inside a grid, or synchronous
 * decoding into a StateListDrawable. Geometry is kept in form units per orientation (index 0 and
 * 1) and turned into pixels with form.toPixels only when applied.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.util.StateSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Image control with an optional caption
 */
public class ImageItem extends ControlItem
{
    /** Base path for images */
    String basePath = "";
    /** The image path and filename to display */
    String imagePath = "";
    /** The resolved path of the image shown while pressed */
    String pressedImagePath = "";
    /** The pressed image path as it was set */
    String rawPressedPath = "";
    /** Left positions of the image within the container, per orientation */
    int[] leftPositions;
    /** Top positions of the image within the container, per orientation */
    int[] topPositions;
    /** Widths of the image within the container, per orientation */
    int[] widths;
    /** Heights of the image within the container, per orientation */
    int[] heights;
    /** Left positions of the caption within the container, per orientation */
    int[] innerLefts;
    /** Top positions of the caption within the container, per orientation */
    int[] innerTops;
    /** Widths of the caption within the container, per orientation */
    int[] innerWidths;
    /** Heights of the caption within the container, per orientation */
    int[] innerHeights;
    /** Display type (2=resized fill, 3=resized fit, 4=centered, 5=zoomable, other=top-left) */
    int displayType;
    /** Touch mode (2=dim while pressed, 3=show the pressed image) */
    int touchMode;
    /**
     * When true, setStyle leaves the image and caption rectangles as setBounds, setX or setY
     * stored them instead of recomputing them from the border insets.
     */
    boolean sizeFixed;
    /**
     * Container width in pixels, captured on ACTION_DOWN; a later move outside 0..maxX ends the
     * pressed dimming.
     */
    float maxX;
    /**
     * Container height in pixels, captured on ACTION_DOWN; a later move outside 0..maxY ends the
     * pressed dimming.
     */
    float maxY;
    /**
     * Set on ACTION_DOWN while editable; UP, MOVE and CANCEL are only acted on while it is true,
     * so full alpha is restored once per press.
     */
    boolean pressed;
    /**
     * Decides whether addToLayout attaches the click listeners and whether isChecked clears them;
     * starts true, and setFormat recomputes it.
     */
    boolean clickEnabled;
    /**
     * Decides whether addToLayout attaches the long-click listeners and whether isChecked clears
     * them; starts true, and setFormat recomputes it.
     */
    boolean longClickEnabled;
    /** View group for the image */
    public BorderedLayout container2;
    /** View for the image */
    View imageView;
    /** View for the text */
    TextView textView;
    
    /** Create an {@link ImageItem} */
    public ImageItem()
    {
        // Each per-orientation array gets two slots; form.orientation selects slot 0 or 1 wherever
        // they are read.
        this.maxX = 0;
        this.maxY = 0;
        this.pressed = false;
        this.leftPositions = new int[2];
        this.topPositions = new int[2];
        this.widths = new int[2];
        this.heights = new int[2];
        this.innerLefts = new int[2];
        this.innerTops = new int[2];
        this.innerWidths = new int[2];
        this.innerHeights = new int[2];
        this.clickEnabled = true;
        this.longClickEnabled = true;
        this.container2 = null;
        this.imageView = null;
        this.textView = null;
        this.offset = 11;
        this.type = 0;
        // One Bounds per orientation, holding the container position and size in form units.
        this.bounds = new Bounds[2];
        this.bounds[0] = new Bounds();
        this.bounds[1] = new Bounds();
        this.tag = "";
    }
    
    /** Add to the layout
     * @param layout AbsoluteLayout
     * @param resourceId Index
     * @param context Context
     * @param recyclableView View to reuse, or null to create one
     * @return boolean
     */ 
    @Override
    public boolean addToLayout(AbsoluteLayout layout, int resourceId, Context context, View recyclableView)
    {
        // A null recyclable view means a new container. Otherwise the children are read back in
        // the order blinkLoop added them: image at index 0, caption at index 1.
        if (recyclableView == null)
        {
            this.container2 = new BorderedLayout(this.form, this.form.controls2, context);
    
            // container2 is already set here, so blinkLoop adds its views to this container
            // instead of building another one.
            this.blinkLoop();
        }
        else
        {
            this.container2 = (BorderedLayout)recyclableView;
            // The cast follows displayType, so a recycled container only fits an item whose
            // displayType matches the one that created its image view.
            if (this.displayType == 5)
                this.imageView = (ZoomImageView)this.container2.getChildAt(0);
            else
                this.imageView = (ImageView)this.container2.getChildAt(0);
            this.textView = (TextView)this.container2.getChildAt(1);
        }
        
        this.container2.setFocusable(true);
        // Each stored property is replayed through its setter so the new or reused views show this
        // item's state and not that of a previous owner.
        this.setVisible(this.visible);
        this.setWidth2(this.labelHeight);
        this.setChecked2(this.editable);
        this.setText2(this.foreColor);
        this.refresh();
        // Set the value without loading the image yet
        BorderedLayout containerResult = this.container2;
        this.container2 = null;
        this.setValue(this.suffix);
        this.container2 = containerResult;
        // With container2 restored, this resolves the pressed path and runs loadImage on the UI
        // handler.
        this.setPressedPath(this.rawPressedPath);
        this.setCaption(this.prefix);
        // Recomputes the inner rectangles and applies them to the image and caption views, which
        // now exist.
        this.setStyle(this.style);
        // Sets the background color and reloads the image. It comes last, so composed bitmaps use
        // the final sizes and the background color.
        this.setForeColor(this.backColor);
        
        // Only a new container is added to the layout. A recycled one is already attached and only
        // gets fresh layout params.
        if (recyclableView == null)
        {
            this.setId(resourceId);
            
            // AbsoluteLayout.LayoutParams takes width, height, x, y in that order. Throughout this
            // class, toPixels gets 1 for horizontal values and 2 for vertical ones.
            layout.addView(this.getView(), resourceId, 
                    new AbsoluteLayout.LayoutParams(this.form.toPixels(this.bounds[this.form.orientation].getWidth(), 1), 
                            this.form.toPixels(this.bounds[this.form.orientation].getHeight(), 2), 
                            this.form.toPixels(this.bounds[this.form.orientation].getX(), 1), 
                            this.form.toPixels(this.bounds[this.form.orientation].getY(), 2)));
        }
        else
        {
            // The reused params object is changed in place and set again so the layout notices the
            // new position and size.
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)this.container2.getLayoutParams();
            
            layoutParams.x = this.form.toPixels(this.bounds[this.form.orientation].getX(), 1);
            layoutParams.y = this.form.toPixels(this.bounds[this.form.orientation].getY(), 2);
            layoutParams.width = this.form.toPixels(this.bounds[this.form.orientation].getWidth(), 1);
            layoutParams.height = this.form.toPixels(this.bounds[this.form.orientation].getHeight(), 2);
    
            this.container2.setLayoutParams(layoutParams);
        }
        
        // The same listeners go on the container and on the image view, so a tap is handled
        // whichever of the two receives it.
        if (this.clickEnabled == true)
        {
            this.container2.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v)
                {
                    // A tap runs the X1 action asynchronously for this form and item index, and
                    // only while the item is editable.
                    if (ImageItem.this.editable == true)
                        new ScriptCommands(new Handler(), ImageItem.this.form).runActionAsync(ImageItem.this.form.formId, ImageItem.this.index, "X1");
                }
            });
            this.imageView.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v)
                {
                    if (ImageItem.this.editable == true)
                        new ScriptCommands(new Handler(), ImageItem.this.form).runActionAsync(ImageItem.this.form.formId, ImageItem.this.index, "X1");
                }
            });
        }
        if (this.longClickEnabled == true)
        {
            // Long press, attached to the container; the image view gets an identical listener
            // below.
            this.container2.setOnLongClickListener(new View.OnLongClickListener() 
            {
                @Override
                public boolean onLongClick(View v)
                {
                    // Runs whether or not the item is editable: container.lastGrid is asked to
                    // select container before any action runs.
                    if (ImageItem.this.container.lastGrid != null)
                        ImageItem.this.container.lastGrid.selectItem(ImageItem.this.container, false);
                    
                    if (ImageItem.this.editable == true)
                        new ScriptCommands(new Handler(), ImageItem.this.form).runActionAsync(ImageItem.this.form.formId, ImageItem.this.index, "X18");
                    // Returning true consumes the long press, so Android does not also fire a
                    // click when the finger lifts.
                    return true;
                }
            });
            this.imageView.setOnLongClickListener(new View.OnLongClickListener() 
            {
                @Override
                public boolean onLongClick(View v)
                {
                    if (ImageItem.this.container.lastGrid != null)
                        ImageItem.this.container.lastGrid.selectItem(ImageItem.this.container, false);
                    
                    if (ImageItem.this.editable == true)
                        new ScriptCommands(new Handler(), ImageItem.this.form).runActionAsync(ImageItem.this.form.formId, ImageItem.this.index, "X18");
                    return true;
                }
            });
        }
        // Touch mode 2 dims the container and any bound label to 0.8 alpha while a finger is down.
        // Full alpha returns on lift, on cancel, or when the finger leaves the box.
        if (this.touchMode == 2)
        {
            this.container2.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    if (ImageItem.this.editable == true)
                    {
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                        {
                            // The size is read again on every press, so changes from setX, setY or
                            // an orientation switch are picked up.
                            ImageItem.this.maxX = ImageItem.this.form.toPixels(ImageItem.this.bounds[ImageItem.this.form.orientation].getWidth(), 1);
                            ImageItem.this.maxY = ImageItem.this.form.toPixels(ImageItem.this.bounds[ImageItem.this.form.orientation].getHeight(), 2);
                            
                            ImageItem.this.pressed = true;
                            // Unlike the image-view listener, this one does not check container2
                            // for null.
                            ImageItem.this.container2.setAlpha((float)0.8);
                            View vLabel = null;
                            // Apply the same alpha to the bound label, if any
                            if (ImageItem.this.binding != null)
                                vLabel = ImageItem.this.binding.getView();
                            if (vLabel != null)
                                vLabel.setAlpha((float)0.8);
                        }
                        else if (ImageItem.this.pressed == true)
                        {
                            if (event.getActionMasked() == MotionEvent.ACTION_UP)
                            {
                                ImageItem.this.pressed = false;
                                ImageItem.this.container2.setAlpha((float)1);
                                View vLabel = null;
                                // Apply the same alpha to the bound label, if any
                                if (ImageItem.this.binding != null)
                                    vLabel = ImageItem.this.binding.getView();
                                if (vLabel != null)
                                    vLabel.setAlpha((float)1);
                            }
                            else if (event.getActionMasked() == MotionEvent.ACTION_MOVE)
                            {
                                // Coordinates are relative to the container, so the valid area is
                                // 0..maxX by 0..maxY pixels.
                                if (event.getX() < 0 || event.getY() < 0 || event.getX() > ImageItem.this.maxX || event.getY() > ImageItem.this.maxY)
                                {
                                    ImageItem.this.pressed = false;
                                    ImageItem.this.container2.setAlpha((float)1);
                                    View vLabel = null;
                                    // Apply the same alpha to the bound label, if any
                                    if (ImageItem.this.binding != null)
                                        vLabel = ImageItem.this.binding.getView();
                                    if (vLabel != null)
                                        vLabel.setAlpha((float)1);
                                }
                            }
                            else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL)
                            {
                                ImageItem.this.pressed = false;
                                ImageItem.this.container2.setAlpha((float)1);
                                View vLabel = null;
                                // Apply the same alpha to the bound label, if any
                                if (ImageItem.this.binding != null)
                                    vLabel = ImageItem.this.binding.getView();
                                if (vLabel != null)
                                    vLabel.setAlpha((float)1);
                            }
                        }
                    }
                    // Returning false lets the view still process the event, so the click and
                    // long-click listeners keep working alongside the dimming.
                    return false;
                }
            });
            // Same dimming for touches that land on the image view. Its coordinates are relative
            // to the image view, not the container.
            this.imageView.setOnTouchListener(new View.OnTouchListener() 
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    if (ImageItem.this.editable == true)
                    {
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                        {
                            ImageItem.this.maxX = ImageItem.this.form.toPixels(ImageItem.this.bounds[ImageItem.this.form.orientation].getWidth(), 1);
                            ImageItem.this.maxY = ImageItem.this.form.toPixels(ImageItem.this.bounds[ImageItem.this.form.orientation].getHeight(), 2);
                            
                            ImageItem.this.pressed = true;
                            if (ImageItem.this.container2 != null)
                                ImageItem.this.container2.setAlpha((float)0.8);
                            View vLabel = null;
                            // Apply the same alpha to the bound label, if any
                            if (ImageItem.this.binding != null)
                                vLabel = ImageItem.this.binding.getView();
                            if (vLabel != null)
                                vLabel.setAlpha((float)0.8);
                        }
                        else if (ImageItem.this.pressed == true)
                        {
                            if (event.getActionMasked() == MotionEvent.ACTION_UP)
                            {
                                ImageItem.this.pressed = false;
                                if (ImageItem.this.container2 != null)
                                    ImageItem.this.container2.setAlpha((float)1);
                                View vLabel = null;
                                // Apply the same alpha to the bound label, if any
                                if (ImageItem.this.binding != null)
                                    vLabel = ImageItem.this.binding.getView();
                                if (vLabel != null)
                                    vLabel.setAlpha((float)1);
                            }
                            else if (event.getActionMasked() == MotionEvent.ACTION_MOVE)
                            {
                                // The container box is shifted by the image view's offset inside
                                // it. Example: leftPositions giving 20 px and maxX 200 px keep the
                                // press for x from -20 up to 180.
                                if (event.getX() < -ImageItem.this.form.toPixels(ImageItem.this.leftPositions[ImageItem.this.form.orientation], 1) || event.getY() < -ImageItem.this.form.toPixels(ImageItem.this.topPositions[ImageItem.this.form.orientation], 2) 
                                        || event.getX() > ImageItem.this.maxX - ImageItem.this.form.toPixels(ImageItem.this.leftPositions[ImageItem.this.form.orientation], 1) || event.getY() > ImageItem.this.maxY - ImageItem.this.form.toPixels(ImageItem.this.topPositions[ImageItem.this.form.orientation], 2))
                                {
                                    ImageItem.this.pressed = false;
                                    if (ImageItem.this.container2 != null)
                                        ImageItem.this.container2.setAlpha((float)1);
                                    View vLabel = null;
                                    // Apply the same alpha to the bound label, if any
                                    if (ImageItem.this.binding != null)
                                        vLabel = ImageItem.this.binding.getView();
                                    if (vLabel != null)
                                        vLabel.setAlpha((float)1);
                                }
                            }
                            else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL)
                            {
                                ImageItem.this.pressed = false;
                                if (ImageItem.this.container2 != null)
                                    ImageItem.this.container2.setAlpha((float)1);
                                View vLabel = null;
                                // Apply the same alpha to the bound label, if any
                                if (ImageItem.this.binding != null)
                                    vLabel = ImageItem.this.binding.getView();
                                if (vLabel != null)
                                    vLabel.setAlpha((float)1);
                            }
                        }
                    }
                    // Returning false leaves click and long-click handling to the view.
                    return false;
                }
            });
        }
        
        // Always reports success.
        return true;
    }
    
    /** Detaches the listeners and releases the views
     * @return boolean */
    @Override
    public boolean isChecked()
    {
        // Only listeners that addToLayout attached under the same flags and touch mode are
        // cleared. Changing those fields between attach and detach leaves listeners in place.
        if (this.container2 != null)
        {
            if (this.clickEnabled == true)
                this.container2.setOnClickListener(null);
            if (this.longClickEnabled == true)
                this.container2.setOnLongClickListener(null);
            if (this.touchMode == 2)
                this.container2.setOnTouchListener(null);
        }
        
        if (this.imageView != null)
        {
            // Stops any pending Picasso load that targets this image view before the reference is
            // dropped.
            Picasso.get().cancelRequest((ImageView)this.imageView);
            if (this.clickEnabled == true)
                this.imageView.setOnClickListener(null);
            if (this.longClickEnabled == true)
                this.imageView.setOnLongClickListener(null);
            if (this.touchMode == 2)
                this.imageView.setOnTouchListener(null);
        }
        
        // With the references gone, setters only store values until addToLayout runs again.
        this.container2 = null;
        this.imageView = null;
        this.textView = null;
        
        return true;
    }    
    
    /** Allows the setting of the alignment
     * @param value Alignment    
     */
    @Override
    public void setWidth2(int value)
    {
        // Stored even without a text view, so addToLayout can replay it.
        this.labelHeight = value;
        
        if (this.textView == null)
            return;
        
        // Values 1 to 9 walk a 3x3 grid row by row. 1 to 3 are vertically centered, 4 to 6 top, 7
        // to 9 bottom, each left, center, right. Any other value leaves the gravity as it was.
        if (value == 1)
            this.textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        else if (value == 2)
            this.textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        else if (value == 3)
            this.textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        else if (value == 4)
            this.textView.setGravity(Gravity.LEFT | Gravity.TOP);
        else if (value == 5)
            this.textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        else if (value == 6)
            this.textView.setGravity(Gravity.RIGHT | Gravity.TOP);
        else if (value == 7)
            this.textView.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        else if (value == 8)
            this.textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        else if (value == 9)
            this.textView.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
    }

    /** Allows the setting of the label color
     * @param value Color    
     */
    @Override
    public void setText2(String value)
    {
        // Kept in foreColor and applied as the caption text color.
        this.foreColor = value;
        
        if (this.textView != null)
            this.textView.setTextColor(CUtil.parseArgbColor(value));
    }
    
    /** Allows the setting of the background color
     * @param value Color    
     */
    @Override
    public void setForeColor(String value)
    {
        // Kept in backColor, which loadImage also uses to fill composed bitmaps, so every change
        // redraws the image.
        this.backColor = value;
        
        if (this.container2 != null)
            this.container2.setBackgroundColor(CUtil.parseArgbColor(value));
        
        // loadImage returns at once when there is no container yet.
        this.loadImage();
    }
    
    /** Allows the setting of the border style
     * @param value Style    
     */
    @Override
    public void setStyle(BorderStyle value)
    {
        this.style = value;
    
        // The border is drawn only for BorderStyle.STANDARD; the pixel adjustments further down
        // follow the same test.
        if (this.container2 != null)
            this.container2.drawBorder = (this.style == BorderStyle.STANDARD);
        
        // The inner rectangles are recomputed from the insets of the current style only for the
        // current orientation; the other orientation's slot keeps its values.
        if (sizeFixed == false)
        {
            IntHolder il = new IntHolder(0), it = new IntHolder(0);
            
            // computeInsets fills il and it with left and top insets in pixels, which is why they
            // pass through fromPixels before being stored.
            this.computeInsets(il, it);
            boolean handled = false;
            // Each '1' in the side mask applies the inset on the left, top, right and bottom side
            if (this.binding != null)
                if (this.binding.shapeType == 2)
                {
                    // A full "1111" mask skips this block and falls to the symmetric rule below,
                    // which gives the same result as applying every side.
                    if (this.binding.borderMask.equals("1111") == false)
                    {
                        handled = true;
                        // Example with width 100 and a left inset of 4 units: mask "1010" gives
                        // left 4 and width 100-4-4 = 92, and mask "0010" gives left 0 and width
                        // 96.
                        if (this.binding.borderMask.charAt(0) == '1')
                            this.innerLefts[this.form.orientation] = this.leftPositions[this.form.orientation] = this.form.fromPixels(il.value, 1);
                        else
                            this.innerLefts[this.form.orientation] = this.leftPositions[this.form.orientation] = 0;
                        if (this.binding.borderMask.charAt(1) == '1')
                            this.innerTops[this.form.orientation] = this.topPositions[this.form.orientation] = this.form.fromPixels(it.value, 2);
                        else
                            this.innerTops[this.form.orientation] = this.topPositions[this.form.orientation] = 0;
                        if (this.binding.borderMask.charAt(2) == '1')
                            this.innerWidths[this.form.orientation] = this.widths[this.form.orientation] = Math.max(0, this.bounds[this.form.orientation].getWidth() - this.leftPositions[this.form.orientation] - this.form.fromPixels(il.value, 1));
                        else
                            this.innerWidths[this.form.orientation] = this.widths[this.form.orientation] = Math.max(0, this.bounds[this.form.orientation].getWidth() - this.leftPositions[this.form.orientation]);
                        // Math.max clamps sizes to 0 when the insets are larger than the control.
                        if (this.binding.borderMask.charAt(3) == '1')
                            this.innerHeights[this.form.orientation] = this.heights[this.form.orientation] = Math.max(0, this.bounds[this.form.orientation].getHeight() - this.topPositions[this.form.orientation] - this.form.fromPixels(it.value, 2));
                        else
                            this.innerHeights[this.form.orientation] = this.heights[this.form.orientation] = Math.max(0, this.bounds[this.form.orientation].getHeight() - this.topPositions[this.form.orientation]);
                    }
                }
            // Also used when there is no binding, or when the binding's shapeType is not 2.
            if (handled == false)
            {
                this.innerLefts[this.form.orientation] = this.leftPositions[this.form.orientation] = this.form.fromPixels(il.value, 1);
                this.innerTops[this.form.orientation] = this.topPositions[this.form.orientation] = this.form.fromPixels(it.value, 2);
                // The inset is applied on both sides. For example, height 50 with a top inset of 3
                // gives top 3 and height 44.
                this.innerWidths[this.form.orientation] = this.widths[this.form.orientation] = Math.max(0, this.bounds[this.form.orientation].getWidth() - this.innerLefts[this.form.orientation] * 2);
                this.innerHeights[this.form.orientation] = this.heights[this.form.orientation] = Math.max(0, this.bounds[this.form.orientation].getHeight() - this.innerTops[this.form.orientation] * 2);
            }
        }
        
        if (this.imageView != null)
        {
            AbsoluteLayout.LayoutParams layoutParams1 = (AbsoluteLayout.LayoutParams)this.imageView.getLayoutParams();
            layoutParams1.x = this.form.toPixels(this.leftPositions[this.form.orientation], 1);
            layoutParams1.y = this.form.toPixels(this.topPositions[this.form.orientation], 2);
            layoutParams1.width = this.form.toPixels(this.widths[this.form.orientation], 1);
            layoutParams1.height = this.form.toPixels(this.heights[this.form.orientation], 2);
            // With the standard border, the child starts at least 1 px in from the left and top
            // and ends 1 px before the right and bottom edge. For example, in a 100 px container,
            // x 0 and width 100 become x 1 and width 98.
            if (this.style == BorderStyle.STANDARD)
            {
                if (layoutParams1.x == 0) layoutParams1.x = 1;
                if (layoutParams1.y == 0) layoutParams1.y = 1;
                if (layoutParams1.x + layoutParams1.width >= this.form.toPixels(this.bounds[this.form.orientation].getWidth(), 1))
                    layoutParams1.width = this.form.toPixels(this.bounds[this.form.orientation].getWidth(), 1) - layoutParams1.x - 1;
                if (layoutParams1.y + layoutParams1.height >= this.form.toPixels(this.bounds[this.form.orientation].getHeight(), 2))
                    layoutParams1.height = this.form.toPixels(this.bounds[this.form.orientation].getHeight(), 2) - layoutParams1.y - 1;
            }
            
            this.imageView.setLayoutParams(layoutParams1);
        }
        
        if (this.textView != null)
        {
            AbsoluteLayout.LayoutParams layoutParams2 = (AbsoluteLayout.LayoutParams)this.textView.getLayoutParams();
            // The caption uses the inner arrays, so it can be placed apart from the image,
            // although setStyle writes both sets with the same values.
            layoutParams2.x = this.form.toPixels(this.innerLefts[this.form.orientation], 1);
            layoutParams2.y = this.form.toPixels(this.innerTops[this.form.orientation], 2);
            layoutParams2.width = this.form.toPixels(this.innerWidths[this.form.orientation], 1);
            layoutParams2.height = this.form.toPixels(this.innerHeights[this.form.orientation], 2);
            // Same 1 px border adjustment as for the image view.
            if (this.style == BorderStyle.STANDARD)
            {
                if (layoutParams2.x == 0) layoutParams2.x = 1;
                if (layoutParams2.y == 0) layoutParams2.y = 1;
                if (layoutParams2.x + layoutParams2.width >= this.form.toPixels(this.bounds[this.form.orientation].getWidth(), 1))
                    layoutParams2.width = this.form.toPixels(this.bounds[this.form.orientation].getWidth(), 1) - layoutParams2.x - 1;
                if (layoutParams2.y + layoutParams2.height >= this.form.toPixels(this.bounds[this.form.orientation].getHeight(), 2))
                    layoutParams2.height = this.form.toPixels(this.bounds[this.form.orientation].getHeight(), 2) - layoutParams2.y - 1;
            }
            
            this.textView.setLayoutParams(layoutParams2);
        }
    }
    
    /** Allows the setting of whether this control reacts to input 
     * @param value Is Editable    
     */
    @Override
    public void setChecked2(boolean value)
    {
        // editable gates the tap and long-press actions and the dimming. The listeners stay
        // attached when it is false, and the long press still selects in the grid.
        this.editable = value;
    }
    
    /** Refreshes the UI */
    @Override
    public void refresh()
    {
        // Applies the label style, using the position for the current orientation and labelWidth;
        // nothing happens before the text view exists.
        if (this.textView != null)
            CUtil.applyTextStyle(this.form, this.textView, this.label, this.position[this.form.orientation], this.labelWidth);
    }
    
    /** Enables the click actions listed in the format
     * @param value Format    
     */
    @Override
    public void setFormat(String value)
    {
        // Both flags start false, so an empty format turns off click and long click. The flags
        // only take effect when addToLayout runs afterwards.
        this.clickEnabled = false;
        this.longClickEnabled = false;
        
        if (value.equals("") == true)
            return;
        
        // Tokens are split on CDadosCarregados.startMarker and compared without regard to case.
        // Only X1 and X18 enable anything; other tokens are ignored.
        CMyToken tokenResult = new CMyToken(value, CDadosCarregados.startMarker);
        while (tokenResult.HasTokens() == true)
        {
            String token = tokenResult.GetNextToken();
            if (token.equalsIgnoreCase("X1") == true)
                this.clickEnabled = true;
            else if (token.equalsIgnoreCase("X18") == true)
                this.longClickEnabled = true;
        }
    }
    
    /** Allows the setting of the caption
     * @param value Caption    
     */
    @Override
    public void setCaption(String value)
    {
        // Kept in prefix so addToLayout can replay the caption onto new views.
        this.prefix = value;
        
        if (this.textView != null)
        {
            final String caption = value;
            // The text is set through the form's uiHandler using CUtil.runOnHandlerAndWait, since
            // TextView changes belong on the UI thread.
            CUtil.runOnHandlerAndWait(true, this.form.uiHandler, new Refreshable() 
            {
                @Override
                public void refresh()
                {
                    ImageItem.this.textView.setText(caption);
                }
            });
        }
    }
    
    /** Get the caption text
     * @return String    
     */
    @Override
    public String getName()
    {
        // The holder lets the handler-run block pass the text back. Without a text view the result
        // is the empty string and not the stored prefix.
        final StringHolder sh = new StringHolder("");
        
        if (this.textView != null)
        {
            CUtil.runOnHandlerAndWait(true, this.form.uiHandler, new Refreshable() 
            {
                @Override
                public void refresh()
                {
                    sh.value = ImageItem.this.textView.getText().toString();
                }
            });
        }
        
        return sh.value;
    }
    
    /** Allows the setting of the display type
     * @param value Display Type    
     */
    public void setHeight2(int value)
    {
        // Read when views are created and on every load. A value of 5 makes blinkLoop create a
        // ZoomImageView, and addToLayout and loadImage cast the view to match.
        this.displayType = value;
    }
    
    /** Set the bounds on this control from the parsing process    
     * @param sizeFixed Size Fixed
     * @param left Left
     * @param top Top
     * @param width Width
     * @param height Height
     * @param innerLeft Inner Left
     * @param innerTop Inner Top
     * @param innerWidth Inner Width
     * @param innerHeight Inner Height */
    void setBounds(boolean sizeFixed, int left, int top, int width, int height, int innerLeft, int innerTop, int innerWidth, int innerHeight)
    {
        // Slot 0 keeps the parsed values as given.
        this.sizeFixed = sizeFixed;
        
        this.leftPositions[0] = left;
        this.topPositions[0] = top;
        this.widths[0] = width;
        this.heights[0] = height;

        this.innerLefts[0] = innerLeft;
        this.innerTops[0] = innerTop;
        this.innerWidths[0] = innerWidth;
        this.innerHeights[0] = innerHeight;
        
        // In scan modes 1 and 2, slot 1 gets the values converted with form.convertX and convertY;
        // in other modes it is a plain copy of slot 0.
        if (CDadosCarregados.scanMode == 1 || CDadosCarregados.scanMode == 2)
        {
            this.leftPositions[1] = this.form.convertX(left);
            this.topPositions[1] = this.form.convertY(top);
            this.widths[1] = this.form.convertX(width);
            this.heights[1] = this.form.convertY(height);

            this.innerLefts[1] = this.form.convertX(innerLeft);
            this.innerTops[1] = this.form.convertY(innerTop);
            this.innerWidths[1] = this.form.convertX(innerWidth);
            this.innerHeights[1] = this.form.convertY(innerHeight);
        }
        else
        {
            this.leftPositions[1] = left;
            this.topPositions[1] = top;
            this.widths[1] = width;
            this.heights[1] = height;

            this.innerLefts[1] = innerLeft;
            this.innerTops[1] = innerTop;
            this.innerWidths[1] = innerWidth;
            this.innerHeights[1] = innerHeight;
        }
    }
    
    /** Creates the image and caption views */
    void blinkLoop()
    {
        // Axis arguments for toPixels: 1 for horizontal values, 2 for vertical ones.
        int w = 1, h = 2;
        
        // Used when blinkLoop is called without a prepared container; the form is then also passed
        // as the Context.
        if (this.container2 == null)
            this.container2 = new BorderedLayout(this.form, this.form.controls2, this.form);
        
        if (this.displayType == 5)
        {
            // The zoom view is allowed to zoom from 0.1 to 100.
            this.imageView = new ZoomImageView(this.form);
            ((ZoomImageView)this.imageView).setMinZoom((float)0.1);
            ((ZoomImageView)this.imageView).setMaxZoom((float)100);
        }
        else
            this.imageView = new ImageView(this.form);
        
        this.textView = new TextView(this.form);
        // Both child backgrounds are transparent, so the container's background color shows around
        // and behind them.
        this.textView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        this.textView.setIncludeFontPadding(false);
        this.imageView.setBackgroundColor(android.graphics.Color.TRANSPARENT);

        // The order of adding fixes the child indexes that addToLayout reads back on reuse: image
        // 0, caption 1. Because the caption is added later, it draws on top of the image.
        this.container2.addView(this.imageView, new AbsoluteLayout.LayoutParams(this.form.toPixels(this.widths[this.form.orientation], w), this.form.toPixels(this.heights[this.form.orientation], h), this.form.toPixels(this.leftPositions[this.form.orientation], w), this.form.toPixels(this.topPositions[this.form.orientation], h)));
        this.container2.addView(this.textView, new AbsoluteLayout.LayoutParams(this.form.toPixels(this.innerWidths[this.form.orientation], w), this.form.toPixels(this.innerHeights[this.form.orientation], h), this.form.toPixels(this.innerLefts[this.form.orientation], w), this.form.toPixels(this.innerTops[this.form.orientation], h)));
    }
    
    /** Shows or hides the control
     * @param value Visible or Not   
     */
    @Override
    public void setBordered(boolean value)
    {
        // INVISIBLE keeps the control's space in the layout, unlike GONE.
        if (this.container2 != null)
            this.container2.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
    }
    
    /** Get the view/control object
     * @return View Control Object   
     */
    @Override
    public View getView()
    {
        return this.container2;
    }
    
    /** Invalidate the view */
    @Override
    public void invalidate()
    {
        // Layout params are rebuilt from the bounds of the current orientation. The style and
        // image are then reapplied, because insets and sizes may differ after the change.
        if (this.container2 != null)
        {
            this.refresh();

            int index = this.form.orientation;
            AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(this.form.toPixels(this.bounds[index].getWidth(), 1), this.form.toPixels(this.bounds[index].getHeight(), 2), this.form.toPixels(this.bounds[index].getLeft(), 1), this.form.toPixels(this.bounds[index].getTop(), 2));
            this.container2.setLayoutParams(layoutParams);
        }

        // Runs even without a container, so the inner rectangles stay current for the next
        // addToLayout.
        this.setStyle(this.style);
        
        this.loadImage();
    }
    
    /** Calculate an acceptable scaled image size to avoid out of memory errors
     * @param options Bitmap Options
     * @param reqWidth Maximum Allowed Width
     * @param reqHeight Maximum Allowed Height
     * @param fill Whether both dimensions must stay larger than the requested ones
     * @return Sample Size*/
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight, boolean fill) 
    {
        // Raw height and width of image
        final int height = options.outHeight;
        // Sample sizes are powers of two, and the loops compare half the image against the
        // request. If the bounds decode fails, BitmapFactory leaves the dimensions negative, so
        // neither test passes and 1 is returned.
        final int width = options.outWidth;
        int inSampleSize = 1;
        
        if (fill == true)
        {
            // Example with fill, for a 4000x3000 image and a 1000x500 request: the halves are
            // 2000x1500, so the size goes from 1 to 2, and at 2 the width half (1000) is no longer
            // above 1000. The result is 2, and the image decodes at 2000x1500.
            if (height > reqHeight && width > reqWidth) 
            {
                final int halfHeight = height / 2;
                final int halfWidth = width / 2;

                // Calculate the largest inSampleSize value that is a power of 2 and keeps both height and width higher than the requested height and width.
                while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)
                    inSampleSize *= 2;
            }
        }
        else
        {
            // Example without fill, for the same input: the size doubles while either half is
            // still above the request, from 1 to 2 to 4. At 4 the halves give 500 and 375, so it
            // stops, and the image decodes at about 1000x750.
            if (height > reqHeight || width > reqWidth) 
            {
                final int halfHeight = height / 2;
                final int halfWidth = width / 2;

                // Double inSampleSize until both halved dimensions fit within the requested height and width.
                while ((halfHeight / inSampleSize) > reqHeight || (halfWidth / inSampleSize) > reqWidth)
                    inSampleSize *= 2;
            }
        }
        
        return inSampleSize;
    }
    
    /** Decode and sample down a bitmap    
     * @param fileName File Name
     * @param reqWidth Maximum Allowed Width
     * @param reqHeight Maximum Allowed Height
     * @param fill Whether both dimensions must stay larger than the requested ones
     * @return Bitmap */
    public static Bitmap decodeSampledBitmap(String fileName, int reqWidth, int reqHeight, boolean fill) 
    {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and returns no
        // pixels, so the size can be checked without loading the image into memory.
        options.inJustDecodeBounds = true;
        
        BitmapFactory.decodeFile(fileName, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight, fill);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        
        // The image is decoded at 1/inSampleSize of each dimension. The result is null when the
        // file cannot be decoded.
        return BitmapFactory.decodeFile(fileName, options);
    }
    
    /** Load the image into the control */
    void loadImage()
    {
        // Nothing is drawn before addToLayout has created the container.
        if (this.container2 == null)
            return;
        
        // Decoding uses the resolved path, while the RESOURCEID< test below reads the unresolved
        // imagePath.
        String newImagePath = CUtil.replaceResourceIdPath(this.imagePath, this.form.resourceFolder);
        try
        {
            if (this.displayType == 5)
            {
                File imgFile = new File(newImagePath);
                ZoomImageView image = (ZoomImageView)this.imageView;
                boolean done = false;
                // The EXIF check for the zoom view runs only when CDadosCarregados.debugLog is
                // set. Any failure inside it leaves done false, so the plain URI load below runs.
                if (CDadosCarregados.debugLog == true)
                {
                    try
                    {
                        ExifInterface exif = new ExifInterface(newImagePath);
                        Matrix matrix = null;
                        // A missing tag reads as 0. Values other than the three rotations leave
                        // matrix null and fall back to the URI load.
                        int orientation = exif.getAttributeInt("Orientation", 0);
                        switch(orientation) 
                        {
                            case ExifInterface.ORIENTATION_NORMAL:
                            break;
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                matrix = new Matrix();
                                matrix.postRotate(90);
                            break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                matrix = new Matrix();
                                matrix.postRotate(180);
                            break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                matrix = new Matrix();
                                matrix.postRotate(270);
                            break;
                        }
                        
                        if (matrix != null)
                        {
                            // The image is rotated, so show a corrected bitmap
                            Bitmap finalBitmap = BitmapFactory.decodeFile(newImagePath);
                            // The matrix only signals that a rotation is needed; the rotation
                            // itself is done by CUtil.rotateBitmapByExif, which is given the file
                            // path.
                            finalBitmap = CUtil.rotateBitmapByExif(finalBitmap, newImagePath);
                            image.setImageBitmap(finalBitmap);
                            done = true;
                        }
                    }
                    catch (Exception | OutOfMemoryError ex)
                    {
                    }
                }
                if (done == false)
                    image.setImageURI(Uri.fromFile(imgFile));
                image.resetZoom();
                image.setZoom(image.getCurrentZoom());
            }
            else if (this.touchMode != 3 && (this.displayType == 2 || this.displayType == 3 || this.displayType == 4) && this.container.lastGrid != null)
            {
                // Display types 2 to 4 inside a grid, outside touch mode 3, go to Picasso and load
                // asynchronously. This branch never sets up a pressed picture.
                ImageView image = (ImageView)this.imageView;

                if (this.displayType == 2)
                {
                    // Display type is 2 = resized fill
                    image.setScaleType(ImageView.ScaleType.FIT_XY);
                }
                else if (this.displayType == 3)
                {
                    // Display type is 3 = resized fit
                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
                else if (this.displayType == 4)
                {
                    // Display type is 4 = centered
                    image.setScaleType(ImageView.ScaleType.CENTER);
                }
                    
                if (this.displayType == 2)
                {
                    // The test reads imagePath, before CUtil.replaceResourceIdPath. Only paths
                    // without the RESOURCEID< marker get the extra NO_CACHE and NO_STORE
                    // arguments.
                    if (imagePath.indexOf("RESOURCEID<") < 0)
                    {
                        // Files that are not resources skip the caches
                        Picasso.get().load("file://" + newImagePath).e().a().a(com.squareup.picasso.p.NO_CACHE, new com.squareup.picasso.p[] {com.squareup.picasso.p.NO_STORE}).a(com.squareup.picasso.q.NO_CACHE, new com.squareup.picasso.q[] {com.squareup.picasso.q.NO_STORE}).into(image);
                    }
                    else
                        Picasso.get().load("file://" + newImagePath).e().a().into(image);
                }
                else if (this.displayType == 3)
                {
                    // Same cache rule as for display type 2, with the extra call used for the fit
                    // type.
                    if (imagePath.indexOf("RESOURCEID<") < 0)
                    {
                        // Files that are not resources skip the caches
                        Picasso.get().load("file://" + newImagePath).e().a().d().a(com.squareup.picasso.p.NO_CACHE, new com.squareup.picasso.p[] {com.squareup.picasso.p.NO_STORE}).a(com.squareup.picasso.q.NO_CACHE, new com.squareup.picasso.q[] {com.squareup.picasso.q.NO_STORE}).into(image);
                    }
                    else
                        Picasso.get().load("file://" + newImagePath).e().a().d().into(image);
                }
                else
                {
                    // Display type 4 uses the same cache rule.
                    if (imagePath.indexOf("RESOURCEID<") < 0)
                    {
                        // Files that are not resources skip the caches
                        Picasso.get().load("file://" + newImagePath).e().a(com.squareup.picasso.p.NO_CACHE, new com.squareup.picasso.p[] {com.squareup.picasso.p.NO_STORE}).a(com.squareup.picasso.q.NO_CACHE, new com.squareup.picasso.q[] {com.squareup.picasso.q.NO_STORE}).into(image);
                    }
                    else
                        Picasso.get().load("file://" + newImagePath).e().into(image);
                }
            }
            else
            {
                ImageView image = (ImageView)this.imageView;
                // Starts as the resolved pressed path. It goes through replaceResourceIdPath only
                // under the same condition that later adds the pressed state.
                String newImagePathFinal = this.pressedImagePath;
                
                if (this.pressedImagePath.equals("") == false && this.touchMode == 3 && this.displayType != 5)
                    newImagePathFinal = CUtil.replaceResourceIdPath(this.pressedImagePath, this.form.resourceFolder);
                // StateListDrawable uses the first state that matches. The pressed entry must be
                // added before the WILD_CARD default, which matches every state.
                StateListDrawable drawable = new StateListDrawable();
                
                if (this.displayType == 2)
                {
                    // The box size in pixels comes from the image rectangle of the current
                    // orientation.
                    float origWidth = this.form.toPixels(this.widths[this.form.orientation], 1);
                    float origHeight = this.form.toPixels(this.heights[this.form.orientation], 2);
                    int desiredWidth = (int)origWidth;
                    int desiredHeight = (int)origHeight;
                    
                    Bitmap b = null;
                    try
                    {
                        // fill=true keeps the sampled bitmap at least as large as the box. The
                        // BitmapDrawable background is then stretched over the view bounds.
                        b = decodeSampledBitmap(newImagePath, desiredWidth, desiredHeight, true);
                        if ((b != null) && (CDadosCarregados.debugLog == true))
                            b = CUtil.rotateBitmapByExif(b, newImagePath);
                    }
                    catch (Exception | OutOfMemoryError ex)
                    {
                        b = null;
                    }
                    
                    // Pressed state
                    if (this.pressedImagePath.equals("") == false && this.touchMode == 3 && this.displayType != 5)
                    {
                        Bitmap b2 = null;
                        // This pressed decode has no try of its own. An exception here goes to the
                        // outer catch, which sets no new drawable.
                        b2 = decodeSampledBitmap(newImagePathFinal, desiredWidth, desiredHeight, true);
                        if ((b2 != null) && (CDadosCarregados.debugLog == true))
                            b2 = CUtil.rotateBitmapByExif(b2, newImagePathFinal);
                        
                        drawable.addState(new int[] {android.R.attr.state_pressed}, new BitmapDrawable(b2));
                    }
                    // Default state
                    if (b != null)
                        drawable.addState(StateSet.WILD_CARD, new BitmapDrawable(b));
                    
                    // If the default decode failed, the drawable has no default state, so the old
                    // picture is replaced by nothing.
                    this.imageView.setBackgroundDrawable(drawable);
                }
                else if (this.displayType == 3)
                {
                    float origWidth = this.form.toPixels(this.widths[this.form.orientation], 1);
                    float origHeight = this.form.toPixels(this.heights[this.form.orientation], 2);
                    int desiredWidth = (int)origWidth;
                    int desiredHeight = (int)origHeight;
                    
                    Bitmap b = null;
                    Bitmap resizedBitmap = null;
                    try
                    {
                        // fill=false samples the bitmap down so both halved sides fit the box
                        // before it is scaled.
                        b = decodeSampledBitmap(newImagePath, desiredWidth, desiredHeight, false);
                        if ((b != null) && (CDadosCarregados.debugLog == true))
                            b = CUtil.rotateBitmapByExif(b, newImagePath);
                    }
                    catch (Exception | OutOfMemoryError ex)
                    {
                        b = null;
                    }
                    
                    // The bitmap is scaled by min(boxW/imgW, boxH/imgH) and centered. Example: a
                    // 200x100 px box and a 400x400 bitmap give ratio 0.25, so it is drawn at
                    // 100x100 with left 50 and top 0.
                    if (b != null)
                    {
                        // Calculate the new size based on the smallest ratio
                        float ratio = Math.min(origWidth / b.getWidth(), origHeight / b.getHeight());
                        float width = ratio * b.getWidth();
                        float height = ratio * b.getHeight();
                        float left = (this.form.toPixels(this.widths[this.form.orientation], 1) - width) / 2;
                        float top = (this.form.toPixels(this.heights[this.form.orientation], 2) - height) / 2;
                        
                        // The composed bitmap is exactly the size of the box. Areas around the
                        // picture take backColor, or transparent when StringToInt(backColor) is
                        // negative.
                        Bitmap finalBitmap = Bitmap.createBitmap(this.form.toPixels(this.widths[this.form.orientation], 1), this.form.toPixels(this.heights[this.form.orientation], 2), Bitmap.Config.ARGB_8888);
                        if (CUtil.StringToInt(this.backColor) < 0) // Transparent  
                            finalBitmap.eraseColor(android.graphics.Color.TRANSPARENT);
                        else
                            finalBitmap.eraseColor(CUtil.parseArgbColor(this.backColor));
                        Canvas canvas1 = new Canvas(finalBitmap);
                        // A null source rectangle draws the whole bitmap, scaled into the
                        // destination rectangle.
                        canvas1.drawBitmap(b, null, new RectF(left, top, width + left, height + top), CDadosCarregados.paint);
                        resizedBitmap = finalBitmap;
                    }
                    
                    // Pressed state
                    if (this.pressedImagePath.equals("") == false && this.touchMode == 3 && this.displayType != 5)
                    {
                        Bitmap b2 = null;
                        Bitmap resizedBitmap2 = null;
                        // The pressed picture is sampled and centered the same way; it is added
                        // only if it decodes.
                        b2 = decodeSampledBitmap(newImagePathFinal, desiredWidth, desiredHeight, false);
                        if ((b2 != null) && (CDadosCarregados.debugLog == true))
                            b2 = CUtil.rotateBitmapByExif(b2, newImagePathFinal);
                        
                        if (b2 != null)
                        {
                            // Calculate the new size based on the smallest ratio
                            float ratio2 = Math.min(origWidth / b2.getWidth(), origHeight / b2.getHeight());
                            float width2 = ratio2 * b2.getWidth();
                            float height2 = ratio2 * b2.getHeight();
                            float left2 = (this.form.toPixels(this.widths[this.form.orientation], 1) - width2) / 2;
                            float top2 = (this.form.toPixels(this.heights[this.form.orientation], 2) - height2) / 2;
                            
                            Bitmap finalBitmap2 = Bitmap.createBitmap(this.form.toPixels(this.widths[this.form.orientation], 1), this.form.toPixels(this.heights[this.form.orientation], 2), Bitmap.Config.ARGB_8888);
                            if (CUtil.StringToInt(this.backColor) < 0) // Transparent  
                                finalBitmap2.eraseColor(android.graphics.Color.TRANSPARENT);
                            else
                                finalBitmap2.eraseColor(CUtil.parseArgbColor(this.backColor));
                            Canvas canvas2 = new Canvas(finalBitmap2);
                            canvas2.drawBitmap(b2, null, new RectF(left2, top2, width2 + left2, height2 + top2), CDadosCarregados.paint);
                            resizedBitmap2 = finalBitmap2;
                            
                            drawable.addState(new int[] {android.R.attr.state_pressed}, new BitmapDrawable(resizedBitmap2));
                        }
                    }
                    // Default state
                    if (b != null)
                        drawable.addState(StateSet.WILD_CARD, new BitmapDrawable(resizedBitmap));
                    
                    this.imageView.setBackgroundDrawable(drawable);
                }
                else if (this.displayType == 4)
                {
                    // Decoded at full size with no sampling and drawn at its natural size,
                    // centered. Anything larger than the box is cropped evenly on both sides.
                    Bitmap b = null;
                    Bitmap resizedBitmap = null;
                    try
                    {
                        // Actual size, centered
                        b = BitmapFactory.decodeFile(newImagePath);
                        if ((b != null) && (CDadosCarregados.debugLog == true))
                        {
                            b = CUtil.rotateBitmapByExif(b, newImagePath);
                        }
                    }
                    catch (Exception | OutOfMemoryError ex)
                    {
                        b = null;
                    }
                    
                    if (b != null)
                    {
                        // The offsets are integer arithmetic. For example, a 100x100 box and a
                        // 160x40 bitmap give left -30 and top 30.
                        float left = (this.form.toPixels(this.widths[this.form.orientation], 1) - b.getWidth()) / 2;
                        float top = (this.form.toPixels(this.heights[this.form.orientation], 2) - b.getHeight()) / 2;
                        
                        Bitmap finalBitmap = Bitmap.createBitmap(this.form.toPixels(this.widths[this.form.orientation], 1), this.form.toPixels(this.heights[this.form.orientation], 2), Bitmap.Config.ARGB_8888);
                        if (CUtil.StringToInt(this.backColor) < 0) // Transparent  
                            finalBitmap.eraseColor(android.graphics.Color.TRANSPARENT);
                        else
                            finalBitmap.eraseColor(CUtil.parseArgbColor(this.backColor));
                        Canvas canvas1 = new Canvas(finalBitmap);
                        
                        canvas1.drawBitmap(b, left, top, CDadosCarregados.paint);
                        resizedBitmap = finalBitmap;
                    }
                    
                    // Pressed state
                    if (this.pressedImagePath.equals("") == false && this.touchMode == 3 && this.displayType != 5)
                    {
                        Bitmap b2 = null;
                        Bitmap resizedBitmap2 = null;
                        
                        b2 = BitmapFactory.decodeFile(newImagePathFinal);
                        if ((b2 != null) && (CDadosCarregados.debugLog == true))
                        {
                            b2 = CUtil.rotateBitmapByExif(b2, newImagePathFinal);
                        }
                        
                        if (b2 != null)
                        {
                            Bitmap finalBitmap2 = Bitmap.createBitmap(this.form.toPixels(this.widths[this.form.orientation], 1), this.form.toPixels(this.heights[this.form.orientation], 2), Bitmap.Config.ARGB_8888);
                            if (CUtil.StringToInt(this.backColor) < 0) // Transparent  
                                finalBitmap2.eraseColor(android.graphics.Color.TRANSPARENT);
                            else
                                finalBitmap2.eraseColor(CUtil.parseArgbColor(this.backColor));
                            // The pressed picture is centered with the same integer offsets as the
                            // default one.
                            float left2 = (this.form.toPixels(this.widths[this.form.orientation], 1) - b2.getWidth()) / 2;
                            float top2 = (this.form.toPixels(this.heights[this.form.orientation], 2) - b2.getHeight()) / 2;
                            Canvas canvas2 = new Canvas(finalBitmap2);
                            
                            canvas2.drawBitmap(b2, left2, top2, CDadosCarregados.paint);
                            resizedBitmap2 = finalBitmap2;
                            
                            drawable.addState(new int[] {android.R.attr.state_pressed}, new BitmapDrawable(resizedBitmap2));
                        }
                    }
                    // Default state
                    if (b != null)
                        drawable.addState(StateSet.WILD_CARD, new BitmapDrawable(resizedBitmap));
                    
                    this.imageView.setBackgroundDrawable(drawable);
                }
                else
                {
                    // No scaling and no centering: the picture is drawn from the top-left corner,
                    // and anything past the box is cut off on the right and bottom.
                    Bitmap b = null;
                    Bitmap resizedBitmap = null;
                    try
                    {
                        // No resizing
                        b = BitmapFactory.decodeFile(newImagePath);
                        if ((b != null) && (CDadosCarregados.debugLog == true))
                        {
                            b = CUtil.rotateBitmapByExif(b, newImagePath);
                        }
                    }
                    catch (Exception | OutOfMemoryError ex)
                    {
                        b = null;
                    }
                    
                    if (b != null)
                    {
                        Bitmap finalBitmap = Bitmap.createBitmap(this.form.toPixels(this.widths[this.form.orientation], 1), this.form.toPixels(this.heights[this.form.orientation], 2), Bitmap.Config.ARGB_8888);
                        if (CUtil.StringToInt(this.backColor) < 0) // Transparent  
                            finalBitmap.eraseColor(android.graphics.Color.TRANSPARENT);
                        else
                            finalBitmap.eraseColor(CUtil.parseArgbColor(this.backColor));
                        Canvas canvas1 = new Canvas(finalBitmap);
                        
                        // Drawn at 0,0 over the background fill, so a smaller picture leaves
                        // backColor to its right and below it.
                        canvas1.drawBitmap(b, 0, 0, CDadosCarregados.paint);
                        resizedBitmap = finalBitmap;
                    }
                    
                    // Pressed state
                    if (this.pressedImagePath.equals("") == false && this.touchMode == 3 && this.displayType != 5)
                    {
                        Bitmap b2 = null;
                        Bitmap resizedBitmap2 = null;
                        b2 = BitmapFactory.decodeFile(newImagePathFinal);
                        if ((b2 != null) && (CDadosCarregados.debugLog == true))
                        {
                            b2 = CUtil.rotateBitmapByExif(b2, newImagePathFinal);
                        }
                        if (b2 != null)
                        {
                            Bitmap finalBitmap2 = Bitmap.createBitmap(this.form.toPixels(this.widths[this.form.orientation], 1), this.form.toPixels(this.heights[this.form.orientation], 2), Bitmap.Config.ARGB_8888);
                            if (CUtil.StringToInt(this.backColor) < 0) // Transparent  
                                finalBitmap2.eraseColor(android.graphics.Color.TRANSPARENT);
                            else
                                finalBitmap2.eraseColor(CUtil.parseArgbColor(this.backColor));
                            Canvas canvas2 = new Canvas(finalBitmap2);
                            
                            // The pressed picture is also drawn at the top-left corner, matching
                            // the default state.
                            canvas2.drawBitmap(b2, 0, 0, CDadosCarregados.paint);
                            resizedBitmap2 = finalBitmap2;
                            
                            drawable.addState(new int[] {android.R.attr.state_pressed}, new BitmapDrawable(resizedBitmap2));
                        }
                    }
                    // Default state
                    if (b != null)
                        drawable.addState(StateSet.WILD_CARD, new BitmapDrawable(resizedBitmap));
                    
                    this.imageView.setBackgroundDrawable(drawable);
                }
            }
        }
        catch (Exception | OutOfMemoryError ex)
        {
        }
    }
    
    /** Retrieve the current image path   
     * @return String Image Path */
    @Override
    public String getValue()
    {
        // Returns the resolved path; the value as it was given is kept in suffix.
        return this.imagePath;
    }
    
    /** Set the current image path 
     * @param value Image Path */
    @Override
    public void setValue(String value)
    {
        // The raw value is kept in suffix so addToLayout can replay it and resolve it again.
        this.suffix = value;
        
        value = CUtil.toForwardSlashes(value);
        // An empty value clears the path. Without basePath, a value containing '/' is used as is,
        // and a bare name is placed under CDadosCarregados.serverAddress.
        if (value.equals("") == true)
            this.imagePath = "";
        else if (this.basePath.equals("") == true)
        {
            if (value.indexOf('/') >= 0)
                this.imagePath = value;
            else
                this.imagePath = CUtil.toForwardSlashes(CDadosCarregados.serverAddress + "\\" + value);
        }
        else
        {
            // With basePath, the join keeps a single separator: a leading '/' on the value is
            // dropped when basePath already ends in '/', and a separator is inserted when neither
            // side has one.
            if (CUtil.toForwardSlashes(this.basePath).endsWith("/") == true)
            {
                if (CUtil.toForwardSlashes(value).startsWith("/") == true)
                    this.imagePath = this.basePath + CUtil.substringFrom(value, 1);
                else
                    this.imagePath = this.basePath + value;
            }
            else
            {
                if (CUtil.toForwardSlashes(value).startsWith("/") == true)
                    this.imagePath = this.basePath + value;
                else
                    this.imagePath = CUtil.toForwardSlashes(this.basePath + "\\" + value);
            }
        }
        
        // The load runs through the UI handler only once the views exist. addToLayout relies on
        // this when it nulls container2 around its own call.
        if (this.container2 != null)
            CUtil.runOnHandlerAndWait(true, this.form.uiHandler, new Refreshable() 
            {
                @Override
                public void refresh()
                {
                    ImageItem.this.loadImage();
                }
            });
    }
    
    /** Set the current pressed image path 
     * @param value Image Path */
    void setPressedPath(String value)
    {
        // Same resolution rules as setValue, stored in pressedImagePath. The pressed picture is
        // only used when touchMode is 3, displayType is not 5, and the Picasso branch is not
        // taken.
        this.rawPressedPath = value;
        
        value = CUtil.toForwardSlashes(value);
        if (value.equals("") == true)
            this.pressedImagePath = "";
        else if (this.basePath.equals("") == true)
        {
            if (value.indexOf('/') >= 0)
                this.pressedImagePath = value;
            else
                this.pressedImagePath = CUtil.toForwardSlashes(CDadosCarregados.serverAddress + "\\" + value);
        }
        else
        {
            if (CUtil.toForwardSlashes(this.basePath).endsWith("/") == true)
            {
                if (CUtil.toForwardSlashes(value).startsWith("/") == true)
                    this.pressedImagePath = this.basePath + CUtil.substringFrom(value, 1);
                else
                    this.pressedImagePath = this.basePath + value;
            }
            else
            {
                if (CUtil.toForwardSlashes(value).startsWith("/") == true)
                    this.pressedImagePath = this.basePath + value;
                else
                    this.pressedImagePath = CUtil.toForwardSlashes(this.basePath + "\\" + value);
            }
        }
        
        if (this.container2 != null)
            CUtil.runOnHandlerAndWait(true, this.form.uiHandler, new Refreshable() 
            {
                @Override
                public void refresh()
                {
                    ImageItem.this.loadImage();
                }
            });
    }
    
    /** Sets the left position
     * @param value Left    
     */
    @Override
    public void setHeight(int value)
    {
        // In the second orientation with scanMode 2, the value is converted with form.convertX,
        // just as setBounds converts slot 1.
        if (this.form.orientation == 1 && CDadosCarregados.scanMode == 2)
            value = this.form.convertX(value);
        
        this.bounds[this.form.orientation].setLeft(value);
        // Only the container moves; the image and caption keep their offsets inside it.
        if (this.container2 != null)
        {
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)this.container2.getLayoutParams();
    
            layoutParams.x = this.form.toPixels(value, 1);
        
            this.container2.setLayoutParams(layoutParams);
        }
    }
    
    /** Sets the top position
     * @param value Top    
     */
    @Override
    public void setAlign(int value)
    {
        // Same conversion as the left position, using form.convertY for a vertical value.
        if (this.form.orientation == 1 && CDadosCarregados.scanMode == 2)
            value = this.form.convertY(value);
        
        this.bounds[this.form.orientation].setTop(value);
        
        if (this.container2 != null)
        {
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)this.container2.getLayoutParams();
    
            layoutParams.y = this.form.toPixels(value, 2);
        
            this.container2.setLayoutParams(layoutParams);
        }
    }
    
    /** Sets the width
     * @param value Width    
     */
    @Override
    public void setX(int value)
    {
        // Converted with form.convertX in the second orientation when scanMode is 2, as for the
        // left position.
        if (this.form.orientation == 1 && CDadosCarregados.scanMode == 2)
            value = this.form.convertX(value);
        
        this.bounds[this.form.orientation].setWidth(value);
        
        if (this.container2 != null)
        {
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)this.container2.getLayoutParams();
    
            layoutParams.width = this.form.toPixels(value, 1);
        
            this.container2.setLayoutParams(layoutParams);
        }
        
        // Image and caption widths are reset to the full width. Unless sizeFixed is set, setStyle
        // then takes the insets off again.
        this.widths[this.form.orientation] = value;
        this.innerWidths[this.form.orientation] = value;
        
        // The inner rectangles are recomputed and applied before the image is redrawn at the new
        // size.
        this.setStyle(this.style);
        
        this.loadImage();
    }
    
    /** Sets the height
     * @param value Height    
     */
    @Override
    public void setY(int value)
    {
        // Converted with form.convertY in the second orientation when scanMode is 2, as for the
        // top position.
        if (this.form.orientation == 1 && CDadosCarregados.scanMode == 2)
            value = this.form.convertY(value);
        
        this.bounds[this.form.orientation].setHeight(value);
        
        if (this.container2 != null)
        {
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)this.container2.getLayoutParams();
    
            layoutParams.height = this.form.toPixels(value, 2);
        
            this.container2.setLayoutParams(layoutParams);
        }
        
        // Image and caption heights are reset to the full height. Unless sizeFixed is set,
        // setStyle then takes the insets off again.
        this.heights[this.form.orientation] = value;
        this.innerHeights[this.form.orientation] = value;
        
        this.setStyle(this.style);
        
        this.loadImage();
    }
    
    /** Gets the left position
     * @return int Left    
     */
    @Override
    public int getX()
    {
        // These getters return form units from the bounds of the current orientation, not pixels.
        return this.bounds[this.form.orientation].getLeft();
    }
    
    /** Gets the top position
     * @return int Top    
     */
    @Override
    public int getY()
    {
        return this.bounds[this.form.orientation].getTop();
    }
    
    /** Gets the width
     * @return int Width    
     */
    @Override
    public int getWidth()
    {
        return this.bounds[this.form.orientation].getWidth();
    }
    
    /** Gets the height
     * @return int Height    
     */
    @Override
    public int getHeight()
    {
        return this.bounds[this.form.orientation].getHeight();
    }
    
    /** Sets the control Id
     * @param value Id    
     */
    public void setId(int value)
    {
        // The id is kept in maxLength and set on the container, which must already exist.
        // addToLayout calls this only after creating it.
        this.maxLength = value;
        this.container2.setId(value);
    }
    
    /** Always 0 for this control
     * @return int    */
    @Override
    public int getLength()
    {
        // Always 0 for this control.
        return 0;
    }    
    
}
