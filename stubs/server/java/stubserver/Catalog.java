// Stand-in for the shop's REST backend, for running and testing the app.
// The seed data (stores, delivery locations, catalogue, coupons, recipes, restaurants, pages) and
// the JSON shapes the app reads for them. Stock and recipes change at run time under the Shop lock.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Catalog {
  static final String PRODUCT_MEDIA = "/media/catalog/product";

  final JsonObject seed, settings;
  final int thermalBag;
  final Map<Integer, JsonObject> stores = new LinkedHashMap<>(), locations = new LinkedHashMap<>(),
      categories = new LinkedHashMap<>(), products = new LinkedHashMap<>(), variants = new LinkedHashMap<>(),
      parentOf = new LinkedHashMap<>(), recipes = new LinkedHashMap<>(), restaurants = new LinkedHashMap<>();

  Catalog(JsonObject seed) {
    this.seed = seed;
    settings = seed.getAsJsonObject("settings");
    thermalBag = seed.get("thermal_bag").getAsInt();
    index(stores, "stores", "id");
    index(locations, "locations", "id");
    index(recipes, "recipes", "recipe_id");
    index(restaurants, "restaurants", "restaurant_id");
    index(products, "products", "entity_id");
    for (JsonElement e : seed.getAsJsonArray("categories")) indexCategory(e.getAsJsonObject());
    for (JsonObject p : products.values()) {
      for (JsonElement v : p.getAsJsonArray("variants")) {
        variants.put(v.getAsJsonObject().get("entity_id").getAsInt(), v.getAsJsonObject());
        parentOf.put(v.getAsJsonObject().get("entity_id").getAsInt(), p);
      }
    }
  }

  private void index(Map<Integer, JsonObject> map, String key, String idKey) {
    for (JsonElement e : seed.getAsJsonArray(key)) map.put(e.getAsJsonObject().get(idKey).getAsInt(), e.getAsJsonObject());
  }

  private void indexCategory(JsonObject c) {
    categories.put(c.get("id").getAsInt(), c);
    for (JsonElement child : Json.array(c, "children")) indexCategory(child.getAsJsonObject());
  }

  int setting(String key) {
    return settings.get(key).getAsInt();
  }

  int firstStore() {
    return stores.keySet().iterator().next();
  }

  /** The entry of a seed list (coupons, deals, payment_methods) whose idKey matches, ignoring case. */
  JsonObject find(String list, String idKey, String value) {
    for (JsonElement e : seed.getAsJsonArray(list)) {
      if (!value.isEmpty() && Json.str(e.getAsJsonObject(), idKey).equalsIgnoreCase(value)) return e.getAsJsonObject();
    }
    return null;
  }

  static String media(String base, String path) {
    return path.isEmpty() ? "" : base + path;
  }

  static String productImage(String base, String rel) {
    return base + PRODUCT_MEDIA + rel;
  }

  // ---- delivery locations ---------------------------------------------------------------

  JsonObject locationByLocid(String locid) {
    for (JsonObject l : locations.values()) if (!locid.isEmpty() && Json.str(l, "locid").equalsIgnoreCase(locid)) return l;
    return null;
  }

  JsonObject locationByName(String name) {
    for (JsonObject l : locations.values()) if (Json.str(l, "location").equalsIgnoreCase(name.trim())) return l;
    return null;
  }

  /** The delivery location closest to a point, if within max_distance_km. */
  JsonObject nearestLocation(double lat, double lon) {
    JsonObject best = null;
    double bestKm = setting("max_distance_km");
    for (JsonObject l : locations.values()) {
      double dLat = Math.toRadians(l.get("lat").getAsDouble() - lat), dLon = Math.toRadians(l.get("lon").getAsDouble() - lon);
      double h = Math.pow(Math.sin(dLat / 2), 2)
          + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(l.get("lat").getAsDouble())) * Math.pow(Math.sin(dLon / 2), 2);
      double km = 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
      if (km <= bestKm) {
        bestKm = km;
        best = l;
      }
    }
    return best;
  }

  /** Delivery locations matching a text, in the shape of the app's DeliveryLocation (all strings). */
  List<JsonElement> locationList(String q) {
    List<String> slots = new ArrayList<>();
    for (JsonElement s : settings.getAsJsonArray("slots")) slots.add(s.getAsString());
    List<JsonElement> list = new ArrayList<>();
    for (JsonObject l : locations.values()) {
      String hay = Json.str(l, "location") + " " + Json.str(l, "city") + " " + Json.str(l, "pincode");
      if (!hay.toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT))) continue;
      JsonObject row = new JsonObject();
      for (String k : new String[]{"id", "location", "locid", "hubCode", "pincode", "lat", "lon", "city"}) {
        row.addProperty(k, Json.str(l, k));
      }
      row.addProperty("datetime", String.join(", ", slots));
      row.add("slots", Json.arr(slots));
      row.addProperty("storeId", l.get("store").getAsInt());
      list.add(row);
    }
    return list;
  }

  // ---- products -------------------------------------------------------------------------

  static int stock(JsonObject variant, int store) {
    return Json.integer(variant.getAsJsonObject("stock"), String.valueOf(store), 0);
  }

  static void setStock(JsonObject variant, int store, int qty) {
    JsonObject stock = variant.getAsJsonObject("stock");
    if (stock.has(String.valueOf(store))) stock.addProperty(String.valueOf(store), Math.max(0, qty));
  }

  static boolean soldIn(JsonObject product, int store) {
    for (JsonElement v : product.getAsJsonArray("variants")) {
      if (v.getAsJsonObject().getAsJsonObject("stock").has(String.valueOf(store))) return true;
    }
    return false;
  }

  /** Selling price: the special price when it is set and lower, else the regular price. */
  static double price(JsonObject variant) {
    double regular = variant.get("price").getAsDouble(), special = Json.num(variant, "special_price", 0);
    return special > 0 && special < regular ? special : regular;
  }

  String lineName(int variantId) {
    return Json.str(parentOf.get(variantId), "name") + " " + Json.str(variants.get(variantId), "name");
  }

  /**
   * A variant on its own, with every image and parent key any reader uses. price and
   * special_price both carry the selling price (lists show one, the local cart stores the other).
   */
  JsonObject variantJson(String base, int variantId, int store) {
    JsonObject v = variants.get(variantId), p = parentOf.get(variantId);
    int stock = stock(v, store);
    String image = productImage(base, Json.str(v, "image"));
    return Json.obj("entity_id", variantId, "type_id", "simple", "sku", v.get("sku"), "name", v.get("name"),
        "is_in_stock", stock > 0 ? 1 : 0, "stock_qty", stock, "small_image", image, "thumbnail", image, "image_url", image,
        "price", price(v), "special_price", price(v), "regular_price", v.get("price").getAsDouble(),
        "description", Json.str(v, "description"), "parent_id", p.get("entity_id"), "parent_name", p.get("name"),
        "parent_sku", p.get("sku"));
  }

  /** A cart line: relative image (the app prefixes base_url) and the quantity. */
  JsonObject cartLine(int variantId, int qty, double price, int store) {
    JsonObject line = variantJson("", variantId, store);
    line.addProperty("image", Json.str(variants.get(variantId), "image"));
    line.addProperty("price", price);
    line.addProperty("qty", qty);
    line.addProperty("row_total", Json.money(price * qty));
    for (String k : new String[]{"small_image", "thumbnail", "image_url", "special_price", "regular_price", "description"}) line.remove(k);
    return line;
  }

  /** The first in-stock variant of a product (else its first one), on its own. */
  JsonObject leadVariantJson(String base, JsonObject product, int store) {
    JsonObject lead = null;
    for (JsonElement e : product.getAsJsonArray("variants")) {
      if (lead == null || (stock(e.getAsJsonObject(), store) > 0 && stock(lead, store) <= 0)) lead = e.getAsJsonObject();
    }
    return variantJson(base, lead.get("entity_id").getAsInt(), store);
  }

  /** The configurable product as the list, search and thermal-bag readers expect it. */
  JsonObject productJson(String base, JsonObject p, int store) {
    JsonArray subs = new JsonArray();
    double regular = 0;
    int inStock = 0;
    for (JsonElement e : p.getAsJsonArray("variants")) {
      JsonObject v = e.getAsJsonObject();
      if (!v.getAsJsonObject("stock").has(String.valueOf(store))) continue;
      subs.add(variantJson(base, v.get("entity_id").getAsInt(), store));
      if (regular == 0 || v.get("price").getAsDouble() < regular) regular = v.get("price").getAsDouble();
      if (stock(v, store) > 0) inStock = 1;
    }
    double price = subs.size() > 0 ? subs.get(0).getAsJsonObject().get("price").getAsDouble() : 0;
    return Json.obj("entity_id", p.get("entity_id"), "type_id", "configurable", "sku", p.get("sku"), "name", p.get("name"),
        "localname", Json.str(p, "localname"), "is_in_stock", inStock, "image_url", productImage(base, Json.str(p, "image")),
        "regular_price_with_tax", regular, "regular_price_without_tax", Json.money(regular / 1.05), "price", price,
        "special_price", price, "description", Json.str(p, "description"), "sub_products", subs);
  }

  JsonObject productDetailJson(String base, JsonObject p, int store) {
    JsonObject d = productJson(base, p, store);
    JsonArray gallery = new JsonArray(), recipeList = new JsonArray(), related = new JsonArray();
    gallery.add(Json.obj("file", productImage(base, Json.str(p, "image"))));
    for (JsonElement g : Json.array(p, "gallery")) gallery.add(Json.obj("file", productImage(base, g.getAsString())));
    for (JsonElement r : Json.array(p, "recipes")) {
      if (recipes.containsKey(r.getAsInt())) recipeList.add(recipeSummary(base, recipes.get(r.getAsInt())));
    }
    for (JsonElement r : Json.array(p, "related")) {
      JsonObject rp = products.get(r.getAsInt());
      if (rp != null && soldIn(rp, store)) related.add(leadVariantJson(base, rp, store));
    }
    for (String k : new String[]{"short_description", "nutrition", "scientific_name", "health_benefits"}) d.addProperty(k, Json.str(p, k));
    d.add("gallery", gallery);
    d.add("nutrients", Json.array(p, "nutrients"));
    d.add("recipes", recipeList);
    d.add("related_products", related);
    return d;
  }

  /** Products of a category and its children sold in a store: by position, or by name/price asc/desc. */
  List<JsonObject> categoryProducts(int categoryId, int store, String order, String dir) {
    List<Integer> ids = new ArrayList<>();
    collect(categories.get(categoryId), ids);
    List<JsonObject> list = new ArrayList<>();
    for (JsonObject p : products.values()) {
      boolean member = false;
      for (JsonElement c : Json.array(p, "categories")) member |= ids.contains(c.getAsInt());
      if (member && soldIn(p, store)) list.add(p);
    }
    Comparator<JsonObject> cmp = order.equalsIgnoreCase("name") ? Comparator.comparing(p -> Json.str(p, "name").toLowerCase(Locale.ROOT))
        : order.equalsIgnoreCase("price") ? Comparator.comparingDouble(p -> productJson("", p, store).get("price").getAsDouble())
        : Comparator.comparingInt(p -> Json.integer(p, "position", 99));
    list.sort(dir.equalsIgnoreCase("desc") ? cmp.reversed() : cmp);
    return list;
  }

  private void collect(JsonObject c, List<Integer> out) {
    if (c == null) return;
    out.add(c.get("id").getAsInt());
    for (JsonElement child : Json.array(c, "children")) collect(child.getAsJsonObject(), out);
  }

  /** Catalogue products (not the thermal bag or gifts) whose name, local name or sku contains q. */
  List<JsonObject> search(String q, int store) {
    List<JsonObject> list = new ArrayList<>();
    for (JsonObject p : products.values()) {
      String hay = (Json.str(p, "name") + " " + Json.str(p, "localname") + " " + Json.str(p, "sku")).toLowerCase(Locale.ROOT);
      boolean listed = Json.array(p, "categories").size() > 0 && soldIn(p, store);
      if (!q.trim().isEmpty() && listed && hay.contains(q.trim().toLowerCase(Locale.ROOT))) list.add(p);
    }
    return list;
  }

  JsonArray categoryTree(String base) {
    JsonArray out = new JsonArray();
    for (JsonElement c : seed.getAsJsonArray("categories")) out.add(categoryJson(base, c.getAsJsonObject()));
    return out;
  }

  private JsonObject categoryJson(String base, JsonObject c) {
    JsonArray children = new JsonArray();
    for (JsonElement child : Json.array(c, "children")) children.add(categoryJson(base, child.getAsJsonObject()));
    return Json.obj("id", c.get("id"), "name", c.get("name"), "image", media(base, Json.str(c, "image")), "children", children);
  }

  // ---- coupons --------------------------------------------------------------------------

  JsonObject couponJson(String base, JsonObject k) {
    return Json.obj("name", k.get("name"), "description", k.get("description"), "image", media(base, Json.str(k, "image")),
        "code", k.get("code"));
  }

  /** Percent (capped by "max") or fixed, never more than the subtotal. */
  double couponDiscount(JsonObject coupon, double subtotal) {
    double value = Json.num(coupon, "value", 0);
    double d = Json.str(coupon, "type").equals("percent") ? subtotal * value / 100 : value;
    return Json.money(Math.min(Math.min(d, Json.num(coupon, "max", d)), subtotal));
  }

  // ---- recipes, restaurants, home, pages ------------------------------------------------

  static String averageRating(JsonObject recipe) {
    double sum = 0;
    int n = 0;
    for (JsonElement r : Json.array(recipe, "ratings")) {
      sum += r.getAsDouble();
      n++;
    }
    for (Map.Entry<String, JsonElement> r : Json.object(recipe, "customer_ratings").entrySet()) {
      sum += r.getValue().getAsDouble();
      n++;
    }
    return n == 0 ? "0" : String.format(Locale.ROOT, "%.1f", sum / n);
  }

  /** The short recipe (related recipes, product page, lists, home) under both key spellings. */
  JsonObject recipeSummary(String base, JsonObject r) {
    String image = media(base, Json.str(r, "image"));
    return Json.obj("recipe_id", r.get("recipe_id"), "recipe_name", r.get("title"), "title", r.get("title"), "filename", image,
        "image", image, "image_url", image, "created_by", r.get("created_by"), "rating", averageRating(r),
        "created_time", r.get("created_time"));
  }

  JsonObject recipeDetail(String base, JsonObject r, int store) {
    JsonObject d = recipeSummary(base, r);
    for (String k : new String[]{"description", "category", "cuisine", "type_of_cooking", "cuttype", "preparation_time",
        "cooking_time", "total_time", "tips", "status", "updated_time", "youtube_url"}) d.addProperty(k, Json.str(r, k));
    d.addProperty("ingredient_image", media(base, Json.str(r, "ingredient_image")));
    d.addProperty("share_url", base + "/api/rest/store/" + store + "/recipes/" + r.get("recipe_id").getAsInt());
    d.add("categories", Json.array(r, "categories"));
    JsonArray ingredients = new JsonArray(), steps = new JsonArray(), subs = new JsonArray(), alternates = new JsonArray();
    for (JsonElement e : Json.array(r, "ingredients")) {
      JsonObject i = e.getAsJsonObject();
      ingredients.add(Json.obj("name", i.get("name"), "ingredient", i.get("name"), "quantity", i.get("quantity")));
    }
    for (JsonElement s : Json.array(r, "preparation")) steps.add(Json.obj("step", s, "order", steps.size()));
    for (JsonElement id : Json.array(r, "products")) {
      if (variants.containsKey(id.getAsInt())) subs.add(variantJson(base, id.getAsInt(), store));
    }
    for (JsonElement id : Json.array(r, "alternate_products")) {
      if (variants.containsKey(id.getAsInt())) alternates.add(variantJson(base, id.getAsInt(), store));
    }
    d.add("ingredients", ingredients);
    d.add("preparation", steps);
    d.add("sub_products", subs);
    d.add("alternate_products", alternates);
    return d;
  }

  /** Published recipes, newest first, optionally only those in any of the given categories. */
  List<JsonObject> recipeList(List<Integer> filters, String q) {
    List<JsonObject> list = new ArrayList<>();
    for (JsonObject r : recipes.values()) {
      boolean match = filters.isEmpty();
      for (JsonElement c : Json.array(r, "categories")) match |= filters.contains(c.getAsInt());
      boolean found = Json.str(r, "title").toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT));
      if (match && found && Json.str(r, "status").equals("approved")) list.add(r);
    }
    list.sort(Comparator.comparing((JsonObject r) -> Json.str(r, "created_time")).reversed());
    return list;
  }

  JsonObject restaurantJson(String base, JsonObject r) {
    JsonObject d = r.deepCopy();
    d.remove("store");
    d.addProperty("image", media(base, Json.str(r, "image")));
    d.addProperty("image_url", media(base, Json.str(r, "image")));
    d.add("phonenumber", r.get("phone"));
    d.add("address", r.get("location"));
    return d;
  }

  /** Home data: banners (BannerAds), sections (type + items of type + parameter) and the category tree. */
  JsonObject home(String base, int store) {
    JsonArray banners = new JsonArray(), sections = new JsonArray();
    for (JsonElement e : seed.getAsJsonObject("home").getAsJsonArray("banners")) {
      JsonObject b = e.getAsJsonObject().deepCopy();
      b.addProperty("image", media(base, Json.str(b, "image")));
      banners.add(b);
    }
    for (JsonElement e : seed.getAsJsonObject("home").getAsJsonArray("sections")) {
      JsonArray items = new JsonArray();
      for (JsonElement ie : e.getAsJsonObject().getAsJsonArray("items")) {
        JsonObject item = ie.getAsJsonObject(), parameter = sectionParameter(base, item, store);
        if (parameter != null) items.add(Json.obj("type", item.get("type"), "parameter", parameter));
      }
      JsonObject s = e.getAsJsonObject();
      if (items.size() > 0) sections.add(Json.obj("type", s.get("type"), "title", s.get("title"), "items", items));
    }
    return Json.obj("banners", banners, "sections", sections, "categories", categoryTree(base));
  }

  private JsonObject sectionParameter(String base, JsonObject item, int store) {
    int id = Json.integer(item, "id", 0);
    switch (Json.str(item, "type")) {
      case "product":
        return variants.containsKey(id) && stock(variants.get(id), store) > 0 ? variantJson(base, id, store) : null;
      case "recipe":
        return recipes.containsKey(id) ? recipeSummary(base, recipes.get(id)) : null;
      case "restaurant":
        JsonObject r = restaurants.get(id);
        return r != null && r.get("store").getAsInt() == store ? restaurantJson(base, r) : null;
      default:
        return Json.obj("image_url", media(base, Json.str(item, "image")), "title", Json.str(item, "title"),
            "pathTo", Json.str(item, "pathTo"), "params", Json.str(item, "params"));
    }
  }

  /** A static page by action/value (about 0-3, help 0 privacy, help 1 know your fish); null if unknown. */
  JsonElement page(String base, String action, String value) {
    JsonElement page = seed.getAsJsonObject("pages").get(action.toLowerCase(Locale.ROOT) + "/" + value);
    if (page == null) return null;
    page = page.deepCopy();
    if (page.isJsonObject() && page.getAsJsonObject().has("base_url")) {
      page.getAsJsonObject().addProperty("base_url", base + Json.str(page.getAsJsonObject(), "base_url"));
    }
    return page;
  }
}
