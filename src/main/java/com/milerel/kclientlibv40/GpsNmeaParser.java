/*
 * Turns NMEA sentences from the location manager into position, speed, course, date, time,
 * satellite count and altitude strings. Incoming text is buffered until a second '$GPRMC' appears;
 * the text before it is parsed, taking position and motion from a checksum-valid RMC sentence with
 * status 'A' and satellites and altitude from a checksum-valid GGA sentence. waitForFix resets
 * everything, then polls every 200 ms until a parsed fix or an optional LocationTracker gives a
 * location, or the timeout passes. One lock guards the parsed fields, which the listener callbacks
 * write while waitForFix reads them.
 */
package com.milerel.kclientlibv40;

import android.location.GpsStatus;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;

public class GpsNmeaParser implements GpsStatus.NmeaListener
{
	public GpsNmeaParser() { reset(); }

	/**
	 * Clears all parsed values and the buffer, so waitForFix only accepts sentences received after
	 * it is called.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			sentenceBuffer = ""; 
			longitude = ""; latitude = "";
			altitude = ""; speed = ""; course = "";
			date = ""; time = "";
			satellites = ""; rmcSentence = ""; ggaSentence = ""; rawSentences = "";
			magneticVariation = ""; fixValid = false;
		}
	}

    /**
     * Once the buffer holds two '$GPRMC' starts, the text from the first up to the second is
     * parsed and the whole buffer is emptied, dropping the second RMC sentence as well. With one
     * sentence per call, RMC1, GGA1, RMC2 parses RMC1 and GGA1 and discards RMC2, so the next
     * batch begins with RMC3 and each parse covers every other RMC sentence; text before the first
     * RMC is dropped too.
     */
    @Override
    public void onNmeaReceived(long timestamp, String nmea)
    {
    	synchronized(lock)
    	{
    		sentenceBuffer += nmea;
		    if (CUtil.countOccurrences(sentenceBuffer, "$GPRMC") > 1)
		    {
		        String temp = sentenceBuffer;
		        sentenceBuffer = "";

		        int rmcPos = temp.indexOf("$GPRMC");
		        if (rmcPos < 0) return;

		        temp = CUtil.substringFrom(temp, rmcPos);
		        // Starting at 6 skips the first '$GPRMC', which is six characters long.
		        rmcPos = temp.indexOf("$GPRMC", 6);
		        if (rmcPos < 0) return;

		        parseSentences(CUtil.leftSubstring(temp, rmcPos));
		    }
    	}
    }

    /**
     * Runs under the lock from onNmeaReceived. Position, motion, date and time change only on a
     * valid RMC fix, so after a failed parse they keep earlier values while fixValid is false.
     */
    private void parseSentences(String sentences)
    {
        rawSentences = sentences;
        fixValid = false;

        int pos = rawSentences.indexOf("$GPRMC");
        if (pos < 0) return;

        rmcSentence = CUtil.substringFrom(rawSentences, pos);
        // A sentence is kept only up to its carriage return; one without '\r' is discarded, so the
        // checksum sees just the sentence itself.
        pos = rmcSentence.indexOf('\r');
        if (pos >= 0) rmcSentence = CUtil.leftSubstring(rmcSentence, pos); 
        else rmcSentence = "";

        pos = rawSentences.indexOf("$GPGGA");
        if (pos >= 0)
        {
            ggaSentence = CUtil.substringFrom(rawSentences, pos);
	        pos = ggaSentence.indexOf('\r');
	        if (pos >= 0) ggaSentence = CUtil.leftSubstring(ggaSentence, pos); 
	        else ggaSentence = "";
        }
        else ggaSentence = "";

        String msg;
        
        if (!rmcSentence.equals("") && verifyChecksum(rmcSentence))
        {
            // Field 0 is the '$GPRMC' tag, so 2 is the RMC status, where 'A' marks valid data; 3
            // and 4 are latitude and N/S, 5 and 6 longitude and E/W.
            msg = CUtil.fieldAtString(rmcSentence, 2, ",").toUpperCase();
            if (msg.equals("A"))
            {
                msg = CUtil.fieldAtString(rmcSentence, 5, ",");
                if (!msg.equals("")) 
                {
                    msg = convertCoordinate(msg);
                    // West longitudes and south latitudes get a leading minus sign.
                    if (CUtil.fieldAtString(rmcSentence, 6, ",").toUpperCase().endsWith("W")) msg = "-" + msg;
                }
                
                String msg2 = CUtil.fieldAtString(rmcSentence, 3, ",");
                if (!msg2.equals("")) 
                {
                    msg2 = convertCoordinate(msg2);
                    if (CUtil.fieldAtString(rmcSentence, 4, ",").toUpperCase().equals("S")) msg2 = "-" + msg2;
                }
                
                // Both coordinates must convert, or none of the fields is updated and fixValid
                // stays false.
                if (!msg.equals("") && !msg2.equals(""))
                {
                	longitude = msg;
                	latitude = msg2;
                	speed = CUtil.fieldAtString(rmcSentence, 7, ",");
                	// knots to km/h
                	speed = CUtil.DoubleToString(CUtil.StringToDouble(speed) * 1.852, 12, 0);
                	course = CUtil.fieldAtString(rmcSentence, 8, ",");
                    date = CUtil.fieldAtString(rmcSentence, 9, ",");
                    // RMC gives the date as ddmmyy; the string is rebuilt as '20' followed by yy,
                    // mm and dd.
                    date = "20" + CUtil.rightSubstring(date, 2) + CUtil.midSubstring(date, 2, 2) + CUtil.leftSubstring(date, 2); 
                    time = CUtil.fieldAtString(rmcSentence, 1, ",");
                    // Only hhmmss is kept, dropping any fractional seconds.
                    time = CUtil.leftSubstring(time, 6);
                    magneticVariation = "";
            		fixValid = true;
                }
            }
        }

        // Cleared on every parse so a batch without a valid GGA sentence reports no altitude or
        // satellites; in GGA, field 7 is the satellite count and 9 the altitude.
        altitude = "";
        satellites = "";
        if (!ggaSentence.equals("") && verifyChecksum(ggaSentence))
        {
            satellites = CUtil.fieldAtString(ggaSentence, 7, ",");
            altitude = CUtil.fieldAtString(ggaSentence, 9, ",");
        }
    }

  	/**
  	 * timeout is in milliseconds of uptime. Returns 1 with every NMEA value filled, 2 when the
  	 * tracker supplied the position with the NMEA-only outputs blanked, or 0 after the timeout
  	 * with only satellites and the sentences copied. magneticVariation is passed only to the
  	 * tracker.
  	 */
  	public int waitForFix(int timeout, StringHolder longitude, StringHolder latitude, StringHolder altitude, StringHolder speed, StringHolder course, StringHolder date, StringHolder time, StringHolder satellites, StringHolder rmcSentence, StringHolder ggaSentence, StringHolder rawData, StringHolder magneticVariation, LocationTracker locationTracker)
  	{
    	long start;

        reset();
        
        if (locationTracker != null) locationTracker.clearLocation();
        
    	start = CUtil.uptimeMillis();

    	while ((CUtil.uptimeMillis() - start) < timeout)
        {
            synchronized(lock)
            {
                // fixValid alone is not enough: the buffer is emptied right before each parse, so
                // a fix is accepted only once more text has arrived after it.
                if (!sentenceBuffer.equals("") && fixValid)
                {
                	longitude.value = this.longitude;
                	latitude.value = this.latitude;
                	altitude.value = this.altitude;
                	speed.value = this.speed;
                	course.value = this.course;
                	date.value = this.date;
                	time.value = this.time;
                	satellites.value = this.satellites;
                	rmcSentence.value = this.rmcSentence;
                	ggaSentence.value = this.ggaSentence;
                	rawData.value = this.rawSentences;
                	return 1; 
                }
            }
            // The tracker is asked on every pass after the NMEA check, so whichever source reports
            // first ends the wait; a non-zero result from readLocation counts as a location.
            if (locationTracker != null && locationTracker.readLocation(longitude, latitude, altitude, speed, course, magneticVariation) != 0)
            {
                date.value = "";
                time.value = "";
                satellites.value = "";
            	rmcSentence.value = "";
            	ggaSentence.value = "";
            	rawData.value = "";
                return 2; 
            }
            // Polls every 200 ms, so a fix is noticed up to 200 ms after it was parsed.
            CUtil.sleepMillis(200);
        }
        
    	// On timeout the last parsed satellite count and sentences are still handed back.
    	synchronized (lock)
    	{
        	satellites.value = this.satellites;
        	rmcSentence.value = this.rmcSentence;
        	ggaSentence.value = this.ggaSentence;
        	rawData.value = this.rawSentences;
    	}

        return 0; 
  	}

  	// XOR of the characters between '$' and '*', compared with the hex checksum after '*'
  	private boolean verifyChecksum(String sentenceToVerify)
    {
        String compValue = "";

        int checksumPosition = 0;
        boolean hitastar = false;
        for (int aux = 0; aux < sentenceToVerify.length(); aux++)
        {
        	char c = sentenceToVerify.charAt(aux);
            if (hitastar)
            {
        		compValue += String.valueOf(c);
            }
            else if (c == '$') checksumPosition = 0;
            else if (c == '*') hitastar = true;
            else checksumPosition = checksumPosition ^ c;
        }

        // Both sides are padded to two upper-case characters, so a sum of 0x0A, formatted as a
        // single hex digit, matches '0A'; a sentence with no '*' compares '00' and passes only
        // when its sum is zero.
        compValue = "00" + compValue.toUpperCase();
        compValue = CUtil.rightSubstring(compValue, 2);
        
    	String s = "00" + CUtil.longToHexString(checksumPosition).toUpperCase();
        s = CUtil.rightSubstring(s, 2);
        
        return compValue.equals(s);
    }

    // Splits an NMEA (d)ddmm.mmmm value into degrees and minutes and converts it to a scaled decimal value
    private String convertCoordinate(String value)
    {
    	// Example '4807.038': the dot is at 4, so degrees are '48' and minutes '07.038', giving
    	// (48 + 7.038/60) times CDadosCarregados.gpsDistance; for longitude '01131.000' the split
    	// gives '011' and '31.000'.
    	int pos = value.indexOf('.');
    	// Without a decimal point the result is empty, which parseSentences treats as a missing
    	// coordinate.
    	if (pos < 0) return "";
    	pos -= 2;
        String degrees = CUtil.leftSubstring(value, pos);
        String minutes = CUtil.substringFrom(value, pos); 
        double temp = 
        	(CUtil.StringToDouble(degrees) * CDadosCarregados.gpsDistance) + 
        	((CUtil.StringToDouble(minutes) / 60.0) * CDadosCarregados.gpsDistance); 
        return CUtil.DoubleToString(temp, 12, 10);
    }

    String rawSentences = "";
    String rmcSentence = "";
    String ggaSentence = "";
    String satellites = "";
    String altitude = "";
    String longitude = "";
    String latitude = "";
    String speed = "";
    String course = "";
    String date = "";
    String time = "";
    String magneticVariation = "";
    String sentenceBuffer = "";
    boolean fixValid = false;
    /**
     * Shared by reset, onNmeaReceived and waitForFix so parsing never interleaves with copying out
     * results.
     */
    private final Object lock = new Object();

    // From Android 7 the location manager hands the sentences to this listener (from Android 11 it
    // no longer calls a GpsStatus.NmeaListener); it passes them on to onNmeaReceived.
    final OnNmeaMessageListener messageListener = Build.VERSION.SDK_INT >= 24 ? new OnNmeaMessageListener()
    {
        @Override
        public void onNmeaMessage(String message, long timestamp)
        {
            onNmeaReceived(timestamp, message);
        }
    } : null;

    // Registers the parser for the sentences: messageListener from Android 7, itself before.
    void addTo(LocationManager locations)
    {
        if (Build.VERSION.SDK_INT >= 24)
            locations.addNmeaListener(messageListener);
        else
            locations.addNmeaListener(this);
    }

    /**
     * Uses the same version test as addTo so the object removed is the one that was registered.
     */
    void removeFrom(LocationManager locations)
    {
        if (Build.VERSION.SDK_INT >= 24)
            locations.removeNmeaListener(messageListener);
        else
            locations.removeNmeaListener(this);
    }
}
