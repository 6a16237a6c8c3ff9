package com.milerel.kclientlibv40;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class HtmlViewer extends ControlItem
{
	public HtmlViewer()
	{
		offset = 14;
		type = 0;
		bounds = new Bounds[2];
		bounds[0] = new Bounds();
		bounds[1] = new Bounds();
		tag = "";
	}

	@Override
	public boolean addToLayout( AbsoluteLayout layout, int cont, Context context, View oldView)
	{
		// Generate new view or resuse old one
		if( oldView == null)
		{
			// Create web view
			webView = new BorderedWebView( context);
			// Add JS bridge
	    	webView.addJavascriptInterface( new JsBridge(context), "K__HtmlViewer__K");
			// Create web chrome client to handle location prompts and file choosers
			webView.setWebChromeClient( new WebChromeClient()
			{
				@Override
				public void onGeolocationPermissionsShowPrompt(final String origin, final  GeolocationPermissions.Callback callback)
				{
					// Request permissions dialog
					// Create dialog
					AlertDialog.Builder locBuilder = new AlertDialog.Builder( context, CDadosCarregados.dialogTheme);
					locBuilder.setTitle( CDadosCarregados.serverPort);
					locBuilder.setMessage( "Allow access to use your Current Location?").setCancelable( false)
		            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
		    		{
		    			@Override
		    			public void onClick( DialogInterface dialog, int which) 
		    			{
		    				callback.invoke(origin, true, true);
		    			}
		            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
		            {
		    			@Override
		    			public void onClick( DialogInterface dialog, int which) 
		    			{
		    				callback.invoke(origin, false, false);
		    			}
		            });
					// Show dialog
					locBuilder.create().show();
				}
				// For Android 5.0+
				@Override
				public boolean onShowFileChooser( WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
				{
					// Check Android SDK level for Lollipop+
					if( Build.VERSION.SDK_INT >= 21)
					{
						// This method is used to start another activity and pass back the result
						try
						{
							Intent intent = null;
							if( fileChooserParams.getMode() == FileChooserParams.MODE_SAVE)
							{
							    // Create the document to be saved
							    intent = new Intent( Intent.ACTION_CREATE_DOCUMENT);
							}
							else
							{
								// Start the intent to show the list of documents so one can be picked
								intent = new Intent(Intent.ACTION_GET_CONTENT);
							}
						    intent.addCategory( Intent.CATEGORY_OPENABLE);
						    intent.setType( "*/*");
						    // Save callback and start activity
						    form.fileCallback = filePathCallback;
						    form.startActivityForResult( intent, 17);
							return true;
						}
						catch( Exception e)
						{
							
						}
					}
					// Unsuccessful
					form.fileCallback = null;
					return false;
				}
			});
			// Enable automatic media playback
			// Check Android SDK level for JellyBean+
			if( Build.VERSION.SDK_INT >= 17)
			{
				webView.getSettings().setMediaPlaybackRequiresUserGesture( false);
			}
		}
		else
		{
			// Use old view
			webView = (BorderedWebView) oldView;
		}
		// Report page events to the form
	    webView.setWebViewClient( new WebViewClient()
	    {
			@Override
	        public boolean shouldOverrideUrlLoading( WebView view, String url)
	        {
				// Save current URL
				currentUrl = url;
				// Page started notification is sent from onPageStarted
				// Let the web view load the URL
				return false;
	        }
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				// Save current URL
				currentUrl = url;
				// Check if page started notification is on event list
				if( notifyPageStart)
				{
					new CommandSender( new Handler(), form).runActionAsync(form.formId, index, "X21");
				}
			}
	        @Override
	        public void onReceivedError( WebView view, int errorCode, String description, String failingUrl)
	        {
				// Save current URL
				currentUrl = failingUrl;
				// Check if page error notification is on event list
				if( notifyPageError)
				{
					new CommandSender( new Handler(), form).runActionAsync(form.formId, index, "X22");
				}
	        }
	        @Override
	        public void onPageFinished(WebView view, String url)
	        {
				// Save current URL
				currentUrl = url;
				// Check if page loaded notification is on event list
				if( notifyPageFinish)
				{
					new CommandSender( new Handler(), form).runActionAsync(form.formId, index, "X23");
				}
	        }
	        @Override
	        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError e)
	        {
				// Ignore SSL errors if enabled
	        	if( ignoreSslErrors)
	        	{
	        		handler.proceed();
	        	}
	        	else
	        	{
					super.onReceivedSslError(view, handler, e);
	        	}
	        }
	    });
		webView.setFocusable( true);
		webView.setFocusableInTouchMode( true);
		webView.getSettings().setJavaScriptEnabled( true);
		webView.getSettings().setDomStorageEnabled( true);
		webView.getSettings().setBuiltInZoomControls( true);
		// Update view
		setVisible( visible);
		setChecked2( editable);
		setText2( foreColor);
		setForeColor( backColor);
		refresh();
		// Update style
		setStyle( style);
		// Check for initial page
		if( currentUrl.length() != 0)
		{
			webView.loadUrl( currentUrl);
		}
		if( oldView == null)
		{
			// Add web view to layout
			setViewId( cont);
			layout.addView( getView(), cont, new AbsoluteLayout.LayoutParams( form.toPixels( bounds[form.orientation].getWidth(), 1), form.toPixels( bounds[form.orientation].getHeight(), 2), form.toPixels( bounds[form.orientation].getX(), 1), form.toPixels( bounds[form.orientation].getY(), 2)));
		}
		else
		{
			// Update position and size
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) webView.getLayoutParams();
			layoutParams.x = form.toPixels( bounds[form.orientation].getX(), 1);
			layoutParams.y = form.toPixels( bounds[form.orientation].getY(), 2);
			layoutParams.width = form.toPixels( bounds[form.orientation].getWidth(), 1);
			layoutParams.height = form.toPixels( bounds[form.orientation].getHeight(), 2);
			webView.setLayoutParams( layoutParams);
		}
		// Success
		return true;
	}
	@Override
	public boolean isChecked()
	{
		webView.stopLoading();
		webView.setWebViewClient(null);
		webView = null;
		return true;
	}
	@Override
	public void setBordered( boolean bordered)
	{
		if( webView != null)
		{
			webView.setVisibility( bordered ? View.VISIBLE : View.INVISIBLE);
		}
	}
	@Override
	public void setText2( String property)
	{
		foreColor = property;
	}
	@Override
	public void setWidth2( int property)
	{
		labelHeight = property;
	}
	@Override
	public void setForeColor( String property)
	{
		backColor = property;
		if( webView != null)
		{
			webView.setBackgroundColor( CUtil.parseArgbColor( property));
		}
	}
	@Override
	public void setStyle( BorderStyle property)
	{
		// Update style property
		style = property;
		// Set view style
		if( webView != null)
		{
			webView.showBorder = (style == BorderStyle.STANDARD);
			webView.invalidate();
		}
	}
	@Override
	public void setChecked2( boolean property)
	{
		editable = property;
		// Enable or disable touch
		if( webView != null)
		{
			webView.setEnabled( editable);
			webView.setClickable( editable);
			webView.setLongClickable( editable);
			webView.touchEnabled = editable;
		}
	}
	@Override
	public void setFormat( String property)
	{
		// Default to no event notifications
		notifyPageStart = false;
		notifyPageError = false;
		notifyPageFinish = false;
		// Check for empty
		if( property.equals( ""))
		{
			return;
		}
		// Tokenize event list
		CMyToken token = new CMyToken( property, CDadosCarregados.startMarker);  
		// Loop through list
		while( token.HasTokens() )  
		{  
			String command = token.GetNextToken();
			if( command.equalsIgnoreCase( "X21"))
			{
				// Enable page start
				notifyPageStart = true;
			}
			else if( command.equalsIgnoreCase( "X22"))
			{
				// Enable page error
				notifyPageError = true;
			}
			else if( command.equalsIgnoreCase( "X23"))
			{
				// Enable page finished
				notifyPageFinish = true;
			}
		}
	}
	@Override
	public View getView()
	{
		return webView;
	}
	@Override
	public void refresh()
	{
		// Empty control
	}
	@Override
	public void invalidate()
	{
		if( webView != null)
		{
			refresh();
			// Update position and size
			int orient = form.orientation;
			webView.setLayoutParams( new AbsoluteLayout.LayoutParams( form.toPixels( bounds[orient].getWidth(), 1), form.toPixels( bounds[orient].getHeight(), 2), form.toPixels( bounds[orient].getLeft(), 1), form.toPixels( bounds[orient].getTop(), 2)));
		}
	}
	@Override
	public int getLength()
	{
		return 0;
	}
	@Override
	public void setValue( final String property)
	{
		// Save value
		suffix = property;
		currentUrl = suffix;
		// Load URL if view exists
		if( webView != null)
		{
			// Must load on UI thread
			CUtil.runOnHandlerAndWait( true, form.uiHandler, new Refreshable() {
				@Override
				public void refresh()
				{
					// Set value
					if( property.length() != 0)
					{
						webView.loadUrl( property);
					}
				}
			});
		}
	}
	@Override
	public String getValue()
	{
		return currentUrl;
	}
	@Override
	public void setCaption( String property)
	{
		// Save text string
		prefix = property;
		// Remove previous temporary file
		deleteTempFile();
		// Set content
		if( !prefix.equals(""))
		{
			// Get filename
			String filename = blinkLoop();
			// Create file
			RandomAccessFile cursorFile = null;
			try
			{
				cursorFile = new RandomAccessFile( filename, "rws");
				// Write text to temporary file
				cursorFile.write( CUtil.toUtf8Bytes( property));
				// Close file
				cursorFile.close();
				// Load content
				setValue( "file://" + filename);
			}
			catch( Exception ignored)
			{
				if( cursorFile != null)
				{
					try
					{
						cursorFile.close();
					}
					catch( Exception ignored2)
					{
					}
				}
			}
		}
	}
	@Override
	public String getName()
	{
		return prefix;
	}
	String blinkLoop()
	{
		if( tempFilePath.equals(""))
		{
			if( container.lastGrid == null)
			{
				// Generate file path
				tempFilePath = CUtil.toPathWithSeparator( CDadosCarregados.serverAddress, false) + "K_WEB_K_" + form.formId + '_' + CUtil.intToString( index) + "_TMP.html";
			}
			else
			{
				// Generate file path
				tempFilePath = CUtil.toPathWithSeparator( CDadosCarregados.serverAddress, false) + "K_WEB_K_" + form.formId + '_' + CUtil.intToString( index) + '_' + CUtil.intToString( CUtil.uptimeMillis()) + "_TMP.html";
				// Wait 1 millisecond
				CUtil.sleepMillis( 1);
			}
		}
		return tempFilePath;
	}
	void deleteTempFile()
	{
		File myFile = new File( blinkLoop());
		myFile.delete();
	}
	// Properties
	@Override
	public void setHeight( int property)
	{
    	// Adjust value for orientation 1 when scan mode is 2
		if( (CDadosCarregados.scanMode == 2) && (form.orientation == 1))
		{
			property = form.convertX( property);
		}
    	// Update stored bounds
		bounds[form.orientation].setLeft( property);
        if( webView != null)
        {
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) webView.getLayoutParams();
			layoutParams.x = form.toPixels( property, 1);
			webView.setLayoutParams( layoutParams);
        }
	}
	@Override
	public void setAlign( int property)
	{
    	// Adjust value for orientation 1 when scan mode is 2
		if( (CDadosCarregados.scanMode == 2) && (form.orientation == 1))
		{
			property = form.convertY( property);
		}
    	// Update stored bounds
		bounds[form.orientation].setTop( property);
        if( webView != null)
        {
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) webView.getLayoutParams();
			layoutParams.y = form.toPixels( property, 2);
			webView.setLayoutParams( layoutParams);
        }
	}
	@Override
	public void setX( int property)
	{
    	// Adjust value for orientation 1 when scan mode is 2
		if( (CDadosCarregados.scanMode == 2) && (form.orientation == 1))
		{
			property = form.convertX( property);
		}
    	// Update stored bounds
		bounds[form.orientation].setWidth( property);
		if( webView != null)
		{
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) webView.getLayoutParams();
			layoutParams.width = form.toPixels( property, 1);
			webView.setLayoutParams( layoutParams);
		}
	}
	@Override
	public void setY( int property)
	{
    	// Adjust value for orientation 1 when scan mode is 2
		if( (CDadosCarregados.scanMode == 2) && (form.orientation == 1))
		{
			property = form.convertY( property);
		}
    	// Update stored bounds
		bounds[form.orientation].setHeight( property);
        if( webView != null)
        {
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) webView.getLayoutParams();
			layoutParams.height = form.toPixels( property, 2);
			webView.setLayoutParams( layoutParams);
        }
	}
	@Override
	public int getX()
	{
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
	public void setViewId( int id)
	{
		// Update max length
		maxLength = id;
		// Set view ID
		webView.setId( id);
	}
	// Methods
	String postOrLoad( final int mode, String url, final String headers, final HttpEntity entityBody)
	{
		if( webView == null)
		{
			return "";
		}
		if( url.length() == 0)
		{
			return "No address specifyed!";
		}
		final String addr;
		if( !url.contains( "://"))
		{
			addr = "http://" + url;
		}
		else
		{
			addr = url;
		}
		// Return container
		final StringHolder errMsg = new StringHolder("");
		// Posted form data response
		final StringHolder postResult = new StringHolder("");
		if( mode == 2)
		{
			// Post form data outside the UI thread
			HttpClient httpclient = new DefaultHttpClient();
			try
			{
		        HttpPost httpPost = new HttpPost( new URI( addr));
		        httpPost.setEntity( entityBody);
				// Parse headers
				CMyToken header = new CMyToken( headers, "\r\n");
				while( header.HasTokens())
				{
					// Read key/value pair
					String s = header.GetNextToken();
					// Compute length and check for content
					int n = s.indexOf( ':');
					if( n <= 0)
					{
						continue;
					}
					String h_name = CUtil.leftSubstring( s, n).trim();
					String h_text = CUtil.substringFrom( s, n + 1).trim();
					// Add entry to headers
					httpPost.addHeader( h_name, h_text);
				}
		        // Get response
		        HttpResponse response = httpclient.execute( httpPost);
		        BasicResponseHandler res = new BasicResponseHandler();
		        postResult.value = res.handleResponse( response);
			}
			catch( Exception e)
			{
				errMsg.value = CUtil.exceptionText( e);
			}
			finally
			{
				httpclient.getConnectionManager().shutdown();
			}
		}
		// Must use UI thread
		CUtil.runOnHandlerAndWait( true, form.uiHandler, new Refreshable() {
			@Override
			public void refresh()
			{
				if( mode == 2)
				{
					// Load posted data
					if( errMsg.value.length() == 0)
					{
						try
						{
							webView.loadDataWithBaseURL( addr, postResult.value, "text/html", "utf-8", null);
						}
						catch( Exception e)
						{
							errMsg.value = CUtil.exceptionText( e);
						}
					}
				}
				else
				{
					// Load URL as usual
					if( headers.length() == 0)
					{
						webView.loadUrl( addr);
					}
					else
					{
						HashMap<String, String> hmap = new HashMap<String, String>();
						// Parse headers
						CMyToken header = new CMyToken( headers, "\r\n");
						while( header.HasTokens())
						{
							// Read key/value pair
							String s = header.GetNextToken();
							// Compute length and check for content
							int n = s.indexOf( ':');
							if( n <= 0)
							{
								continue;
							}
							String h_name = CUtil.leftSubstring( s, n).trim();
							String h_text = CUtil.substringFrom( s, n + 1).trim();
							// Add entry to headers
							hmap.put( h_name, h_text);
						}
						try
						{
							webView.loadUrl( addr, hmap);
						}
						catch( Exception e)
						{
							errMsg.value = CUtil.exceptionText( e);
						}
					}
				}
			}
		});
		// Return error message
		return errMsg.value;
	}
	String goBack()
	{
		if( webView == null)
		{
			return "";
		}
		// Return container
		final StringHolder errMsg = new StringHolder("");
		// Must use UI thread
		CUtil.runOnHandlerAndWait( true, form.uiHandler, new Refreshable() {
			@Override
			public void refresh()
			{
				// Carry call to UI thread
				try
				{
					webView.goBack();
				}
				catch( Exception e)
				{
					errMsg.value = CUtil.exceptionText( e);
				}
			}
		});
		// Return error message
		return errMsg.value;
	}
	String goForward()
	{
		if( webView == null)
		{
			return "";
		}
		// Return container
		final StringHolder errMsg = new StringHolder("");
		// Must use UI thread
		CUtil.runOnHandlerAndWait( true, form.uiHandler, new Refreshable() {
			@Override
			public void refresh()
			{
				// Carry call to UI thread
				try
				{
					webView.goForward();
				}
				catch( Exception e)
				{
					errMsg.value = CUtil.exceptionText( e);
				}
			}
		});
		// Return error message
		return errMsg.value;
	}
	String stopLoading()
	{
		if( webView == null)
		{
			return "";
		}
		// Return container
		final StringHolder errMsg = new StringHolder("");
		// Must use UI thread
		CUtil.runOnHandlerAndWait( true, form.uiHandler, new Refreshable() {
			@Override
			public void refresh()
			{
				// Carry call to UI thread
				try
				{
					webView.stopLoading();
				}
				catch( Exception e)
				{
					errMsg.value = CUtil.exceptionText( e);
				}
			}
		});
		// Return error message
		return errMsg.value;
	}
	String reload()
	{
    	if( webView == null)
    	{
    		return "";
    	}
		// Return container
		final StringHolder errMsg = new StringHolder("");
		// Must use UI thread
		CUtil.runOnHandlerAndWait( true, form.uiHandler, new Refreshable() {
			@Override
			public void refresh()
			{
		    	// Carry call to UI thread
				try
				{
					webView.reload();
				}
				catch( Exception e)
				{
					errMsg.value = CUtil.exceptionText( e);
				}
			}
		});
		// Return error message
		return errMsg.value;
	}
	String evaluateJavascript( final String script, final StringHolder result)
	{
		if( webView == null)
		{
			return "";
		}
		// Return container
		final StringHolder errMsg = new StringHolder("");
		// Create wait object and flag
		final Object lock = new Object();
		final AtomicBoolean done = new AtomicBoolean(false);
		// Clear result
		if( result != null)
		{
			result.value = "";
			done.set(false);
		}
		// Must use UI thread
		CUtil.runOnHandlerAndWait( true, form.uiHandler, new Refreshable()
		{
			@Override
			public void refresh()
			{
				// Execute script based on API level
				try
				{
					if( Build.VERSION.SDK_INT >= 19)
					{
						if( result == null)
						{
							webView.evaluateJavascript( script, null);
						}
						else
						{
							webView.evaluateJavascript( script, new ValueCallback<String>()
							{
								@Override
								public void onReceiveValue( String value)
								{
									handleValue( value);
								}
								public void handleValue( String value)
								{
									if( value != null)
									{
										// Remove quotes
										if( value.startsWith("\"") && value.endsWith("\""))
										{
											result.value = CUtil.midSubstring( value, 1, value.length() - 2);
										}
										else
										{
											result.value = value;
										}
									}
									// Set done flag and fire trigger to indicate result is ready
									done.set( true);
									synchronized( lock)
									{
										lock.notify();
									}
								}
							});
						}
					}
					else
					{
						// Check result request
						if( result == null)
						{
							webView.loadUrl( "javascript:" + script);
						}
						else
						{
							// Clear flag
							sStringReady.set(0);
							// Pick a quote character not used in the script
							String quote = "\"";
							if( script.indexOf( '"') >= 0)
							{
								// May try with another character
								quote = "'";
							}
							webView.loadUrl( "javascript:window.K__HtmlViewer__K.returnString(eval(" + quote + script + quote + "));");
							// Wait callback
							for( int t = 0; t < 10; t++)
							{
								if( sStringReady.get() != 0)
								{
									break;
								}
								// Sleep 250 milis
								CUtil.sleepMillis(250);
							}
							// Check result
							if( sStringReady.get() != 0)
							{
								result.value = stringResult;
							}
						}
					}
				}
				catch( Exception e)
				{
					errMsg.value = CUtil.exceptionText( e);
					// Fire trigger to indicate exit
					if( result != null)
					{
						done.set(true);
						synchronized( lock)
						{
							lock.notify();
						}
					}
				}
			}
		});
		// Wait JS callback
		if( (Build.VERSION.SDK_INT >= 19) && (result != null))
		{
			while( !done.get())
			{
				synchronized( lock)
				{
					try
					{
						lock.wait( 500);
					}
					catch( Exception ignored)
					{
					}
				}
			}
		}
		// Return error message
		return errMsg.value;
	}
	String getHtmlSource()
	{
		if( webView == null)
		{
			return "";
		}
		// Clear flag
		sHtmlReady.set(0);
		// Load javascript snippet on UI thread
		CUtil.runOnHandlerAndWait( true, form.uiHandler, new Refreshable() {
			@Override
			public void refresh()
			{
				webView.loadUrl( "javascript:window.K__HtmlViewer__K.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
			}
		});
		// Wait callback
		for( int t = 0; (t < 10) && (sHtmlReady.get() == 0); t++)
		{
			// Sleep 250 milis
			CUtil.sleepMillis(250);
		}
		// Return result
		return (sHtmlReady.get() != 0) ? htmlResult : "";
	}
	// Private data
	String currentUrl = "";
	boolean notifyPageStart = true;
	boolean notifyPageError = true;
	boolean notifyPageFinish = true;
	public BorderedWebView webView = null;
	private String htmlResult = "";
	private String stringResult = "";
	boolean ignoreSslErrors = false;
	String tempFilePath = "";
	private static AtomicInteger sHtmlReady = new AtomicInteger(0);
	private static AtomicInteger sStringReady = new AtomicInteger(0);
	// Inner classes
	class JsBridge
	{
		@SuppressWarnings("unused")
		private Context context;
		private JsBridge( Context c)
		{
			context = c;
		}
		@SuppressWarnings("unused")
		@JavascriptInterface
		public void showHTML(String html)
		{
			htmlResult = html;
			sHtmlReady.set(1);
		}
		@SuppressWarnings("unused")
		@JavascriptInterface
		public void returnString( String result)
		{
			stringResult = result;
			sStringReady.set(1);
		}
	}
}
