// Stand-in for the shop's REST backend, for running and testing the app.
// Small JSON helpers over Gson: lenient readers and compact builders.
package stubserver;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

final class Json {
  private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
  private static final Gson SNAKE = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

  private Json() {
  }

  /** Reads an object into a class whose camelCase fields match the snake_case keys. */
  static <T> T read(JsonElement e, Class<T> type) {
    return SNAKE.fromJson(e, type);
  }

  static String write(JsonElement e) {
    return GSON.toJson(e);
  }

  /** Parses text; anything that is not a JSON object gives an empty object. */
  static JsonObject parseObject(String text) {
    try {
      JsonElement e = new JsonParser().parse(text);
      return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    } catch (RuntimeException ex) {
      return new JsonObject();
    }
  }

  /** Builds an object from key/value pairs; null values are left out. */
  static JsonObject obj(Object... kv) {
    JsonObject o = new JsonObject();
    for (int i = 0; i + 1 < kv.length; i += 2) {
      JsonElement v = el(kv[i + 1]);
      if (!v.isJsonNull()) o.add((String) kv[i], v);
    }
    return o;
  }

  static JsonArray arr(Iterable<?> items) {
    JsonArray a = new JsonArray();
    for (Object item : items) a.add(el(item));
    return a;
  }

  static JsonElement el(Object v) {
    if (v == null) return JsonNull.INSTANCE;
    if (v instanceof JsonElement) return (JsonElement) v;
    if (v instanceof Number) return new JsonPrimitive((Number) v);
    if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
    return new JsonPrimitive(v.toString());
  }

  static boolean has(JsonObject o, String k) {
    return o != null && o.has(k) && !o.get(k).isJsonNull();
  }

  /** String value of a key ("" when absent; numbers become text). */
  static String str(JsonObject o, String k) {
    if (!has(o, k)) return "";
    JsonElement e = o.get(k);
    return e.isJsonPrimitive() ? e.getAsString().trim() : e.toString();
  }

  static double num(JsonObject o, String k, double def) {
    try {
      String s = str(o, k);
      return s.isEmpty() ? def : Double.parseDouble(s);
    } catch (NumberFormatException e) {
      return def;
    }
  }

  static int integer(JsonObject o, String k, int def) {
    double d = num(o, k, Double.NaN);
    return Double.isNaN(d) ? def : (int) d;
  }

  static JsonObject object(JsonObject o, String k) {
    return has(o, k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : new JsonObject();
  }

  static JsonArray array(JsonObject o, String k) {
    return has(o, k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
  }

  static double money(double d) {
    return Math.round(d * 100.0) / 100.0;
  }
}
