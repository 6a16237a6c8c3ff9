/*
 * Draws an Interleaved 2 of 5 barcode onto the inherited canvas: a start pattern, one ten-element
 * pattern per pair of digits in data, and a stop pattern. encode paints each pattern as
 * alternating black bars and white spaces, with 'n' elements barWidth wide and any other letter
 * wideBarWidth wide. Because encode advances the inherited margin as an x cursor, each call
 * continues where the previous one ended, and margin finishes at the right edge of the last
 * element.
 */
package com.milerel.kclientlibv40;

import android.graphics.Color;
import android.graphics.Rect;

public class Itf2of5Renderer extends BarcodeRenderer
{
    public Itf2of5Renderer()
    {
        type = 2;
    }

    @Override
    void draw()
    {
        // Start pattern of bar, space, bar, space, all narrow; it ends on a space, so the first
        // pair pattern begins with a bar, keeping the alternation unbroken.
        encode("nnnn");

        // data must be an even-length string of digits, because an odd length makes charAt(i + 1)
        // throw; for example, "1234" is drawn as the pairs 12 and 34.
        for (int i = 0; i < data.length(); i += 2)
        {
            // A pair whose value falls outside 0 to 99 gets getPattern's empty default, and
            // nothing is drawn for it.
            int charCode = (data.charAt(i) - '0') * 10 + (data.charAt(i + 1) - '0');
            encode(getPattern(charCode));
        }

        // Stop pattern: a wide bar, a narrow space, then a narrow bar.
        encode("wnn");
    }

    /**
     * encode restarts the colour parity at 0 on each call, so every pattern begins with a black
     * bar; the local barWidth shadows the field, which is read as this.barWidth.
     */
    @Override
    void encode(String pattern)
    {
        int barWidth;

        // Posições pares são barras e ímpares são espaços
        for (int i = 0; i < pattern.length(); i++)
        {
            if (pattern.charAt(i) == 'n')
                barWidth = this.barWidth;
            else
                barWidth = wideBarWidth;

            // Pinta rect
            paint.setColor((i & 0x01) == 0 ? Color.BLACK : Color.WHITE);
            // Spaces are painted white explicitly, so the result does not depend on the canvas
            // background; each element spans from padding to padding + barHeight vertically.
            canvas.drawRect(new Rect(margin, padding, margin + barWidth, padding + barHeight), paint);

            // Incrementa o margin
            margin += barWidth;
        }
    }

    // Padrão intercalado de barras e espaços para um par de dígitos (00 a 99)
    String getPattern(int pattern)
    {
        // Even positions are painted as bars, carrying the first digit, and odd positions as
        // spaces, carrying the second. For example, case 12 "wnnwnnnnww" paints bars w,n,n,n,w and
        // spaces n,w,n,n,w. That is four wide and six narrow elements, so the pair is 4 *
        // wideBarWidth + 6 * barWidth wide.
        switch (pattern)
        {
            case 0:
                return "nnnnwwwwnn";
            case 1:
                return "nwnnwnwnnw";
            case 2:
                return "nnnwwnwnnw";
            case 3:
                return "nwnwwnwnnn";
            case 4:
                return "nnnnwwwnnw";
            case 5:
                return "nwnnwwwnnn";
            case 6:
                return "nnnwwwwnnn";
            case 7:
                return "nnnnwnwwnw";
            case 8:
                return "nwnnwnwwnn";
            case 9:
                return "nnnwwnwwnn";

            case 10:
                return "wnnnnwnwwn";
            case 11:
                return "wwnnnnnnww";
            case 12:
                return "wnnwnnnnww";
            case 13:
                return "wwnwnnnnwn";
            case 14:
                return "wnnnnwnnww";
            case 15:
                return "wwnnnwnnwn";
            case 16:
                return "wnnwnwnnwn";
            case 17:
                return "wnnnnnnwww";
            case 18:
                return "wwnnnnnwwn";
            case 19:
                return "wnnwnnnwwn";

            case 20:
                return "nnwnnwnwwn";
            case 21:
                return "nwwnnnnnww";
            case 22:
                return "nnwwnnnnww";
            case 23:
                return "nwwwnnnnwn";
            case 24:
                return "nnwnnwnnww";
            case 25:
                return "nwwnnwnnwn";
            case 26:
                return "nnwwnwnnwn";
            case 27:
                return "nnwnnnnwww";
            case 28:
                return "nwwnnnnwwn";
            case 29:
                return "nnwwnnnwwn";

            case 30:
                return "wnwnnwnwnn";
            case 31:
                return "wwwnnnnnnw";
            case 32:
                return "wnwwnnnnnw";
            case 33:
                return "wwwwnnnnnn";
            case 34:
                return "wnwnnwnnnw";
            case 35:
                return "wwwnnwnnnn";
            case 36:
                return "wnwwnwnnnn";
            case 37:
                return "wnwnnnnwnw";
            case 38:
                return "wwwnnnnwnn";
            case 39:
                return "wnwwnnnwnn";

            case 40:
                return "nnnnwwnwwn";
            case 41:
                return "nwnnwnnnww";
            case 42:
                return "nnnwwnnnww";
            case 43:
                return "nwnwwnnnwn";
            case 44:
                return "nnnnwwnnww";
            case 45:
                return "nwnnwwnnwn";
            case 46:
                return "nnnwwwnnwn";
            case 47:
                return "nnnnwnnwww";
            case 48:
                return "nwnnwnnwwn";
            case 49:
                return "nnnwwnnwwn";

            case 50:
                return "wnnnwwnwnn";
            case 51:
                return "wwnnwnnnnw";
            case 52:
                return "wnnwwnnnnw";
            case 53:
                return "wwnwwnnnnn";
            case 54:
                return "wnnnwwnnnw";
            case 55:
                return "wwnnwwnnnn";
            case 56:
                return "wnnwwwnnnn";
            case 57:
                return "wnnnwnnwnw";
            case 58:
                return "wwnnwnnwnn";
            case 59:
                return "wnnwwnnwnn";

            case 60:
                return "nnwnwwnwnn";
            case 61:
                return "nwwnwnnnnw";
            case 62:
                return "nnwwwnnnnw";
            case 63:
                return "nwwwwnnnnn";
            case 64:
                return "nnwnwwnnnw";
            case 65:
                return "nwwnwwnnnn";
            case 66:
                return "nnwwwwnnnn";
            case 67:
                return "nnwnwnnwnw";
            case 68:
                return "nwwnwnnwnn";
            case 69:
                return "nnwwwnnwnn";

            case 70:
                return "nnnnnwwwwn";
            case 71:
                return "nwnnnnwnww";
            case 72:
                return "nnnwnnwnww";
            case 73:
                return "nwnwnnwnwn";
            case 74:
                return "nnnnnwwnww";
            case 75:
                return "nwnnnwwnwn";
            case 76:
                return "nnnwnwwnwn";
            case 77:
                return "nnnnnnwwww";
            case 78:
                return "nwnnnnwwwn";
            case 79:
                return "nnnwnnwwwn";

            case 80:
                return "wnnnnwwwnn";
            case 81:
                return "wwnnnnwnnw";
            case 82:
                return "wnnwnnwnnw";
            case 83:
                return "wwnwnnwnnn";
            case 84:
                return "wnnnnwwnnw";
            case 85:
                return "wwnnnwwnnn";
            case 86:
                return "wnnwnwwnnn";
            case 87:
                return "wnnnnnwwnw";
            case 88:
                return "wwnnnnwwnn";
            case 89:
                return "wnnwnnwwnn";

            case 90:
                return "nnwnnwwwnn";
            case 91:
                return "nwwnnnwnnw";
            case 92:
                return "nnwwnnwnnw";
            case 93:
                return "nwwwnnwnnn";
            case 94:
                return "nnwnnwwnnw";
            case 95:
                return "nwwnnwwnnn";
            case 96:
                return "nnwwnwwnnn";
            case 97:
                return "nnwnnnwwnw";
            case 98:
                return "nwwnnnwwnn";
            case 99:
                return "nnwwnnwwnn";

            default:
                // The empty pattern makes encode's loop run zero times, so nothing is painted and
                // margin does not move.
                return "";
        }
    }
}
