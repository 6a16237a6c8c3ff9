package com.selvato.json;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class that represents a {@link JSONObject parcelable object} that implements {@link Parcelable parcelable}
 * and can be used as a data type for passing information between
 * {@link android.app.Activity activities}, {@link android.app.Service services} and other application components.
 * 
 */
public class JsonParcelable implements Parcelable
{

  /**
   * Rebuilds instances written by writeToParcel; the first string read decides which of the two
   * wire formats follows.
   */
  public static final Parcelable.Creator<JsonParcelable> CREATOR = new Creator<JsonParcelable>() {

    @Override
    public JsonParcelable[] newArray(int size)
    {
      return new JsonParcelable[size];
    }

    @Override
    public JsonParcelable createFromParcel(Parcel parcel)
    {
      return readFromParcel(parcel);
    }

    public JsonParcelable readFromParcel(Parcel parcel)
    {
      try {
        String json = parcel.readString();

        // The marker "@1" is only written by the binary path, so any other string is taken as
        // legacy JSON text. A legacy object whose text is exactly "@1" cannot occur because
        // JSONObject text always starts with a brace.
        if (json.equals("@1")) {
          // new protocol
          return new JsonParcelable(JsonParcelCodec.readJson(parcel), JsonParcelable.FORMAT_JSON_BINARY_1);
        }
        else {
          // legacy protocol
          return new JsonParcelable(new JSONObject(json), JsonParcelable.FORMAT_JSON_STRING_1);
        }
      }
      catch (JSONException e) {
        e.printStackTrace();
        // A malformed payload yields null rather than an exception, so callers of createFromParcel
        // must handle a null instance.
        return null;
      }
    }
  };

  private static final int    FORMAT_JSON_STRING_1 = 0x00;
  /**
   * writeToParcel compares with >=, so any format value at or above this one selects the binary
   * encoding.
   */
  private static final int    FORMAT_JSON_BINARY_1 = 0x05;

  private final JSONObject    json;
  private final int           format;

// ------------------------------------------------------------------------
// C O N S T R U C T O R S
// ------------------------------------------------------------------------

  /**
   * Creates an instance of {@link JsonParcelable}.
   */
  public JsonParcelable()
  {
    this.json = new JSONObject();
    this.format = JsonParcelable.FORMAT_JSON_STRING_1;
  }

  /**
   * Creates an instance of {@link JsonParcelable} with the provided parameters.
   */
  public JsonParcelable(JSONObject json, int protocol)
  {
    // The protocol value decides the wire format on write; values below FORMAT_JSON_BINARY_1
    // produce the string form.
    this.json = json;
    this.format = protocol;
  }

// ------------------------------------------------------------------------
// O V E R R I D D E N   M E T H O D S
// ------------------------------------------------------------------------

  /** 
   * {@inheritDoc} 
   */
  @Override
  public int describeContents()
  {
    return 0;
  }

  /** 
   * {@inheritDoc} 
   */
  @Override
  public void writeToParcel(Parcel parcel, int flags)
  {
    // Both branches start with one string so the reader can tell the formats apart before parsing
    // anything else.
    if (this.format >= JsonParcelable.FORMAT_JSON_BINARY_1) {
      int start = parcel.dataPosition();
      try {
        parcel.writeString("@1"); // protocol key
        JsonParcelCodec.writeJson(parcel, this.json);
      }
      catch (JSONException e) {
        // On failure the marker and a partial body are discarded by rewinding, and the object is
        // written in the string form instead.
        e.printStackTrace();
        parcel.setDataPosition(start);
        parcel.writeString(this.json.toString());
      }
    }
    else {
      parcel.writeString(this.json.toString());
    }
  }
}
