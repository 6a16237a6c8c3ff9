package com.milerel.kclientlibv40;

/**
 * The device slot CDadosCarregados.sqlHelper: made when the program loads; nothing calls it.
 */
public class DeviceHelper
{
}
