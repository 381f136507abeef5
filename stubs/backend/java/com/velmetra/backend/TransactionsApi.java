// Stand-in for the app's REST backend: reports and history, computed from the driver's stored
// transactions (Store.Driver.transactions, TransactionFC shape, UTC timestamps). Both take the
// same filters: repeated vehicle_type (the site's profile icon) and merchant (merchant uid),
// transaction_amount_gte / _lt on the amount paid (gross less discount), time_period_gte / _lt
// on the UTC day (yyyy-MM-dd). profile/transactions/stats/ answers one report per month (of this
// year when no time filter is given); profile/transactions/list/ the transactions grouped by
// month, newest first, with the totals. payments/{uid}/send-receipt/ emails the tax invoice of
// one of the driver's transactions to the driver's email (written to the log).
package com.velmetra.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velmetra.backend.Backend.Reply;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class TransactionsApi {
    static void register(Backend backend) {
        backend.route("GET", "profile/transactions/stats/", true, TransactionsApi::stats);
        backend.route("GET", "profile/transactions/list/", true, TransactionsApi::list);
        backend.route("POST", "payments/([\\w-]+)/send-receipt/", true, call -> sendReceipt(backend, call));
    }

    /** The driver's transactions that pass the call's filters, newest first. */
    static List<JsonObject> matching(Backend.Call call, String defaultFrom) {
        String from = call.query("time_period_gte") == null && call.query("time_period_lt") == null ? defaultFrom : call.query("time_period_gte");
        List<JsonObject> found = new ArrayList<>();
        synchronized (call.driver) {
            for (int i = call.driver.transactions.size() - 1; i >= 0; i--) { // the later kept first within a second
                JsonObject t = call.driver.transactions.get(i).getAsJsonObject();
                double paid = paid(t);
                LocalDate day = LocalDateTime.parse(t.get("timestamp").getAsString()).toLocalDate();
                if ((call.query("vehicle_type") == null || call.query.get("vehicle_type").contains(t.getAsJsonObject("site").get("vehicle_type").getAsString()))
                        && (call.query("merchant") == null || call.query.get("merchant").contains(t.get("merchant_id").getAsString()))
                        && (call.query("transaction_amount_gte") == null || paid >= Double.parseDouble(call.query("transaction_amount_gte")))
                        && (call.query("transaction_amount_lt") == null || paid < Double.parseDouble(call.query("transaction_amount_lt")))
                        && (from == null || !day.isBefore(LocalDate.parse(from)))
                        && (call.query("time_period_lt") == null || day.isBefore(LocalDate.parse(call.query("time_period_lt"))))) {
                    found.add(t.deepCopy());
                }
            }
        }
        found.sort(Comparator.comparing((JsonObject t) -> t.get("timestamp").getAsString()).reversed());
        return found;
    }

    static double paid(JsonObject t) {
        return t.get("gross_value").getAsDouble() - t.get("discount_total").getAsDouble();
    }

    static YearMonth month(JsonObject t) {
        return YearMonth.from(LocalDateTime.parse(t.get("timestamp").getAsString()));
    }

    static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    /**
     * Per month: count, litres, amount paid, amount per day (over the days gone by in this month,
     * the whole month before), the site most filled at, and the amount per vehicle type.
     */
    static Reply stats(Backend.Call call) {
        Map<YearMonth, List<JsonObject>> months = new TreeMap<>();
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        for (JsonObject t : matching(call, today.withDayOfYear(1).toString())) {
            months.computeIfAbsent(month(t), m -> new ArrayList<>()).add(t);
        }
        JsonArray reports = new JsonArray();
        months.forEach((month, transactions) -> {
            double volume = 0;
            double amount = 0;
            Map<String, Integer> visits = new HashMap<>();
            Map<String, JsonObject> sites = new HashMap<>();
            Map<Integer, Double> byType = new TreeMap<>();
            for (JsonObject t : transactions) {
                volume += t.get("volume").getAsDouble();
                amount += paid(t);
                JsonObject site = t.getAsJsonObject("site");
                String name = site.get("name").getAsString();
                visits.merge(name, 1, Integer::sum);
                sites.putIfAbsent(name, site); // the newest first
                byType.merge(site.get("vehicle_type").getAsInt(), paid(t), Double::sum);
            }
            int days = month.equals(YearMonth.from(today)) ? today.getDayOfMonth() : month.lengthOfMonth();
            JsonObject report = new JsonObject();
            report.addProperty("month", month.getMonthValue());
            report.addProperty("year", month.getYear());
            report.addProperty("transaction_count", transactions.size());
            report.addProperty("volume_sum", round(volume));
            report.addProperty("amount_sum", round(amount));
            report.addProperty("amount_per_day", round(amount / days));
            report.addProperty("days_in_month", month.lengthOfMonth());
            String preferred = visits.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
            report.add("preferred_site", sites.get(preferred));
            JsonArray types = new JsonArray();
            byType.forEach((type, sum) -> {
                JsonObject entry = new JsonObject();
                entry.addProperty("vehicle_type", type);
                entry.addProperty("amount_sum", round(sum));
                types.add(entry);
            });
            report.add("amount_sum_by_vehicle_type", types);
            reports.add(report);
        });
        return Reply.json(200, reports);
    }

    /** The transactions by month with each month's gross sum; the totals paid and discounted, over all and this month. */
    static Reply list(Backend.Call call) {
        Map<YearMonth, JsonObject> months = new TreeMap<>(Comparator.reverseOrder());
        YearMonth now = YearMonth.now(ZoneOffset.UTC);
        double[] totals = new double[4]; // paid, paid this month, discounts, discounts this month
        for (JsonObject t : matching(call, null)) {
            JsonObject entry = months.computeIfAbsent(month(t), m -> {
                JsonObject e = new JsonObject();
                e.addProperty("month", m.getMonthValue());
                e.addProperty("year", m.getYear());
                e.addProperty("transaction_gross_value_sum", 0.0);
                e.add("transactions", new JsonArray());
                return e;
            });
            entry.addProperty("transaction_gross_value_sum", round(entry.get("transaction_gross_value_sum").getAsDouble() + t.get("gross_value").getAsDouble()));
            entry.getAsJsonArray("transactions").add(t);
            boolean thisMonth = month(t).equals(now);
            totals[0] += paid(t);
            totals[1] += thisMonth ? paid(t) : 0;
            totals[2] += t.get("discount_total").getAsDouble();
            totals[3] += thisMonth ? t.get("discount_total").getAsDouble() : 0;
        }
        JsonObject result = new JsonObject();
        result.add("transactions_per_month", new JsonArray());
        months.values().forEach(result.getAsJsonArray("transactions_per_month")::add);
        result.addProperty("amount_total", String.format(Locale.ROOT, "%.2f", totals[0]));
        result.addProperty("amount_total_current_month", String.format(Locale.ROOT, "%.2f", totals[1]));
        result.addProperty("amount_total_discounts", round(totals[2]));
        result.addProperty("amount_total_discounts_current_month", round(totals[3]));
        return Reply.json(200, result);
    }

    static Reply sendReceipt(Backend backend, Backend.Call call) {
        String email;
        synchronized (call.driver) {
            if (PurchaseApi.find(call.driver.transactions, "uid", call.path.group(1)) == null) {
                return Reply.error(404, "Not found.");
            }
            email = call.driver.profile.has("email") ? call.driver.profile.get("email").getAsString() : null;
        }
        if (email == null) {
            return Reply.error(400, "Add an email address to your profile first");
        }
        backend.log("Email to " + email + ": tax invoice for payment " + call.path.group(1));
        return Reply.json(200, Map.of("detail", "The tax invoice has been sent to " + email));
    }
}
