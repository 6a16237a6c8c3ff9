package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.CompoundButton;

import java.util.concurrent.atomic.AtomicBoolean;

// Represents a Button ControlItem.
public class ButtonField extends ControlItem{
  public static enum ButtonStyle{
    UNDEFINED,
    NORMAL,
    TOGGLE,
    SWITCH
  }
  boolean bLostFocus=true;
  boolean bGotFocus=true;
  boolean bChecked=true;
  boolean bNotChecked=true;
  AtomicBoolean bSuppressChanges=new AtomicBoolean(false);
  public CompoundButton btnMy=null;
  ButtonStyle realStyle=ButtonStyle.NORMAL;
  BorderedLinearLayout switchContainer=null;

  String offLabel="Off";
  String onLabel="On";


  public ButtonField(){
    //Initializes the form control data.
    offset=3;
    type=0;
    bounds=new Bounds[2];
    bounds[0]=new Bounds();
    bounds[1]=new Bounds();
    tag="";

  }


  public void setViewId(int id){
    // The id is also kept in maxLength.
    maxLength=id;

    // The id is also applied to the android view.
    btnMy.setId(id);
  }

  // Load the Button into the AbsoluteLayout.
  @Override
  public boolean addToLayout(AbsoluteLayout layout, int index, Context context,
      View existingView){

    // Check for an existing view.
    if (existingView == null){
      // Get the real live Button control
      if (realStyle== ButtonStyle.TOGGLE){
        btnMy=new BorderedToggleButton(context);
        ((BorderedToggleButton)btnMy).setTextOn(this.onLabel);
        ((BorderedToggleButton)btnMy).setTextOff(this.offLabel);
      }else if (realStyle==ButtonStyle.SWITCH){
        btnMy=new BorderedSwitch(context);
        ((BorderedSwitch)btnMy).setTextOn(this.onLabel);
        ((BorderedSwitch)btnMy).setTextOff(this.offLabel);
        // The switch is wrapped in a container that carries the background and the border.
        this.switchContainer=new BorderedLinearLayout(context);
        this.switchContainer.addView(btnMy);
      }else{
        btnMy=new BorderedCheckBox(context);
      }
    }else{
      // Use the passed view instead.
      if (realStyle==ButtonStyle.SWITCH){
        // For a switch, the layout holds the BorderedLinearLayout container and the switch itself
        // is its first child.
        this.switchContainer=(BorderedLinearLayout)existingView;
        btnMy=(CompoundButton)switchContainer.getChildAt(0);
      }else{
        btnMy=(CompoundButton)existingView;
      }
    }


    // The button is always focusable.
    btnMy.setFocusable(true);

    // Set the visibility.
    setVisible(visible);

    setWidth2(labelHeight);

    refresh();

    setText2(foreColor);

    setForeColor(backColor);

    setChecked2(editable);

    setStyle(style);

    setCaption(prefix);

    setValue(suffix);

    // Consume touch-down events while the form flag is set or the control is read-only.
    btnMy.setOnTouchListener(new View.OnTouchListener(){
      @Override
      public boolean onTouch(View v, MotionEvent event) {
          // While form.finished is set, or the control is read-only, the touch-down is consumed
          // and the button never receives the start of a click.
          if( (form.finished || readOnly) && event.getAction() == MotionEvent.ACTION_DOWN)
            return true;

          return false;
        }
    });

    if( existingView == null) {
      // If this is new, assign an id and add it.
      setViewId(index);
      
      // The second argument of toPixels is 1 for horizontal values and 2 for vertical ones.
      layout.addView(getView(),index,new AbsoluteLayout.LayoutParams(
          form.toPixels(bounds[form.orientation].getWidth(),1), //width
          form.toPixels(bounds[form.orientation].getHeight(),2), //height
          form.toPixels(bounds[form.orientation].getX(),1), //x
          form.toPixels(bounds[form.orientation].getY(),2))); //y
    }
    else {
      // Otherwise, this is a layout refresh.
      AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)getView().getLayoutParams();
      layoutParams.x=form.toPixels(bounds[form.orientation].getX(),1);
      layoutParams.y=form.toPixels(bounds[form.orientation].getY(),2);
      layoutParams.width=form.toPixels(bounds[form.orientation].getWidth(),1);
      layoutParams.height=form.toPixels(bounds[form.orientation].getHeight(),2);
      getView().setLayoutParams(layoutParams);
    }

    if( bLostFocus || bGotFocus) {
      btnMy.setOnFocusChangeListener(new View.OnFocusChangeListener(){
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
          if(hasFocus && bGotFocus) {
            new CommandSender(new Handler(),form)
              .runActionAsync(form.formId, ButtonField.this.index, "X2");
          }
          if(hasFocus==false && bLostFocus) {
            new CommandSender(new Handler(),form)
              .runActionAsync(form.formId,ButtonField.this.index,"X3");
          }
        }
      });
    }

    // Listeners are installed only after the initial value is applied, so loading the control
    // never runs X8 or X9. This condition must stay identical to the one in isChecked, or a
    // listener is left attached to a released widget.
    if( bChecked || bNotChecked
      ||minValue>=0 && minValue<1000
      ||maxValue>=0 && maxValue<100) {
      btnMy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
          boolean isChecked) {
          // The linked variables are updated on every change, including programmatic ones made
          // under bSuppressChanges, so they always track the widget.
          saveValue(true);
          if(bSuppressChanges.get()==false) {
            if(isChecked && bChecked) {
              new CommandSender(new Handler(),form)
                .runActionAsync(form.formId, ButtonField.this.index, "X8");
            }
            if(isChecked==false && bNotChecked) {
              new CommandSender(new Handler(),form)
                .runActionAsync(form.formId,ButtonField.this.index,"X9");
            }
          } else {
            // Clears the flag from inside the listener as well, because the caller's own reset
            // runs only after setChecked returns.
            bSuppressChanges.set(false);
          }
        }
      });
    }

    return true;
  }


  /**
   * Copies the live state into suffix before btnMy is dropped, so later getValue calls still
   * return it.
   */
  @Override
  public boolean isChecked(){
    // Keep the current state before the widget is released.
    suffix=getValue();

    if (btnMy!=null){
      // Remove any installed input logic.
      if(bLostFocus || bGotFocus) {
        btnMy.setOnFocusChangeListener(null);
      }
      // Must match the install condition in addToLayout.
      if( bChecked || bNotChecked
        ||minValue>=0 && minValue<1000
        ||maxValue>=0 && maxValue<100) {
        btnMy.setOnCheckedChangeListener(null);
      }
    }

    // Release the widget reference.
    btnMy=null;

    return true;
  }

  // Set the caption of the button.
  @Override
  public void setCaption(final String caption){
    prefix=caption;
    if (btnMy!=null){
      CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable(){
        @Override
        public void refresh(){
          if (realStyle!= ButtonStyle.TOGGLE && realStyle!=ButtonStyle.SWITCH){
            btnMy.setText(caption);
          }
        }
      });
    }
  }

  // Get the caption of the button.
  @Override
  public String getName(){
    final StringHolder s=new StringHolder("");
    if (btnMy!=null){
      CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable(){
        @Override
        public void refresh(){
          // Runs on the form handler; s keeps "" when no widget exists.
          s.value  =btnMy.getText().toString();
        }
      });
    }
    return s.value;
  }

  // Show or hide the control.
  @Override
  public void setBordered(boolean bordered){
    if (getView()!=null){
      // Hidden controls use INVISIBLE, so they still take up their space in the layout.
      getView().setVisibility(bordered ? View.VISIBLE : View.INVISIBLE);
    }

    // Trigger a refresh.
    this.container.linkFocusOrder();
  }

  // Set the alignment of the button.
  @Override
  public void setWidth2(int align){
    labelHeight=align;
    if (btnMy!=null){
      // Only 1 (left), 2 (center) and 3 (right) change the gravity; any other value keeps the
      // current one.
      if (align==1)
        btnMy.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
      else
        if (align==2)
          btnMy.setGravity(Gravity.CENTER);
        else
          if (align==3)
            btnMy.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    }
  }

  // Set the editable (clickability).
  @Override
  public void setChecked2(boolean editable){
    // Save the editable.
    this.editable=editable;

    // Update for real.
    if (btnMy!=null){
      btnMy.setEnabled(editable);
    }
  }

  // Set the style (border visibility).
  @Override
  public void setStyle(BorderStyle style){
    this.style=style;

    // Indicate whether the border is drawn.
    if (btnMy!=null){
      // A toggle button never draws its border, whatever the style.
      if (realStyle== ButtonStyle.TOGGLE){
        ((BorderedToggleButton)btnMy).showBorder=false;
      }else if(realStyle == ButtonStyle.SWITCH){
        this.switchContainer.drawBorder=this.style== BorderStyle.STANDARD;
      }else{
        ((BorderedCheckBox)btnMy).drawBorder=this.style== BorderStyle.STANDARD;
      }
    }
  }


  // Set the foreground color (text color).
  @Override
  public void setText2(String foreColor){
    this.foreColor=foreColor;
    if (btnMy!=null){
      btnMy.setTextColor(CUtil.parseArgbColor(foreColor));
    }
  }


  // Set the background color (control and border color).
  @Override
  public void setForeColor(String backColor){
    this.backColor=backColor;
    if (btnMy!=null){
      try{
        // A toggle keeps its default background. For a switch, the color goes on the container.
        if (realStyle!= ButtonStyle.TOGGLE){
          if (realStyle==ButtonStyle.SWITCH){
            this.switchContainer.setBackgroundColor(CUtil.parseArgbColor(backColor));
          }else{
            btnMy.setBackgroundColor(CUtil.parseArgbColor(backColor));
          }
        }
      }catch (Exception e1){
      }
    }
  }

  // Apply all the settings.
  @Override
  public void refresh(){
    if (btnMy!=null){
      CUtil.applyTextStyle(form, btnMy, label, position[form.orientation],
        labelWidth);

      if( realStyle==ButtonStyle.SWITCH ) {
        int style=0;
        // labelWidth selects the style: 1, 5 give bold; 3, 7 give italic; 4, 6 give both. For
        // example, 4 gives BOLD|ITALIC.
        if( labelWidth==1||labelWidth==4||labelWidth==5||labelWidth==6)
          style|=Typeface.BOLD;
        if( labelWidth==3||labelWidth==4||labelWidth==6||labelWidth==7)
          style|=Typeface.ITALIC;
        ((BorderedSwitch)btnMy).setSwitchTypeface(
          CUtil.createTypeface(label,labelWidth),style);
      }
    }
  }

  // Sets the formatting.
  @Override
  public void setFormat(String format){
    // Every event flag is cleared first, so only the events listed in the format fire. Until
    // setFormat runs, all four default to true.
    bGotFocus=false;
    bLostFocus=false;
    bChecked=false;
    bNotChecked=false;
    CMyToken tkTabs=new CMyToken(format,CDadosCarregados.startMarker);
    while (tkTabs.HasTokens()){
      String sFormat=tkTabs.GetNextToken();

      if (sFormat.equalsIgnoreCase("X2")){
        bGotFocus=true;
      }else
        if (sFormat.equalsIgnoreCase("X3")){
          bLostFocus=true;
        }else
          if (sFormat.equalsIgnoreCase("X8")){
            bChecked=true;
          }else
            if (sFormat.equalsIgnoreCase("X9")){
              bNotChecked=true;
            }
    }
  }


  /**
   * Set the checked state of the button, without running
   * the checked-change actions.
   */
  public void setCheckedState(final int state) {
    // Save the value.
    this.suffix = CUtil.intToString(state);

    if( btnMy != null)
      CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable(){
        @Override
        public void refresh(){
          // setChecked fires the checked-change listener only when the state actually changes, so
          // the flag is cleared again here in case no callback consumed it.
          bSuppressChanges.set(true);
          btnMy.setChecked(state != 0);
          bSuppressChanges.set(false);
        }
      });

    // Runs even when no widget exists, so the variables take the stored value.
    saveValue(true);
  }
  
  // Set the value. On the checkbox fields this is the checked
  // state as 1 or 0.
  @Override
  public void setValue(String value){
    this.suffix=value;
    
    // Case and spaces are dropped first, so " no " and "No" both become "NO", and " 1 " becomes
    // "1".
    String sValue=value.toUpperCase().replace(" ","");  
    final boolean btSet;
    // Numeric text is checked when nonzero, so "0" is unchecked and "2" is checked. Any other text
    // is checked unless it is empty, FALSE or NO; for example, "ABC" is checked.
    if (CUtil.isDigitsOnly(sValue,sValue.length())){
      double d=CUtil.StringToDouble(sValue);
      btSet=d != 0;
    }else{

      // Empty, FALSE and NO count as unchecked.
      btSet=sValue.equals("")==false && sValue.equals("FALSE")==false
        && sValue.equals("NO")==false;
    }
    
    if (btnMy!=null){
      // Update the widget on the main thread. The checked-change
      // listener does not run the actions while bSuppressChanges is set.
      CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable(){
        @Override
        public void refresh(){
          // Same suppression as setCheckedState: the widget changes state without running the X8
          // or X9 actions.
          bSuppressChanges.set(true);
          btnMy.setChecked(btSet);
          bSuppressChanges.set(false);
        }
      });
    }

    saveValue(false);
  }

  // Store the current value in the linked variables.
  void saveValue(boolean override) {

    // Update the variable if minValue is nonnegative and
    // less than 1000.
    if(minValue>=0 && minValue<1000) {
      // A minValue in 0..999 names a variable stored with a null form, and a maxValue in 0..99
      // names one stored on this form. Both receive the same "0"/"1" value.
      CDadosCarregados.setVariable(null, null, minValue, getValue(), true,
        false,form.tablePrefix);
    }
    
    // Update the form variable if maxValue is nonnegative and
    // less than 100.
    if(maxValue>=0 && maxValue<100) {
      CDadosCarregados.setVariable(form, null, maxValue, getValue(), true,
        false,form.tablePrefix);
    }

  }

  // Get the value of the control. For buttons, this is the
  // checked state as 1 or 0.
  @Override
  public String getValue(){
    if (btnMy==null){
      return suffix;
    }
    else{
      final StringHolder holder=new StringHolder("");
      // Reads the state on the form handler and blocks until it is available, so this may be
      // called off the UI thread.
      CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable(){
        @Override
        public void refresh(){
          if (btnMy.isChecked()==false){
            holder.value="0";
          }else{
            holder.value="1";
          }
        }
      });
      return holder.value;
    }
  }

  @Override
  public View getView(){
    // For a switch, layout params and visibility apply to the container, not to the switch itself.
    if (realStyle==ButtonStyle.SWITCH){
      return this.switchContainer;
    }else{
      return this.btnMy;
    }
  }

  // Reapply the settings and the layout position.
  // If the view has not been created yet, do nothing.
  @Override
  public void invalidate(){
    if (btnMy!=null){
      refresh();

      // Rebuilds the params from the bounds of the active layout, replacing any x, y, width or
      // height set directly.
      int nState=form.orientation; 
      getView().setLayoutParams(new AbsoluteLayout.LayoutParams(
          form.toPixels(bounds[nState].getWidth(),1), //width
          form.toPixels(bounds[nState].getHeight(),2), //height
          form.toPixels(bounds[nState].getLeft(),1), //x
          form.toPixels(bounds[nState].getTop(),2))); //y
    }
  }

  @Override
  public void setHeight(int Height){
    int newLeft=Height;
    // In scanMode 2 with layoutIndex 1, the incoming coordinate is converted before it is stored
    // and applied.
    if (form.orientation==1 && CDadosCarregados.scanMode==2){
      newLeft=form.convertX(Height);
    }
    // Only the bounds of the current layout index change; the other layout keeps its values.
    bounds[form.orientation].setLeft(newLeft);
    if (btnMy!=null){
      AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)
          getView().getLayoutParams();
      layoutParams.x=form.toPixels(newLeft,1);
      getView().setLayoutParams(layoutParams);
    }
  }

  @Override
  public void setAlign(int Align){
    int newTop=Align;
    if (form.orientation==1 && CDadosCarregados.scanMode==2){
      newTop=form.convertY(Align);
    }
    bounds[form.orientation].setTop(newTop);
    if (btnMy!=null){
      AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)
          getView().getLayoutParams();
      layoutParams.y=form.toPixels(newTop,2);
      getView().setLayoutParams(layoutParams);
    }
  }

  @Override
  public void setX(int Width){
    int newWidth=Width;
    if (form.orientation==1 && CDadosCarregados.scanMode==2){
      newWidth=form.convertX(Width);
    }
    bounds[form.orientation].setWidth(newWidth);
    if (btnMy!=null){
      AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)
          getView().getLayoutParams();
      layoutParams.width=form.toPixels(newWidth,1);
      getView().setLayoutParams(layoutParams);
    }
  }

  @Override
  public void setY(int Height){
    int newHeight=Height;
    if (form.orientation==1 && CDadosCarregados.scanMode==2){
      newHeight=form.convertY(Height);
    }
    bounds[form.orientation].setHeight(newHeight);
    if (btnMy!=null){
      AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)
          getView().getLayoutParams();
      layoutParams.height=form.toPixels(newHeight,2);
      getView().setLayoutParams(layoutParams);
    }
  }

  @Override
  public int getX(){
    return bounds[form.orientation].getLeft();
  }

  @Override
  public int getY(){
    return bounds[form.orientation].getTop();
  }

  @Override
  public int getWidth(){
    return bounds[form.orientation].getWidth();
  }

  @Override
  public int getHeight(){
    return bounds[form.orientation].getHeight();
  }

  @Override
  public int getLength(){
    // A button has no text length.
    return 0;
  }




}
