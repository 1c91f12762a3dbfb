/*
 * Static helpers for reading the device's ANDROID_ID, making a random UUID string, searching the
 * bundled assets for a file name, and turning Java values into JSON text; the methods share no
 * state and can be called in any order.
 */
package com.bellelin;

import android.content.Context;
import android.content.res.AssetManager;
import android.provider.Settings.Secure;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClutchUtils {

  public static String getUDID(Context context) {
    return Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
  }

  public static String getUUID() {
    return UUID.randomUUID().toString();
  }

  /**
   * Depth-first search returning the first path whose last segment contains name, e.g. path "" and
   * name "cfg" with entry "www/app.cfg.json" gives "www/app.cfg.json"; null if nothing matches.
   */
  public static String findAsset(AssetManager assets, String path, String name) {
    String ret = null;

    try {
      String[] list = assets.list(path);
      if (list == null) return ret;
      for (String p : list) {
        String subpath = path;
        if (subpath.length() > 0)
          subpath += "/" + p;
        else
          subpath += p;

        int i = p.indexOf(name);
        if (i!=-1) {
          ret = subpath;
          break;
        }
        else {
          // Non-matching entries are searched as folders too, so a match inside an earlier entry
          // wins over later siblings.
          ret = findAsset(assets, subpath, name);
          if (ret != null) break;
        }
      }

    } catch (IOException e) {
      // An IOException at any level ends that level's search with null.
      ret = null;
    }

    return ret;
  }

  @SuppressWarnings("unchecked")
public static String jsonEncode(Object o) {
    if (o instanceof JSONObject)
      return ((JSONObject)o).toString();
    else if (o instanceof JSONArray)
      return ((JSONArray)o).toString();
    else if (o instanceof Map)
      return new JSONObject((Map<Object,Object>)o).toString();
    else if (o instanceof List)
      return new JSONArray((List<Object>)o).toString();
    else if (o instanceof Integer)
      return ((Integer)o).toString();
    else if (o instanceof Double)
      return ((Double)o).toString();
    else if (o instanceof Float)
      return ((Float)o).toString();

    else if (o instanceof String) {
      String ret = (String)o;
      // quote adds the surrounding quotes and escapes special characters.
      ret = JSONObject.quote(ret);
      return ret;
    }

    else if (o instanceof Boolean)
      if ((Boolean)o) return "true";
      else return "false";
    else if (o == null)
      return "null";
    // Types not handled above, such as Long, give null rather than the text "null".
    return null;
  }
}
