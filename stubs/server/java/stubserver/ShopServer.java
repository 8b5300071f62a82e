// Stand-in for the shop's REST backend, for running and testing the app.
// HTTP side: a loopback server on com.sun.net.httpserver, request parsing, the route table,
// envelopes, paging headers, and the one placeholder image served for every /media/ path.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves HTTP on the loopback address using a cached thread pool. Every /media/ path gets the same
 * PNG bytes, and paths under /api/rest/ are parsed into a Req and dispatched through route, then
 * storeRoute. Anything else gets a 404 error envelope. Parsing merges query, form or JSON-body
 * parameters into one object. It takes the token from the first non-blank header among token,
 * accessCode, access_code and Authorization, or else from a token parameter. Routing holds the
 * Shop monitor, as lastOtp and inbox do, so shop state is never touched concurrently. start must
 * run before getPort or baseUrl.
 */
public final class ShopServer {
  private static final String API = "/api/rest/";

  private final int requestedPort;
  private final Shop shop;
  private final byte[] placeholder;
  private HttpServer server;
  private ExecutorService pool;

  /** One request: path segments after /api/rest/, parameters from query/form/JSON, token, base URL. */
  private static final class Req {
    String method, path, token, base;
    String[] seg, args = new String[0];
    final JsonObject in = new JsonObject();

    /** Matches the path against a pattern in which "*" takes one segment (kept in args). */
    boolean is(String pattern) {
      String[] p = pattern.split("/");
      if (p.length != seg.length) return false;
      List<String> found = new ArrayList<>();
      for (int i = 0; i < p.length; i++) {
        if (p[i].equals("*")) found.add(seg[i]);
        else if (!p[i].equals(seg[i])) return false;
      }
      args = found.toArray(new String[0]);
      return true;
    }

    int arg(int i) {
      return args[i].matches("-?[0-9]+") ? Integer.parseInt(args[i]) : -1;
    }

    String param(String k) {
      return Json.str(in, k);
    }
  }

  /** One answer: status, body, content type and extra headers. */
  private static final class Reply {
    int status = 200;
    byte[] body;
    String type = "application/json; charset=utf-8";
    final Map<String, String> headers = new LinkedHashMap<>();

    static Reply json(int status, JsonObject body) {
      Reply r = new Reply();
      r.status = status;
      r.body = Json.write(body).getBytes(StandardCharsets.UTF_8);
      return r;
    }

    static Reply data(JsonElement data) {
      return json(200, Json.obj("data", data));
    }

    static Reply html(String title, String body) {
      Reply r = new Reply();
      r.type = "text/html; charset=utf-8";
      r.body = ("<!doctype html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>" + title
          + "</title></head><body><h2>" + title + "</h2>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
      return r;
    }
  }

  public ShopServer(int port) {
    requestedPort = port;
    try (InputStream seed = ShopServer.class.getResourceAsStream("/seed.json");
       InputStream png = ShopServer.class.getResourceAsStream("/placeholder.png")) {
      if (seed == null || png == null) throw new IllegalStateException("seed.json or placeholder.png is not on the class path");
      shop = new Shop(Json.parseObject(new String(seed.readAllBytes(), StandardCharsets.UTF_8)));
      placeholder = png.readAllBytes();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  public void start() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
    pool = Executors.newCachedThreadPool();
    server.setExecutor(pool);
    server.createContext("/", this::handle);
    server.start();
  }

  public void stop() {
    if (server != null) server.stop(0);
    if (pool != null) pool.shutdownNow();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public String baseUrl() {
    return "http://127.0.0.1:" + getPort() + API;
  }

  /** The last code issued to a phone, the same one printed to the output. */
  public String lastOtp(String phone) {
    synchronized (shop) {
      return shop.lastOtp(phone);
    }
  }

  /** The messages customers have sent (contact form, order feedback), oldest first, as a JSON array. */
  public String inbox() {
    synchronized (shop) {
      return shop.inbox();
    }
  }

  public static void main(String[] args) throws IOException {
    ShopServer s = new ShopServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    s.start();
    System.out.println("Shop backend stand-in at " + s.baseUrl());
    System.out.println("Seeded customer: asha.menon@example.com / fish1234, mobile 9876543210");
  }

  // ---- plumbing -------------------------------------------------------------------------

  private void handle(HttpExchange ex) throws IOException {
    Reply reply;
    String raw = ex.getRequestURI().getRawPath();
    try {
      if (raw.startsWith("/media/")) {
        reply = new Reply();
        reply.type = "image/png";
        reply.body = placeholder;
      } else if ((raw + "/").startsWith(API)) {
        Req r = parse(ex, raw);
        synchronized (shop) {
          reply = route(r);
        }
      } else {
        reply = error(404, "Not found");
      }
    } catch (Shop.ApiError e) {
      reply = error(e.status, e.getMessage());
    } catch (RuntimeException e) {
      e.printStackTrace();
      reply = error(500, "Something went wrong: " + e);
    }
    System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status);
    ex.getResponseHeaders().set("Content-Type", reply.type);
    ex.getResponseHeaders().set("Cache-Control", "no-store");
    reply.headers.forEach(ex.getResponseHeaders()::set);
    boolean head = ex.getRequestMethod().equals("HEAD");
    ex.sendResponseHeaders(reply.status, head ? -1 : reply.body.length);
    try (OutputStream out = ex.getResponseBody()) {
      if (!head) out.write(reply.body);
    }
  }

  /** Every non-2xx body: data.messages.error[].message, plus data.Status and data.Message. */
  private static Reply error(int status, String message) {
    JsonArray errors = new JsonArray();
    errors.add(Json.obj("message", message));
    JsonObject data = Json.obj("Status", String.valueOf(status), "Message", message, "messages", Json.obj("error", errors));
    return Reply.json(status, Json.obj("data", data));
  }

  private Req parse(HttpExchange ex, String raw) throws IOException {
    Req r = new Req();
    r.method = ex.getRequestMethod();
    r.path = raw.substring(Math.min(raw.length(), API.length())).replaceAll("/+$", "");
    r.seg = r.path.isEmpty() ? new String[0] : r.path.split("/");
    for (int i = 0; i < r.seg.length; i++) r.seg[i] = decode(r.seg[i]);
    addForm(r.in, ex.getRequestURI().getRawQuery());
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
    if (body.startsWith("{")) Json.parseObject(body).entrySet().forEach(e -> r.in.add(e.getKey(), e.getValue()));
    else addForm(r.in, body);
    for (String h : new String[]{"token", "accessCode", "access_code", "Authorization"}) {
      String v = ex.getRequestHeaders().getFirst(h);
      if (r.token == null && v != null && !v.trim().isEmpty()) r.token = v.trim().replaceFirst("^Bearer ", "");
    }
    if (r.token == null && !r.param("token").isEmpty()) r.token = r.param("token");
    String host = ex.getRequestHeaders().getFirst("Host");
    r.base = "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + getPort() : host);
    return r;
  }

  private static void addForm(JsonObject in, String raw) {
    if (raw == null || !raw.contains("=")) return;
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      String k = decode(eq < 0 ? pair : pair.substring(0, eq)), v = eq < 0 ? "" : decode(pair.substring(eq + 1));
      if (!k.isEmpty()) in.addProperty(k, in.has(k) ? Json.str(in, k) + "," + v : v);
    }
  }

  private static String decode(String s) {
    return URLDecoder.decode(s, StandardCharsets.UTF_8);
  }

  /** One page (from 1) of a list, with total pages as TotalPages and Noofpages, and a count header. */
  private static Reply paged(List<JsonElement> all, Req r, String pageKey, int size, String countHeader, JsonObject wrap) {
    int page = Math.max(1, Json.integer(r.in, pageKey, 1));
    JsonArray data = new JsonArray();
    for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) data.add(all.get(i));
    if (wrap != null) wrap.add("log", data);
    Reply reply = Reply.data(wrap != null ? wrap : data);
    String pages = String.valueOf(Math.max(1, (all.size() + size - 1) / size));
    reply.headers.put("TotalPages", pages);
    reply.headers.put("Noofpages", pages);
    reply.headers.put(countHeader, String.valueOf(all.size()));
    return reply;
  }

  private static List<Integer> intList(String csv) {
    List<Integer> ids = new ArrayList<>();
    for (String s : csv.replaceAll("[\\[\\]\\s]", "").split(",")) if (s.matches("-?[0-9]+")) ids.add(Integer.parseInt(s));
    return ids;
  }

  // ---- routes ---------------------------------------------------------------------------

  private Reply route(Req r) {
    Shop s = shop;
    Catalog cat = s.catalog;
    String b = r.base;
    int listSize = cat.setting("list_page_size");

    // Accounts and profile
    if (r.is("customer/login")) return Reply.data(s.login(r.in));
    if (r.is("customer/forgotpassword")) return Reply.data(s.forgotPasswordMail(r.in));
    if (r.is("customer/forgotpasswordotp")) return Reply.data(s.forgotPasswordOtp(r.in));
    if (r.is("changepassword")) return Reply.data(s.changePassword(r.token, r.in));
    if (r.is("customer/profile")) {
      Shop.Customer c = s.auth(r.token);
      boolean edit = !r.method.equals("GET") && (r.in.has("firstname") || r.in.has("lastname") || r.in.has("email"));
      return Reply.data(edit ? s.editProfile(c, r.in) : s.profile(c));
    }
    if (r.is("customer/mobileotp") || r.is("customer/mobileverify")) return Reply.data(s.changeMobile(s.auth(r.token), r.in));
    if (r.is("store/*/otp")) return Reply.data(s.accountOtp(s.auth(r.token), r.in));
    if (r.is("customer/history/fishcoin")) {
      Shop.Customer c = s.auth(r.token);
      return paged(Shop.newestFirst(c.coinLog), r, "p", listSize, "TotalItems", Json.obj("balance", c.coins));
    }
    if (r.is("customer/history/referral")) {
      Shop.Customer c = s.auth(r.token);
      return paged(Shop.newestFirst(c.referralLog), r, "p", listSize, "TotalItems", Json.obj("referkey", c.referkey, "points", c.points));
    }

    // Addresses and delivery locations
    if (r.is("customer/addressesnew")) {
      Shop.Customer c = s.auth(r.token);
      if (!r.method.equals("GET") && (r.in.has("firstname") || r.in.has("street"))) return Reply.data(s.saveAddress(c, r.in));
      return paged(s.addresses(c), r, "page", cat.setting("address_page_size"), "Noofaddress", null);
    }
    if (r.is("customer/addressesnew/*")) return Reply.data(s.deleteAddress(s.auth(r.token), r.arg(0)));
    if (r.is("setloc")) return Reply.data(s.setLocation(s.optionalAuth(r.token), r.in, false));
    if (r.is("setlocnew")) return Reply.data(s.setLocation(s.auth(r.token), r.in, true));
    if (r.is("deliverylocations")) return Reply.data(Json.arr(cat.locationList(r.param("q"))));

    // Catalogue: guests send no token; a token that is sent must be valid
    if (r.seg.length > 1 && r.seg[0].equals("store")) {
      Shop.Customer c = r.is("store/*/category/*/sproduct") || r.is("store/*/relatedrecipes/*") ? null : s.optionalAuth(r.token);
      int store = s.storeFor(r.seg[1], c);
      Reply reply = storeRoute(r, c, store);
      if (reply != null) return reply;
    }

    // Payment callbacks and the hosted card page
    if (r.is("paytm")) return Reply.data(s.paytm(s.optionalAuth(r.token), r.in));
    if (r.is("razorpay")) return Reply.data(s.razorpay(s.optionalAuth(r.token), r.in));
    if (r.is("payu")) {
      JsonObject o = s.order(s.optionalAuth(r.token), r.param("ORDERID"));
      return Reply.data(Shop.paymentAnswer(o, s.settle(o, false)));
    }
    if (r.is("payu/pay/*")) {
      String total = String.format(Locale.ROOT, "%.2f", s.order(null, r.args[0]).get("grand_total").getAsDouble());
      String ret = b + API + "payu/return/" + r.args[0] + "/";
      return Reply.html("Pay " + total + " for order #" + r.args[0], "<p><a href=\"" + ret + "success\">Pay now</a></p><p><a href=\""
          + ret + "failure\">Fail the payment</a></p><p><a href=\"" + ret + "cancel\">Cancel</a></p>");
    }
    if (r.is("payu/return/*/*")) {
      boolean paid = s.settle(s.order(null, r.args[0]), r.args[1].equals("success"));
      return Reply.html(paid ? "Payment successful" : "Payment not completed", "<p>Order #" + r.args[0] + "</p>");
    }

    // Orders
    if (r.is("customer/orders")) return paged(s.orders(s.auth(r.token)), r, "page", listSize, "TotalItems", null);
    if (r.is("customer/order/*")) return Reply.data(s.orderDetail(b, s.auth(r.token), r.arg(0)));
    if (r.is("customer/order/*/cancel")) return Reply.data(s.cancelOrder(s.auth(r.token), r.arg(0), false));
    if (r.is("customer/order/*/refund")) return Reply.data(s.cancelOrder(s.auth(r.token), r.arg(0), true));
    if (r.is("customer/order/*/feedback")) return Reply.data(s.feedback(s.auth(r.token), r.arg(0), r.in));

    // Pages, contact, recipe pictures and ratings
    if (r.is("staticpages")) {
      JsonElement page = cat.page(b, r.param("action"), r.param("value"));
      if (page == null) throw Shop.fail(404, "Page not found");
      return Reply.data(page);
    }
    if (r.is("contactus")) return Reply.data(s.contact(r.in));
    if (r.is("recipeimage") || r.is("imageupload")) {
      s.recipeImage(s.auth(r.token), r.in);
      return Reply.json(200, Json.obj("data", 1));
    }
    if (r.is("rating")) return Reply.data(s.rate(s.auth(r.token), r.in));
    throw Shop.fail(404, "Unknown endpoint: " + r.path);
  }

  /** Routes under store/{sid}/; null when none matches. */
  private Reply storeRoute(Req r, Shop.Customer c, int store) {
    Shop s = shop;
    Catalog cat = s.catalog;
    String b = r.base;
    if (r.is("store/*/home")) return Reply.data(cat.home(b, store));
    if (r.is("store/*/categories")) return Reply.data(cat.categoryTree(b));
    if (r.is("store/*/category/*/sproduct")) {
      if (!cat.categories.containsKey(r.arg(1))) throw Shop.fail(404, "Category not found");
      List<JsonElement> list = new ArrayList<>();
      for (JsonObject p : cat.categoryProducts(r.arg(1), store, r.param("order"), r.param("dir"))) list.add(cat.productJson(b, p, store));
      return paged(list, r, "page", cat.setting("product_page_size"), "TotalItems", null);
    }
    if (r.is("store/*/search")) {
      JsonArray data = new JsonArray();
      for (JsonObject p : cat.search(r.param("q"), store)) data.add(cat.productJson(b, p, store));
      return Reply.data(data);
    }
    if (r.is("store/*/sproduct/*")) {
      if (!cat.products.containsKey(r.arg(1))) throw Shop.fail(404, "Product not found");
      return Reply.data(cat.productDetailJson(b, cat.products.get(r.arg(1)), store));
    }
    if (r.is("store/*/recommendedproducts")) return Reply.data(Json.arr(s.recommended(b, c, store)));
    if (r.is("store/*/thermalbag")) return Reply.data(cat.productJson(b, cat.products.get(cat.thermalBag), store));
    if (r.is("store/*/infoproducts")) {
      JsonArray data = new JsonArray();
      JsonElement ids = r.in.get("productid");
      for (int id : intList(ids == null ? "" : ids.isJsonArray() ? ids.toString() : ids.getAsString())) {
        if (cat.variants.containsKey(id)) data.add(cat.variantJson(b, id, store));
      }
      return Reply.data(data);
    }
    if (r.is("store/*/restaurant")) {
      JsonArray data = new JsonArray();
      for (JsonObject x : cat.restaurants.values()) if (x.get("store").getAsInt() == store) data.add(cat.restaurantJson(b, x));
      return Reply.data(data);
    }
    if (r.is("store/*/restaurant/*")) {
      if (!cat.restaurants.containsKey(r.arg(1))) throw Shop.fail(404, "Restaurant not found");
      return Reply.data(cat.restaurantJson(b, cat.restaurants.get(r.arg(1))));
    }
    if (r.is("store/*/recipecategory")) return Reply.data(cat.seed.getAsJsonArray("recipe_categories"));
    if (r.is("store/*/recipes")) {
      List<JsonElement> list = new ArrayList<>();
      for (JsonObject x : cat.recipeList(intList(r.param("filters")), r.param("q"))) list.add(cat.recipeSummary(b, x));
      return paged(list, r, "page", cat.setting("list_page_size"), "TotalItems", null);
    }
    if (r.is("store/*/recipes/*")) {
      if (!cat.recipes.containsKey(r.arg(1))) throw Shop.fail(404, "Recipe not found");
      return Reply.data(cat.recipeDetail(b, cat.recipes.get(r.arg(1)), store));
    }
    if (r.is("store/*/relatedrecipes/*")) return Reply.json(200, s.relatedRecipes(b, r.arg(1)));
    if (r.is("store/*/recipe")) return Reply.data(s.uploadRecipe(s.auth(r.token), r.in));
    // Customer's cart and checkout: a token is required
    if (r.is("store/*/mycart")) return Reply.data(s.myCart(b, s.auth(r.token), store));
    if (r.is("store/*/addcart")) return Reply.data(s.addCart(b, s.auth(r.token), store, r.in));
    if (r.is("store/*/newcart")) return Reply.data(s.newCart(b, s.auth(r.token), store, r.in));
    if (r.is("store/*/cart")) return Reply.data(s.applyDiscount(b, s.auth(r.token), store, r.in));
    if (r.is("store/*/checkout") || r.is("store/*/checkoutnew1")) return Reply.data(s.checkout(b, s.auth(r.token), store, r.in));
    return null;
  }
}
