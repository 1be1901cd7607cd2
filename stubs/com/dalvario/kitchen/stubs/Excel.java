// Stand-in for the kitchen's REST server (the real one can't be had), written from the app's calls.
// Excel export and import, with the columns the app's grids show.
package com.dalvario.kitchen.stubs;

import com.dalvario.kitchen.stubs.Kitchen.ApiError;
import com.dalvario.kitchen.stubs.Kitchen.Option;
import com.dalvario.kitchen.stubs.Kitchen.Order;
import com.dalvario.kitchen.stubs.Kitchen.Product;
import com.dalvario.kitchen.stubs.Kitchen.User;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

final class Excel {

    /** The app's ExcelSheet entries: slug and label, in its order. */
    static final String[][] SHEETS = {{"deliveries", "Deliveries"}, {"payments", "Payments"}, {"merchants", "Merchants"},
        {"items", "Items"}, {"employees", "Staff"}, {"salary", "Salary history"}, {"loans", "Loans"},
        {"prices", "Special prices"}, {"lists", "Dropdown choices"}};

    /** Each sheet's grid columns: title, then the JSON key it shows. */
    static final Map<String, String[][]> COLUMNS = Map.of(
        "deliveries", new String[][]{{"Date", "delivery_date"}, {"Merchant", "user_name"}, {"Item", "product_name"},
            {"Qty", "quantity"}, {"Amount", "subtotal"}, {"Rate", "unit_price"}},
        "payments", new String[][]{{"Date", "payment_date"}, {"Merchant", "user_name"}, {"Amount", "amount"},
            {"Mode", "payment_method"}, {"Note", "notes"}},
        "merchants", new String[][]{{"Name", "name"}, {"Area", "area"}, {"Phone", "phone"}, {"Balance due", "pending_balance"},
            {"Type", "account_type"}, {"Contact person", "contact_person"}, {"Address", "address"},
            {"Payment terms", "payment_terms"}, {"Active", "is_active"}},
        "items", new String[][]{{"Name", "name"}, {"Unit", "unit"}, {"Price", "price"}, {"Stock qty", "stock_quantity"},
            {"Category", "category"}, {"Description", "description"}, {"Active", "is_available"}},
        "employees", new String[][]{{"Name", "name"}, {"Designation", "job_title"}, {"Phone", "phone"}, {"Salary", "salary"},
            {"Loan balance", "loan_balance"}, {"Login email", "email"}, {"Joining date", "joining_date"}, {"Address", "address"},
            {"Account holder", "bank_account_name"}, {"Account number", "bank_account_number"}, {"IFSC", "bank_ifsc"},
            {"Bank", "bank_name"}, {"UPI ID", "upi_id"}, {"Active", "is_active"}},
        "salary", new String[][]{{"Month", "month"}, {"Staff", "employee_name"}, {"Salary", "salary_amount"},
            {"Loan deduction", "loan_deduction"}, {"Net paid", "net_paid"}, {"Paid on", "paid_on"}, {"Mode", "mode"}, {"Note", "note"}},
        "loans", new String[][]{{"Date", "issued_date"}, {"Staff", "user_name"}, {"Amount", "amount"}, {"Repaid", "repaid_amount"},
            {"Balance", "remaining_due"}, {"Note", "notes"}},
        "prices", new String[][]{{"Merchant", "merchant_name"}, {"Item", "product_name"}, {"Normal price", "price"},
            {"Special price", "custom_price"}},
        "lists", new String[][]{{"Merchant type", "merchant_type"}, {"Area", "area"}, {"Payment terms", "payment_terms"},
            {"Item category", "item_category"}, {"Item unit", "item_unit"}, {"Designation", "employee_role"},
            {"Payment mode", "payment_mode"}});

    static String label(String slug) {
        for (String[] s : SHEETS) if (s[0].equals(slug)) return s[1];
        throw new ApiError(404, "There is no sheet called " + slug + ".");
    }

    // ---- export ----

    static List<JsonObject> rows(Kitchen k, String slug) {
        List<JsonObject> rows = new ArrayList<>();
        switch (slug) {
            case "deliveries" -> {
                for (Order o : k.orders.stream().sorted(Comparator.comparing((Order o) -> o.delivery_date).thenComparing(o -> o.id)).toList()) {
                    JsonObject head = tree(o);
                    if (o.items.isEmpty()) {
                        head.addProperty("subtotal", o.total_amount);
                        rows.add(head);
                    }
                    for (Kitchen.Item i : o.items) {
                        JsonObject r = head.deepCopy();
                        tree(i).entrySet().forEach(e -> r.add(e.getKey(), e.getValue()));
                        rows.add(r);
                    }
                }
            }
            case "payments" -> k.payments.stream().sorted(Comparator.comparing((Kitchen.Payment p) -> p.payment_date))
                .forEach(p -> rows.add(tree(p)));
            case "merchants", "employees" -> k.users.stream().filter(u -> u.role.equals(slug.equals("merchants") ? "client" : "employee"))
                .forEach(u -> rows.add(tree(u)));
            case "items" -> k.products.forEach(p -> rows.add(tree(p)));
            case "salary" -> k.salary.forEach(s -> rows.add(tree(s)));
            case "loans" -> k.loans.forEach(l -> rows.add(tree(l)));
            case "prices" -> k.prices.forEach(p -> rows.add(tree(p)));
            default -> {
                for (String[] c : COLUMNS.get("lists")) {
                    List<Option> values = k.options.stream().filter(o -> o.list.equals(c[1])).toList();
                    for (int i = 0; i < values.size(); i++) {
                        if (rows.size() <= i) rows.add(new JsonObject());
                        rows.get(i).addProperty(c[1], values.get(i).value);
                    }
                }
            }
        }
        return rows;
    }

    static JsonObject tree(Object record) { return Kitchen.GSON.toJsonTree(record).getAsJsonObject(); }

    static byte[] export(Kitchen k, String file) {
        String slug = file.replaceFirst("\\.xlsx$", "");
        List<String> slugs = new ArrayList<>();
        if (slug.equals("workbook")) for (String[] s : SHEETS) slugs.add(s[0]);
        else slugs.add(slug);
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String s : slugs) {
                Sheet sheet = wb.createSheet(label(s));
                String[][] cols = COLUMNS.get(s);
                for (int c = 0; c < cols.length; c++) cellOf(sheet, 0, c).setCellValue(cols[c][0]);
                List<JsonObject> rows = rows(k, s);
                for (int r = 0; r < rows.size(); r++) {
                    for (int c = 0; c < cols.length; c++) {
                        JsonElement v = rows.get(r).get(cols[c][1]);
                        Cell cell = cellOf(sheet, r + 1, c);
                        if (cols[c][1].startsWith("is_")) cell.setCellValue(v == null || v.getAsInt() != 0 ? "Yes" : "No");
                        else if (v == null || v.isJsonNull()) cell.setBlank();
                        else if (v.getAsJsonPrimitive().isNumber()) cell.setCellValue(v.getAsDouble());
                        else cell.setCellValue(v.getAsString());
                    }
                }
            }
            wb.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static Cell cellOf(Sheet sheet, int row, int col) {
        var r = sheet.getRow(row) != null ? sheet.getRow(row) : sheet.createRow(row);
        return r.createCell(col);
    }

    // ---- import ----

    /** Checks every row and adds the good ones; a dry run works on a copy, so it saves nothing. */
    static Map<String, Object> importSheet(Kitchen live, String slug, byte[] xlsx, boolean dryRun, User by) {
        String label = label(slug);
        if (slug.equals("lists")) throw Kitchen.bad("Dropdown choices can't be uploaded.");
        Kitchen k = dryRun ? live.copy() : live;
        Sheet sheet;
        try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(xlsx))) {
            sheet = wb.getSheet(label) != null ? wb.getSheet(label) : wb.getSheet(slug) != null ? wb.getSheet(slug) : wb.getSheetAt(0);
        } catch (Exception e) {
            throw Kitchen.bad("That file is not an Excel workbook (.xlsx).");
        }
        Map<String, Integer> header = new HashMap<>();
        if (sheet.getRow(0) != null) sheet.getRow(0).forEach(c -> header.put(text(c).toLowerCase(Locale.ROOT), c.getColumnIndex()));
        int total = 0, ok = 0;
        List<Map<String, Object>> errors = new ArrayList<>(), skipped = new ArrayList<>();
        for (int n = 1; n <= sheet.getLastRowNum(); n++) {
            Row r = new Row(n + 1);
            for (Map.Entry<String, Integer> h : header.entrySet()) {
                String v = sheet.getRow(n) == null ? "" : text(sheet.getRow(n).getCell(h.getValue()));
                if (!v.isEmpty()) r.cells.put(h.getKey(), v);
            }
            if (r.cells.isEmpty()) continue;
            total++;
            Map<String, Object> body = body(k, slug, r);
            String there = r.errors.isEmpty() ? already(k, slug, body) : null;
            if (there != null) {
                skipped.add(Kitchen.row("row", r.n, "reason", there));
                continue;
            }
            if (r.errors.isEmpty()) {
                try {
                    create(k, slug, body, by);
                } catch (ApiError e) {
                    r.err(e.column, e.getMessage());
                }
            }
            if (r.errors.isEmpty()) ok++;
            else errors.addAll(r.errors);
        }
        int failed = (int) errors.stream().map(e -> e.get("row")).distinct().count();
        return Kitchen.row("sheet", slug, "rows_total", total, "rows_ok", ok, "rows_failed", failed,
            "rows_skipped", skipped.size(), "created", dryRun ? 0 : ok, "errors", errors, "skipped", skipped);
    }

    /** A cell as text: numbers plain, dates as yyyy-MM-dd, true/false as Yes/No. */
    static String text(Cell c) {
        if (c == null) return "";
        CellType t = c.getCellType() == CellType.FORMULA ? c.getCachedFormulaResultType() : c.getCellType();
        return switch (t) {
            case STRING -> c.getStringCellValue().trim();
            case NUMERIC -> DateUtil.isCellDateFormatted(c) ? c.getLocalDateTimeCellValue().toLocalDate().toString()
                : Kitchen.plain(c.getNumericCellValue());
            case BOOLEAN -> c.getBooleanCellValue() ? "Yes" : "No";
            default -> "";
        };
    }

    /** One data row: its cells by lower-cased title, and the problems found in it. */
    static final class Row {
        final int n;
        final Map<String, String> cells = new HashMap<>();
        final List<Map<String, Object>> errors = new ArrayList<>();
        Row(int n) { this.n = n; }

        String text(String title) { return cells.get(title.toLowerCase(Locale.ROOT)); }
        void err(String title, String message) { errors.add(Kitchen.row("row", n, "column", title, "message", message)); }
        String need(String title) {
            String v = text(title);
            if (v == null) err(title, title + " is needed.");
            return v;
        }
        Double number(String title, boolean needed, double min) {
            String v = needed ? need(title) : text(title);
            if (v == null) return null;
            try {
                double d = Double.parseDouble(v);
                if (d >= min) return d;
                err(title, title + (min > 0 ? " must be more than 0." : " must be 0 or more."));
            } catch (NumberFormatException e) {
                err(title, title + " must be a number.");
            }
            return null;
        }
        Integer whole(String title, boolean needed, double min) {
            Double d = number(title, needed, min);
            if (d != null && d != Math.rint(d)) err(title, title + " must be a whole number.");
            return d == null ? null : d.intValue();
        }
        String date(String title, String otherwise) {
            String v = text(title);
            if (v == null) return otherwise;
            try {
                return LocalDate.parse(v).toString();
            } catch (DateTimeParseException e) {
                err(title, "Write the date like 2025-01-31.");
                return null;
            }
        }
        String month(String title) {
            String v = need(title);
            if (v == null) return null;
            String ym = v.matches("\\d{4}-\\d{2}.*") ? v.substring(0, 7) : v;
            for (String f : new String[]{"yyyy-MM", "MMM yyyy", "MMMM yyyy"}) {
                try {
                    return YearMonth.parse(ym, DateTimeFormatter.ofPattern(f, Locale.ENGLISH)).toString();
                } catch (DateTimeParseException ignored) {
                    // try the next way of writing a month
                }
            }
            err(title, "Write the month like 2025-01.");
            return null;
        }
        Integer user(Kitchen k, String title, String role, String what) {
            String v = need(title);
            User u = v == null ? null : Kitchen.find(k.users, x -> x.role.equals(role) && x.name.equalsIgnoreCase(v));
            if (v != null && u == null) err(title, "No " + what + " is called " + v + ".");
            return u == null ? null : u.id;
        }
        Integer item(Kitchen k, String title) {
            String v = need(title);
            Product p = v == null ? null : Kitchen.find(k.products, x -> x.name.equalsIgnoreCase(v));
            if (v != null && p == null) err(title, "No item is called " + v + ".");
            return p == null ? null : p.id;
        }
    }

    static String first(Kitchen k, String list, String otherwise) {
        Option o = Kitchen.find(k.options, x -> x.list.equals(list));
        return o == null ? otherwise : o.value;
    }

    /** The row as the body of the matching create call, the way the app sends it. */
    static Map<String, Object> body(Kitchen k, String slug, Row r) {
        Map<String, Object> b = new HashMap<>();
        for (String[] c : COLUMNS.get(slug)) b.put(c[1], r.text(c[0]));
        switch (slug) {
            case "deliveries" -> {
                Integer m = r.user(k, "Merchant", "client", "merchant"), p = r.item(k, "Item");
                Integer q = r.whole("Qty", true, 1);
                Double rate = r.number("Rate", false, 0);
                if (rate == null && m != null && p != null) rate = k.rate(k.merchant(m), k.product(p));
                b.put("user_id", m);
                b.put("delivery_date", r.date("Date", Kitchen.today()));
                b.put("delivery_status", "delivered");
                b.put("items", List.of(Kitchen.row("product_id", p, "quantity", q, "unit_price", rate)));
            }
            case "payments" -> {
                b.put("user_id", r.user(k, "Merchant", "client", "merchant"));
                b.put("amount", r.number("Amount", true, 0.01));
                b.put("payment_date", r.date("Date", Kitchen.today()));
                if (r.text("Mode") == null) b.put("payment_method", first(k, "payment_mode", "Cash"));
            }
            case "merchants" -> {
                r.need("Name");
                b.remove("pending_balance");
                if (r.text("Type") == null) b.put("account_type", first(k, "merchant_type", "Shop"));
            }
            case "items" -> {
                r.need("Name");
                b.put("price", r.number("Price", true, 0));
                b.put("stock_quantity", r.whole("Stock qty", false, Double.NEGATIVE_INFINITY));
                if (r.text("Unit") == null) b.put("unit", first(k, "item_unit", "piece"));
                if (r.text("Category") == null) b.put("category", first(k, "item_category", "General"));
            }
            case "employees" -> {
                r.need("Name");
                b.remove("loan_balance");
                b.put("account_type", "employee");
                b.put("salary", r.number("Salary", false, 0));
                b.put("joining_date", r.date("Joining date", null));
            }
            case "salary" -> {
                b.put("employee_id", r.user(k, "Staff", "employee", "staff member"));
                b.put("month", r.month("Month"));
                b.put("salary_amount", r.number("Salary", true, 0));
                b.put("loan_deduction", r.number("Loan deduction", false, 0));
                b.put("net_paid", r.number("Net paid", false, Double.NEGATIVE_INFINITY));
                b.put("paid_on", r.date("Paid on", Kitchen.today()));
            }
            case "loans" -> {
                b.put("user_id", r.user(k, "Staff", "employee", "staff member"));
                b.put("amount", r.number("Amount", true, 0.01));
                b.put("issued_date", r.date("Date", Kitchen.today()));
            }
            default -> {
                b.put("user_id", r.user(k, "Merchant", "client", "merchant"));
                b.put("product_id", r.item(k, "Item"));
                b.put("custom_price", r.number("Special price", true, 0));
            }
        }
        b.values().removeIf(v -> v == null);
        return b;
    }

    /** Why the row is already there, or null when it is new. */
    static String already(Kitchen k, String slug, Map<String, Object> b) {
        Object user = b.get("user_id");
        String name = (String) b.get("name");
        boolean there = switch (slug) {
            case "deliveries" -> {
                Map<?, ?> line = (Map<?, ?>) ((List<?>) b.get("items")).get(0);
                yield k.orders.stream().anyMatch(o -> o.user_id.equals(user) && o.delivery_date.equals(b.get("delivery_date"))
                    && o.items.stream().anyMatch(i -> i.product_id.equals(line.get("product_id")) && i.quantity.equals(line.get("quantity"))
                    && Math.abs(i.unit_price - (Double) line.get("unit_price")) < 0.005));
            }
            case "payments" -> k.payments.stream().anyMatch(p -> p.user_id.equals(user)
                && p.payment_date.equals(b.get("payment_date")) && Math.abs(p.amount - (Double) b.get("amount")) < 0.005);
            case "merchants" -> k.users.stream().anyMatch(u -> u.role.equals("client") && u.name.equalsIgnoreCase(name));
            case "items" -> k.products.stream().anyMatch(p -> p.name.equalsIgnoreCase(name));
            case "employees" -> k.users.stream().anyMatch(u -> u.role.equals("employee") && (u.name.equalsIgnoreCase(name)
                || u.email != null && u.email.equalsIgnoreCase((String) b.get("email"))));
            case "salary" -> k.salary.stream().anyMatch(s -> s.employee_id.equals(b.get("employee_id")) && s.month.equals(b.get("month")));
            case "loans" -> k.loans.stream().anyMatch(l -> l.user_id.equals(user)
                && l.issued_date.equals(b.get("issued_date")) && Math.abs(l.amount - (Double) b.get("amount")) < 0.005);
            default -> k.prices.stream().anyMatch(p -> p.user_id.equals(user) && p.product_id.equals(b.get("product_id")));
        };
        if (!there) return null;
        return switch (slug) {
            case "deliveries" -> "This delivery is already there.";
            case "payments" -> "This payment is already there.";
            case "merchants" -> "A merchant called " + name + " is already there.";
            case "items" -> "An item called " + name + " is already there.";
            case "employees" -> "This staff member is already there.";
            case "salary" -> "This month's salary for this staff member is already there.";
            case "loans" -> "This loan is already there.";
            default -> "That merchant already has a special price for this item.";
        };
    }

    static void create(Kitchen k, String slug, Map<String, Object> b, User by) {
        switch (slug) {
            case "deliveries" -> k.createOrder(b, by);
            case "payments" -> k.createPayment(b, by);
            case "merchants", "employees" -> k.createUser(b);
            case "items" -> k.createProduct(b);
            case "salary" -> k.createSalary(b);
            case "loans" -> k.createLoan(b);
            default -> k.setPrice(k.merchant(b.get("user_id")), b);
        }
    }
}
