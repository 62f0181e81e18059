// A stand-in for the pharmacy's data service (ConfigHelper.DataServiceUrl), which can't be had here.
// It answers only the calls that the app's models (src/main/java/in/zenravio/models) make, and keeps
// everything in memory. Products, discounts and the shipping rule come from catalogue.json, loaded
// from the class path next to this class.
// Run: java -cp <android-all jar>:stubs/data-service stubs/data-service/dataservice/DataService.java [port]
package dataservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class DataService {
    static final String[] ADDRESS_KEYS = {"addressLine1", "addressLine2", "addressLine3", "addressLine4", "city", "state", "postalCode"};
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    // The catalogue, as loaded from catalogue.json.
    public final Map<Integer, JSONObject> products = new TreeMap<>(), discounts = new TreeMap<>();
    public final double shippingFee, freeShippingThreshold;
    // What the app has sent, by id. Records hold their own fields only; replies add the joined ones.
    public final Map<Integer, JSONObject> patients = new TreeMap<>(), addresses = new TreeMap<>(), patientAddresses = new TreeMap<>(),
            prescriptions = new TreeMap<>(), images = new TreeMap<>(), orders = new TreeMap<>(), orderDetails = new TreeMap<>();
    // Uploaded image bytes by prescription id.
    public final Map<Integer, List<byte[]>> prescriptionImages = new TreeMap<>();
    private final Map<String, String> codes = new HashMap<>(); // phone number -> last verification code
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public DataService() {
        try (InputStream in = DataService.class.getResourceAsStream("catalogue.json")) {
            if (in == null) throw new IllegalStateException("catalogue.json is not on the class path beside DataService");
            JSONObject c = new JSONObject(new String(in.readAllBytes(), UTF_8));
            for (JSONObject p : objects(c.getJSONArray("products"))) products.put(p.getInt("id"), p);
            for (JSONObject d : objects(c.getJSONArray("discounts"))) discounts.put(d.getInt("id"), d);
            JSONObject s = c.getJSONObject("shipping");
            shippingFee = s.getDouble("shippingFee");
            freeShippingThreshold = s.getDouble("freeShippingThreshold");
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot load catalogue.json", e);
        }
    }

    public static void main(String[] args) {
        DataService ds = new DataService();
        ds.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Data service listening on " + ds.url());
    }

    public int start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The verification code last sent to this phone: the in-process stand-in for reading the SMS. */
    public synchronized String lastCode(String phoneNumber) {
        return codes.get(phoneNumber);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Object reply = route(ex, ex.getRequestURI().getPath().replaceAll("^/+|/+$", ""), query(ex.getRequestURI().getRawQuery()), body);
            out = String.valueOf(reply).getBytes(UTF_8); // JSONObject/JSONArray.toString() is one line
        } catch (Fail f) {
            status = f.status;
            out = error(f.getMessage());
        } catch (Exception e) {
            status = 400;
            out = error(e.toString());
        }
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    // Routes by path alone, case-insensitive; the HTTP method is not checked.
    private Object route(HttpExchange ex, String path, Map<String, String> q, byte[] body) throws Exception {
        String[] seg = path.toLowerCase(Locale.ROOT).split("/");
        String r = seg.length == 2 ? seg[0] + "/" + seg[1] : seg.length == 3 ? seg[0] + "/" + seg[1] + "/{id}" : path;
        int pathId = seg.length == 3 && seg[2].matches("\\d{1,9}") ? Integer.parseInt(seg[2]) : -1;
        switch (r) {
            // Patients
            case "patients/sendverificationcode": return sendCode(qs(q, "phonenumber"), qs(q, "firstname"), qs(q, "lastname"));
            case "patients/verifyphonenumber": {
                JSONObject p = patientByPhone(qs(q, "phonenumber"));
                String code = codes.get(qs(q, "phonenumber"));
                return p != null && code != null && code.equals(qs(q, "password")) ? p.getInt("id") : 0;
            }
            case "patients/loginwithphonenumber": {
                JSONObject p = patients.get(qi(q, "id"));
                if (p == null || !p.getString("phoneNumber").equals(qs(q, "phonenumber"))) throw new Fail(401, "id and phone number do not match");
                byte[] token = new byte[24];
                random.nextBytes(token);
                return new JSONObject().put("accessToken", HexFormat.of().formatHex(token));
            }
            case "patients/getpatientbyid": return need(patients, qi(q, "id"), "patient");
            // Products
            case "products/getlistbykeyword": {
                String keyword = qs(q, "keyword").toLowerCase(Locale.ROOT);
                JSONArray list = new JSONArray();
                for (JSONObject p : products.values())
                    if (p.getString("name").toLowerCase(Locale.ROOT).contains(keyword)) list.put(p);
                return list;
            }
            // Addresses
            case "addresses/add": {
                int id = nextId(addresses);
                addresses.put(id, address(json(body), null, id));
                return addresses.get(id);
            }
            case "addresses/update": {
                int id = qi(q, "id");
                addresses.put(id, address(json(body), need(addresses, id, "address"), id));
                return addresses.get(id);
            }
            case "addresses/getaddressbyid": return need(addresses, qi(q, "id"), "address");
            case "patientaddresses/add": {
                int id = nextId(patientAddresses);
                JSONObject pa = setPatientAddress(new JSONObject().put("id", id), json(body));
                patientAddresses.put(id, pa);
                return patientAddressReply(pa);
            }
            case "patientaddresses/update": return patientAddressReply(setPatientAddress(need(patientAddresses, qi(q, "id"), "patient address"), json(body)));
            case "patientaddresses/getlistbypatientid": {
                int patientID = need(patients, qi(q, "patientid"), "patient").getInt("id");
                JSONArray list = new JSONArray();
                for (JSONObject pa : patientAddresses.values())
                    if (pa.getInt("patientID") == patientID) list.put(patientAddressReply(pa));
                return list;
            }
            // Prescriptions
            case "prescriptions/add": {
                int id = nextId(prescriptions);
                JSONObject p = setPrescription(new JSONObject().put("id", id), json(body)).put("enteredDate", DATE.format(Instant.now()));
                prescriptions.put(id, p);
                return prescriptionReply(p);
            }
            case "prescriptions/update/{id}": return prescriptionReply(setPrescription(need(prescriptions, pathId, "prescription"), json(body)));
            case "prescriptions/getprescriptionbyid/{id}": return prescriptionReply(need(prescriptions, pathId, "prescription"));
            case "prescriptionimages/upload": {
                int prescriptionID = need(prescriptions, qi(q, "prescriptionid"), "prescription").getInt("id");
                byte[] image = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
                int id = nextId(images);
                images.put(id, new JSONObject().put("id", id).put("prescriptionID", prescriptionID).put("imageUrl", url() + "prescriptionImages/" + id));
                prescriptionImages.computeIfAbsent(prescriptionID, k -> new ArrayList<>()).add(image);
                return images.get(id);
            }
            // Orders
            case "orders/add": return addOrder(json(body));
            case "orderdetails/add": return addOrderDetail(json(body));
            case "orderdetails/getlistbyorderid": {
                int orderID = need(orders, qi(q, "orderid"), "order").getInt("id");
                JSONArray list = new JSONArray();
                for (JSONObject d : orderDetails.values())
                    if (d.getInt("orderID") == orderID) list.put(orderDetailReply(d));
                return list;
            }
            case "orders/applydiscount": {
                JSONObject o = need(orders, qi(q, "id"), "order");
                return orderReply(recompute(o.put("discountID", discountByCode(qs(q, "discountcode")).getInt("id"))));
            }
            case "orders/removediscount": return orderReply(recompute(need(orders, qi(q, "id"), "order").put("discountID", 0)));
            case "orders/updatestatus": return orderReply(need(orders, qi(q, "id"), "order").put("statusID", qi(q, "statusid")));
            case "orders/updateaddress": {
                JSONObject o = need(orders, qi(q, "id"), "order");
                int addressID = qi(q, "shippingaddressid");
                if (addressID != 0) need(addresses, addressID, "address");
                return orderReply(o.put("shippingAddressID", addressID));
            }
            case "orders/getlistbypatientid": return orderList(qi(q, "patientid"), Integer.MIN_VALUE, Integer.MAX_VALUE);
            case "orders/getactiveorders": return orderList(qi(q, "patientid"), 1, 7);
            // Discounts
            case "discounts/findbycode": return discountByCode(qs(q, "code"));
            default:
                throw new Fail(404, "no route " + path);
        }
    }

    private JSONObject sendCode(String phone, String firstName, String lastName) throws JSONException {
        if (phone.isEmpty()) throw new Fail(400, "phoneNumber is required");
        JSONObject p = patientByPhone(phone);
        if (p == null) {
            int id = nextId(patients);
            String letters = firstName.replaceAll("[^A-Za-z]", "").toUpperCase(Locale.ROOT);
            p = new JSONObject().put("id", id).put("firstName", firstName).put("lastName", lastName).put("phoneNumber", phone)
                    .put("promoCode", (letters.isEmpty() ? "FRIEND" : letters.substring(0, Math.min(6, letters.length()))) + id);
            patients.put(id, p);
        } else {
            if (!firstName.isEmpty()) p.put("firstName", firstName);
            if (!lastName.isEmpty()) p.put("lastName", lastName);
        }
        String code = String.valueOf(1000 + random.nextInt(9000));
        codes.put(phone, code);
        System.out.println("SMS to " + phone + ": code " + code);
        return new JSONObject().put("sent", true);
    }

    private JSONObject patientByPhone(String phone) throws JSONException {
        for (JSONObject p : patients.values()) if (p.getString("phoneNumber").equals(phone)) return p;
        return null;
    }

    // An address record: absent keys keep the old value (or "" for a new address).
    private static JSONObject address(JSONObject body, JSONObject old, int id) throws JSONException {
        JSONObject a = new JSONObject().put("id", id);
        for (String k : ADDRESS_KEYS) {
            Object v = field(body, k);
            a.put(k, v != null ? String.valueOf(v) : old != null ? old.getString(k) : "");
        }
        return a;
    }

    private JSONObject setPatientAddress(JSONObject pa, JSONObject body) throws JSONException {
        int patientID = need(patients, intField(body, "patientID", pa.optInt("patientID")), "patient").getInt("id");
        int addressID = need(addresses, intField(body, "addressID", pa.optInt("addressID")), "address").getInt("id");
        Object name = field(body, "name");
        return pa.put("name", name != null ? String.valueOf(name) : pa.optString("name", "")).put("patientID", patientID).put("addressID", addressID);
    }

    private JSONObject patientAddressReply(JSONObject pa) throws JSONException {
        return withAddress(copy(pa), pa.getInt("addressID"));
    }

    // Adds the fields of address addressID (or empty ones) to a reply.
    private JSONObject withAddress(JSONObject reply, int addressID) throws JSONException {
        JSONObject a = addresses.get(addressID);
        reply.put("addressID", a == null ? 0 : addressID);
        for (String k : ADDRESS_KEYS) reply.put(k, a == null ? "" : a.getString(k));
        return reply;
    }

    // Request keys here are capitalised (DoctorID, PatientID, IsActive); field() ignores case.
    private JSONObject setPrescription(JSONObject p, JSONObject body) throws JSONException {
        int patientID = need(patients, intField(body, "patientID", p.optInt("patientID")), "patient").getInt("id");
        Object active = field(body, "isActive");
        return p.put("patientID", patientID).put("doctorID", intField(body, "doctorID", p.optInt("doctorID")))
                .put("isActive", active != null ? Boolean.parseBoolean(String.valueOf(active)) : p.optBoolean("isActive", true));
    }

    private JSONObject prescriptionReply(JSONObject p) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject i : images.values())
            if (i.getInt("prescriptionID") == p.getInt("id")) list.put(new JSONObject().put("id", i.getInt("id")).put("imageUrl", i.getString("imageUrl")));
        return copy(p).put("images", list);
    }

    // The raw bytes of the first part of a multipart/form-data body.
    private static byte[] multipart(String contentType, byte[] body) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) throw new Fail(400, "multipart/form-data with a boundary expected");
        String boundary = contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
        int open = indexOf(body, ("--" + boundary).getBytes(ISO_8859_1), 0, 1);
        int start = open < 0 ? -1 : indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), open, 1);
        // The closing boundary is searched from the end, so image bytes that look like it do no harm.
        int end = start < 0 ? -1 : indexOf(body, ("\r\n--" + boundary).getBytes(ISO_8859_1), body.length, -1);
        if (end < start + 4) throw new Fail(400, "malformed multipart body");
        return Arrays.copyOfRange(body, start + 4, end);
    }

    // Where pattern first occurs in data, searching from index from forwards (step 1) or backwards (step -1).
    private static int indexOf(byte[] data, byte[] pattern, int from, int step) {
        outer:
        for (int i = Math.min(from, data.length - pattern.length); i >= 0 && i <= data.length - pattern.length; i += step) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private JSONObject addOrder(JSONObject body) throws JSONException {
        int patientID = need(patients, intField(body, "patientID", 0), "patient").getInt("id");
        int prescriptionID = intField(body, "prescriptionID", 0), addressID = intField(body, "shippingAddressID", 0);
        int discountID = intField(body, "discountID", 0);
        if (prescriptionID != 0) need(prescriptions, prescriptionID, "prescription");
        if (addressID != 0) need(addresses, addressID, "address");
        else for (JSONObject pa : patientAddresses.values()) // the latest linked address
            if (pa.getInt("patientID") == patientID) addressID = pa.getInt("addressID");
        int id = nextId(orders);
        JSONObject o = new JSONObject().put("id", id).put("orderNumber", String.format("ORD%06d", id)).put("orderDate", DATE.format(Instant.now()))
                .put("patientID", patientID).put("shippingAddressID", addressID).put("pharmacyID", intField(body, "pharmacyID", 0))
                .put("prescriptionID", prescriptionID).put("discountID", discounts.containsKey(discountID) ? discountID : 0)
                .put("statusID", intField(body, "statusID", 0));
        orders.put(id, o);
        return orderReply(recompute(o));
    }

    private JSONObject addOrderDetail(JSONObject body) throws JSONException {
        JSONObject o = need(orders, intField(body, "orderID", 0), "order");
        JSONObject p = need(products, intField(body, "productID", 0), "product");
        double price = doubleField(body, "price", p.getDouble("price")), quantity = doubleField(body, "quantity", 1);
        double discount = doubleField(body, "discount", 0);
        int id = nextId(orderDetails);
        JSONObject d = new JSONObject().put("id", id).put("orderID", o.getInt("id")).put("productID", p.getInt("id"))
                .put("price", r2(price)).put("quantity", r2(quantity)).put("discountID", intField(body, "discountID", 0))
                .put("discount", r2(discount)).put("lineTotal", r2(r2(price) * r2(quantity) - r2(discount)));
        orderDetails.put(id, d);
        recompute(o);
        return orderDetailReply(d);
    }

    private JSONObject orderDetailReply(JSONObject d) throws JSONException {
        JSONObject p = products.get(d.getInt("productID"));
        return copy(d).put("productName", p.getString("name")).put("size", p.getString("size"))
                .put("isPrescriptionRequired", p.getBoolean("isPrescriptionRequired"));
    }

    // Recomputes an order's totals from its lines, its discount and the shipping rule.
    private JSONObject recompute(JSONObject o) throws JSONException {
        double subTotal = 0;
        boolean hasLines = false;
        for (JSONObject d : orderDetails.values())
            if (d.getInt("orderID") == o.getInt("id")) {
                subTotal += d.getDouble("lineTotal");
                hasLines = true;
            }
        subTotal = r2(subTotal);
        JSONObject discount = discounts.get(o.getInt("discountID"));
        double discountAmount = discount == null ? 0 : r2(subTotal * discount.getDouble("discountPercentage") / 100);
        double shipping = hasLines && subTotal < freeShippingThreshold ? shippingFee : 0;
        double total = r2(subTotal + shipping - discountAmount);
        return o.put("subTotal", subTotal).put("shippingAmount", shipping).put("discountAmount", discountAmount)
                .put("totalAmount", total).put("totalPaid", 0).put("totalDue", total);
    }

    private JSONObject orderReply(JSONObject o) throws JSONException {
        return withAddress(copy(o), o.getInt("shippingAddressID"));
    }

    private JSONArray orderList(int patientID, int minStatus, int maxStatus) throws JSONException {
        need(patients, patientID, "patient");
        JSONArray list = new JSONArray();
        for (JSONObject o : orders.values()) {
            int status = o.getInt("statusID");
            if (o.getInt("patientID") == patientID && status >= minStatus && status <= maxStatus) list.put(orderReply(o));
        }
        return list;
    }

    private JSONObject discountByCode(String code) throws JSONException {
        for (JSONObject d : discounts.values()) if (d.getString("code").equalsIgnoreCase(code.trim())) return d;
        throw new Fail(404, "no discount with code " + code);
    }

    // Helpers

    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static JSONObject need(Map<Integer, JSONObject> table, int id, String what) {
        JSONObject o = table.get(id);
        if (o == null) throw new Fail(404, "no " + what + " with id " + id);
        return o;
    }

    private static int nextId(Map<Integer, ?> table) {
        return table.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
    }

    private static double r2(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    private static byte[] error(String message) {
        return ("{\"error\":" + JSONObject.quote(message) + "}").getBytes(UTF_8);
    }

    private static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    private static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    private static JSONObject json(byte[] body) throws JSONException {
        String text = new String(body, UTF_8).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    // A body value by key, ignoring the key's case; null when absent or JSON null.
    private static Object field(JSONObject body, String key) {
        for (Iterator<String> it = body.keys(); it.hasNext(); ) {
            String k = it.next();
            if (k.equalsIgnoreCase(key) && !body.isNull(k)) return body.opt(k);
        }
        return null;
    }

    private static int intField(JSONObject body, String key, int otherwise) {
        Object v = field(body, key);
        return v == null ? otherwise : (int) Double.parseDouble(String.valueOf(v));
    }

    private static double doubleField(JSONObject body, String key, double otherwise) {
        Object v = field(body, key);
        return v == null ? otherwise : Double.parseDouble(String.valueOf(v));
    }

    // Query parameters, URL-decoded, with lower-case names.
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(name, UTF_8).toLowerCase(Locale.ROOT), URLDecoder.decode(value, UTF_8));
        }
        return q;
    }

    private static String qs(Map<String, String> q, String name) {
        return q.getOrDefault(name, "");
    }

    private static int qi(Map<String, String> q, String name) {
        String v = q.get(name);
        if (v == null || v.isEmpty()) throw new Fail(400, "query parameter " + name + " is required");
        return Integer.parseInt(v.trim());
    }
}
