package com.milerel.kclientlibv40;

/**
 * The device slot CDadosCarregados.deviceHelper: made when the program loads; nothing calls it.
 */
public class DeviceHelper
{
}
