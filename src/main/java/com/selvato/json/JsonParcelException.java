/*
 * Unchecked exception for the JSON parcel package; its four constructors pass the message and
 * cause straight to RuntimeException.
 */
package com.selvato.json;

/**
 * Exception used by the parcel json implementation.
 * 
 */
public class JsonParcelException extends RuntimeException 
{

  public JsonParcelException() 
  {
  }

  public JsonParcelException(String message) 
  {
    super(message);
  }

  public JsonParcelException(String message, Throwable throwable) 
  {
    super(message, throwable);
  }

  public JsonParcelException(Throwable throwable) 
  {
    super(throwable);
  }
}
