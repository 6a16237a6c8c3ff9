package com.milerel.kclientlibv40;

/**
 * The device slot CDadosCarregados.deviceAApi: made when the program loads; nothing calls it.
 */
public class DeviceAApi
{
}
