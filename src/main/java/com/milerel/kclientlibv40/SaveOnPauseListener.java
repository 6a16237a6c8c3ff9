package com.milerel.kclientlibv40;

public class SaveOnPauseListener implements com.StarMicronics.jasura.a_2
  {
  final Object lock = new Object();
  volatile boolean paused = false;
  volatile boolean active = false;
 	
  @Override
	public void a()
	  {
    if (active)
    	{
      paused = true;
			synchronized (lock)
				{
				lock.notify();
				}
			return;
    	}
    
    // Fetch the printer's message and show it, if there is one
		String msg = null;
    try
      {
    	msg = CDadosCarregados.jasuraPrinter.c();
      }
    catch (Exception e)
	    {}
    
    if (msg != null)
    	CDadosCarregados.formDialog.showDualMessage(CDadosCarregados.pendingSql,msg,CDadosCarregados.pendingText,"");
    
	  }

  @Override
	public void b()
		{
    if (active)
    	{
      paused = false;
		  synchronized (lock)
			  {
		    lock.notify();
			  }
    	}
		}
  
	}
