/*
 * Draws an EAN-13 barcode onto the inherited canvas, one module at a time, from the digit string
 * held in data. drawSymbol walks the digits in symbol order and picks each digit's seven-module
 * pattern from the L, G or R table. It hands each pattern to encode, which paints every module as
 * a bar-wide rectangle and advances the shared margin. The first digit draws no bars; through the
 * parity table it only decides whether digits two to seven use L or G patterns. guardExtension
 * adds height to the guard bars and is zeroed around data digits, so the guards stand taller than
 * the data bars.
 */
package com.milerel.kclientlibv40;

import android.graphics.Color;
import android.graphics.Rect;

public class Ean13Drawer extends BarcodeRenderer
{
    /**
     * Extra height added to the guard bars; drawSymbol sets it to zero while drawing data digits
     * and restores it for each guard.
     */
    int guardExtension;

    public Ean13Drawer()
    {
        type = 5;
    }

    void setup(String imageBarcode, double CurrentZoomFactorx, double CurrentZoomFactory, int guard, GraphicObject go, BitmapHolder bmh, int fx, int fy, int barWidth, int barHeight, int quiet, int padding, double scaleFactor)
    {
        guardExtension = guard;
        super.initialize(imageBarcode, CurrentZoomFactorx, CurrentZoomFactory, go, bmh, fx, fy, barWidth, barHeight, quiet, padding, scaleFactor);
    }

    /**
     * EAN-13 weighting over every character of data: odd indices (positions 2, 4, 6…) weigh 3, the
     * others weigh 1, and the result is the amount that lifts the sum to a multiple of ten. For
     * 400638133393 the sum is 20 + 3 * 23 = 89, so the result is (10 - 9) % 10 = 1; the outer % 10
     * turns a remainder of 0 into 0 rather than 10.
     */
    int checkDigit()
    {
        int sc = 0;
        int j = data.length();
        for (int cc = 0; cc < j; cc++)
        {
            if (((cc + 1) % 2) == 0)
                sc = sc + ((data.charAt(cc) - '0') * 3);
            else
                sc = sc + ((int) (data.charAt(cc) - '0') * 1);
        }
        return (10 - (sc % 10)) % 10;
    }


    @Override
    void encode(String rawCode)
    {
        int i = 0;
        int x = 0;
        Rect r = null;
        int colour = 0;
        x = margin;
        for (i = 0; i < rawCode.length(); i++)
        {
            // Any character other than 'b' is painted white, so spaces are drawn explicitly rather
            // than left as background.
            if (rawCode.charAt(i) == 'b')
            {
                colour = Color.BLACK;
            } else
            {
                colour = Color.WHITE;
            }

            paint.setColor(colour);

            // margin serves as the running x position instead of x, and the increment below makes
            // each call continue where the previous one stopped; the rectangle height grows by
            // guardExtension.
            r = new Rect(margin, padding, margin + barWidth, padding + barHeight + guardExtension);
            canvas.drawRect(r, paint);
            margin += barWidth;

        }
    }


    void drawSymbol()
    {
        int p;
        // Primer digito
        int oldGuard = guardExtension;
        guardExtension = 0;
        onSymbolChar(data.charAt(0));
        guardExtension = oldGuard;
        encode("bsb");
        // Segundo digito
        onSymbolChar(data.charAt(1));
        // Digit two always uses the L set. For digits three to seven, pat gives O for the L set or
        // E for the G set, indexed by p - 2. A first digit outside 0-9 yields an empty pattern,
        // and charAt then throws.
        String pat = getParityPattern(data.charAt(0) - '0');
        oldGuard = guardExtension;
        guardExtension = 0;
        encode(getLPattern(data.charAt(1) - '0'));
        for (p = 2; p < 7; p++)
        {
            onSymbolChar(data.charAt(p));
            if (pat.charAt(p - 2) == 'O')
                encode(getLPattern(data.charAt(p) - '0'));
            if (pat.charAt(p - 2) == 'E')
                encode(getGPattern(data.charAt(p) - '0'));
        }
        guardExtension = oldGuard;
        // Centre guard between the left half and the right half; the right half uses only R
        // patterns.
        encode("sbsbs");
        oldGuard = guardExtension;
        guardExtension = 0;
        for (p = 7; p < 12; p++)
        {
            onSymbolChar(data.charAt(p));
            encode(getRPattern(data.charAt(p) - '0'));
        }
        // The check digit is computed from data and drawn last, after the twelve digits read from
        // data.
        onSymbolChar((char) ('0' + checkDigit()));
        encode(getRPattern(checkDigit()));
        guardExtension = oldGuard;
        encode("bsb");
    }

    /**
     * Empty hook, called with margin at the start of each digit's modules before they are drawn.
     */
    void onSymbolChar(char currChar)
    {
    }

    @Override
    void draw()
    {
    }


    /**
     * Parity letters for digits three to seven, keyed by the first digit; digit two is always L,
     * so only five letters are stored.
     */
    String getParityPattern(int n)
    {
        switch (n)
        {
            case 0:
                return "OOOOO";
            case 1:
                return "OEOEE";
            case 2:
                return "OEEOE";
            case 3:
                return "OEEEO";
            case 4:
                return "EOOEE";
            case 5:
                return "EEOOE";
            case 6:
                return "EEEOO";
            case 7:
                return "EOEOE";
            case 8:
                return "EOEEO";
            case 9:
                return "EEOEO";
            default:
                return "";
        }
    }

    /**
     * Seven-module patterns, 'b' for a bar and 's' for a space, for digits 0-9; any other value
     * returns an empty string, which draws nothing.
     */
    String getRPattern(int c)
    {
        switch (c)
        {
            case 0:
                return "bbbssbs";
            case 1:
                return "bbssbbs";
            case 2:
                return "bbsbbss";
            case 3:
                return "bssssbs";
            case 4:
                return "bsbbbss";
            case 5:
                return "bssbbbs";
            case 6:
                return "bsbssss";
            case 7:
                return "bsssbss";
            case 8:
                return "bssbsss";
            case 9:
                return "bbbsbss";
            default:
                return "";

        }
    }

    String getLPattern(int c)
    {
        switch (c)
        {
            case 0:
                return "sssbbsb";
            case 1:
                return "ssbbssb";
            case 2:
                return "ssbssbb";
            case 3:
                return "sbbbbsb";
            case 4:
                return "sbsssbb";
            case 5:
                return "sbbsssb";
            case 6:
                return "sbsbbbb";
            case 7:
                return "sbbbsbb";
            case 8:
                return "sbbsbbb";
            case 9:
                return "sssbsbb";
            default:
                return "";
        }
    }

    String getGPattern(int c)
    {
        switch (c)
        {
            case 0:
                return "sbssbbb";
            case 1:
                return "sbbssbb";
            case 2:
                return "ssbbsbb";
            case 3:
                return "sbssssb";
            case 4:
                return "ssbbbsb";
            case 5:
                return "sbbbssb";
            case 6:
                return "ssssbsb";
            case 7:
                return "ssbsssb";
            case 8:
                return "sssbssb";
            case 9:
                return "ssbsbbb";
            default:
                return "";

        }
    }


}
