package com.milerel.kclientlibv40;

/**
 * Width and height of one record grid cell, in design units until scaled.
 */
public class CellSize
{
	int width = 0;
	int height = 0;
}
