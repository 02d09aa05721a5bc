// Stand-in for the app's REST backend, which can't be had here. It serves the 18 requests the app
// makes (sign-in, device tokens, employees, booking lists, notifications, reasons, booking details and
// state changes, cars by month, car search with pricing, creating and changing bookings, payment pricing)
// on a loopback port with the JDK's HTTP server, from the data of a JSON seed file
// (stubs/dealerbackend/seed.json, or the file that -Ddhdealer.seed names), kept in memory.
package dealerbackend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

class HttpError(val code: Int, message: String) : Exception(message)

class Backend(seedText: String = File(System.getProperty("dhdealer.seed") ?: "stubs/dealerbackend/seed.json").readText()) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"
    val data = JSONObject(resolveTimes(seedText.replace("{base}", url)))
    private val sessions = mutableMapOf<String, JSONObject>()

    fun list(key: String) = data.getJSONArray(key).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private fun byId(key: String, id: Int) = list(key).firstOrNull { it.getInt("id") == id }
    private fun nextId(key: String) = (list(key).maxOfOrNull { it.getInt("id") } ?: 0) + 1
    private fun car(id: Int) = byId("cars", id) ?: throw HttpError(422, "car $id not found")

    init {
        for (payment in list("payments")) {
            val booking = byId("bookings", payment.getInt("booking_id"))!!
            payment.put("snapshot", pricing(car(booking.getInt("car_id")), time(booking.getString("booking_begin")), time(booking.getString("booking_end")), coupon(payment)))
            payment.optJSONObject("overridden_snapshot_data")?.let { override(payment, it, payment.optInt("discount")) }
            booking.put("price", bookingPrice(payment))
        }
        server.createContext("/") { exchange -> handle(exchange) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val (code, body) = try {
            200 to route(exchange)
        } catch (e: HttpError) {
            e.code to JSONObject().put("error", e.message)
        } catch (e: Exception) {
            422 to JSONObject().put("error", e.toString())
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    @Synchronized
    private fun route(exchange: HttpExchange): Any {
        val method = exchange.requestHeaders.getFirst("X-HTTP-Method-Override") ?: exchange.requestMethod
        val path = exchange.requestURI.rawPath
        val text = exchange.requestBody.readBytes().decodeToString()
        val query = form(exchange.requestURI.rawQuery)
        if (method == "POST" && path == "/public_api/ios/v1/dealers/authentication") return signIn(form(text))
        val employee = sessions[exchange.requestHeaders.getFirst("Authorization")] ?: throw HttpError(401, "unauthorized")
        val params = if (method == "GET") query else if (text.trimStart().startsWith("{")) emptyMap() else form(text)
        val segments = path.trim('/').split("/")
        val last = segments.last()
        return when {
            method == "POST" && path == "/api/v2/device_tokens" -> registerToken(params)
            method == "GET" && path.startsWith("/api/v2/employees/") -> employeeInfo(last.toInt())
            method == "PUT" && path == "/api/v2/device_tokens/deactivate" -> deactivateToken(params)
            method == "GET" && path == "/api/v2/bookings" -> bookings(employee, params)
            method == "GET" && path == "/api/v2/booking_notifications" -> notifications(employee, params)
            method == "PUT" && path == "/api/v2/booking_notifications/seen" -> seen(params)
            method == "GET" && path == "/api/v2/car_booking_transition_reasons" -> JSONObject().put("reasons", data.getJSONArray("reasons"))
            method == "GET" && path.startsWith("/public_api/ios/v1/dealers/bookings/") ->
                JSONObject().put("data", JSONObject().put("booking", bookingJson(booking(employee, last.toInt()))))
            method == "GET" && path.startsWith("/commerce/api/v2/bookings/") -> JSONObject().put("data", commerce(payment(segments[4].toInt())))
            method == "PATCH" && path.startsWith("/commerce/api/v2/bookings/") -> patchPricing(payment(segments[4].toInt()), JSONObject(text))
            method == "PUT" && path == "/api/v2/car_booking_transitions/trigger_state" -> triggerState(employee, params)
            method == "GET" && path == "/api/v2/car_search_by_branches" -> carsOfMonth(employee, params)
            method == "GET" && path == "/api/v2/search_dealer_car_and_pricing" -> availableCars(employee, params)
            method == "GET" && path == "/api/v2/check_car_for_update_date" -> {
                val booking = booking(employee, params.getValue("booking_id").toInt())
                JSONObject().put("is_car_can_update", isFree(booking.getInt("car_id"), time(params.getValue("start_date")), time(params.getValue("end_date")), booking.getInt("id")))
            }
            method == "POST" && path == "/api/v2/bookings" -> createBooking(employee, params)
            method == "PUT" && path.startsWith("/api/v2/bookings/") -> updateBooking(employee, booking(employee, last.toInt()), params)
            else -> throw HttpError(404, "$method $path not found")
        }
    }

    // Sign-in, device tokens and the employee with the branches of the dealership
    private fun signIn(params: Map<String, String>): JSONObject {
        val employee = list("employees").firstOrNull { it.getString("email") == params["email"] && it.getString("password") == params["password"] }
            ?: throw HttpError(401, "อีเมลหรือรหัสผ่านไม่ถูกต้อง")
        val token = UUID.randomUUID().toString()
        sessions[token] = employee
        return JSONObject().put("data", JSONObject().put("session_token", token).put("user", employeeJson(employee)))
    }

    private fun employeeJson(employee: JSONObject) = JSONObject(employee.toString()).apply { remove("password") }

    private fun registerToken(params: Map<String, String>): JSONObject {
        val tokens = data.getJSONArray("device_tokens")
        val entry = list("device_tokens").firstOrNull { it.getString("token") == params["token"] }
            ?: JSONObject().put("id", nextId("device_tokens")).also { tokens.put(it) }
        entry.put("user_id", params.getValue("user_id").toInt()).put("token", params.getValue("token")).put("os", params["os"]).put("active", true)
        return JSONObject().put("data", entry)
    }

    private fun deactivateToken(params: Map<String, String>): JSONObject {
        list("device_tokens").filter { it.getInt("user_id") == params["user_id"]?.toInt() && it.getString("token") == params["token"] }
            .forEach { it.put("active", false) }
        return JSONObject().put("data", JSONObject())
    }

    private fun employeeInfo(id: Int): JSONObject {
        val employee = byId("employees", id) ?: throw HttpError(404, "employee $id not found")
        val dealershipId = employee.getInt("dealership_id")
        return JSONObject().put("employee", employeeJson(employee)).put("dealership", data.getJSONObject("dealership"))
            .put("branches", JSONArray(list("branches").filter { it.getInt("dealership_id") == dealershipId }))
    }

    // Booking and notification lists of the employee's dealership, by branch, 10 a page
    private fun scoped(employee: JSONObject, branch: String?) = list("bookings").filter {
        it.getInt("dealership_id") == employee.getInt("dealership_id") &&
            (branch == null || car(it.getInt("car_id")).optInt("branch_id") == branch.toInt())
    }

    private fun <T> page(items: List<T>, params: Map<String, String>) =
        JSONArray(items.drop(((params["page"]?.toInt() ?: 1) - 1) * 10).take(10))

    private fun bookings(employee: JSONObject, params: Map<String, String>): JSONObject {
        var items = scoped(employee, params["branch"])
        params["current_state"]?.let { state -> items = items.filter { it.getString("current_state") == state } }
        if (params.containsKey("booking_begin")) {
            val from = time(params.getValue("booking_begin"))
            val to = time(params.getValue("booking_end"))
            items = items.filter { time(it.getString("booking_begin")) <= to && time(it.getString("booking_end")) >= from }
        }
        items = if (params["order[created_at]"] == "DESC") items.sortedByDescending { time(it.getString("created_at")) }
        else items.sortedWith(compareBy({ time(it.getString("booking_begin")) }, { time(it.getString("booking_end")) }))
        return JSONObject().put("data", JSONObject().put("bookings", page(items.map { bookingJson(it) }, params)))
    }

    private fun notifications(employee: JSONObject, params: Map<String, String>): JSONObject {
        val bookings = scoped(employee, params["branch"]).associateBy { it.getInt("id") }
        val items = list("notifications").filter { it.getInt("booking_id") in bookings }
            .sortedByDescending { time(it.getString("created_at")) }
            .map { notificationJson(it).put("booking", bookingJson(bookings.getValue(it.getInt("booking_id")))) }
        return JSONObject().put("data", page(items, params))
    }

    private fun notificationJson(notification: JSONObject) = JSONObject().put("id", notification.getInt("id"))
        .put("event", notification.getString("event")).put("seen", notification.getBoolean("seen"))
        .put("created_at", notification.getString("created_at")).put("updated_at", notification.getString("created_at"))

    private fun seen(params: Map<String, String>): JSONObject {
        val ids = params["booking_notifications_id[]"].orEmpty().split(",").mapNotNull { it.toIntOrNull() }
        list("notifications").filter { it.getInt("id") in ids }.forEach { it.put("seen", true) }
        return JSONObject().put("data", JSONObject())
    }

    private fun notify(booking: JSONObject, event: String) {
        data.getJSONArray("notifications").put(JSONObject().put("id", nextId("notifications")).put("booking_id", booking.getInt("id"))
            .put("event", event).put("seen", false).put("created_at", stamp(System.currentTimeMillis())))
    }

    // One booking with its car, place, customer, user, notifications, transitions and versions
    private fun booking(employee: JSONObject, id: Int) = byId("bookings", id)
        ?.takeIf { it.getInt("dealership_id") == employee.getInt("dealership_id") } ?: throw HttpError(404, "booking $id not found")

    private fun bookingJson(booking: JSONObject): JSONObject {
        val json = JSONObject(booking.toString())
        json.put("car", car(booking.getInt("car_id")))
        if (booking.has("location_id")) json.put("location", byId("locations", booking.getInt("location_id")))
        json.put("notifications", JSONArray(list("notifications").filter { it.getInt("booking_id") == booking.getInt("id") }.map { notificationJson(it) }))
        if (booking.has("user_id")) {
            val user = JSONObject(byId("users", booking.getInt("user_id")).toString())
            user.put("bookings", JSONArray(list("bookings").filter { it.optInt("user_id") == user.getInt("id") }.map {
                JSONObject().put("id", it.getInt("id")).put("dealership_id", it.getInt("dealership_id")).put("current_state", it.getString("current_state"))
                    .put("booking_begin", it.getString("booking_begin")).put("booking_end", it.getString("booking_end"))
                    .put("location", byId("locations", it.getInt("location_id"))).put("car", car(it.getInt("car_id")))
            }))
            json.put("user", user)
        }
        return json
    }

    // Accept or reject a pending booking, cancel a pending or accepted walk-in booking
    private fun triggerState(employee: JSONObject, params: Map<String, String>): JSONObject {
        val booking = booking(employee, params.getValue("booking_id").toInt())
        val state = booking.getString("current_state")
        val toState = when (params["state"]) {
            "accept" -> "accepted".takeIf { state == "pending" }
            "reject" -> "rejected".takeIf { state == "pending" }
            "cancel" -> "cancelled".takeIf { booking.getString("kind") == "walk_in" && state in listOf("pending", "accepted") }
            else -> null
        } ?: throw HttpError(422, "cannot ${params["state"]} a $state booking")
        val metadata = JSONObject().put("actor", JSONObject().put("id", employee.getInt("id")).put("email", employee.getString("email"))
            .put("full_name", "${employee.getString("first_name")} ${employee.getString("last_name")}")
            .put("avatar_url", employee.getJSONObject("avatar").getJSONObject("thumb").getString("url")).put("type", "Employee"))
        params["reason_id"]?.let { metadata.put("reason_id", it.toInt()) }
        params["reason_adjective"]?.let { metadata.put("reason_adjective", it) }
        addTransition(booking, toState, metadata)
        if (toState != "accepted") notify(booking, toState)
        return JSONObject().put("data", bookingJson(booking))
    }

    private fun addTransition(booking: JSONObject, toState: String, metadata: JSONObject) {
        val now = stamp(System.currentTimeMillis())
        val transitions = booking.optJSONArray("booking_transitions") ?: JSONArray().also { booking.put("booking_transitions", it) }
        val id = list("bookings").flatMap { b -> b.optJSONArray("booking_transitions")?.let { a -> (0 until a.length()).map { a.getJSONObject(it).getInt("id") } }.orEmpty() }.maxOrNull() ?: 0
        transitions.put(JSONObject().put("id", id + 1).put("to_state", toState).put("created_at", now).put("updated_at", now).put("metadata", metadata))
        booking.put("current_state", toState).put("updated_at", now)
    }

    // Cars, their bookings and their prices
    private fun cars(employee: JSONObject, branch: String?) = list("cars").filter {
        it.getInt("dealership_id") == employee.getInt("dealership_id") && (branch == null || it.optInt("branch_id") == branch.toInt())
    }

    private fun overlaps(booking: JSONObject, from: Long, to: Long) =
        time(booking.getString("booking_begin")) < to && time(booking.getString("booking_end")) > from

    private fun isFree(carId: Int, from: Long, to: Long, except: Int = 0) = list("bookings").none {
        it.getInt("car_id") == carId && it.getInt("id") != except && it.getString("current_state") in listOf("pending", "accepted") && overlaps(it, from, to)
    }

    private fun carsOfMonth(employee: JSONObject, params: Map<String, String>): JSONObject {
        val calendar = Calendar.getInstance().apply { timeInMillis = time(params.getValue("date")) }
        val from = calendar.timeInMillis
        val to = calendar.apply { add(Calendar.MONTH, 1) }.timeInMillis
        val cars = cars(employee, params["branches"]).map { car ->
            JSONObject(car.toString()).put("bookings", JSONArray(list("bookings").filter { it.getInt("car_id") == car.getInt("id") && overlaps(it, from, to) }.map { bookingJson(it) }))
        }
        return JSONObject().put("data", JSONObject().put("cars", JSONArray(cars)))
    }

    private fun availableCars(employee: JSONObject, params: Map<String, String>): JSONObject {
        val from = time(params.getValue("start_date"))
        val to = time(params.getValue("end_date"))
        val cars = cars(employee, params["branches"]).filter { isFree(it.getInt("id"), from, to) }
        return JSONObject().put("data", JSONArray(cars.map { JSONObject().put("car", it).put("pricing", pricing(it, from, to)) }))
    }

    /** One date a whole 24 hours from the start at the car's day rate, the hours left at its hour rate; the coupon comes off the grand total. */
    private fun pricing(car: JSONObject, from: Long, to: Long, coupon: Int = 0): JSONObject {
        val rates = car.getJSONObject("rates")
        val hours = ((to - from) / HOUR).toInt()
        val dates = JSONArray((0 until hours / 24).map { day ->
            val calendar = Calendar.getInstance().apply { timeInMillis = from + day * 24 * HOUR }
            val weekend = calendar.get(Calendar.DAY_OF_WEEK) in listOf(Calendar.SATURDAY, Calendar.SUNDAY)
            JSONObject().put("date", SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.time))
                .put("type", if (weekend) "weekend" else "weekday").put("name", if (weekend) "วันหยุด" else "วันธรรมดา")
                .put("price", price(rates.getInt("day")))
        })
        return snapshot(dates, hours % 24, hours % 24 * rates.getInt("hour"), rates.getInt("delivery"), rates.getInt("pickup"), rates.getInt("deposit"), coupon)
    }

    private fun snapshot(dates: JSONArray, hours: Int, hourPrice: Int, delivery: Int, pickup: Int, deposit: Int, discount: Int): JSONObject {
        val total = (0 until dates.length()).sumOf { dates.getJSONObject(it).getJSONObject("price").getString("value").toInt() }
        return JSONObject().put("dates", dates).put("grace_period", JSONObject().put("count", hours).put("price", price(hourPrice)))
            .put("total_price", price(total)).put("delivery_price", price(delivery)).put("pickup_price", price(pickup))
            .put("grand_total_price", price(total + hourPrice + delivery + pickup - discount)).put("deposit_price", price(deposit))
    }

    /** The baht that a booking's coupon takes off the grand total of its payment's snapshots; 0 without a coupon. */
    private fun coupon(payment: JSONObject) = byId("bookings", payment.getInt("booking_id"))!!
        .let { if (it.optBoolean("is_use_coupon_code")) it.optInt("coupon_discount") / 100 else 0 }

    private fun price(baht: Int) = JSONObject().put("value", baht.toString()).put("currency", "THB").put("display", "฿$baht")

    // Payment records, keyed by payment id
    private fun payment(id: Int) = byId("payments", id) ?: throw HttpError(404, "payment $id not found")

    /** A booking's price in 1/100 baht: the grand total of its payment's current snapshot. */
    private fun bookingPrice(payment: JSONObject) = currentSnapshot(payment).getJSONObject("grand_total_price").getString("value").toInt() * 100

    private fun currentSnapshot(payment: JSONObject) = payment.optJSONObject(payment.getString("current_snapshot")) ?: payment.getJSONObject("snapshot")

    private fun commerce(payment: JSONObject) = JSONObject().put("snapshot", payment.getJSONObject("snapshot"))
        .put("merged_snapshot", payment.getJSONObject("snapshot"))
        .put("overridden_snapshot", payment.optJSONObject("overridden_snapshot") ?: payment.getJSONObject("snapshot"))
        .put("discount_price", price(payment.optInt("discount"))).put("discount_remark", "")
        .put("current_snapshot", payment.getString("current_snapshot"))

    /** Turns the PATCH shape (dates keyed by date, prices as text) into the GET shape and makes it current. */
    private fun override(payment: JSONObject, sent: JSONObject, discount: Int) {
        val sentDates = sent.getJSONObject("dates")
        val dates = JSONArray(sentDates.keys().asSequence().sorted().map { date ->
            val day = sentDates.getJSONObject(date)
            JSONObject().put("date", date).put("type", day.getString("type")).put("name", day.getString("name")).put("price", price(day.getString("price").toInt()))
        }.toList())
        val grace = sent.getJSONObject("grace_period")
        payment.put("overridden_snapshot", snapshot(dates, grace.getInt("count"), grace.getString("price").toInt(), sent.getString("delivery_price").toInt(),
            sent.getString("pickup_price").toInt(), sent.getString("deposit_price").toInt(), discount + coupon(payment)))
        payment.put("discount", discount).put("current_snapshot", "overridden_snapshot")
    }

    private fun patchPricing(payment: JSONObject, body: JSONObject): JSONObject {
        val pricing = body.getJSONObject("pricing")
        override(payment, pricing.getJSONObject("overridden_snapshot_data"), pricing.optInt("discount_price"))
        val booking = byId("bookings", payment.getInt("booking_id"))!!
        booking.put("price", bookingPrice(payment))
        return JSONObject().put("data", commerce(payment))
    }

    // Walk-in bookings made and changed by the dealer
    private fun customer(params: Map<String, String>) = JSONObject().put("first_name", params["customer_first_name"].orEmpty())
        .put("last_name", params["customer_last_name"].orEmpty()).put("phone_number", params["customer_phone_number"].orEmpty())
        .put("email", params["customer_email"].orEmpty()).put("personal_id", "")

    private fun createBooking(employee: JSONObject, params: Map<String, String>): JSONObject {
        val car = car(params.getValue("car_id").toInt())
        val from = time(params.getValue("booking_begin"))
        val to = time(params.getValue("booking_end"))
        if (car.getInt("dealership_id") != employee.getInt("dealership_id") || !isFree(car.getInt("id"), from, to)) throw HttpError(422, "car is not free")
        val now = stamp(System.currentTimeMillis())
        val booking = JSONObject().put("id", nextId("bookings")).put("dealership_id", employee.getInt("dealership_id")).put("car_id", car.getInt("id"))
            .put("location_id", list("locations").first().getInt("id")).put("kind", "walk_in").put("current_state", "pending")
            .put("booking_begin", stamp(from)).put("booking_end", stamp(to)).put("scheduled_begin", stamp(from)).put("scheduled_end", stamp(to))
            .put("created_at", now).put("updated_at", now).put("is_use_coupon_code", false).put("coupon_discount", 0).put("coupon_code", "")
            .put("note", "").put("dealer_note", params["dealer_note"].orEmpty()).put("metadata", JSONObject().put("customer", customer(params)))
            .put("payment_id", nextId("payments")).put("booking_versions", JSONArray())
        val payment = JSONObject().put("id", booking.getInt("payment_id")).put("booking_id", booking.getInt("id"))
            .put("snapshot", pricing(car, from, to)).put("discount", 0).put("current_snapshot", "snapshot")
        booking.put("price", bookingPrice(payment))
        data.getJSONArray("bookings").put(booking)
        data.getJSONArray("payments").put(payment)
        addTransition(booking, "pending", JSONObject())
        notify(booking, "created")
        return JSONObject().put("data", bookingJson(booking))
    }

    private fun updateBooking(employee: JSONObject, booking: JSONObject, params: Map<String, String>): JSONObject {
        val changes = JSONObject()
        val version = JSONObject().put("object_changes", changes)
        fun change(key: String, new: Any, old: Any = booking.get(key)) {
            if (old != new) changes.put(key, JSONArray().put(old).put(new))
        }
        change("dealer_note", params["dealer_note"].orEmpty())
        if (booking.getString("kind") == "walk_in") {
            val carId = params.getValue("car_id").toInt()
            val from = time(params.getValue("booking_begin"))
            val to = time(params.getValue("booking_end"))
            if (!isFree(carId, from, to, booking.getInt("id"))) throw HttpError(422, "car is not free")
            change("booking_begin", stampMillis(from), stampMillis(time(booking.getString("booking_begin"))))
            change("booking_end", stampMillis(to), stampMillis(time(booking.getString("booking_end"))))
            change("car_id", carId)
            if (changes.has("car_id")) version.put("object_changed_to_car", JSONArray().put(car(booking.getInt("car_id"))).put(car(carId)))
            booking.put("car_id", carId).put("booking_begin", stamp(from)).put("booking_end", stamp(to))
                .put("scheduled_begin", stamp(from)).put("scheduled_end", stamp(to)).put("metadata", JSONObject().put("customer", customer(params)))
        }
        booking.put("dealer_note", params["dealer_note"].orEmpty()).put("updated_at", stamp(System.currentTimeMillis()))
        if (changes.length() > 0) {
            val versions = booking.getJSONArray("booking_versions")
            val id = list("bookings").sumOf { it.getJSONArray("booking_versions").length() } + 1
            versions.put(version.put("id", id).put("event", "update").put("created_at", booking.getString("updated_at"))
                .put("whodunnit_user", employeeJson(employee)))
        }
        return JSONObject().put("data", bookingJson(booking))
    }

    companion object {
        private const val HOUR = 3_600_000L
        private const val STAMP = "yyyy-MM-dd'T'HH:mm:ss'Z'"

        private fun utc(pattern: String) = SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

        /** UTC time, as the server sends it. */
        fun stamp(millis: Long): String = utc(STAMP).format(millis)
        fun stampMillis(millis: Long): String = utc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(millis)

        /** Reads a stored UTC time or a local one the app sends: "2024-05-01 10:00:00", "2024-5-01+00:00:00". */
        fun time(text: String): Long = if (text.contains('T')) utc(STAMP).parse(text)!!.time
        else SimpleDateFormat("yyyy-M-d HH:mm:ss", Locale.US).parse(text.replace('+', ' '))!!.time

        /** Form or query text to a map; a bare key reads as "", repeated keys join with commas. */
        fun form(text: String?): Map<String, String> = text.orEmpty().split("&").filter { it.isNotEmpty() }.map {
            val parts = it.split("=", limit = 2).map { part -> URLDecoder.decode(part, "UTF-8") }
            parts[0] to parts.getOrElse(1) { "" }
        }.groupBy({ it.first }, { it.second }).mapValues { it.value.joinToString(",") }

        /** Seed times "@D HH:MM" (D days from today, local) become stamps, "@D HH:MM.000" with milliseconds, "@D" a date. */
        fun resolveTimes(seed: String): String = Regex("\"@(-?\\d+)(?: (\\d\\d):(\\d\\d)(\\.000)?)?\"").replace(seed) { match ->
            val (days, hour, minute, millis) = match.destructured
            val calendar = Calendar.getInstance().apply {
                add(Calendar.DATE, days.toInt()); set(Calendar.HOUR_OF_DAY, hour.toIntOrNull() ?: 0); set(Calendar.MINUTE, minute.toIntOrNull() ?: 0)
                set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }
            val text = when {
                hour.isEmpty() -> SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.time)
                millis.isEmpty() -> stamp(calendar.timeInMillis)
                else -> stampMillis(calendar.timeInMillis)
            }
            "\"$text\""
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val backend = Backend().start()
            println("Backend stand-in at ${backend.url}")
        }
    }
}
