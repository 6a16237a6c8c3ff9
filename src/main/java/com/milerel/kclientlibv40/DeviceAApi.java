package com.milerel.kclientlibv40;

/**
 * The device slot CDadosCarregados.scanHelper: made when the program loads; nothing calls it.
 */
public class DeviceAApi
{
}
