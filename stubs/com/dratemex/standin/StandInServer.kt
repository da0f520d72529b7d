// Stand-in for the app's backend server, which cannot be had here: a small HTTP server on loopback
// that answers every "api/<method>" call of com.dratemex.network.ApiService with the JSON the app
// reads ({"success", "msg", "params"}), from in-memory state that starts from seed.json beside this
// file ("{url}" in it becomes this server's address) and changes with what the app sends.
// Uploaded files are served back under media/<name>. Calls under test/ are for tests only
// (read an OTP, mark an order paid, declare a result, answer a chat, credit a wallet, send a notification,
// change a setting, a game's times or an account, dump state).
package com.dratemex.standin

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okio.buffer
import okio.source
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Base64

class StandInServer private constructor(private val server: HttpServer) {
    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port/"

    private class Refused(msg: String) : Exception(msg)

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val db: JsonObject
    private val media = HashMap<String, ByteArray>()

    init {
        val seed = StandInServer::class.java.getResourceAsStream("seed.json")!!.reader().readText()
        db = JsonParser.parseString(seed.replace("{url}", url)).asJsonObject
        db.remove("media").asJsonObject.entrySet().forEach { (k, v) -> media[k] = Base64.getDecoder().decode(v.asString) }
        server.createContext("/") { serve(it) }
        server.start()
    }

    fun stop() = server.stop(0)

    // ---- plumbing

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.path.trimStart('/')
        val name = path.substringAfter('/')
        var type = "application/json; charset=utf-8"
        val (code, body) = try {
            when (path.substringBefore('/')) {
                "media" -> media[name]?.let {
                    type = URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
                    200 to it
                }
                "api" -> api(name, read(ex))?.let { 200 to json(it) }
                "test" -> control(name, query(ex))?.let { 200 to json(it) }
                else -> null
            } ?: (404 to json(fail("Not found")))
        } catch (e: Refused) {
            200 to json(fail(e.message!!))
        } catch (e: Exception) {
            500 to json(fail(e.toString()))
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    /** A JSON body (maybe empty), or a multipart form whose files are stored and given as URLs. */
    private fun read(ex: HttpExchange): JsonObject {
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        if (!type.startsWith("multipart/")) {
            val text = ex.requestBody.reader().readText()
            return if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
        }
        val q = JsonObject()
        MultipartReader(ex.requestBody.source().buffer(), type.toMediaType().parameter("boundary")!!).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"] ?: ""
                val field = Regex("\\bname=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
                val file = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                val bytes = part.body.readByteArray()
                if (file == null) q.addProperty(field, String(bytes))
                else if (bytes.isNotEmpty()) q.addProperty(field, store(file, bytes))
            }
        }
        return q
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun store(file: String, bytes: ByteArray): String {
        val name = id() + "_" + file.replace(Regex("[^A-Za-z0-9._-]"), "_")
        media[name] = bytes
        return url + "media/" + name
    }

    private fun json(o: JsonObject) = gson.toJson(o).toByteArray()

    private fun obj(vararg p: Pair<String, Any?>) = JsonObject().apply { p.forEach { (k, v) -> add(k, gson.toJsonTree(v)) } }

    private fun ok(params: Any?, msg: String = "Success") = obj("success" to true, "msg" to msg, "params" to params)

    private fun fail(msg: String) = obj("success" to false, "msg" to msg)

    private fun refuse(msg: String): Nothing = throw Refused(msg)

    private fun JsonObject.s(k: String): String =
        get(k)?.takeUnless { it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() } ?: ""

    private fun JsonObject.put(vararg p: Pair<String, Any?>) = apply { p.forEach { (k, v) -> add(k, gson.toJsonTree(v)) } }

    private fun list(k: String): JsonArray = db.getAsJsonArray(k) ?: JsonArray().also { db.add(k, it) }

    private fun rows(k: String) = list(k).map { it.asJsonObject }

    private fun find(k: String, field: String, v: String) = rows(k).firstOrNull { it.s(field) == v }

    private fun id() = db["next_id"].asInt.also { db.addProperty("next_id", it + 1) }.toString()

    private fun now() = LocalDateTime.now().format(TS)

    private fun amt(s: String) = s.trim().toDoubleOrNull() ?: 0.0

    private fun money(d: Double) = if (d % 1.0 == 0.0) d.toLong().toString() else "%.2f".format(d)

    /** Dates the app sends are d-M-yyyy; anything else means "no bound". */
    private fun day(s: String) = runCatching { LocalDate.parse(s.trim(), DateTimeFormatter.ofPattern("d-M-yyyy")) }.getOrNull()

    // ---- state helpers

    private fun user(q: JsonObject) = find("users", "id", q.s("user_id")) ?: refuse("User not found")

    private fun game(id: String) = find("games", "id", id) ?: refuse("Game not found")

    private fun need(q: JsonObject, vararg keys: String) = keys.forEach { if (q.s(it).isBlank()) refuse("Please enter $it") }

    private fun group(id: String) = db.getAsJsonObject("settings").getAsJsonObject(id) ?: refuse("Setting not found")

    private fun items(id: String) = group(id).getAsJsonArray("setting").map { it.asJsonObject }

    private fun mine(k: String, q: JsonObject) = user(q).s("id").let { id -> rows(k).filter { it.s("user_id") == id }.reversed() }

    private fun sendOtp(mobile: String) = db.getAsJsonObject("otps").addProperty(mobile, (1000..9999).random().toString())

    private fun move(u: JsonObject, amount: Double, type: String, reason: String) {
        val wallet = amt(u.s("wallet_amount"))
        if (type == "debit" && amount > wallet) refuse("Insufficient wallet balance")
        u.addProperty("wallet_amount", money(if (type == "debit") wallet - amount else wallet + amount))
        list("transactions").add(obj("user_id" to u.s("id"), "created" to now(), "reason" to reason,
            "amount_type" to type, "amount" to money(amount)))
    }

    private fun profile(u: JsonObject) = obj("userdata" to obj("name" to u.s("name"), "mobile" to u.s("mobile"),
        "date_of_birth" to u.s("date_of_birth"), "address" to u.s("address"), "status" to u.s("status"),
        "smallphoto" to u.s("photo").let { if (it == "") "" else url + "media/" + it },
        "wallet_amount" to u.s("wallet_amount"), "referall_code" to u.s("referall_code")))

    private fun games(type: String) = rows("games").filter { type == "" || it.s("game_type") == type }.map { g ->
        val time = LocalDateTime.now()
        val end = LocalTime.parse(g.s("end_time"))
        g.deepCopy().put("live_status" to (time.toLocalTime() in LocalTime.parse(g.s("start_time"))..end).toString(),
            "result" to rows("results").lastOrNull { it.s("game_id") == g.s("id") && it.s("date") == time.toLocalDate().toString() }?.s("number"),
            "stTimeForApp" to time.format(TS), "endTimeForApp" to time.toLocalDate().atTime(end).format(TS))
    }

    private fun results(date: String, type: String) = rows("results").filter {
        (day(date)?.toString() ?: it.s("date")) == it.s("date") && (type == "" || game(it.s("game_id")).s("game_type") == type)
    }.map { obj("game_title" to game(it.s("game_id")).s("title"), "game_wining_number" to it.s("number"), "game_date" to it.s("date")) }

    private fun withdraw(u: JsonObject, q: JsonObject, method: String): JsonObject {
        val amount = amt(q.s("withdraw_amount"))
        if (amount <= 0) refuse("Please enter withdraw amount")
        move(u, amount, "debit", "Withdraw request")
        list("withdraws").add(q.deepCopy().put("id" to id(), "amount" to money(amount), "method" to method,
            "status" to "pending", "created" to now()))
        return ok(null, "Withdraw request submitted successfully")
    }

    private fun chat(userId: String, senderId: String, sender: String, message: String, media: String?) =
        list("messages").add(obj("id" to id(), "user_id" to userId, "sender_id" to senderId, "sender_name" to sender,
            "message" to message, "created" to now(), "media_url" to media))

    // ---- the app's calls

    private fun api(name: String, q: JsonObject): JsonObject? = when (name) {
        "getSettingById" -> ok(group(q.s("setting_id")))
        "popupApi" -> ok(obj("setting" to group(q.s("setting_id"))["setting"]))
        "marqueText", "marque" -> ok(obj("setting" to items(q.s("setting_id"))[0]))
        "getpaymentsetting" -> ok(obj("setting" to items("payment")[0]))
        "withdrawmethod" -> ok(obj("setting" to items("withdraw_method")[0]))
        "getextradetails" -> ok(JsonObject().apply { items("extra").forEach { add(it.s("setting_key"), it) } })
        "ReferralGET" -> ok(obj("referral_setting" to db["referral_setting"]))
        "helpPage" -> ok(obj("content" to (db.getAsJsonObject("pages")[q.s("page")] ?: refuse("Page not found"))))
        "banners" -> ok(list("banners"))
        "bannersClick" -> {
            val banner = find("banners", "id", q.s("banner_id")) ?: refuse("Banner not found")
            banner.addProperty("clicks", (banner.s("clicks").toIntOrNull() ?: 0) + 1)
            ok(null, "Banner click saved")
        }
        "gameList" -> ok(games(q.s("game_type")))
        "otherSubGames" -> ok(games("default"))
        "subGameList" -> ok(games(q.s("game_type")))
        "gameHistoryList" -> ok(obj("result" to results(q.s("date"), q.s("game_type"))))
        "dishwarGameResult" -> ok(obj("result" to results(q.s("date"), "dishvar")))
        "otherGameResult" -> ok(results(q.s("date"), "default"))

        "signUp" -> {
            need(q, "mobile", "password")
            val mobile = q.s("mobile")
            if (q.has("confirm_password") && q.s("confirm_password") != q.s("password")) refuse("Passwords do not match")
            if (find("users", "mobile", mobile) != null) refuse("Mobile number already registered")
            val id = id()
            list("users").add(obj("id" to id, "name" to q.s("name"), "mobile" to mobile, "email" to q.s("email"),
                "password" to q.s("password"), "status" to "pending", "otp_verified" to "No", "wallet_amount" to "0",
                "referall_code" to "DRX$id", "referred_by" to q.s("referall_code"), "photo" to "",
                "address" to "", "date_of_birth" to "", "device_token" to q.s("device_token")))
            sendOtp(mobile)
            ok(obj("user_id" to id, "mobile" to mobile), "OTP sent to $mobile")
        }
        "verifyOTP" -> {
            val u = find("users", "mobile", q.s("mobile")) ?: refuse("Mobile number not registered")
            val otps = db.getAsJsonObject("otps")
            if (otps.s(q.s("mobile")) == "" || otps.s(q.s("mobile")) != q.s("otp")) refuse("Invalid OTP")
            otps.remove(q.s("mobile"))
            if (u.s("status") == "pending") u.addProperty("status", "active")
            u.addProperty("otp_verified", "Yes")
            u.remove("failed_logins")
            ok(null, "OTP verified successfully")
        }
        "login" -> {
            val u = find("users", "mobile", q.s("mobile"))
            val fails = u?.s("failed_logins")?.toIntOrNull() ?: 0
            // Three wrong passwords in a row lock the login until an OTP is verified (forgot password).
            if (fails >= 3) refuse("Please verify your mobile number")
            if (u == null || u.s("password") != q.s("password")) {
                u?.addProperty("failed_logins", fails + 1)
                refuse(if (fails >= 2) "Please verify your mobile number" else "Invalid mobile number or password")
            }
            u.remove("failed_logins")
            if (u.s("otp_verified") == "No") sendOtp(u.s("mobile"))
            ok(obj("user_details" to obj("id" to u.s("id"), "name" to u.s("name"), "mobile" to u.s("mobile"),
                "photo" to u.s("photo"), "status" to u.s("status"), "otp_verified" to u.s("otp_verified"))),
                when {
                    u.s("status") == "inactive" -> "Your account is inactive"
                    u.s("otp_verified") == "No" -> "OTP sent to ${u.s("mobile")}"
                    else -> "Login successfully"
                })
        }
        "otpSend" -> {
            val u = find("users", "mobile", q.s("mobile")) ?: refuse("Mobile number not registered")
            sendOtp(u.s("mobile"))
            ok(obj("mobile" to u.s("mobile"), "user_id" to u.s("id")), "OTP sent to ${u.s("mobile")}")
        }
        "changePassword" -> {
            val u = user(q)
            need(q, "new_password")
            if (q.s("new_password") != q.s("confirm_password")) refuse("Passwords do not match")
            u.addProperty("password", q.s("new_password"))
            ok(null, "Password changed successfully")
        }
        "profile" -> user(q).let { u ->
            if (q.has("photo")) {
                u.addProperty("photo", q.s("photo").substringAfterLast("/"))
                ok(null, "Profile photo updated successfully")
            } else ok(profile(u))
        }
        "updateProfile" -> user(q).let { u ->
            listOf("name", "address", "date_of_birth").filter { q.has(it) }.forEach { u.addProperty(it, q.s(it)) }
            ok(profile(u), "Profile updated successfully")
        }

        "addNumber" -> {
            val u = user(q)
            val g = game(q.s("game_id"))
            val e = q["game_number"] ?: refuse("Please select number")
            val bids = (if (e.isJsonArray) e.asJsonArray else JsonParser.parseString(e.asString).asJsonArray)
                .map { it.asJsonObject }.filter { amt(it.s("game_amount")) > 0 }
            if (bids.isEmpty()) refuse("Enter bid amount")
            move(u, bids.sumOf { amt(it.s("game_amount")) }, "debit", "Bid on ${g.s("title")}")
            val time = now()
            bids.forEach {
                list("bets").add(obj("id" to id(), "user_id" to u.s("id"), "game_id" to g.s("id"),
                    "game_title" to g.s("title"), "game_type" to g.s("game_type"), "bid_type" to q.s("bid_type"),
                    "game_number" to it.s("game_number"), "game_amount" to it.s("game_amount"),
                    "winning_amount" to "0", "game_winner" to "no", "game_date" to time))
            }
            ok(null, "Bid placed successfully")
        }
        "myAppliedGame" -> {
            val from = day(q.s("start_date"))
            val to = day(q.s("end_date"))
            ok(mine("bets", q).filter {
                val d = LocalDate.parse(it.s("game_date").take(10))
                (from == null || !d.isBefore(from)) && (to == null || !d.isAfter(to)) &&
                    (q.s("winning_status") != "Yes" || it.s("game_winner") == "yes") &&
                    (q.s("game_type") == "" || it.s("game_type") == q.s("game_type"))
            })
        }

        "paymentHistory" -> ok(mine("transactions", q))
        "uploadScreenShot", "addPayment" -> {
            val u = user(q)
            val amount = amt(q.s("amount"))
            if (amount <= 0) refuse("Please enter amount")
            list("payment_requests").add(q.deepCopy().put("id" to id(), "user_id" to u.s("id"), "amount" to money(amount),
                "status" to "pending", "created" to now(), "smallscreenshot" to q.s("screenshot")))
            ok(null, "Payment request submitted successfully")
        }
        "paymentAddHistory" -> ok(mine("payment_requests", q))
        "addpaymentviaBackend" -> {
            val u = user(q)
            val amount = amt(q.s("amount"))
            if (amount <= 0) refuse("Please enter amount")
            val n = id()
            list("orders").add(obj("order_no" to "ORD$n", "invoice_no" to "INV$n", "user_id" to u.s("id"),
                "amount" to money(amount), "status" to "created"))
            val upi = items("6")[3].s("setting_value")
            ok(obj("payment" to obj("intent" to "upi://pay?pa=$upi&pn=Dratemex&am=${money(amount)}&cu=INR&tr=ORD$n&tn=INV$n"),
                "returnvalue" to obj("invoice_no" to "INV$n", "order_no" to "ORD$n")), "Order created")
        }
        "verifypaymentapi" -> {
            val u = user(q)
            val o = rows("orders").firstOrNull {
                it.s("order_no") == q.s("order_no") && it.s("invoice_no") == q.s("invoice_no") && it.s("user_id") == u.s("id")
            } ?: refuse("Order not found")
            if (o.s("status") == "created") refuse("Payment not received yet")
            if (o.s("status") == "paid") {
                move(u, amt(o.s("amount")), "credit", "Amount added")
                o.put("status" to "credited", "utrno" to q.s("utrno"))
            }
            ok(null, "Payment successful")
        }
        "withdraw" -> withdraw(user(q), q, q.s("payment_through"))
        "withdrawfundinaccount" -> user(q).let { u ->
            rows("accounts").firstOrNull { it.s("user_id") == u.s("id") && it.s("id") == q.s("account_id") }
                ?: refuse("Please add bank account details first")
            withdraw(u, q, "IMPS")
        }
        "withdrawHistory" -> ok(mine("withdraws", q))
        "addAccountDetails" -> {
            val u = user(q)
            need(q, "account_holder_name", "account_no", "bank_name", "ifc_code")
            val old = find("accounts", "user_id", u.s("id"))?.also { list("accounts").remove(it) }
            list("accounts").add(q.deepCopy().put("id" to (old?.s("id") ?: id()), "user_id" to u.s("id")))
            ok(null, "Bank details saved successfully")
        }
        "getpaymentinfo" -> user(q).let { u -> ok(find("accounts", "user_id", u.s("id")) ?: JsonObject()) }

        "chatApi" -> user(q).let { u ->
            val last = q.s("last_message_id").toLongOrNull() ?: 0
            ok(rows("messages").filter { it.s("user_id") == u.s("id") && it.s("id").toLong() > last })
        }
        "sendChatMessage" -> user(q).let { u ->
            if (q.s("message").isBlank() && !q.has("media_data")) refuse("Please enter message")
            chat(u.s("id"), u.s("id"), u.s("name"), q.s("message"), q.s("media_data").ifEmpty { null })
            ok(null, "Message sent")
        }
        "notificationList" -> user(q).let { u ->
            ok(rows("notifications").filter { it.s("user_id") == "0" || it.s("user_id") == u.s("id") }.reversed())
        }
        "notificationDelete" -> {
            list("notifications").remove(find("notifications", "notification_id", q.s("notification_id"))
                ?: refuse("Notification not found"))
            ok(null, "Notification deleted successfully")
        }
        "addFeedback" -> {
            user(q)
            need(q, "subject", "query")
            list("feedback").add(q.deepCopy().put("id" to id(), "created" to now()))
            ok(null, "Feedback submitted successfully")
        }
        "fcmToken" -> {
            user(q).addProperty("device_token", q.s("device_token"))
            ok(null, "Token saved")
        }
        else -> null
    }

    // ---- test-only control calls: /test/<name>?key=value...

    private fun control(name: String, p: Map<String, String>): JsonObject? = when (name) {
        "otp" -> ok(obj("otp" to (db.getAsJsonObject("otps").s(p["mobile"] ?: "").ifEmpty { refuse("No OTP pending") })))
        "markPaid" -> {
            val o = find("orders", "order_no", p["order_no"] ?: "") ?: refuse("Order not found")
            if (o.s("status") == "created") o.addProperty("status", "paid")
            ok(null, "Order marked paid")
        }
        "result" -> {
            // Declares a game's number for a day (default today) and settles that day's open bets.
            val g = game(p["game_id"] ?: "")
            val n = p["number"]?.toIntOrNull() ?: refuse("number?")
            val date = p["date"] ?: LocalDate.now().toString()
            list("results").add(obj("game_id" to g.s("id"), "number" to p["number"], "date" to date))
            rows("bets").filter { it.s("game_id") == g.s("id") && it.s("game_date").startsWith(date) && !it.has("settled") }.forEach {
                val v = it.s("game_number").toIntOrNull() ?: -1
                val hit = when (it.s("bid_type")) {
                    "direct" -> v % 100 == n % 100
                    "ander" -> v == n / 10 % 10
                    else -> v == n % 10
                }
                if (hit) {
                    val win = amt(it.s("game_amount")) * amt(db.getAsJsonObject("rates").s(it.s("bid_type")))
                    it.put("game_winner" to "yes", "winning_amount" to money(win))
                    move(find("users", "id", it.s("user_id"))!!, win, "credit", "Winning on ${g.s("title")}")
                }
                it.addProperty("settled", true)
            }
            ok(null, "Result declared")
        }
        "adminReply" -> {
            // media: an optional file URL sent with the reply.
            chat(p["user_id"] ?: "", "0", "Admin", p["message"] ?: "", p["media"])
            ok(null, "Reply sent")
        }
        "wallet" -> {
            // Stands in for the admin panel: credits an amount to a user's wallet.
            move(find("users", "id", p["user_id"] ?: "") ?: refuse("User not found"), amt(p["amount"] ?: ""), "credit", "Added by admin")
            ok(null, "Wallet credited")
        }
        "notify" -> {
            // Stands in for the admin panel: sends a notification to a user ("0": everybody).
            list("notifications").add(obj("notification_id" to id(), "user_id" to (p["user_id"] ?: "0"),
                "title" to (p["title"] ?: ""), "message" to (p["message"] ?: ""), "date" to now()))
            ok(null, "Notification sent")
        }
        "setting" -> {
            // An entry's field (key, default setting_value), or with group=1 the group's own field (e.g. layout).
            val id = p["setting_id"] ?: ""
            (if (p["group"] == "1") group(id) else items(id)[p["index"]?.toIntOrNull() ?: 0])
                .addProperty(p["key"] ?: "setting_value", p["value"] ?: "")
            ok(null, "Setting changed")
        }
        "game" -> {
            // Stands in for the admin panel: sets a game's open and close times (HH:mm:ss).
            val g = game(p["id"] ?: "")
            listOf("start_time", "end_time").forEach { k -> p[k]?.let { g.addProperty(k, it) } }
            ok(null, "Game changed")
        }
        "user" -> {
            // Stands in for the admin panel: sets an account's status or otp_verified.
            val u = find("users", "mobile", p["mobile"] ?: "") ?: refuse("User not found")
            listOf("status", "otp_verified").forEach { k -> p[k]?.let { u.addProperty(k, it) } }
            ok(null, "User changed")
        }
        "state" -> ok(db)
        else -> null
    }

    companion object {
        private val TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        /** Starts the server on loopback; port 0 picks a free port. */
        fun start(port: Int = 0): StandInServer =
            StandInServer(HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0))

        /** Runs the server alone on port 8765 (or args[0]) until the process is stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(args.firstOrNull()?.toInt() ?: 8765)
            println("Stand-in server at ${server.url} (set -Ddratemex.api.url=${server.url})")
            Thread.currentThread().join()
        }
    }
}
