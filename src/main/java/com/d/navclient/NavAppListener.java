package com.d.navclient;

/**
 * Listener passed to the client factory when creating a {@link NavAppClient}.
 *
 */
public interface NavAppListener
{
}
