/*
 * Holds one shape's geometry, colours and border settings and paints it onto a Canvas in
 * coordinates local to its OverlayView. Sizes and positions live in form units in the bounds slot
 * chosen by form.orientation, are cached in leftPos, topPos, width and height for drawing, and go
 * through form.toPixels whenever layout parameters are written. addToLayout creates or reuses the
 * OverlayView, and the setters only move it once view is set. draw branches on shapeType: 1 draws
 * a line, 2 a rectangle, 3 an ellipse and 4 a circle centred in the box.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.AbsoluteLayout;

/**
 * Renders a line, rectangle or ellipse shape into an OverlayView; geometry lives in bounds indexed
 * by form.orientation, so that index must be 0 or 1.
 */
public class ShapeView extends ControlItem{

   /**
    * Cached form-unit geometry read by draw; the setters and invalidate keep it in step with the
    * current bounds slot.
    */
   int topPos;
   int leftPos;
   int width;
   int height;
   /**
    * 1 selects a line, 2 a rectangle, 3 an ellipse and 4 a circle; draw paints nothing for any
    * other value.
    */
   int shapeType;
   int lineWidth;
   /**
    * draw reads this only for line shapes, where 2 applies a dash pattern.
    */
   int dashMode;
   /**
    * One character per side; "1111" draws the rectangle whole, any other value strokes only the
    * sides marked '1', and since draw then reads all four characters such a mask must be at least
    * four long.
    */
   public String borderMask;
   boolean pendingFlag=false;
   /**
    * Rounds the rectangle corners with cornerRadii, but only when borderMask is "1111".
    */
   boolean rounded=false;
   int[] cornerRadii=null;
   public boolean transparent=false;
   OverlayView view=null;

   @Override
   public void setFormat(String format)
   {
   }
   @Override
   public void setStyle(BorderStyle style)
   {
   	this.style=style;
   }
   @Override
   public void setBordered(boolean flag)
   {
      if(view!=null)view.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
   }
   @Override
   public void setValue(String newValue)
   {
      value=newValue;
   }
   @Override
   public String getValue()
   {
      return (value);
   }
   @Override
   public void setCaption(String caption)
   {
      this.prefix=caption;
   }
   @Override
   public String getName()
   {
      return (prefix);
   }

   @Override
   public boolean isChecked()
   {
      // Clears the view reference, so later setters stop updating layout and getView returns null
      // until addToLayout assigns a view again.
      view=null;
      return (true);
   }

   public ShapeView()
   {
      offset=10;
      type=0;
      // Two bounds slots, selected by form.orientation, so each slot keeps its own geometry.
      bounds=new Bounds[2];
      bounds[0]=new Bounds();
      bounds[1]=new Bounds();
 		// One corner radius per bounds slot, also indexed by form.orientation, default 5 units
 		// each.
 		cornerRadii=new int[2];
		cornerRadii[0]=5;
		cornerRadii[1]=5;
 		tag="";
   }
   @Override
   public boolean addToLayout(AbsoluteLayout layout, int viewId, Context ctx, View existingView)
   {
      // An empty mask means all four sides.
      if(borderMask.equals(""))borderMask="1111";
      // A null existingView gets a new OverlayView; otherwise the given view must be an
      // OverlayView and is rebound to this renderer.
      if(existingView==null)
      {
         this.view=new OverlayView(this,ctx);
         this.view.setPadding(0,0,0,0);
      }
      else
      {
         this.view=(OverlayView)existingView;
         this.view.renderer=this;
      }
      // Re-applies the stored visibility and colours now that view exists, so the colour setters
      // can invalidate it.
      setVisible(visible);
      setText2(foreColor);
      setForeColor(backColor);
      
      if(existingView==null)
      {
	      setViewId(viewId);
	      // Adds the view with its pixel size and position; toPixels takes 1 for horizontal values
	      // and 2 for vertical ones.
	      layout.addView(getView(),viewId,new AbsoluteLayout.LayoutParams(form.toPixels(bounds[form.orientation].getWidth(),1),form.toPixels(bounds[form.orientation].getHeight(),2),form.toPixels(bounds[form.orientation].getX(),1),form.toPixels(bounds[form.orientation].getY(),2)));
      }
      else
      {
    	  // A reused view keeps its LayoutParams object, which is updated and set back so the move
    	  // takes effect.
    	  AbsoluteLayout.LayoutParams params=(AbsoluteLayout.LayoutParams) view.getLayoutParams();
    	  params.x=form.toPixels(bounds[form.orientation].getX(),1);
          params.y=form.toPixels(bounds[form.orientation].getY(),2);
          params.width=form.toPixels(bounds[form.orientation].getWidth(),1);
          params.height=form.toPixels(bounds[form.orientation].getHeight(),2);
          view.setLayoutParams(params);
      }
      return (true);
   }

   @Override
   public void refresh()
   {
   }
   @Override
   public int getLength()
   {
      return (0);
   }

   @Override
   public void setForeColor(String color)
   {
   		// Stores the fill colour read by draw, then requests a repaint.
   		backColor=color;
      if(view!=null)view.invalidate();
   }

   @Override
   public void setChecked2(boolean booleanValue)
   {
   	editable=booleanValue;
   }

   @Override
   public  View getView()
   {
      return(view);
   }

   @Override
   public  void setText2(String text)
   {
   		// Stores the outline and line colour read by draw, then requests a repaint.
   		foreColor=text;
      if(view!=null)view.invalidate();
   }

   @Override
   public  void setWidth2(int width2)
   {
      labelHeight=width2;
   }
   
   @Override
   public void invalidate()
   {
      // Reloads the cached geometry from the slot form.orientation now selects, then rebuilds the
      // layout parameters to match.
      leftPos=bounds[form.orientation].getLeft();
      topPos=bounds[form.orientation].getTop();
      width=bounds[form.orientation].getWidth();
      height=bounds[form.orientation].getHeight();
      
      if(view!=null)
      {
         refresh();
         view.setLayoutParams(new AbsoluteLayout.LayoutParams(form.toPixels(bounds[form.orientation].getWidth(),1),form.toPixels(bounds[form.orientation].getHeight(),2),form.toPixels(bounds[form.orientation].getLeft(),1),form.toPixels(bounds[form.orientation].getTop(),2)));
      }
   }
   
   @Override
   public void setHeight(int newX)
   {
	   // In orientation 1 with scanMode 2 the value is first converted with form.convertX; the
	   // result is stored as the left position of the current slot.
	   if(form.orientation==1&&CDadosCarregados.scanMode==2)newX=form.convertX(newX);
      bounds[form.orientation].setLeft(newX);
      leftPos=newX;
      AbsoluteLayout.LayoutParams params;
      if(view!=null)
      {
         params = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
         params.x=form.toPixels(newX,1);
         view.setLayoutParams(params);
      }
   }
   
   @Override
   public void setAlign(int newY)
   {
	   // Same conversion rule, here for the top position with form.convertY.
	   if(form.orientation==1&&CDadosCarregados.scanMode==2)newY=form.convertY(newY);
      bounds[form.orientation].setTop(newY);
      topPos=newY;
      AbsoluteLayout.LayoutParams params;
      if(view!=null)
      {
         params = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
         params.y=form.toPixels(newY,2);
         view.setLayoutParams(params);
      }
   }
   
   @Override
   public void setX(int newWidth)
   {
	   if(form.orientation==1&&CDadosCarregados.scanMode==2)newWidth=form.convertX(newWidth);
      bounds[form.orientation].setWidth(newWidth);
      width=newWidth;
      AbsoluteLayout.LayoutParams params;
      if(view!=null)
      {
         params = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
         params.width=form.toPixels(newWidth,1);
         view.setLayoutParams(params);
      }
   }
   
   @Override
   public void setY(int newHeight)
   {
	   if(form.orientation==1&&CDadosCarregados.scanMode==2)newHeight=form.convertY(newHeight);
      AbsoluteLayout.LayoutParams params;
      bounds[form.orientation].setHeight(newHeight);
      // for a line shape the height holds the line width
      if(shapeType==2)height=newHeight;
      else if(shapeType==3)height=newHeight;
      else if(shapeType==4)height=newHeight;
      else lineWidth=newHeight;
      if(view!=null)
      {
         params = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
         params.height=form.toPixels(newHeight,2);
         view.setLayoutParams(params);
      }
   }
   
   @Override
   public int getX()
   {
      // The getters read the current bounds slot directly, not the cached fields.
      return bounds[form.orientation].getLeft();
   }
   
   @Override
   public int getY()
   {
      return bounds[form.orientation].getTop();
   }
   
   @Override
   public int getWidth()
   {
      return bounds[form.orientation].getWidth();
   }
   
   @Override
   public int getHeight()
   {
      return bounds[form.orientation].getHeight();
   }

   public void setViewId(int id)
   {
      // The id is kept in maxLength as well as set on the view, so view must already exist.
      maxLength=id;
      view.setId(id);
   }

   public void draw(Canvas c, Paint p)
   {
      Paint brushPen=p;
      Rect rd;

      int pw,pw2,pw3;

      int localLineWidth=lineWidth;

      // A zero or negative lineWidth is drawn as 1.
      if(localLineWidth <= 0)localLineWidth=1;

      if(shapeType==1)
      {
         if(dashMode==2)
         {
            // Dash intervals are 10 and 8 times the line width, e.g. width 2 gives 20 on and 16
            // off.
            brushPen.setPathEffect(new DashPathEffect(new float[] {localLineWidth*10,localLineWidth*8},0));
         }
         else
         {
            brushPen.setStyle(Paint.Style.STROKE);
         }
         brushPen.setColor(CUtil.parseArgbColor(foreColor));
         // A box at least as wide as the line width gives a horizontal line whose stroke is
         // centred pw3 below the top so its full thickness stays inside, e.g. lineWidth 3 gives
         // pw3 1; subtracting leftPos and topPos makes coordinates local to the view.
         if(width>=localLineWidth)
         {
            pw3=(int)Math.floor((double)(localLineWidth/2));
            if(pw3<0)pw3=0;
            height=0;
            brushPen.setStrokeWidth(form.toPixels(localLineWidth,2));
            c.drawLine(form.toPixels(leftPos-leftPos,1),form.toPixels(topPos+pw3-topPos,2),form.toPixels(leftPos+width-leftPos,1),form.toPixels(topPos+height+pw3-topPos,2),brushPen);
         }
         else
         {
            // Narrower boxes give a vertical line through the horizontal middle, with the box
            // width as stroke thickness and lineWidth as its length; height is overwritten to
            // match.
            pw3=(int)Math.floor((double)(width/2));
            if(pw3<0)pw3=0;
            height=localLineWidth;
            brushPen.setStrokeWidth(form.toPixels(width,1));
            c.drawLine(form.toPixels(leftPos+pw3-leftPos,1),form.toPixels(topPos-topPos,2),form.toPixels(leftPos+pw3-leftPos,1),form.toPixels(topPos+height-topPos,2),brushPen);
         }
      }
      else if(shapeType==2||shapeType==3||shapeType==4)
      {
         // Insets the box by half the stroke so the outline stays inside the view, one unit more
         // for ellipses and circles; e.g. lineWidth 3 gives 1, or 2 for an ellipse, before
         // scaling.
         pw=(int)Math.floor(localLineWidth/2.0);
         if(shapeType==3||shapeType==4)pw++;
         if(pw<0)pw=0;
         pw=form.scaleValue(pw);
         rd=new Rect(form.toPixels(leftPos-leftPos,1)+pw,form.toPixels(topPos-topPos,2)+pw,form.toPixels(leftPos+width-leftPos,1)-pw,form.toPixels(topPos+height-topPos,2)-pw);
         {
            if(shapeType==3||shapeType==4)
            {
               brushPen.setStrokeJoin(Paint.Join.ROUND);
               brushPen.setStrokeCap(Paint.Cap.ROUND);
            }
            else
            {
               brushPen.setStrokeJoin(Paint.Join.MITER);
               brushPen.setStrokeCap(Paint.Cap.SQUARE);
            }
         }
         if(shapeType==4)
         {
            // Trims the longer side to a centred square with any odd pixel taken from the left or
            // top: 100 by 60 loses 20 on each side, and a difference of 41 loses 21 left and 20
            // right.
            if(rd.width()>rd.height())
            {
               pw=rd.width()-rd.height();
               pw2=pw/2;
               rd.set(rd.left+(pw-pw2), rd.top, rd.right-pw2, rd.bottom);
            }
            else if(rd.width()<rd.height())
            {
               pw=rd.height()-rd.width();
               pw2=pw/2;
               rd.set(rd.left,rd.top+(pw-pw2), rd.right, rd.bottom-pw2);
            }
         }
         // A backColor that parses to a negative number skips the fill, leaving only the outline.
         if(CUtil.StringToInt(backColor)>=0)
         {
            brushPen.setStyle(Paint.Style.FILL);
            brushPen.setColor(CUtil.parseArgbColor(backColor));
            brushPen.setStrokeWidth(1);
            if(shapeType==3||shapeType==4)
            {
               RectF rectf= new RectF(rd);
               c.drawOval(rectf,brushPen);
            }
            else
            {
               if(rounded&&borderMask.equals("1111"))
               {
                  RectF rectf= new RectF(rd);
                  c.drawRoundRect(rectf,form.toPixels(cornerRadii[form.orientation],1),form.toPixels(cornerRadii[form.orientation],2),brushPen);
               }
               else if(borderMask.equals("1111"))c.drawRect(rd, brushPen);
               else
               {
                  // With a partial mask the fill covers the whole box, inset on each axis by half
                  // the gap between toPixels and scaleValue of the line width, e.g. 6 and 4 pixels
                  // give an inset of 1.
                  pw=form.scaleValue(localLineWidth);
                  int prevW=form.toPixels(localLineWidth, 1);int prevH=form.toPixels(localLineWidth, 2);
                  if(prevW==pw)prevW=0;
                  else prevW=(prevW-pw)/2;
                  if(prevH==pw)prevH=0;
                  else prevH=(prevH-pw)/2;
                  Rect fillRect=new Rect(form.toPixels(leftPos-leftPos,1)+prevW,form.toPixels(topPos-topPos,2)+prevH,form.toPixels(leftPos+width-leftPos,1)-prevW,form.toPixels(topPos+height-topPos,2)-prevH);
                  c.drawRect(fillRect, brushPen);
               }
            }
         }
         // The outline is drawn after the fill so it sits on top.
         brushPen.setColor(CUtil.parseArgbColor(foreColor));
         brushPen.setStyle(Paint.Style.STROKE);
         brushPen.setStrokeWidth(form.scaleValue(localLineWidth));
         if(shapeType==3||shapeType==4)
         {
            RectF rectf= new RectF(rd);
            c.drawOval(rectf,brushPen);
         }
         else
         {
            if(borderMask.equals("1111"))
            {
               if(rounded)
               {
                  RectF rectf= new RectF(rd);
                  c.drawRoundRect(rectf,form.toPixels(cornerRadii[form.orientation],1),form.toPixels(cornerRadii[form.orientation],2),brushPen);
               }
               else c.drawRect(rd, brushPen);
            }
            else
            {
               // each digit of the mask enables one side: left, top, right, bottom
               if(borderMask.charAt(0)=='1')
               {
                  c.drawLine(rd.left, rd.top, rd.left, rd.bottom,brushPen);
               }
               if(borderMask.charAt(1)=='1')
               {
                  c.drawLine(rd.left, rd.top, rd.right, rd.top,brushPen);
               }
               if(borderMask.charAt(2)=='1')
               {
                  c.drawLine(rd.right, rd.top, rd.right, rd.bottom,brushPen);
               }
               if(borderMask.charAt(3)=='1')
               {
                  c.drawLine(rd.left, rd.bottom, rd.right, rd.bottom,brushPen);
               }
            }
         }
      }
   }
}
