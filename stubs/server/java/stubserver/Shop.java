// Stand-in for the shop's REST backend, for running and testing the app.
// Run-time state (customers, tokens, OTPs, addresses, carts, orders, coins, referral points,
// wallet) and the business rules. Every method is called under the lock of this object.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Shop {

  /** A refusal: HTTP status plus the message the app shows. */
  static final class ApiError extends RuntimeException {
    private static final long serialVersionUID = 1L;
    final int status;

    ApiError(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  /** A customer; the seed's customers are read into it field by field (snake_case keys). */
  static final class Customer {
    int id, phoneVerified, store, coins, points;
    String email, password, firstname, lastname, mobile, referkey, city = "", location = "";
    double wallet;
    JsonArray coinLog = new JsonArray(), referralLog = new JsonArray();
    List<JsonObject> addresses = new ArrayList<>();
    Cart cart;
  }

  static final class Cart {
    int quoteId, points, coins;
    double credit;
    final Map<Integer, Integer> lines = new LinkedHashMap<>();
    String coupon = "", deal = "", date = "", slot = "", payment = "";
    JsonObject shipping;
  }

  /** Cart figures for one store. */
  static final class Totals {
    double subtotal, couponDiscount, points, credit, discount, grand;
    int shipping, coins, lines, qty, tbCount, tbRequired;
  }

  private static final DateTimeFormatter SLOT_DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");

  final Catalog catalog;
  private final Map<Integer, Customer> customers = new LinkedHashMap<>();
  private final Map<String, Object[]> tokens = new HashMap<>();   // token -> {customer id, expiry}
  private final Map<String, Object[]> otps = new HashMap<>();     // purpose:phone -> {code, expiry}
  private final Map<String, String> lastOtp = new HashMap<>();
  private final List<JsonObject> orders = new ArrayList<>();
  private final List<JsonObject> inbox = new ArrayList<>();        // contact messages and feedback
  private final SecureRandom random = new SecureRandom();
  private int nextAddressId = 1, nextQuoteId = 300, nextRecipeId = 1;

  Shop(JsonObject seed) {
    catalog = new Catalog(seed);
    for (JsonElement e : seed.getAsJsonArray("customers")) {
      Customer c = Json.read(e, Customer.class);
      for (JsonObject a : c.addresses) nextAddressId = Math.max(nextAddressId, a.get("entity_id").getAsInt() + 1);
      c.cart = newCart();
      customers.put(c.id, c);
    }
    for (JsonElement e : seed.getAsJsonArray("orders")) orders.add(e.getAsJsonObject().deepCopy());
    for (int id : catalog.recipes.keySet()) nextRecipeId = Math.max(nextRecipeId, id + 1);
  }

  static String now() {
    return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
  }

  static ApiError fail(int status, String message) {
    return new ApiError(status, message);
  }

  private static JsonObject status(String code, String message) {
    return Json.obj("Status", code, "Message", message);
  }

  private static String amount(double d) {
    return String.format(Locale.ROOT, "%.2f", d);
  }

  private Cart newCart() {
    Cart cart = new Cart();
    cart.quoteId = nextQuoteId++;
    return cart;
  }

  /** The store a path's {sid} names, else the customer's store, else the first store. */
  int storeFor(String sid, Customer c) {
    if (sid.matches("[0-9]+") && catalog.stores.containsKey(Integer.parseInt(sid))) return Integer.parseInt(sid);
    return c != null && catalog.stores.containsKey(c.store) ? c.store : catalog.firstStore();
  }

  // ---- sessions and one-time codes ------------------------------------------------------

  /** A customer's own routes: 401 for a guest (no token), 444 for a token that is unknown or expired. */
  Customer auth(String token) {
    Customer c = optionalAuth(token);
    if (c == null) throw fail(401, "Please log in");
    return c;
  }

  /** Null for no token (a guest); 444 for a token that is unknown or expired. */
  Customer optionalAuth(String token) {
    if (token == null || token.isEmpty() || token.equals("null")) return null;
    Object[] t = tokens.get(token);
    if (t == null || System.currentTimeMillis() > (Long) t[1]) {
      tokens.remove(token);
      throw fail(444, "Your session has expired, please log in again");
    }
    return customers.get((Integer) t[0]);
  }

  private JsonObject session(Customer c) {
    StringBuilder token = new StringBuilder();
    for (int i = 0; i < 4; i++) token.append(String.format("%08x", random.nextInt()));
    tokens.put(token.toString(), new Object[]{c.id, System.currentTimeMillis() + catalog.setting("token_ttl_hours") * 3600_000L});
    JsonObject data = profile(c);
    data.addProperty("accessCode", token.toString());
    data.addProperty("quoteId", String.valueOf(c.cart.quoteId));
    return data;
  }

  /** Issues a 4-digit code and prints it, standing in for the SMS. */
  private JsonObject issueOtp(String purpose, String phone) {
    String code = String.format("%04d", random.nextInt(10000));
    otps.put(purpose + ":" + phone, new Object[]{code, System.currentTimeMillis() + catalog.setting("otp_ttl_minutes") * 60_000L});
    lastOtp.put(phone, code);
    System.out.println("[SMS] OTP for " + phone + ": " + code + " (" + purpose + ")");
    return status("200", "OTP sent to ******" + phone.substring(Math.max(0, phone.length() - 4)));
  }

  private boolean checkOtp(String purpose, String phone, String code) {
    Object[] o = otps.get(purpose + ":" + phone);
    boolean ok = o != null && o[0].equals(code.trim()) && System.currentTimeMillis() <= (Long) o[1];
    if (ok) otps.remove(purpose + ":" + phone);
    return ok;
  }

  String lastOtp(String phone) {
    return lastOtp.get(phone);
  }

  // ---- customers ------------------------------------------------------------------------

  private Customer find(String field, String value) {
    for (Customer c : customers.values()) {
      if (field.equals("mobile") ? c.mobile.equals(value.trim()) : field.equals("email")
          ? c.email.equalsIgnoreCase(value.trim()) : c.referkey.equalsIgnoreCase(value.trim())) return c;
    }
    return null;
  }

  private static boolean validEmail(String s) {
    return s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
  }

  JsonObject profile(Customer c) {
    return Json.obj("email", c.email, "firstname", c.firstname, "lastname", c.lastname, "mobile", c.mobile,
        "fishCoins", Json.obj("coins", String.valueOf(c.coins)),
        "referalPoints", Json.obj("referkey", c.referkey, "points", String.valueOf(c.points)),
        "walletAmount", amount(c.wallet), "city", c.city, "location", c.location,
        "phone_verified", c.phoneVerified, "storeid", c.store);
  }

  /** Login with e-mail or mobile plus password: the profile and the access code. */
  JsonObject login(JsonObject in) {
    String user = Json.str(in, "username");
    Customer c = find(user.contains("@") ? "email" : "mobile", user);
    if (c == null || !c.password.equals(Json.str(in, "password"))) throw fail(400, "Invalid login or password");
    return session(c);
  }

  JsonObject editProfile(Customer c, JsonObject in) {
    String email = Json.str(in, "email");
    if (!email.isEmpty() && !email.equalsIgnoreCase(c.email)) {
      if (!validEmail(email) || find("email", email) != null) throw fail(400, "This e-mail address cannot be used");
      c.email = email;
    }
    if (!Json.str(in, "firstname").isEmpty()) c.firstname = Json.str(in, "firstname");
    if (Json.has(in, "lastname")) c.lastname = Json.str(in, "lastname");
    return profile(c);
  }

  /** store/{sid}/otp: a code to the customer's own mobile, and its check (phone verification). */
  JsonObject accountOtp(Customer c, JsonObject in) {
    if (!in.has("otp")) return issueOtp("account", c.mobile);
    if (!checkOtp("account", c.mobile, Json.str(in, "otp"))) return status("400", "The OTP is not valid");
    c.phoneVerified = 1;
    return status("200", "Mobile number verified");
  }

  /** Changing the mobile number: a code to the new number, then the number with that code. */
  JsonObject changeMobile(Customer c, JsonObject in) {
    String mobile = Json.str(in, "mobile");
    if (!mobile.matches("[0-9]{10}")) throw fail(400, "Please enter a 10-digit mobile number");
    if (find("mobile", mobile) != null && find("mobile", mobile) != c) throw fail(400, "This mobile number is used by another account");
    if (!in.has("otp")) return issueOtp("mobile", mobile);
    if (!checkOtp("mobile", mobile, Json.str(in, "otp"))) return status("400", "The OTP is not valid");
    c.mobile = mobile;
    c.phoneVerified = 1;
    JsonObject data = profile(c);
    data.addProperty("Status", "200");
    data.addProperty("Message", "Mobile number updated");
    return data;
  }

  JsonObject forgotPasswordOtp(JsonObject in) {
    String phone = Json.str(in, "username");
    if (find("mobile", phone) == null) throw fail(404, "There is no account with this mobile number");
    return Json.obj("message", Json.str(issueOtp("forgot", phone), "Message"));
  }

  JsonObject forgotPasswordMail(JsonObject in) {
    Customer c = find("email", Json.str(in, "email"));
    if (c == null) throw fail(404, "There is no account with this e-mail address");
    System.out.println("[MAIL] password reset requested for " + c.email);
    return Json.obj("Status", "200", "message", "Password reset instructions were sent to " + c.email);
  }

  /** method oldpassword / otp (with a token) or forgot (username + OTP, no token). */
  JsonObject changePassword(String token, JsonObject in) {
    String method = Json.str(in, "method"), otp = Json.str(in, "otp");
    Customer c = method.equals("forgot") ? find("mobile", Json.str(in, "username")) : auth(token);
    boolean ok = c != null && (method.equals("forgot") ? checkOtp("forgot", c.mobile, otp)
        : method.equals("otp") ? checkOtp("account", c.mobile, otp)
        : method.equals("oldpassword") && c.password.equals(Json.str(in, "currentpassword")));
    if (!ok) throw fail(400, method.equals("oldpassword") ? "The current password is wrong" : "The OTP is not valid");
    if (Json.str(in, "password").length() < 6) throw fail(400, "The password needs at least 6 characters");
    c.password = Json.str(in, "password");
    return status("200", "Your password has been changed");
  }

  private void addCoins(Customer c, int amount, String comment) {
    if (amount == 0) return;
    c.coins += amount;
    c.coinLog.add(Json.obj("tid", c.coinLog.size() + 1, "amount", amount, "comment", comment, "created_at", now()));
  }

  private void addPoints(Customer c, int amount, String from, String info) {
    if (amount == 0) return;
    c.points += amount;
    c.referralLog.add(Json.obj("come_from", from, "available_points", c.points, "points_added", amount,
        "added_date", now(), "info", info));
  }

  static List<JsonElement> newestFirst(JsonArray log) {
    List<JsonElement> list = new ArrayList<>();
    for (JsonElement e : log) list.add(0, e);
    return list;
  }

  // ---- addresses and delivery locations -------------------------------------------------

  /** The delivery location serving an address: by locid, else the nearest, else by area name. */
  JsonObject locationOf(JsonObject a) {
    JsonObject l = catalog.locationByLocid(Json.str(a, "locid"));
    if (l == null && Json.has(a, "latitude")) l = catalog.nearestLocation(Json.num(a, "latitude", 0), Json.num(a, "longitude", 0));
    return l != null ? l : catalog.locationByName(Json.str(a, "locations"));
  }

  private JsonObject address(Customer c, int id) {
    for (JsonObject a : c.addresses) if (a.get("entity_id").getAsInt() == id) return a;
    return null;
  }

  /** The customer's addresses, the default one first. */
  List<JsonElement> addresses(Customer c) {
    List<JsonElement> list = new ArrayList<>();
    for (JsonObject a : c.addresses) list.add(Json.integer(a, "is_default_shipping", 0) == 1 ? 0 : list.size(), a);
    return list;
  }

  /** Updates the address when entity_id is one of the customer's, else creates one. */
  JsonObject saveAddress(Customer c, JsonObject in) {
    JsonObject loc = locationOf(in);
    if (Json.str(in, "firstname").isEmpty()) throw fail(400, "Please enter a name for this address");
    if (loc == null) throw fail(400, "We do not deliver to this location yet");
    JsonObject existing = address(c, Json.integer(in, "entity_id", -1));
    JsonObject a = existing != null ? existing : Json.obj("entity_id", nextAddressId++);
    JsonArray street = new JsonArray();
    for (JsonElement s : Json.array(in, "street")) street.add(s.isJsonNull() ? "" : s.getAsString());
    while (street.size() < 3) street.add("");
    a.add("street", street);
    String[][] fields = {{"firstname", ""}, {"lastname", ""}, {"middlename", ""}, {"city", Json.str(loc, "city")},
        {"region", "kerala"}, {"region_id", ""}, {"postcode", Json.str(loc, "pincode")}, {"country_id", "IN"},
        {"landmark", ""}, {"locations", Json.str(loc, "location")}, {"telephone", c.mobile}};
    for (String[] f : fields) a.addProperty(f[0], Json.str(in, f[0]).isEmpty() ? f[1] : Json.str(in, f[0]));
    a.addProperty("latitude", Json.num(in, "latitude", loc.get("lat").getAsDouble()));
    a.addProperty("longitude", Json.num(in, "longitude", loc.get("lon").getAsDouble()));
    a.addProperty("residentialcommercial", Json.integer(in, "residentialcommercial", 2) == 1 ? 1 : 2);
    a.addProperty("hubcode", Json.str(loc, "hubCode"));
    a.addProperty("locid", Json.str(loc, "locid"));
    boolean isDefault = Json.integer(in, "is_default_shipping", 0) == 1 || c.addresses.isEmpty()
        || Json.integer(a, "is_default_shipping", 0) == 1;
    if (existing == null) c.addresses.add(a);
    for (JsonObject other : c.addresses) {
      int flag = other == a ? (isDefault ? 1 : 0) : isDefault ? 0 : Json.integer(other, "is_default_shipping", 0);
      other.addProperty("is_default_shipping", flag);
      other.addProperty("is_default_billing", flag);
    }
    return Json.obj("addressId", a.get("entity_id").getAsString());
  }

  JsonObject deleteAddress(Customer c, int id) {
    JsonObject a = address(c, id);
    if (a == null) throw fail(404, "Address not found");
    c.addresses.remove(a);
    if (Json.integer(a, "is_default_shipping", 0) == 1 && !c.addresses.isEmpty()) {
      c.addresses.get(0).addProperty("is_default_shipping", 1);
      c.addresses.get(0).addProperty("is_default_billing", 1);
    }
    if (c.cart.shipping != null && c.cart.shipping.get("entity_id").getAsInt() == id) c.cart.shipping = null;
    return status("200", "Address deleted");
  }

  /**
   * setloc: {addressid} (an address of the customer or a delivery location id) or {latitude,
   * longitude[, location, city]}. setlocnew (ownOnly) takes only the customer's own addresses.
   */
  JsonObject setLocation(Customer c, JsonObject in, boolean ownOnly) {
    JsonObject loc = null, a = null;
    if (Json.has(in, "addressid")) {
      a = c == null ? null : address(c, Json.integer(in, "addressid", -1));
      loc = a != null ? locationOf(a) : ownOnly ? null : catalog.locations.get(Json.integer(in, "addressid", -1));
    } else if (Json.has(in, "latitude")) {
      loc = catalog.nearestLocation(Json.num(in, "latitude", 0), Json.num(in, "longitude", 0));
      if (loc == null) loc = catalog.locationByName(Json.str(in, "location"));
    } else {
      throw fail(400, "Please choose a delivery location");
    }
    if (loc == null) throw fail(404, "Unable to deliver at this location");
    String area = a != null && !Json.str(a, "locations").isEmpty() ? Json.str(a, "locations") : Json.str(loc, "location");
    int store = loc.get("store").getAsInt();
    if (c != null) {
      c.store = store;
      c.city = Json.str(loc, "city");
      c.location = area;
    }
    return Json.obj("store", Json.obj("storeId", store, "city", loc.get("city"), "location", area,
        "name", catalog.stores.get(store).get("name"), "locationId", loc.get("id")));
  }

  // ---- cart -----------------------------------------------------------------------------

  Totals totals(Customer c, int store) {
    Cart cart = c.cart;
    Totals t = new Totals();
    int fishUnits = 0;
    for (Map.Entry<Integer, Integer> line : cart.lines.entrySet()) {
      JsonObject v = catalog.variants.get(line.getKey());
      t.subtotal += Catalog.price(v) * Math.max(0, Math.min(line.getValue(), Catalog.stock(v, store)));
      t.lines++;
      t.qty += line.getValue();
      if (catalog.parentOf.get(line.getKey()).get("entity_id").getAsInt() == catalog.thermalBag) t.tbCount += line.getValue();
      else fishUnits += line.getValue();
    }
    t.subtotal = Json.money(t.subtotal);
    t.tbRequired = (fishUnits + catalog.setting("tb_items_per_bag") - 1) / catalog.setting("tb_items_per_bag");
    if (!dealAllowed(t.subtotal)) cart.deal = "";
    if (!cart.deal.isEmpty()) {
      t.lines++;
      t.qty++;
    }
    JsonObject coupon = catalog.find("coupons", "code", cart.coupon);
    if (coupon != null && t.subtotal < Json.num(coupon, "min_order", 0)) cart.coupon = "";
    else if (coupon != null) t.couponDiscount = catalog.couponDiscount(coupon, t.subtotal);
    boolean charged = catalog.setting("deliverycharge_status") == 1 && t.subtotal > 0 && t.subtotal < catalog.setting("shipping_cutoff");
    t.shipping = charged ? catalog.setting("shipping_charge") : 0;
    // Referral money, fish coins and wallet credit come off in turn, each only as far as it goes.
    double left = t.subtotal + t.shipping - t.couponDiscount;
    if (cart.points > c.points || left <= catalog.setting("referral_min_order")) cart.points = 0;
    t.points = Math.min(cart.points, left);
    left -= t.points;
    if (cart.coins > c.coins) cart.coins = 0;
    t.coins = (int) Math.min(cart.coins, Math.floor(left));
    left -= t.coins;
    if (cart.credit > c.wallet) cart.credit = 0;
    t.credit = Json.money(Math.min(cart.credit, left));
    t.discount = Json.money(t.couponDiscount + t.points);
    t.grand = Json.money(Math.max(0, left - t.credit));
    return t;
  }

  private boolean dealAllowed(double subtotal) {
    return catalog.setting("complimentary_status") == 1 && subtotal > catalog.setting("complimentary_cutoff_amount");
  }

  private JsonArray appliedCoupons(String base, Cart cart) {
    JsonArray applied = new JsonArray();
    JsonObject coupon = catalog.find("coupons", "code", cart.coupon), deal = catalog.find("deals", "value", cart.deal);
    if (coupon != null) applied.add(catalog.couponJson(base, coupon));
    if (deal != null) {
      applied.add(Json.obj("name", deal.get("title"), "description", deal.get("description"), "code", deal.get("value"),
          "image", Catalog.media(base, Json.str(deal, "image"))));
    }
    return applied;
  }

  /** The cart "info" object: totals, discounts on offer and the store's cart settings. */
  JsonObject cartInfo(String base, Customer c, int store) {
    Totals t = totals(c, store);
    JsonArray available = new JsonArray(), deals = new JsonArray();
    for (JsonElement e : catalog.seed.getAsJsonArray("coupons")) {
      if (!Json.str(e.getAsJsonObject(), "code").equals(c.cart.coupon)) available.add(catalog.couponJson(base, e.getAsJsonObject()));
    }
    for (JsonElement e : catalog.seed.getAsJsonArray("deals")) {
      JsonObject d = e.getAsJsonObject().deepCopy();
      d.addProperty("image", Catalog.media(base, Json.str(d, "image")));
      d.remove("product");
      deals.add(d);
    }
    JsonObject info = Json.obj("quoteId", String.valueOf(c.cart.quoteId), "subtotal", t.subtotal, "shipping_charge", t.shipping,
        "discount", t.discount, "grand_total", t.grand, "appliedFishCoins", t.coins, "fishCoins", c.coins,
        "appliedPoints", t.points, "credit_amount", t.credit,
        "referalPoints", Json.obj("amount", c.points, "maxAmount", catalog.setting("referral_max_per_order"),
            "minorder", catalog.setting("referral_min_order")),
        "totalItems", t.lines, "totalQty", t.qty, "appliedCoupons", appliedCoupons(base, c.cart),
        "availableCoupons", available, "dealsAvailable", deals, "tb_count", t.tbCount, "tb_required", t.tbRequired);
    for (String k : new String[]{"complimentary_status", "complimentary_cutoff_amount", "tb_status", "deliverycharge_status",
        "shipping_cutoff"}) {
      info.addProperty(k, catalog.setting(k));
    }
    return info;
  }

  /** mycart: the lines (a complimentary item at price 0), image base and info. */
  JsonObject myCart(String base, Customer c, int store) {
    JsonObject info = cartInfo(base, c, store);
    JsonArray items = new JsonArray();
    for (Map.Entry<Integer, Integer> line : c.cart.lines.entrySet()) {
      items.add(catalog.cartLine(line.getKey(), line.getValue(), Catalog.price(catalog.variants.get(line.getKey())), store));
    }
    JsonObject deal = catalog.find("deals", "value", c.cart.deal);
    if (deal != null) {
      JsonObject free = catalog.cartLine(deal.get("product").getAsInt(), 1, 0.0, store);
      free.addProperty("complimentary", 1);
      items.add(free);
    }
    return Json.obj("base_url", base + Catalog.PRODUCT_MEDIA, "items", items, "info", info);
  }

  /** Sets a line to an absolute quantity (0 removes it), capped at the store's stock. */
  private String setLine(Customer c, int store, int variantId, int qty) {
    JsonObject v = catalog.variants.get(variantId), deal = catalog.find("deals", "value", c.cart.deal);
    if (v == null) throw fail(404, "This product is no longer available");
    if (deal != null && deal.get("product").getAsInt() == variantId) {
      if (qty <= 0) c.cart.deal = "";
      return qty <= 0 ? "Complimentary item removed" : "The complimentary item is limited to one";
    }
    String name = catalog.lineName(variantId);
    int stock = Catalog.stock(v, store);
    if (qty <= 0) {
      c.cart.lines.remove(variantId);
      return name + " removed from the cart";
    }
    if (stock <= 0) throw fail(400, name + " is out of stock");
    c.cart.lines.put(variantId, Math.min(qty, stock));
    return qty > stock ? "Only " + stock + " of " + name + " available" : name + " updated in the cart";
  }

  /** newcart: one line (add / update / remove, absolute qty) or storechange. */
  JsonObject newCart(String base, Customer c, int store, JsonObject in) {
    String type = Json.str(in, "type"), message;
    if (type.equals("storechange")) {
      c.store = store;
      message = "Cart updated for " + Json.str(catalog.stores.get(store), "name");
    } else {
      message = setLine(c, store, Json.integer(in, "entity_id", -1), type.equals("remove") ? 0 : Json.integer(in, "qty", 1));
    }
    return Json.obj("message", message, "info", cartInfo(base, c, store));
  }

  /** addcart: the guest cart pushed after login; lines that cannot be had are left out. */
  JsonObject addCart(String base, Customer c, int store, JsonObject in) {
    for (JsonElement e : Json.array(in, "products")) {
      JsonObject p = e.getAsJsonObject();
      try {
        setLine(c, store, Json.integer(p, "entity_id", -1), Json.str(p, "type").equals("remove") ? 0 : Json.integer(p, "qty", 1));
      } catch (ApiError skipped) {
        // unknown or out of stock
      }
    }
    return Json.obj("message", "Cart updated", "info", cartInfo(base, c, store));
  }

  /** store/{sid}/cart: apply or remove a coupon or deal, referral money or fish coins. */
  JsonObject applyDiscount(String base, Customer c, int store, JsonObject in) {
    String type = Json.str(in, "type"), value = Json.str(in, "entity_id"), message;
    Cart cart = c.cart;
    Totals t = totals(c, store);
    int n = value.isEmpty() ? 0 : (int) Json.num(in, "entity_id", -1);
    if (!value.isEmpty() && cart.lines.isEmpty()) throw fail(400, "Your cart is empty");
    JsonObject coupon = catalog.find("coupons", "code", value), deal = catalog.find("deals", "value", value);
    if (type.equals("coupon") && value.isEmpty()) {
      cart.coupon = cart.deal = "";
      message = "Discount removed";
    } else if (type.equals("coupon") && coupon != null) {
      if (t.subtotal < Json.num(coupon, "min_order", 0)) throw fail(400, "This coupon needs an order of " + Json.str(coupon, "min_order"));
      cart.coupon = coupon.get("code").getAsString();
      cart.deal = "";
      message = "Coupon " + cart.coupon + " applied";
    } else if (type.equals("coupon") && deal != null) {
      if (!dealAllowed(t.subtotal)) throw fail(400, "Gifts need an order above " + catalog.setting("complimentary_cutoff_amount"));
      cart.deal = deal.get("value").getAsString();
      cart.coupon = "";
      message = "Complimentary item added";
    } else if (type.equals("coupon")) {
      throw fail(400, "This coupon code is not valid");
    } else if (type.equals("points")) {
      int cap = Math.min(c.points, catalog.setting("referral_max_per_order"));
      if (n < 0 || n > cap) throw fail(400, "You can use up to " + cap + " referral money on this order");
      if (n > 0 && t.subtotal + t.shipping - t.couponDiscount <= catalog.setting("referral_min_order")) {
        throw fail(400, "Referral money can be used on orders above " + catalog.setting("referral_min_order"));
      }
      cart.points = n;
      message = n > 0 ? "Referral money applied" : "Referral money removed";
    } else if (type.equals("fishcoin")) {
      if (n < 0 || n > c.coins) throw fail(400, "You have only " + c.coins + " fish coins");
      cart.coins = n;
      message = n > 0 ? n + " fish coins applied" : "Fish coins removed";
    } else {
      throw fail(400, "Unknown discount type");
    }
    return Json.obj("message", message, "info", cartInfo(base, c, store));
  }

  /** Recommended products in stock that are not in the customer's cart yet. */
  List<JsonElement> recommended(String base, Customer c, int store) {
    List<JsonElement> list = new ArrayList<>();
    for (JsonObject p : catalog.products.values()) {
      if (!Json.str(p, "recommended").equals("true") || !Catalog.soldIn(p, store)) continue;
      boolean inCart = false;
      for (JsonElement v : p.getAsJsonArray("variants")) {
        inCart |= c != null && c.cart.lines.containsKey(v.getAsJsonObject().get("entity_id").getAsInt());
      }
      JsonObject lead = catalog.leadVariantJson(base, p, store);
      if (!inCart && lead.get("stock_qty").getAsInt() > 0) list.add(lead);
    }
    return list;
  }

  // ---- checkout -------------------------------------------------------------------------

  /** The next days' slots (dd-MM-yyyy); a slot closes when it holds slot_capacity live orders. */
  JsonArray deliverySlots(int store) {
    JsonArray days = new JsonArray();
    for (int d = 1; d <= catalog.setting("delivery_days"); d++) {
      String date = LocalDate.now().plusDays(d).toString();
      JsonArray slots = new JsonArray();
      for (JsonElement s : catalog.settings.getAsJsonArray("slots")) {
        int taken = 0;
        for (JsonObject o : orders) {
          if (o.get("store").getAsInt() == store && Json.str(o, "shipping_arrival_date").equals(date)
              && Json.str(o, "shipping_arrival_slot").equals(s.getAsString()) && !Json.str(o, "status").equals("canceled")) taken++;
        }
        slots.add(Json.obj("value", s, "status", taken < catalog.setting("slot_capacity") ? 1 : 0));
      }
      days.add(Json.obj("date", LocalDate.parse(date).format(SLOT_DATE), "slots", slots));
    }
    return days;
  }

  private boolean slotOpen(int store, String date, String slot) {
    for (JsonElement d : deliverySlots(store)) {
      if (!LocalDate.parse(Json.str(d.getAsJsonObject(), "date"), SLOT_DATE).toString().equals(date)) continue;
      for (JsonElement s : d.getAsJsonObject().getAsJsonArray("slots")) {
        if (Json.str(s.getAsJsonObject(), "value").equals(slot) && Json.integer(s.getAsJsonObject(), "status", 0) == 1) return true;
      }
    }
    return false;
  }

  private static JsonObject summary(Totals t) {
    return Json.obj("grand_total", t.grand, "items_count", t.lines, "items_qty", t.qty, "subtotal", t.subtotal,
        "shipping_charge", t.shipping, "discount", t.discount, "fish_coins", t.coins, "credit_amount", t.credit);
  }

  /** store/{sid}/checkout and checkoutnew1, by the body's "method"; works on a partly filled quote. */
  JsonObject checkout(String base, Customer c, int store, JsonObject in) {
    JsonObject order = Json.object(in, "order");
    Cart cart = c.cart;
    if (cart.lines.isEmpty()) throw fail(400, "Your cart is empty");
    switch (Json.str(in, "method")) {
      case "items":
        if (c.addresses.isEmpty()) throw fail(300, "Please add a delivery address");
        JsonObject quick = Json.obj("addresses", Json.arr(addresses(c)), "delivery_slots", deliverySlots(store),
            "payment_methods", catalog.seed.getAsJsonArray("payment_methods"), "walletAmount", c.wallet);
        return Json.obj("phone_verified", c.phoneVerified, "summery", summary(totals(c, store)), "quickinfo", quick);
      case "set_address":
        JsonObject given = Json.object(order, "shipping_address");
        JsonObject a = address(c, Json.integer(given, "customer_address_id", Json.integer(given, "entity_id", -1)));
        JsonObject loc = a == null ? null : locationOf(a);
        if (loc == null) throw fail(400, "Please choose one of your saved addresses");
        int served = loc.get("store").getAsInt();
        String name = Json.str(catalog.stores.get(served), "name");
        if (served != store) throw fail(493, "This address is served by " + name + ". Change the delivery location to review your cart.");
        cart.shipping = a.deepCopy();
        return Json.obj("summery", summary(totals(c, store)));
      case "set_slot":
        String date = Json.str(order, "shipping_arrival_date"), slot = Json.str(order, "shipping_arrival_slot");
        if (!slotOpen(store, date, slot)) throw fail(400, "Please choose an available delivery slot");
        cart.date = date;
        cart.slot = slot;
        return Json.obj("Status", "200", "summery", summary(totals(c, store)));
      case "payment_method":
        if (catalog.find("payment_methods", "key", Json.str(order, "payment_method")) == null) throw fail(400, "Choose a payment method");
        cart.payment = Json.str(order, "payment_method");
        return review(base, c, store);
      case "credits":
        double credits = Json.num(order, "credits", 0);
        if (credits < 0 || credits > c.wallet + 0.001) throw fail(400, "You have only " + amount(c.wallet) + " in your wallet");
        cart.credit = Json.money(credits);
        return Json.obj("summery", summary(totals(c, store)));
      case "placeOrder":
        return Json.obj("order", placeOrder(base, c, store, order));
      default:
        throw fail(400, "Unknown checkout step");
    }
  }

  /** The cart's lines as the order review and the order keep them. */
  private JsonArray orderLines(String base, Customer c, int store) {
    JsonArray items = new JsonArray();
    for (JsonElement e : myCart(base, c, store).getAsJsonArray("items")) {
      JsonObject line = e.getAsJsonObject();
      items.add(Json.obj("entity_id", line.get("entity_id"), "name", catalog.lineName(line.get("entity_id").getAsInt()),
          "sku", line.get("sku"), "image", line.get("image"), "qty", line.get("qty"), "price", line.get("price")));
    }
    return items;
  }

  private JsonObject review(String base, Customer c, int store) {
    JsonArray items = orderLines(base, c, store);
    Totals t = totals(c, store);
    JsonObject info = Json.obj("appliedCoupons", appliedCoupons(base, c.cart), "shipping_charge", (double) t.shipping,
        "selectedDate", c.cart.date.isEmpty() ? "" : c.cart.date + " 00:00:00", "selectedTimeSlot", c.cart.slot);
    JsonObject orderSummary = Json.obj("base_url", base + Catalog.PRODUCT_MEDIA, "items", items, "info", info);
    return Json.obj("summery", summary(t), "orderSummery", orderSummary);
  }

  /** Creates the order from the cart, takes stock and the applied coins/money/credit, empties the cart. */
  private JsonObject placeOrder(String base, Customer c, int store, JsonObject in) {
    Cart cart = c.cart;
    JsonObject loc = cart.shipping == null ? null : locationOf(cart.shipping);
    String key = Json.str(in, "payment_method").isEmpty() ? cart.payment : Json.str(in, "payment_method");
    JsonObject method = catalog.find("payment_methods", "key", key);
    if (c.phoneVerified != 1) throw fail(400, "Please verify your mobile number first");
    if (loc == null || loc.get("store").getAsInt() != store) throw fail(400, "Please choose a delivery address");
    if (!slotOpen(store, cart.date, cart.slot)) throw fail(400, "Please choose an available delivery slot");
    if (method == null) throw fail(400, "Please choose a payment method");
    for (Map.Entry<Integer, Integer> line : cart.lines.entrySet()) {
      int stock = Catalog.stock(catalog.variants.get(line.getKey()), store);
      if (line.getValue() > stock) throw fail(400, "Only " + stock + " of " + catalog.lineName(line.getKey()) + " available");
    }
    key = method.get("key").getAsString();
    Totals t = totals(c, store);
    JsonArray items = orderLines(base, c, store);
    for (JsonElement e : items) {
      JsonObject v = catalog.variants.get(e.getAsJsonObject().get("entity_id").getAsInt());
      Catalog.setStock(v, store, Catalog.stock(v, store) - e.getAsJsonObject().get("qty").getAsInt());
    }
    int id = 1;
    for (JsonObject o : orders) id = Math.max(id, o.get("entity_id").getAsInt() + 1);
    String increment = String.valueOf(100000000 + id);
    boolean offline = key.equals("cashondelivery") || key.equals("suyati_cardondelivery") || t.grand <= 0;
    JsonObject o = Json.obj("entity_id", id, "increment_id", increment, "customer", c.id, "store", store,
        "state", offline ? "new" : "pending_payment", "status", offline ? "pending" : "pending_payment",
        "created_at", now(), "shipping_arrival_date", cart.date, "shipping_arrival_slot", cart.slot,
        "payment_mode", key, "paid", t.grand <= 0 ? 1 : 0, "address", cart.shipping, "items", items,
        "subtotal", t.subtotal, "shipping", t.shipping, "discount", t.couponDiscount, "points", t.points,
        "fish_coins", t.coins, "credit", t.credit, "grand_total", t.grand, "coupon", cart.coupon, "deal", cart.deal,
        "gelice_needed", Json.integer(in, "gelice_needed", 0), "coins_earned", 0, "gateway_ref", "");
    orders.add(o);
    addCoins(c, -t.coins, "Used on order #" + increment);
    addPoints(c, (int) -t.points, "Order #" + increment, "Used on order #" + increment);
    c.wallet = Json.money(c.wallet - t.credit);
    c.cart = newCart();
    if (offline) confirm(o);
    return Json.obj("id", id, "orderId", increment, "payment_mode", key, "grand_total", t.grand, "payment_data", paymentData(base, c, o));
  }

  /** What the app hands to each payment screen, keyed by the payment method key. */
  private JsonObject paymentData(String base, Customer c, JsonObject o) {
    String increment = o.get("increment_id").getAsString(), total = amount(o.get("grand_total").getAsDouble());
    String api = base + "/api/rest/";
    switch (o.get("payment_mode").getAsString()) {
      case "paytm_cc":
        // Paytm parameters here are built locally with a fixed merchant id. CHECKSUMHASH is only
        // the hex of a Java String hashCode of the increment id joined to the amount. Real Paytm
        // checksums are made with the merchant key by Paytm's checksum library, so the Paytm
        // gateway would not accept this value.
        return Json.obj("MID", "STUBMERCHANT01", "ORDER_ID", increment, "CUST_ID", "CUST" + c.id, "INDUSTRY_TYPE_ID", "Retail",
            "CHANNEL_ID", "WAP", "TXN_AMOUNT", total, "WEBSITE", "APPSTAGING", "CALLBACK_URL", api + "paytm/",
            "EMAIL", c.email, "MOBILE_NO", c.mobile, "CHECKSUMHASH", Integer.toHexString((increment + total).hashCode()));
      case "payucheckout_shared":
        String page = api + "payu/return/" + increment + "/";
        return Json.obj("URL", api + "payu/pay/" + increment, "AXIS_SUCCESS_URL", page + "success",
            "AXIS_FAILED_URL", page + "failure", "CANCELED_URL", page + "cancel");
      case "razorpay":
        // The gateway order id is made up locally as gw_ plus the increment id. Real Razorpay
        // order ids come from Razorpay's Orders API and start with order_. The razorpay handler
        // later finds the order again by matching this stored value.
        o.addProperty("gateway_ref", "gw_" + increment);
        return Json.obj("merchant_name", "Seafood shop", "orderData", Json.obj("order_id", increment,
            "razorpay_order_id", "gw_" + increment, "base_currency", "INR",
            "base_amount", String.valueOf(Math.round(o.get("grand_total").getAsDouble() * 100)),
            "customer_email", c.email, "customer_phone", c.mobile));
      default:
        return new JsonObject();
    }
  }

  /** A confirmed order earns fish coins; a referred customer's first one pays the referrer. */
  private void confirm(JsonObject o) {
    Customer c = customers.get(o.get("customer").getAsInt());
    String increment = o.get("increment_id").getAsString();
    int earned = (int) (o.get("grand_total").getAsDouble() / 100) * catalog.setting("fishcoins_per_100");
    o.addProperty("coins_earned", earned);
    addCoins(c, earned, "Earned on order #" + increment);
  }

  /** Cancels an order, giving back stock, coins, referral money, credit and (refund) what was paid. */
  private void cancel(JsonObject o, String state, boolean refund) {
    Customer c = customers.get(o.get("customer").getAsInt());
    String increment = o.get("increment_id").getAsString();
    for (JsonElement e : o.getAsJsonArray("items")) {
      JsonObject v = catalog.variants.get(e.getAsJsonObject().get("entity_id").getAsInt());
      int store = o.get("store").getAsInt();
      if (v != null) Catalog.setStock(v, store, Catalog.stock(v, store) + e.getAsJsonObject().get("qty").getAsInt());
    }
    addCoins(c, o.get("fish_coins").getAsInt() - o.get("coins_earned").getAsInt(), "Returned for order #" + increment);
    addPoints(c, (int) o.get("points").getAsDouble(), "Order #" + increment, "Returned for order #" + increment);
    c.wallet = Json.money(c.wallet + o.get("credit").getAsDouble() + (refund ? o.get("grand_total").getAsDouble() : 0));
    o.addProperty("coins_earned", 0);
    o.addProperty("state", state);
    o.addProperty("status", state);
  }

  // ---- payments -------------------------------------------------------------------------

  /** An order by increment id; with a customer, only that customer's. */
  JsonObject order(Customer c, String increment) {
    for (JsonObject o : orders) {
      if (Json.str(o, "increment_id").equals(increment.trim()) && (c == null || o.get("customer").getAsInt() == c.id)) return o;
    }
    throw fail(404, "Order not found");
  }

  /** Marks an order waiting for payment paid or failed; returns whether it is paid. */
  boolean settle(JsonObject o, boolean success) {
    if (Json.integer(o, "paid", 0) == 1) return true;
    if (!Json.str(o, "status").equals("pending_payment")) return false;
    if (!success) {
      cancel(o, "canceled", false);
      return false;
    }
    o.addProperty("paid", 1);
    o.addProperty("state", "processing");
    o.addProperty("status", "processing");
    confirm(o);
    return true;
  }

  static JsonObject paymentAnswer(JsonObject o, boolean paid) {
    return Json.obj("code", paid ? "202" : "402", "status", o.get("status"), "orderId", o.get("increment_id"),
        "message", paid ? "Payment received" : "The payment was not completed");
  }

  /** paytm/: paid only for STATUS TXN_SUCCESS with the order's amount; else 402. */
  JsonObject paytm(Customer c, JsonObject in) {
    JsonObject o = order(c, Json.str(in, Json.has(in, "ORDERID") ? "ORDERID" : "ORDER_ID"));
    String st = Json.str(in, "STATUS");
    boolean amountOk = !Json.has(in, "TXNAMOUNT") || Math.abs(Json.num(in, "TXNAMOUNT", -1) - o.get("grand_total").getAsDouble()) < 0.01;
    if (!settle(o, st.equals("TXN_SUCCESS") && amountOk)) {
      String reason = st.isEmpty() ? "no answer from the gateway" : amountOk ? st : "the amount does not match";
      throw fail(402, "The payment was not completed: " + (Json.str(in, "RESPMSG").isEmpty() ? reason : Json.str(in, "RESPMSG")));
    }
    return paymentAnswer(o, true);
  }

  /** razorpay/: paid only for status "success" with a payment id for the gateway order we issued. */
  JsonObject razorpay(Customer c, JsonObject in) {
    JsonObject response = Json.object(in, "response");
    String ref = Json.str(response, "razorpay_order_id");
    JsonObject o = null;
    for (JsonObject x : orders) if (!ref.isEmpty() && ref.equals(Json.str(x, "gateway_ref"))) o = x;
    for (Map.Entry<String, JsonElement> e : in.entrySet()) {
      String value = e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : "";
      if (o == null && value.matches("1[0-9]{8}")) o = order(c, value);
    }
    if (o == null || (c != null && o.get("customer").getAsInt() != c.id)) throw fail(404, "Order not found");
    boolean ok = Json.str(in, "status").equals("success") && !Json.str(response, "razorpay_payment_id").isEmpty()
        && ref.equals(Json.str(o, "gateway_ref"));
    return paymentAnswer(o, settle(o, ok));
  }

  // ---- orders ---------------------------------------------------------------------------

  private JsonObject orderOf(Customer c, int id) {
    for (JsonObject o : orders) if (o.get("entity_id").getAsInt() == id && o.get("customer").getAsInt() == c.id) return o;
    throw fail(404, "Order not found");
  }

  private static JsonObject orderRow(JsonObject o) {
    String status = Json.str(o, "status");
    return Json.obj("entity_id", o.get("entity_id"), "increment_id", o.get("increment_id"), "state", o.get("state"),
        "status", status, "grand_total", o.get("grand_total").getAsDouble(), "created_at", o.get("created_at"),
        "shipping_arrival_date", o.get("shipping_arrival_date"), "shipping_arrival_slot", o.get("shipping_arrival_slot"),
        "can_cancel", status.matches("pending|pending_payment") ? 1 : 0, "can_refund", status.equals("processing") ? 1 : 0,
        "items_count", o.getAsJsonArray("items").size());
  }

  List<JsonElement> orders(Customer c) {
    List<JsonElement> list = new ArrayList<>();
    for (JsonObject o : orders) if (o.get("customer").getAsInt() == c.id) list.add(0, orderRow(o));
    return list;
  }

  JsonObject orderDetail(String base, Customer c, int id) {
    JsonObject o = orderOf(c, id), d = orderRow(o), a = o.getAsJsonObject("address").deepCopy();
    List<String> street = new ArrayList<>();
    for (JsonElement s : Json.array(a, "street")) if (!s.getAsString().isEmpty()) street.add(s.getAsString());
    a.addProperty("street", String.join(", ", street));
    JsonObject method = catalog.find("payment_methods", "key", Json.str(o, "payment_mode"));
    JsonArray items = new JsonArray();
    for (JsonElement e : o.getAsJsonArray("items")) {
      JsonObject i = e.getAsJsonObject();
      items.add(Json.obj("entity_id", i.get("entity_id"), "image", i.get("image"), "name", i.get("name"), "sku", i.get("sku"),
          "qty_ordered", i.get("qty"), "price", i.get("price"),
          "row_total", Json.money(i.get("price").getAsDouble() * i.get("qty").getAsInt())));
    }
    d.addProperty("grand_total", amount(o.get("grand_total").getAsDouble()));
    d.add("addresses", Json.arr(List.of(a)));
    d.addProperty("shipping_description", "Home delivery");
    d.addProperty("payment_method", method == null ? Json.str(o, "payment_mode") : Json.str(method, "label"));
    d.addProperty("base_url", base + Catalog.PRODUCT_MEDIA);
    d.add("order_items", items);
    for (String k : new String[]{"payment_mode", "paid", "subtotal", "shipping", "discount", "points", "fish_coins", "credit",
        "gelice_needed", "coins_earned"}) {
      d.add(k, o.get(k));
    }
    return d;
  }

  /** Cancel (pending orders) or refund to the wallet (paid, undelivered orders). */
  JsonObject cancelOrder(Customer c, int id, boolean refund) {
    JsonObject o = orderOf(c, id);
    if (orderRow(o).get(refund ? "can_refund" : "can_cancel").getAsInt() != 1) {
      throw fail(400, "This order cannot be " + (refund ? "refunded" : "cancelled"));
    }
    cancel(o, refund ? "closed" : "canceled", refund);
    JsonObject data = status("200", refund ? "Refund credited to your wallet" : "Your order has been cancelled");
    data.add("order", orderRow(o));
    data.addProperty("walletAmount", amount(c.wallet));
    return data;
  }

  String inbox() {
    return Json.write(Json.arr(inbox));
  }

  JsonObject feedback(Customer c, int id, JsonObject in) {
    inbox.add(Json.obj("type", "feedback", "order", orderOf(c, id).get("increment_id"), "customer", c.id, "body", in, "at", now()));
    return status("200", "Thank you for your feedback");
  }

  /** Top level {"msg": order status, "data": recipes for the order's products (or the latest ones)}. */
  JsonObject relatedRecipes(String base, int orderId) {
    JsonObject order = null;
    for (JsonObject o : orders) if (o.get("entity_id").getAsInt() == orderId) order = o;
    List<Integer> ids = new ArrayList<>();
    for (JsonElement e : order == null ? new JsonArray() : order.getAsJsonArray("items")) {
      for (JsonElement r : Json.array(catalog.parentOf.get(e.getAsJsonObject().get("entity_id").getAsInt()), "recipes")) {
        if (!ids.contains(r.getAsInt())) ids.add(r.getAsInt());
      }
    }
    for (JsonObject r : catalog.recipeList(new ArrayList<>(), "")) {
      if (ids.size() < 3 && !ids.contains(r.get("recipe_id").getAsInt())) ids.add(r.get("recipe_id").getAsInt());
    }
    JsonArray data = new JsonArray();
    for (int id : ids) data.add(catalog.recipeSummary(base, catalog.recipes.get(id)));
    return Json.obj("msg", order == null ? "unknown" : Json.str(order, "status"), "data", data);
  }

  // ---- recipes and contact --------------------------------------------------------------

  /** A customer's recipe: stored as published, so the recipe list shows it, and readable by id. */
  JsonObject uploadRecipe(Customer c, JsonObject in) {
    if (Json.str(in, "title").isEmpty()) return status("400", "Please give the recipe a name");
    int id = nextRecipeId++;
    JsonObject r = Json.obj("recipe_id", id, "customer", c.id, "created_by", (c.firstname + " " + c.lastname).trim(),
        "created_time", now(), "updated_time", now(), "status", "approved", "categories", new JsonArray());
    for (String k : new String[]{"title", "description", "category", "cuisine", "type_of_cooking", "cuttype", "preparation_time",
        "cooking_time", "total_time", "tips"}) r.addProperty(k, Json.str(in, k));
    JsonArray ingredients = new JsonArray(), preparation = new JsonArray();
    for (JsonElement e : Json.array(in, "ingredients")) {
      ingredients.add(Json.obj("name", Json.str(e.getAsJsonObject(), "name"), "quantity", Json.str(e.getAsJsonObject(), "quantity")));
    }
    List<JsonObject> steps = new ArrayList<>();
    for (JsonElement e : Json.array(in, "preparation")) steps.add(e.getAsJsonObject());
    steps.sort((x, y) -> Integer.compare(Json.integer(x, "order", 0), Json.integer(y, "order", 0)));
    for (JsonObject s : steps) preparation.add(Json.str(s, "step"));
    r.add("ingredients", ingredients);
    r.add("preparation", preparation);
    catalog.recipes.put(id, r);
    JsonObject data = status("200", "Thanks for sharing your recipe");
    data.addProperty("recipeid", id);
    return data;
  }

  /** recipeimage/: the base64 picture of the customer's own recipe; the file is served as the placeholder. */
  void recipeImage(Customer c, JsonObject in) {
    JsonObject r = catalog.recipes.get(Json.integer(in, "recipe_id", -1));
    if (r == null || Json.integer(r, "customer", -1) != c.id) throw fail(404, "Recipe not found");
    byte[] image;
    try {
      image = Base64.getMimeDecoder().decode(Json.str(Json.object(in, "filename_content"), "base64EncodedData"));
    } catch (IllegalArgumentException e) {
      throw fail(400, "The image could not be read");
    }
    // The app sends an empty picture when none was chosen: the recipe keeps no image then.
    if (image.length > 0) r.addProperty("image", "/media/recipes/upload-" + r.get("recipe_id").getAsInt() + ".jpg");
  }

  JsonObject rate(Customer c, JsonObject in) {
    JsonObject r = catalog.recipes.get(Json.integer(in, "recipe_id", -1));
    if (r == null) throw fail(404, "Recipe not found");
    double rating = Json.num(in, "rating", 0);
    if (rating < 1 || rating > 5) throw fail(400, "Please rate from 1 to 5");
    if (!r.has("customer_ratings")) r.add("customer_ratings", new JsonObject());
    r.getAsJsonObject("customer_ratings").addProperty(String.valueOf(c.id), rating);
    return Json.obj("average_rating", Catalog.averageRating(r), "Message", "Thanks for rating");
  }

  JsonObject contact(JsonObject in) {
    String error = Json.str(in, "name").isEmpty() ? "Please enter your name"
        : !validEmail(Json.str(in, "email")) ? "Please enter a valid e-mail address"
        : Json.str(in, "comment").isEmpty() ? "Please write your message" : null;
    if (error != null) throw fail(400, error);
    inbox.add(Json.obj("type", "contact", "body", in, "at", now()));
    return status("200", "Thanks for writing to us, we will get back to you soon");
  }
}
