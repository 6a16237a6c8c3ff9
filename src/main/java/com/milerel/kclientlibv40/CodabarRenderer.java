/*
 * Draws a Codabar barcode onto the inherited canvas. draw looks up the bar pattern of each data
 * character and hands it to encode, which paints one rectangle per pattern element; 'n' uses
 * barWidth and any other letter wideBarWidth.
 */
package com.milerel.kclientlibv40;

import android.graphics.Color;
import android.graphics.Rect;

public class CodabarRenderer extends BarcodeRenderer
{

	public CodabarRenderer()
	{
		this.type = 0;
	}

	@Override void draw()
	{
		int i, count;
		String pattern;
		count = this.data.length();

		for (i=0; i < count; i++)
		{
			pattern = this.getPattern(this.data.charAt(i));
			this.encode(pattern);
		}
	}
	
	@Override void encode(String pattern)
	{
		int i, w;
		int x = this.margin;
		int len = pattern.length();
		for (i=0; i < len; i++)
		{
			if (pattern.charAt(i) == 'n')
				w = this.barWidth;
			else
				w = this.wideBarWidth;

			// Even elements are black and odd ones white, so each character begins with a black
			// bar.
			if ((i % 2) == 0)
				this.paint.setColor(Color.BLACK);
			else
				this.paint.setColor(Color.WHITE);

			// Rectangles start at margin, and margin grows by each width, so the next element and
			// the next character continue to the right.
			this.canvas.drawRect(new Rect(this.margin, this.padding, this.margin + w, this.padding + this.barHeight), this.paint);
			this.margin += w;
		}
	}
	
	String getPattern(char key)
	{
		String pattern;
		pattern = "";
		
		// A character outside this table gets an empty pattern, and encode then draws nothing for
		// it.
		if (key=='0')
			pattern = "nnnnnwwn";
		else if (key=='1') 
			pattern = "nnnnwwnn";
		else if (key=='2') 
			pattern = "nnnwnnwn";
		else if (key=='3') 
			pattern = "wwnnnnnn";
		else if (key=='4') 
			pattern = "nnwnnwnn";
		else if (key=='5') 
			pattern = "wnnnnwnn";
		else if (key=='6') 
			pattern = "nwnnnnwn";
		else if (key=='7') 
			pattern = "nwnnwnnn";
		else if (key=='8') 
			pattern = "nwwnnnnn";
		else if (key=='9') 
			pattern = "wnnwnnnn";
		else if (key=='-') 
			pattern = "nnnwwnnn";
		else if (key=='$') 
			pattern = "nnwwnnnn";
		else if (key==':') 
			pattern = "wnnnwnwn";
		else if (key=='/') 
			pattern = "wnwnnnwn";
		else if (key=='.') 
			pattern = "wnwnwnnn";
		else if (key=='+') 
			pattern = "nnwnwnwn";
		else if (key=='A') 
			pattern = "nnwwnwnn";
		else if (key=='B') 
			pattern = "nwnwnnwn";
		else if (key=='C') 
			pattern = "nnnwnwwn";
		else if (key=='D') 
			pattern = "nnnwwwnn";

		return pattern;
	}

}
