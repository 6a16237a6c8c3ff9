/*
 * Serialises a JSONObject tree into an Android Parcel as tagged binary and rebuilds it from one.
 * Each value is a one-byte type tag followed by its payload. Objects add an int count and then a
 * key string and value per entry, and arrays add an int count and then their values, recursing
 * through writeValue and readValue. writeJson and readJson are the entry points, and reading must
 * follow exactly the order of writing.
 */
package com.selvato.json;

import android.os.Parcel;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.selvato.json.log.AppLog;

/**
 * A {@link JsonParcelCodec} provides the ability to write to and read from binary streams
 * for the {@link JsonParcelable} class.
 * 
 */
final class JsonParcelCodec
{

  /**
   * Wire tags written as one byte before each value; writeValue and readValue must agree on every
   * number for a parcel to read back.
   */
  private static final int TYPE_NULL        = 0;
  private static final int TYPE_INTEGER     = 1;
  private static final int TYPE_LONG        = 2;
  private static final int TYPE_SHORT       = 3;
  private static final int TYPE_FLOAT       = 4;
  private static final int TYPE_DOUBLE      = 5;
  private static final int TYPE_BOOLEAN     = 6;
  private static final int TYPE_ENUM        = 7;
  private static final int TYPE_STRING      = 8;
  private static final int TYPE_JSON_OBJECT = 9;
  private static final int TYPE_JSON_ARRAY  = 10;

// ------------------------------------------------------------------------
// C L A S S   M E T H O D S
// ------------------------------------------------------------------------

  /**
   * Writes the JSON data to the provided {@link Parcel}.
   */
  static void writeJson(Parcel out, JSONObject json) throws JSONException 
  {
    if (out == null) {
      throw new NullPointerException("Output parcel cannot be null");
    }

    if (json == null) {
      throw new NullPointerException("JSONObject cannot be null");
    }

    writeObject(out, json);

    // Guarded because AppLog.verbose reports a failure, or throws when failOnError is set, if
    // called while verbose logging is off.
    if (AppLog.verboseEnabled) {
      AppLog.verbose("BinaryProtocol", "Data written to output parcel (bytes): " + out.dataSize());
    }
  }

  /**
   * Reads binary data from the {@link Parcel} and returns the corresponding JSON data
   * as {@link JSONObject}. 
   */
  static JSONObject readJson(Parcel in) throws JSONException 
  {
    if (in == null) {
      throw new NullPointerException("Input parcel cannot be null");
    }

    if (AppLog.verboseEnabled) {
      AppLog.verbose("BinaryProtocol", "Data available in input parcel (bytes): " + in.dataSize());
    }

    return readObject(in);
  }

  private static void writeObject(Parcel out, JSONObject json) throws JSONException 
  {
    Object     value  = null;
    String     key    = null;
    JSONObject object = json;
    Iterator<String> keys = object.keys();

    // This tag is written even for nested objects, where writeValue has already written one, so a
    // nested object carries the tag twice; readValue consumes the first and readObject checks the
    // second.
    out.writeByte((byte) TYPE_JSON_OBJECT);
    // The count is taken before iterating and must equal the number of key/value pairs that
    // follow, since readObject loops exactly that many times.
    out.writeInt(object.length());

    while (keys.hasNext()) {
      key   = keys.next();
      value = object.get(key);

      out.writeString(key);
      writeValue(out, value);
    }
  }

  @SuppressWarnings("rawtypes")
  private static void writeValue(Parcel out, Object value) throws JSONException 
  {
    // Java null and JSONObject.NULL both become TYPE_NULL, and both read back as JSONObject.NULL.
    if (value == null || value == JSONObject.NULL) {
      out.writeByte((byte) TYPE_NULL);
      return;
    }

    if (value instanceof Integer) {
      out.writeByte((byte) TYPE_INTEGER);
      out.writeInt((Integer) value);
      return;
    }

    if (value instanceof Long) {
      out.writeByte((byte) TYPE_LONG);
      out.writeLong((Long) value);
      return;
    }

    if (value instanceof Short) {
      out.writeByte((byte) TYPE_SHORT);
      // Shorts are widened to a full int on the wire and narrowed back with a cast in readValue.
      out.writeInt((Short) value);
      return;
    }

    if (value instanceof Float) {
      out.writeByte((byte) TYPE_FLOAT);
      out.writeFloat((Float) value);
      return;
    }

    if (value instanceof Double) {
      out.writeByte((byte) TYPE_DOUBLE);
      out.writeDouble((Double) value);
      return;
    }

    if (value instanceof Boolean) {
      out.writeByte((byte) TYPE_BOOLEAN);
      out.writeByte(((Boolean) value) ? (byte) 1 : (byte) 0);
      return;
    }

    // Stored as class name plus toString text; readValue resolves it with Enum.valueOf, which
    // matches the constant name, so this round-trips only when toString returns that name.
    if (value instanceof Enum<?>) {
      out.writeByte((byte) TYPE_ENUM);
      out.writeString(value.getClass().getName());
      out.writeString(value.toString());
      return;
    }

    if (value instanceof String) {
      out.writeByte((byte) TYPE_STRING);
      out.writeString((String) value);
      return;
    }

    if (value instanceof JSONObject) {
      out.writeByte((byte) TYPE_JSON_OBJECT);
      writeObject(out, (JSONObject) value);
      return;
    }

    if (value instanceof JSONArray) {
      int length = -1;
      out.writeByte((byte) TYPE_JSON_ARRAY);
      
      JSONArray array = (JSONArray) value;
      length = array.length();

      out.writeInt(length);
      for (int i = 0; i < length; i++) {
        value = array.get(i);
        writeValue(out, value);
      }
      
      return;
    }

    // Types not listed above, such as Character, end here with an IllegalArgumentException rather
    // than a JSONException.
    throw new IllegalArgumentException("Unsupported data type while writing to output stream: " + value.getClass().getName());
  }

  private static JSONObject readObject(Parcel in) throws JSONException 
  {
    int index     = 0;
    int numValues = 0;
    String key    = null;
    JSONObject object    = new JSONObject();
    final byte TYPE = in.readByte();

    // The top level must be an object; any other tag means the stream is not in this format or is
    // out of step.
    if (TYPE != JsonParcelCodec.TYPE_JSON_OBJECT) {
      throw new IllegalStateException("Protocoll error while reading from input stream. Expected TYPE_JSON_OBJECT but found " + TYPE);
    }

    numValues = readCount(in);

    while (index < numValues) {
      key    = in.readString();
      object.put(key , readValue(in));
      index++;
    }

    return object;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Object readValue(Parcel in) throws JSONException 
  {
    Object value = null;
    final byte TYPE = in.readByte(); 

    switch (TYPE) {
      case TYPE_NULL:
        value = JSONObject.NULL;
        break;

      case TYPE_INTEGER:
        value = in.readInt();
        break;

      case TYPE_LONG:
        value = in.readLong();
        break;

      case TYPE_SHORT:
        value = (short)in.readInt();
        break;

      case TYPE_FLOAT:
        value = in.readFloat();
        break;

      case TYPE_DOUBLE:
        value = in.readDouble();
        break;

      case TYPE_BOOLEAN:
        // Only the byte 1 reads as true; any other byte gives false.
        value = (in.readByte() == 1) ? true : false;
        break;

      case TYPE_ENUM:
        String className = in.readString();
        try {
          // Loaded without initialising, through this class's loader; a missing class is rethrown
          // as IllegalArgumentException, and an unknown constant name makes Enum.valueOf throw as
          // well.
          Class<?> enumClass = Class.forName(className, false, JsonParcelCodec.class.getClassLoader());
          if (!Enum.class.isAssignableFrom(enumClass)) {
            throw new IllegalArgumentException("Class is not an Enum data type: " + className);
          }
          value = Enum.valueOf((Class) enumClass, in.readString()); 
        } catch (ClassNotFoundException e1) {
          throw new IllegalArgumentException("Class not found while reading Enum data type: " + className);
        }
        break;

      case TYPE_STRING:
        value = in.readString();
        break;

      case TYPE_JSON_OBJECT:
        value = readObject(in);
        break;

      case TYPE_JSON_ARRAY:
        int numItems = readCount(in);
        JSONArray array = new JSONArray();
        for (int i = 0; i < numItems; i++) {
          array.put(i, readValue(in));
        }
        value = array;
        break;

      default:
        throw new IllegalArgumentException("Unsupported data type while reading from input stream: " + TYPE);
    }

    return value;
  }

  /**
   * Reads an element count and rejects negative counts and counts above the remaining bytes, since
   * each element needs at least one byte; for example, a count of 1000 with 40 bytes left throws
   * before the loop starts.
   */
  private static int readCount(Parcel in)
  {
    int count = in.readInt();
    if (count < 0 || count > in.dataAvail()) {
      throw new IllegalArgumentException("Invalid element count while reading from input stream: " + count);
    }
    return count;
  }
}
