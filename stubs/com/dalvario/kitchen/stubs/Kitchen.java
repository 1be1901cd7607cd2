// Stand-in for the kitchen's REST server (the real one can't be had), written from the app's calls.
// The kitchen's data, in memory, and the rules each call follows.
package com.dalvario.kitchen.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Kitchen {

    /** A refusal: the HTTP status and the message the app shows; column is for import rows. */
    static final class ApiError extends RuntimeException {
        final int status;
        String column = "";
        ApiError(int status, String message) { super(message); this.status = status; }
    }

    // Records, with the JSON names of the app's data/model classes.
    static class Rec { Integer id; }
    static final class User extends Rec {
        String name, email, role, account_type, area, contact_person, phone, address, payment_terms;
        Double pending_balance;
        String job_title;
        Double salary;
        String joining_date;
        Integer is_active = 1;
        Double loan_balance;
        String bank_account_name, bank_account_number, bank_ifsc, bank_name, upi_id;
        transient String password;
    }
    static final class Product extends Rec {
        String name, category, unit;
        Double price = 0.0;
        Integer stock_quantity = 0;
        String description;
        Integer is_available = 1;
    }
    static final class Item extends Rec {
        Integer product_id;
        String product_name;
        Integer quantity;
        Double unit_price, subtotal;
    }
    static final class Order extends Rec {
        Integer user_id;
        String user_name;
        Double total_amount;
        String status, created_at, delivery_date;
        List<Item> items = new ArrayList<>();
        Integer created_by;
    }
    static final class Payment extends Rec {
        Integer user_id;
        String user_name;
        Double amount;
        String payment_date, payment_method, payment_type, notes, created_at;
        Integer created_by;
    }
    static final class Repayment { Double amount; String date; Integer salary_id; }
    static final class Loan extends Rec {
        Integer user_id;
        String user_name;
        Double amount;
        String issued_date;
        Double repaid_amount, remaining_due;
        String notes, purpose;
        List<Repayment> repayments = new ArrayList<>();
    }
    static final class Salary extends Rec {
        Integer employee_id;
        String employee_name, month;
        Double salary_amount, loan_deduction, net_paid;
        String paid_on, mode, note;
    }
    static final class Option extends Rec { String list, value; Integer sort_order; }
    static final class Price {
        Integer user_id;
        String merchant_name;
        Integer product_id;
        String product_name;
        Double price, custom_price;
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final String[] USER_FIELDS = {"name", "email", "account_type", "area", "contact_person", "phone", "address",
        "payment_terms", "job_title", "salary", "joining_date", "is_active", "bank_account_name", "bank_account_number",
        "bank_ifsc", "bank_name", "upi_id"};
    static final String[] PRODUCT_FIELDS = {"name", "category", "unit", "price", "stock_quantity", "description", "is_available"};
    static final String[] SALARY_FIELDS = {"month", "salary_amount", "loan_deduction", "net_paid", "paid_on", "mode", "note"};

    int nextId = 1;
    List<User> users = new ArrayList<>();
    List<Product> products = new ArrayList<>();
    List<Order> orders = new ArrayList<>();
    List<Payment> payments = new ArrayList<>();
    List<Loan> loans = new ArrayList<>();
    List<Salary> salary = new ArrayList<>();
    List<Option> options = new ArrayList<>();
    List<Price> prices = new ArrayList<>();

    /** A full copy, for an import's dry run (passwords are left out). */
    Kitchen copy() { return GSON.fromJson(GSON.toJson(this), Kitchen.class); }

    // ---- values as the app sends them (numbers arrive as Double, keys as snake_case or camelCase) ----

    static ApiError bad(String message) { return new ApiError(400, message); }
    static Map<String, Object> ok() { return Map.of("ok", true); }
    static Map<String, Object> created(int id) { return Map.of("id", id); }
    static String now() { return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(); }
    static String today() { return LocalDate.now().toString(); }
    static double round2(double d) { return Math.round(d * 100) / 100.0; }
    static String plain(double d) { return BigDecimal.valueOf(round2(d)).stripTrailingZeros().toPlainString(); }

    static boolean has(Map<String, Object> b, String key) { return b.containsKey(key) || b.containsKey(camel(key)); }
    static Object val(Map<String, Object> b, String key) { return b.containsKey(key) ? b.get(key) : b.get(camel(key)); }
    static String camel(String key) {
        Matcher m = Pattern.compile("_([a-z])").matcher(key);
        StringBuilder s = new StringBuilder();
        while (m.find()) m.appendReplacement(s, m.group(1).toUpperCase(Locale.ROOT));
        return m.appendTail(s).toString();
    }
    static String str(Object v) {
        if (v == null) return null;
        String s = v instanceof Double d && d == Math.rint(d) ? String.valueOf(d.longValue()) : v.toString().trim();
        return s.isEmpty() ? null : s;
    }
    static Double num(Object v) {
        if (v instanceof Number n) return n.doubleValue();
        String s = str(v);
        if (s == null) return null;
        try { return Double.parseDouble(s); } catch (NumberFormatException e) { throw bad("\"" + s + "\" is not a number."); }
    }
    static Integer whole(Object v) { Double d = num(v); return d == null ? null : (int) Math.round(d); }
    static Integer flag(Object v) {
        if (v == null) return null;
        if (v instanceof Boolean b) return b ? 1 : 0;
        if (v instanceof Number n) return n.doubleValue() != 0 ? 1 : 0;
        return YES.contains(v.toString().trim().toLowerCase(Locale.ROOT)) ? 1 : 0;
    }
    static final Set<String> YES = Set.of("yes", "y", "true", "1", "active");

    /** Copies the named fields that the body holds onto the record, each as its field's type. */
    static void set(Object rec, Map<String, Object> b, String... fields) {
        for (String f : fields) {
            if (!has(b, f)) continue;
            Object v = val(b, f);
            try {
                Field field = rec.getClass().getDeclaredField(f);
                Class<?> t = field.getType();
                field.set(rec, t == String.class ? str(v) : t == Double.class ? (Object) num(v) : f.startsWith("is_") ? flag(v) : whole(v));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static <T> T find(List<T> list, Predicate<T> p) { return list.stream().filter(p).findFirst().orElse(null); }
    static <T extends Rec> T get(List<T> list, int id) {
        T t = find(list, r -> r.id == id);
        if (t == null) throw new ApiError(404, "That record is no longer there.");
        return t;
    }
    User user(Object id, String role, String message) {
        Integer i = whole(id);
        User u = i == null ? null : find(users, x -> x.id.equals(i) && role.equals(x.role));
        if (u == null) throw bad(message);
        return u;
    }
    User merchant(Object id) { return user(id, "client", "Choose a merchant."); }
    User employee(Object id) { return user(id, "employee", "Choose a staff member."); }
    Product product(Object id) {
        Integer i = whole(id);
        Product p = i == null ? null : find(products, x -> x.id.equals(i));
        if (p == null) throw bad("Choose an item.");
        return p;
    }
    static String date(Object v) { String s = str(v); return s == null ? today() : s; }
    static boolean counts(Order o) { return o.status == null || "completed".equals(o.status); }

    // ---- derived values ----

    double balance(int userId) {
        double due = 0;
        for (Order o : orders) if (o.user_id == userId && counts(o)) due += total(o);
        for (Payment p : payments) if (p.user_id == userId) due -= p.amount;
        return round2(due);
    }
    static double total(Order o) { return round2(o.items.stream().mapToDouble(i -> i.quantity * i.unit_price).sum()); }
    static double repaid(Loan l) { return round2(l.repayments.stream().mapToDouble(r -> r.amount).sum()); }
    static double remaining(Loan l) { return round2(l.amount - repaid(l)); }
    double rate(User m, Product p) {
        Price sp = find(prices, x -> x.user_id.equals(m.id) && x.product_id.equals(p.id));
        return sp != null ? sp.custom_price : p.price == null ? 0 : p.price;
    }
    String nameOf(Integer userId) { User u = userId == null ? null : find(users, x -> x.id.equals(userId)); return u == null ? null : u.name; }

    /** Refreshes the names, totals and balances that answers carry. */
    void fill() {
        for (User u : users) {
            u.pending_balance = "client".equals(u.role) ? balance(u.id) : null;
            u.loan_balance = "employee".equals(u.role)
                ? round2(loans.stream().filter(l -> l.user_id.equals(u.id)).mapToDouble(Kitchen::remaining).sum()) : null;
        }
        for (Order o : orders) {
            o.user_name = nameOf(o.user_id);
            for (Item i : o.items) {
                Product p = find(products, x -> x.id.equals(i.product_id));
                if (p != null) i.product_name = p.name;
                i.subtotal = round2(i.quantity * i.unit_price);
            }
            o.total_amount = total(o);
        }
        for (Payment p : payments) p.user_name = nameOf(p.user_id);
        for (Loan l : loans) { l.user_name = nameOf(l.user_id); l.repaid_amount = repaid(l); l.remaining_due = remaining(l); }
        for (Salary s : salary) s.employee_name = nameOf(s.employee_id);
        for (Price sp : prices) {
            Product p = find(products, x -> x.id.equals(sp.product_id));
            sp.merchant_name = nameOf(sp.user_id);
            sp.product_name = p.name;
            sp.price = p.price;
        }
        options.sort(Comparator.comparing((Option o) -> o.sort_order).thenComparing(o -> o.id));
    }

    // ---- users and special prices ----

    Map<String, Object> createUser(Map<String, Object> b) {
        User u = new User();
        u.role = "employee".equals(str(val(b, "account_type"))) ? "employee" : "client";
        if (str(val(b, "name")) == null) throw bad("A name is needed.");
        updateUser(u, b);
        u.id = nextId++;
        users.add(u);
        return created(u.id);
    }

    Map<String, Object> updateUser(User u, Map<String, Object> b) {
        if (has(b, "name") && str(val(b, "name")) == null) throw bad("A name is needed.");
        String email = str(val(b, "email"));
        if (email != null && find(users, x -> x != u && email.equalsIgnoreCase(x.email)) != null) {
            throw new ApiError(409, "That email is already in use.");
        }
        set(u, b, USER_FIELDS);
        if (has(b, "password")) setPassword(u, b);
        return ok();
    }

    Map<String, Object> setPassword(User u, Map<String, Object> b) {
        String pw = str(val(b, "password"));
        if (pw == null || pw.length() < 6) throw bad("A password needs at least 6 characters.");
        u.password = pw;
        return ok();
    }

    Map<String, Object> setPrice(User m, Map<String, Object> b) {
        Product p = product(val(b, "product_id"));
        Double price = num(val(b, "custom_price"));
        if (price == null || price < 0) throw bad("Special price must be a number, 0 or more.");
        Price sp = find(prices, x -> x.user_id.equals(m.id) && x.product_id.equals(p.id));
        if (sp == null) {
            sp = new Price();
            sp.user_id = m.id;
            sp.product_id = p.id;
            prices.add(sp);
        }
        sp.custom_price = price;
        return ok();
    }

    Map<String, Object> deletePrice(int merchantId, int productId) {
        if (!prices.removeIf(x -> x.user_id == merchantId && x.product_id == productId)) {
            throw new ApiError(404, "That special price is no longer there.");
        }
        return ok();
    }

    // ---- deliveries (orders): each line's quantity leaves the item's stock ----

    void stock(Integer productId, int delta) {
        Product p = find(products, x -> x.id.equals(productId));
        if (p != null) p.stock_quantity = (p.stock_quantity == null ? 0 : p.stock_quantity) + delta;
    }

    static int quantity(Object v) {
        Double q = num(v);
        if (q == null || q < 1 || q != Math.rint(q)) throw bad("Qty must be a whole number, 1 or more.");
        return q.intValue();
    }

    Map<String, Object> createOrder(Map<String, Object> b, User by) {
        User m = merchant(val(b, "user_id"));
        if (!(val(b, "items") instanceof List<?> lines) || lines.isEmpty()) throw bad("A delivery needs at least one item.");
        Order o = new Order();
        for (Object line : lines) {
            @SuppressWarnings("unchecked") Map<String, Object> l = (Map<String, Object>) line;
            Item i = new Item();
            Product p = product(val(l, "product_id"));
            i.product_id = p.id;
            i.product_name = p.name;
            i.quantity = quantity(val(l, "quantity"));
            Double price = num(val(l, "unit_price"));
            i.unit_price = price != null ? price : rate(m, p);
            o.items.add(i);
        }
        for (Item i : o.items) { i.id = nextId++; stock(i.product_id, -i.quantity); }
        String status = str(val(b, "delivery_status"));
        o.status = status == null ? null : status.equals("delivered") ? "completed" : status;
        o.id = nextId++;
        o.user_id = m.id;
        o.delivery_date = date(val(b, "delivery_date"));
        o.created_at = now();
        o.created_by = by.id;
        orders.add(o);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("orderId", o.id);
        out.put("totalAmount", total(o));
        out.put("newPendingBalance", balance(m.id));
        return out;
    }

    Map<String, Object> updateOrder(Order o, Map<String, Object> b) {
        if (has(b, "user_id")) o.user_id = merchant(val(b, "user_id")).id;
        if (has(b, "delivery_date")) o.delivery_date = date(val(b, "delivery_date"));
        return ok();
    }

    Map<String, Object> updateItem(Order o, Item i, Map<String, Object> b) {
        Product p = product(has(b, "product_id") ? val(b, "product_id") : i.product_id);
        int q = has(b, "quantity") ? quantity(val(b, "quantity")) : i.quantity;
        Double price = num(val(b, "unit_price"));
        if (price == null) price = p.id.equals(i.product_id) ? i.unit_price : rate(merchant(o.user_id), p);
        stock(i.product_id, i.quantity);
        stock(p.id, -q);
        i.product_id = p.id;
        i.product_name = p.name;
        i.quantity = q;
        i.unit_price = price;
        return ok();
    }

    Map<String, Object> deleteItem(Order o, Item i) {
        stock(i.product_id, i.quantity);
        o.items.remove(i);
        return ok();
    }

    Map<String, Object> deleteOrder(Order o) {
        for (Item i : o.items) stock(i.product_id, i.quantity);
        orders.remove(o);
        return ok();
    }

    // ---- payments ----

    static void positive(Map<String, Object> b, boolean needed) {
        if (!needed && !has(b, "amount")) return;
        Double a = num(val(b, "amount"));
        if (a == null || a <= 0) throw bad("Amount must be more than 0.");
    }

    Map<String, Object> createPayment(Map<String, Object> b, User by) {
        User m = merchant(val(b, "user_id"));
        positive(b, true);
        Payment p = new Payment();
        set(p, b, "amount", "payment_date", "payment_method", "payment_type", "notes");
        p.payment_date = date(p.payment_date);
        p.id = nextId++;
        p.user_id = m.id;
        p.created_at = now();
        p.created_by = by.id;
        payments.add(p);
        return created(p.id);
    }

    Map<String, Object> updatePayment(Payment p, Map<String, Object> b) {
        if (has(b, "user_id")) p.user_id = merchant(val(b, "user_id")).id;
        positive(b, false);
        set(p, b, "amount", "payment_date", "payment_method", "notes");
        return ok();
    }

    // ---- loans, repayments and salary (a salary's loan deduction repays the oldest open loans) ----

    Map<String, Object> createLoan(Map<String, Object> b) {
        User e = employee(val(b, "user_id"));
        positive(b, true);
        Loan l = new Loan();
        set(l, b, "amount", "issued_date", "notes", "purpose");
        l.issued_date = date(l.issued_date);
        l.id = nextId++;
        l.user_id = e.id;
        loans.add(l);
        return created(l.id);
    }

    Map<String, Object> updateLoan(Loan l, Map<String, Object> b) {
        Integer who = has(b, "user_id") ? employee(val(b, "user_id")).id : l.user_id;
        positive(b, false);
        Double amount = num(val(b, "amount"));
        if (amount != null && amount < repaid(l) - 0.005) throw bad("The amount can't be less than the " + plain(repaid(l)) + " already repaid.");
        l.user_id = who;
        set(l, b, "amount", "issued_date", "notes", "purpose");
        return ok();
    }

    Map<String, Object> deleteLoan(Loan l) {
        if (!l.repayments.isEmpty()) throw new ApiError(409, "This loan has repayments and can't be deleted.");
        loans.remove(l);
        return ok();
    }

    Map<String, Object> repay(Loan l, Map<String, Object> b) {
        positive(b, true);
        double amount = num(val(b, "amount")), left = remaining(l);
        if (amount > left + 0.005) throw bad("That is more than the " + plain(left) + " this loan still owes.");
        Repayment r = new Repayment();
        r.amount = Math.min(amount, left);
        r.date = date(val(b, "payment_date"));
        l.repayments.add(r);
        return ok();
    }

    void deduct(Salary s) {
        double left = s.loan_deduction == null ? 0 : s.loan_deduction;
        if (left <= 0) return;
        List<Loan> open = loans.stream().filter(l -> l.user_id.equals(s.employee_id) && remaining(l) > 0)
            .sorted(Comparator.comparing((Loan l) -> l.issued_date).thenComparing(l -> l.id)).toList();
        double owed = open.stream().mapToDouble(Kitchen::remaining).sum();
        if (left > owed + 0.005) {
            ApiError e = bad("The loan deduction is more than the " + plain(owed) + " " + nameOf(s.employee_id) + " owes.");
            e.column = "Loan deduction";
            throw e;
        }
        for (Loan l : open) {
            if (left <= 0.005) break;
            Repayment r = new Repayment();
            r.amount = Math.min(left, remaining(l));
            r.date = s.paid_on;
            r.salary_id = s.id;
            l.repayments.add(r);
            left -= r.amount;
        }
    }

    void undeduct(Salary s) { for (Loan l : loans) l.repayments.removeIf(r -> s.id.equals(r.salary_id)); }

    static void salaryRules(Salary s, Map<String, Object> b) {
        if (s.month == null) throw bad("A salary row needs its month.");
        if (s.salary_amount == null) throw bad("Type the salary.");
        if (s.loan_deduction == null) s.loan_deduction = 0.0;
        boolean recount = !has(b, "net_paid") && (has(b, "salary_amount") || has(b, "loan_deduction"));
        if (s.net_paid == null || recount) s.net_paid = round2(s.salary_amount - s.loan_deduction);
        s.paid_on = date(s.paid_on);
    }

    Map<String, Object> createSalary(Map<String, Object> b) {
        User e = employee(val(b, "employee_id"));
        Salary s = new Salary();
        set(s, b, SALARY_FIELDS);
        salaryRules(s, b);
        s.id = nextId++;
        s.employee_id = e.id;
        deduct(s);
        salary.add(s);
        return created(s.id);
    }

    Map<String, Object> updateSalary(Salary s, Map<String, Object> b) {
        Salary next = GSON.fromJson(GSON.toJson(s), Salary.class);
        if (has(b, "employee_id")) next.employee_id = employee(val(b, "employee_id")).id;
        set(next, b, SALARY_FIELDS);
        salaryRules(next, b);
        undeduct(s);
        try {
            deduct(next);
        } catch (ApiError e) {
            deduct(s);
            throw e;
        }
        salary.set(salary.indexOf(s), next);
        return ok();
    }

    Map<String, Object> deleteSalary(Salary s) {
        undeduct(s);
        salary.remove(s);
        return ok();
    }

    // ---- dropdown choices and items ----

    Map<String, Object> createOption(Map<String, Object> b) {
        Option o = new Option();
        set(o, b, "list", "value");
        if (o.list == null || o.value == null) throw bad("A choice needs its list and a value.");
        o.sort_order = options.stream().filter(x -> x.list.equals(o.list)).mapToInt(x -> x.sort_order).max().orElse(0) + 1;
        o.id = nextId++;
        options.add(o);
        return created(o.id);
    }

    Map<String, Object> updateOption(Option o, Map<String, Object> b) {
        if (has(b, "value") && str(val(b, "value")) == null) throw bad("A choice can't be empty.");
        set(o, b, "value", "sort_order");
        return ok();
    }

    Map<String, Object> createProduct(Map<String, Object> b) {
        if (str(val(b, "name")) == null) throw bad("An item needs a name.");
        Product p = new Product();
        set(p, b, PRODUCT_FIELDS);
        p.id = nextId++;
        products.add(p);
        return created(p.id);
    }

    Map<String, Object> updateProduct(Product p, Map<String, Object> b) {
        if (has(b, "name") && str(val(b, "name")) == null) throw bad("An item needs a name.");
        set(p, b, PRODUCT_FIELDS);
        return ok();
    }

    Map<String, Object> addStock(Product p, Map<String, Object> b) {
        Integer delta = whole(val(b, "delta"));
        if (delta == null) throw bad("Type how much was added.");
        stock(p.id, delta);
        return ok();
    }

    Map<String, Object> deleteProduct(Product p) {
        products.remove(p);
        prices.removeIf(x -> x.product_id.equals(p.id));
        return ok();
    }

    // ---- summary, statement, today ----

    Map<String, Object> summary(int tz) {
        String month = YearMonth.now(ZoneOffset.ofTotalSeconds(tz * 60)).toString();
        double sent = orders.stream().filter(o -> counts(o) && o.delivery_date.startsWith(month)).mapToDouble(Kitchen::total).sum();
        double collected = payments.stream().filter(p -> p.payment_date.startsWith(month)).mapToDouble(p -> p.amount).sum();
        double due = users.stream().filter(u -> "client".equals(u.role)).mapToDouble(u -> balance(u.id)).sum();
        return Map.of("overview", Map.of("sent_value", round2(sent), "collected", round2(collected), "total_due", round2(due)));
    }

    Map<String, Object> statement(User u) {
        return Map.of("user", u,
            "orders", orders.stream().filter(o -> o.user_id.equals(u.id)).toList(),
            "payments", payments.stream().filter(p -> p.user_id.equals(u.id)).toList());
    }

    /** Days a payment term allows: "7 days" 7, "Net 15" 15, "Weekly" 7, "2 weeks" 14, "Monthly" 30, else 0. */
    static int termDays(String terms) {
        if (terms == null) return 0;
        String t = terms.toLowerCase(Locale.ROOT);
        Matcher m = Pattern.compile("\\d+").matcher(t);
        int n = m.find() ? Integer.parseInt(m.group()) : t.contains("week") || t.contains("month") ? 1 : 0;
        return n * (t.contains("week") ? 7 : t.contains("month") ? 30 : 1);
    }

    Map<String, Object> todayPlan() {
        LocalDate day = LocalDate.now();
        List<String> history = new ArrayList<>();
        for (int w = 1; w <= 4; w++) {
            String d = day.minusWeeks(w).toString();
            if (orders.stream().anyMatch(o -> counts(o) && d.equals(o.delivery_date))) history.add(d);
        }
        String from = day.minusDays(27).toString(), to = day.toString();
        List<Map<String, Object>> cook = new ArrayList<>(), low = new ArrayList<>(), collect = new ArrayList<>();
        for (Product p : products.stream().sorted(Comparator.comparing(p -> p.name.toLowerCase(Locale.ROOT))).toList()) {
            double usual = 0, recent = 0;
            for (Order o : orders) {
                if (!counts(o)) continue;
                for (Item i : o.items) {
                    if (!i.product_id.equals(p.id)) continue;
                    if (history.contains(o.delivery_date)) usual += i.quantity;
                    if (o.delivery_date.compareTo(from) >= 0 && o.delivery_date.compareTo(to) <= 0) recent += i.quantity;
                }
            }
            double stock = p.stock_quantity == null ? 0 : p.stock_quantity;
            if (usual > 0) {
                usual = round2(usual / history.size());
                cook.add(row("product_id", p.id, "name", p.name, "unit", p.unit, "usual_qty", usual, "in_stock", stock,
                    "to_make", round2(Math.max(0, usual - stock))));
            }
            double perDay = recent / 28;
            if (perDay > 0 && stock / perDay < 3) {
                low.add(row("product_id", p.id, "name", p.name, "unit", p.unit, "in_stock", stock,
                    "sent_per_day", round2(perDay), "days_left", round2(Math.max(0, stock) / perDay)));
            }
        }
        low.sort(Comparator.comparing((Map<String, Object> m) -> (Double) m.get("days_left")));
        for (User u : users) {
            double due = balance(u.id);
            if (!"client".equals(u.role) || due <= 0.005) continue;
            String last = payments.stream().filter(p -> p.user_id.equals(u.id)).map(p -> p.payment_date).max(String::compareTo).orElse(null);
            String since = last != null ? last : orders.stream().filter(o -> o.user_id.equals(u.id) && counts(o))
                .map(o -> o.delivery_date).min(String::compareTo).orElse(to);
            long days = ChronoUnit.DAYS.between(LocalDate.parse(since.substring(0, 10)), day);
            collect.add(row("user_id", u.id, "name", u.name, "phone", u.phone, "balance_due", due,
                "payment_terms", u.payment_terms, "last_payment_date", last,
                "days_since_payment", last == null ? null : days, "overdue", days > termDays(u.payment_terms)));
        }
        collect.sort(Comparator.comparing((Map<String, Object> m) -> -(Double) m.get("balance_due")));
        return row("date", to, "weekday", day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH),
            "weeks_of_history", history.size(), "cook", cook, "collect", collect, "low_stock", low);
    }

    static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
