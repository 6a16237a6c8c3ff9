/*
 * Receives scan and error callbacks from the Jasura scanner. While active is set, each callback
 * only records its outcome in paused and wakes a thread waiting on lock. Otherwise onScan reads a
 * barcode and hands it to the form dialog, along with the pending SQL and text held in
 * CDadosCarregados.
 */
package com.milerel.kclientlibv40;

public class SaveOnPauseListener implements com.StarMicronics.jasura.ScanListener
  {
  final Object lock = new Object();
  volatile boolean paused = false;
  volatile boolean active = false;
 	
  @Override
	public void onScan()
	  {
    if (active)
    	{
      paused = true;
			// notify must be called while holding lock's monitor, or it throws
			// IllegalMonitorStateException. Because paused is volatile, its new value is visible
			// to other threads.
			synchronized (lock)
				{
				lock.notify();
				}
			return;
    	}
    
    // Fetch the printer's message and show it, if there is one
		String msg = null;
    // A failing read is swallowed, leaving msg null, so nothing is forwarded.
    try
      {
    	msg = CDadosCarregados.jasuraBarcodeReader.readBarcode();
      }
    catch (Exception e)
	    {}
    
    if (msg != null)
    	CDadosCarregados.formDialog.onBarcodeScanned(CDadosCarregados.pendingSql,msg,CDadosCarregados.pendingText,"");
    
	  }

  @Override
	public void onError()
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
