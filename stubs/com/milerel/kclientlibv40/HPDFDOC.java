// Stand-in for HPDFDOC, the native (JNI) PDF writer the renderer uses on Android before API 19.
// The native library is not part of this build, so Init() reports that no PDF object can be made;
// on API 19 and later the renderer writes PDF files through android.graphics.pdf.PdfDocument instead.
package com.milerel.kclientlibv40;

public class HPDFDOC {
	public boolean Init() { return false; }
	public void Free() { }
	public boolean CreateFirstPage() { return false; }
	public boolean NewPDFPage(double width, double height, double fontSize) { return false; }
	public void SetPageSize(double width, double height) { }
	public boolean Save(String fileName) { return false; }
	public static void SetPDFFont(String baseDir, String fontName, double fontSize) { }
	public void SetForeColor(int red, int green, int blue) { }
	public void DrawImage(String fileName, double x, double y, double width, double height) { }
	public void DrawRectangle(double lineWidth, double x, double y, double width, double height) { }
	public void DrawCircle(double lineWidth, double x, double y, double radius) { }
	public void DrawLine(double lineWidth, double x1, double y1, double x2, double y2) { }
	public double GetTextWidth(String text) { return 0; }
	public void DrawText(String text, byte[] latin1, double x, double y) { }
	public void DrawText2(String text, byte[] latin1, double x, double y, double width, double height, String alignment) { }
}
