// Backend replacement: a stand-in for the staff backend, which can't be had here. It serves every path of
// data.api.ApiService (plus GET api/payroll/payslip, a PDF) on 127.0.0.1 from the in-memory Store
// (StubStore.kt), answering in the {success, message, data} envelope with the data.api classes' JSON keys.
// A refused request is answered 200 with success false and its message; 401 is kept for a missing, wrong or expired
// token and a refused login or refresh, 404 for an unknown path.
//
// Tokens: login issues an access and a refresh token. expireAccessTokens() drops every access token (the
// next call gets 401) while refresh tokens stay valid; auth/refresh returns a new access token and the same
// refresh token. reset() restores the seed data AND forgets all tokens, so after it any stored token is
// refused and its refresh fails with 401 (that is how a test makes a refresh fail).
// Seed staff: EMP001 / pass123 (Asha Verma) and EMP002 / pass456 (Ravi Kumar, on approved leave today and
// tomorrow); see Store.seed(). Uploaded files are served under the web root (http://127.0.0.1:PORT/uploads/...).
// Its threads are daemons: a standalone launcher has to keep its own main thread alive.
package com.veltevia.staffapp.stubs

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSerializer
import com.google.gson.annotations.JsonAdapter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.veltevia.staffapp.data.api.*
import okhttp3.MultipartReader
import okio.Buffer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors

object StubBackend {
    // NotificationItem's is_read carries a read-only @JsonAdapter, so it is written by hand beside the other fields.
    private val plain = GsonBuilder().addSerializationExclusionStrategy(object : ExclusionStrategy {
        override fun shouldSkipField(f: FieldAttributes) = f.getAnnotation(JsonAdapter::class.java) != null
        override fun shouldSkipClass(c: Class<*>) = false
    }).create()
    private val gson = GsonBuilder().registerTypeAdapter(NotificationItem::class.java, JsonSerializer<NotificationItem> { n, _, _ ->
        plain.toJsonTree(n).asJsonObject.apply { addProperty("is_read", n.isRead) }
    }).create()
    private var server: HttpServer? = null
    private var base = ""
    private var store = Store()

    @Synchronized
    fun start(): String {
        if (server == null) {
            val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
            s.createContext("/") { handle(it) }
            s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
            // Started from a daemon thread so the dispatcher thread it spawns is a daemon too and never holds the JVM open.
            Thread { s.start() }.apply { isDaemon = true; start(); join() }
            server = s
            base = "http://127.0.0.1:${s.address.port}/api/"
        }
        System.setProperty("staffapp.api.base_url", base)
        return base
    }

    @Synchronized
    fun reset() { store = Store() }

    @Synchronized
    fun expireAccessTokens() = store.access.clear()

    private class Fail(val code: Int, msg: String) : Exception(msg)
    private fun fail(msg: String, code: Int = 200): Nothing = throw Fail(code, msg)
    private class Out(val bytes: ByteArray, val type: String = "application/json; charset=utf-8", val code: Int = 200)
    private fun ok(data: Any?, message: String? = null) = Out(gson.toJson(ApiResponse(true, message, data)).toByteArray())
    private class Part(val bytes: ByteArray, val file: String?) { val text get() = String(bytes).trim() }

    private fun handle(ex: HttpExchange) {
        val out = try {
            synchronized(this) { route(ex, ex.requestBody.readBytes()) }
        } catch (f: Fail) {
            Out(gson.toJson(ApiResponse<Any>(false, f.message)).toByteArray(), code = f.code)
        } catch (e: Exception) {
            e.printStackTrace()
            Out(gson.toJson(ApiResponse<Any>(false, e.toString())).toByteArray(), code = 500)
        }
        ex.responseHeaders.add("Content-Type", out.type)
        ex.sendResponseHeaders(out.code, out.bytes.size.toLong().takeIf { it > 0 } ?: -1)
        ex.responseBody.use { it.write(out.bytes) }
    }

    private fun parts(ex: HttpExchange, body: ByteArray): Map<String, Part> {
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        if (boundary.isNullOrEmpty()) fail("Expected a multipart body")
        val reader = MultipartReader(Buffer().write(body), boundary)
        val map = HashMap<String, Part>()
        while (true) {
            val p = reader.nextPart() ?: break
            val cd = p.headers["Content-Disposition"] ?: continue
            val name = Regex("""\bname="([^"]*)"""").find(cd)?.groupValues?.get(1) ?: continue
            map[name] = Part(p.body.readByteArray(), Regex("""filename="([^"]*)"""").find(cd)?.groupValues?.get(1))
        }
        return map
    }

    private fun route(ex: HttpExchange, body: ByteArray): Out {
        val st = store
        val path = ex.requestURI.path
        if (path.startsWith("/uploads/")) {
            val bytes = st.files[path.removePrefix("/")] ?: fail("Not found", 404)
            val type = when (path.substringAfterLast('.').lowercase()) { "pdf" -> "application/pdf"; "png" -> "image/png"; else -> "image/jpeg" }
            return Out(bytes, type)
        }
        val route = ex.requestMethod + " " + path.removePrefix("/api/").trim('/')
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val text = String(body)
        fun <T : Any> json(c: Class<T>): T = runCatching { gson.fromJson(text, c) }.getOrNull() ?: fail("Invalid request body")
        fun jsonObj(): JsonObject = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: fail("Invalid request body")
        fun issue(code: String, refresh: String = UUID.randomUUID().toString()): Pair<String, String> {
            val access = UUID.randomUUID().toString()
            st.access[access] = code
            st.refresh[refresh] = code
            return access to refresh
        }

        when (route) {
            "POST auth/login" -> {
                val req = json(LoginRequest::class.java)
                val s = st.staff[req.staffId.orEmpty().trim()]?.takeIf { it.password == req.password } ?: fail("Invalid staff ID or password", 401)
                val (a, r) = issue(s.code)
                return ok(LoginData(a, r, StaffBasic(s.id, s.code, s.personal.name, s.personal.email, s.work.designation, s.work.department,
                    s.personal.profilePhoto)), "Login successful")
            }
            "POST auth/refresh" -> {
                val token = json(RefreshRequest::class.java).refreshToken
                val code = st.refresh[token] ?: fail("Invalid or expired refresh token", 401)
                return ok(RefreshData(issue(code, token).first, token), "Token refreshed")
            }
        }
        val s = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            ?.let { st.access[it] }?.let { st.staff[it] } ?: fail("Unauthenticated: token missing, invalid or expired", 401)
        val code = s.code
        val now = YearMonth.now()
        val ym = YearMonth.of(q["year"]?.toIntOrNull() ?: now.year, q["month"]?.toIntOrNull() ?: now.monthValue)
        val period = q["period"]?.toIntOrNull() ?: 3
        val today = LocalDate.now()
        val form by lazy { parts(ex, body) }
        fun field(name: String) = form[name]?.text.orEmpty()

        return when (route) {
            "GET dashboard" -> {
                val notes = st.notifications(code)
                ok(DashboardData(StaffSummary(s.personal.name, code, s.work.designation, s.personal.profilePhoto), st.today(s),
                    MonthlyStats(now.name(), now.year, st.totalHours(code, now), st.targetHours(now)), st.calendar(code, now),
                    notes.take(5), notes.count { !it.isRead }))
            }
            "GET punch/status" -> st.today(s).let {
                ok(mapOf("punch_status" to it.punchStatus, "check_in_time" to it.checkInTime, "check_out_time" to it.checkOutTime,
                    "hours_today" to it.hoursToday, "on_approved_leave" to it.onApprovedLeave, "date" to it.date))
            }
            "POST punch/in" -> {
                if (st.punchOf(code, today) != null) fail("You have already punched in today")
                if (st.onLeaveToday(code)) fail("You are on approved leave today")
                if (field("latitude").toDoubleOrNull() == null || field("longitude").toDoubleOrNull() == null) fail("Location is required")
                val workType = field("work_type").ifEmpty { fail("Work type is required") }
                val p = Punch(st.id(), code, today, LocalTime.now().withNano(0), field("location_name"), workType)
                form["photo"]?.let { st.files["uploads/punches/${code}_${p.id}_in.jpg"] = it.bytes }
                st.punches += p
                ok(PunchResponse(p.inTime.txt(), null, p.inLoc, workType, "punched_in", 0.0), "Punched in successfully")
            }
            "POST punch/out" -> {
                val p = st.punchOf(code, today) ?: fail("You have not punched in today")
                if (p.outTime != null) fail("You have already punched out today")
                if (field("latitude").toDoubleOrNull() == null || field("longitude").toDoubleOrNull() == null) fail("Location is required")
                p.outTime = LocalTime.now().withNano(0)
                p.outLoc = field("location_name")
                form["photo"]?.let { st.files["uploads/punches/${code}_${p.id}_out.jpg"] = it.bytes }
                ok(PunchResponse(p.inTime.txt(), p.outTime?.txt(), p.outLoc, p.workType, "punched_out", r2(st.minutes(p) / 60.0)), "Punched out successfully")
            }
            "GET attendance" -> ok(st.attendance(s, ym))
            "POST attendance/ot" -> {
                val req = json(OtRequest::class.java)
                fun time(t: String?) = listOf("H:mm", "H:mm:ss", "h:mm a").firstNotNullOfOrNull { f ->
                    runCatching { LocalTime.parse(t?.trim()?.uppercase(), DateTimeFormatter.ofPattern(f, Locale.US)) }.getOrNull() }
                    ?: fail("Invalid time: $t")
                val ot = Ot(st.id(), code, today, time(req.startTime), time(req.endTime), "pending")
                if (ot.minutes == 0L) fail("End time must differ from start time")
                if (st.ots.any { it.staff == code && it.date == today && it.status != "rejected" }) fail("An OT request for today already exists")
                st.ots += ot
                st.note(code, "OT Request Submitted", "Your OT request of ${hm(ot.minutes)} for ${today.txt()} is pending approval.", "ot")
                ok(mapOf("id" to ot.id, "duration" to hm(ot.minutes), "status" to ot.status), "OT request submitted successfully")
            }
            "GET reminders" -> ok(s.reminders)
            "POST reminders" -> {
                val req = json(UpdateReminderRequest::class.java)
                s.reminders = ReminderResponseData(req.punch_in, req.punch_out)
                ok(s.reminders, "Reminder settings updated")
            }
            "GET payroll" -> ok(st.payroll(s, ym, period).data)
            "GET payroll/daily" -> st.payroll(s, ym, period).let { ok(DailyPayrollResponse(it.daily, it.data, it.payableDays, it.reimbursed)) }
            "GET payroll/history" -> ok(st.history(s))
            "GET payroll/payslip" -> {
                val p = st.payroll(s, ym, period).data
                fun rs(v: Double) = "Rs " + String.format(Locale.US, "%,.2f", v)
                val e = p.earnings
                val d = p.deductions
                Out(pdf(listOf("PAYSLIP - ${p.monthName} ${p.year}" + if (period == 1) " (1-15)" else if (period == 2) " (16-end)" else "",
                    "${s.personal.name} (${s.code}) - ${s.work.designation}", "",
                    "Basic Salary: ${rs(e.basicSalary)}", "Dearness Allowance: ${rs(e.dearnessAllowance)}", "Food Allowance: ${rs(e.foodAllowance)}",
                    "Driving Allowance: ${rs(e.drivingAllowance)}", "Special Allowances: ${rs(e.specialAllowances)}",
                    "Overtime (${e.overtimeHours}h): ${rs(e.overtimeAmount)}", "General Earnings: ${rs(e.generalEarnings)}", "Gross Earnings: ${rs(e.gross)}", "",
                    "PF: ${rs(d.pf)}", "ESI: ${rs(d.esi)}", "Loan EMI: ${rs(d.loanEmi)}", "Advance Recovery: ${rs(d.advanceRecovery)}",
                    "Attendance Fines: ${rs(d.attendanceFines)}", "Previous Carry-over: ${rs(d.previousCarryover)}", "Total Deductions: ${rs(d.total)}", "",
                    "Net Pay: ${rs(p.netPay)}", "Status: ${p.paymentStatus}")), "application/pdf")
            }
            "GET advances" -> ok(st.advanceData(s))
            "POST advances" -> {
                val req = json(AdvanceRequest::class.java)
                if (!(req.amount > 0)) fail("Amount must be greater than zero")
                if (req.amount > st.eligibility(s).available) fail("Amount exceeds your available advance limit")
                val month = req.deductionMonth.orEmpty().trim()
                val dm = listOf("MMMM yyyy", "MMM yyyy", "yyyy-MM", "MM-yyyy", "MM/yyyy").firstNotNullOfOrNull { f ->
                    runCatching { YearMonth.parse(month, DateTimeFormatter.ofPattern(f, Locale.US)) }.getOrNull() } ?: fail("Invalid deduction month")
                val a = Advance(st.id(), code, req.amount, month, dm, req.reason, "pending", today)
                st.advances += a
                st.note(code, "Advance Request Submitted", "Your advance request of Rs ${req.amount} is pending approval.", "advance")
                ok(mapOf("id" to a.id, "status" to a.status), "Advance request submitted successfully")
            }
            "GET loans" -> ok(st.loanData(code, ym))
            "POST loans" -> {
                val req = json(LoanRequest::class.java)
                if (req.amount < 1000 || req.amount > 50000) fail("Loan amount must be between Rs 1,000 and Rs 50,000")
                if (req.tenureMonths <= 0) fail("Tenure must be at least one month")
                val l = Loan(st.id(), code, req.amount, req.purpose.orEmpty(), req.tenureMonths, "pending", today)
                st.loans += l
                st.note(code, "Loan Request Submitted", "Your loan request of Rs ${req.amount} for ${l.tenure} months is pending approval.", "loan")
                ok(mapOf("id" to l.id, "monthly_emi" to l.emi, "status" to l.status), "Loan request submitted successfully")
            }
            "GET leaves" -> {
                val mine = st.leaves.filter { it.staff == code }.sortedByDescending { it.id }
                val year = mine.filter { it.start.year == today.year }
                fun sum(status: String) = year.filter { it.status == status }.sumOf { st.leaveDays(it) }
                ok(LeaveResponseData(mine.map { st.leaveItem(it) }, LeaveSummary(sum("approved"), sum("pending"), sum("approved") + sum("pending")), today.year))
            }
            "POST leaves" -> {
                val req = json(LeaveRequest::class.java)
                val start = runCatching { LocalDate.parse(req.startDate) }.getOrNull() ?: fail("Invalid start date")
                val end = if (req.isHalfDay) start else runCatching { LocalDate.parse(req.endDate) }.getOrNull() ?: fail("Invalid end date")
                if (end < start) fail("End date cannot be before start date")
                if (req.reasonType.isNullOrBlank()) fail("Leave reason is required")
                st.leaves.find { it.staff == code && it.status != "rejected" && it.start <= end && it.end >= start }?.let {
                    fail("You already have a ${it.status} leave request for these dates")
                }
                val l = Leave(st.id(), code, start, end, req.reasonType, req.remarks, req.isHalfDay, req.halfDayPeriod.takeIf { req.isHalfDay }, "pending", today)
                st.leaves += l
                st.note(code, "Leave Request Submitted", "Your leave request from ${start.txt()} to ${end.txt()} is pending approval.", "leave")
                ok(mapOf("id" to l.id, "days_count" to st.leaveDays(l), "status" to l.status), "Leave request submitted successfully")
            }
            "GET insurance" -> ok(s.insurance)
            "GET reimbursements" -> ok(st.reimbursements(code, ym, period))
            "POST reimbursements" -> {
                val date = runCatching { LocalDate.parse(field("expense_date")) }.getOrNull() ?: fail("Invalid expense date")
                val category = field("category").ifEmpty { fail("Category is required") }
                var amount = field("amount").toDoubleOrNull() ?: 0.0
                var description = field("description")
                if (category.startsWith("driving")) {
                    val dist = (field("end_km").toDoubleOrNull() ?: 0.0) - (field("start_km").toDoubleOrNull() ?: 0.0)
                    if (dist <= 0) fail("End KM must be greater than start KM")
                    val load = category == "driving_allowance_load"
                    val over = dist > st.set("reimb_driving_threshold")
                    if (load && (form["receipt"] == null || form["receipt_end"] == null)) fail("Both Start and End KM photos are mandatory for Load Vehicle")
                    if (!load && over && form["receipt_end"] == null) fail("End KM photo is mandatory above ${st.settings["reimb_driving_threshold"]} KM")
                    amount = r2(dist * st.set("reimb_driving_rate_${if (load) "load" else "service"}_${if (over) "gt" else "lt"}_threshold"))
                    description = description.ifEmpty { "Driving ${"%.1f".format(Locale.US, dist)} KM" }
                }
                if (amount <= 0) fail("Amount must be greater than zero")
                val c = Claim(st.id(), code, date, category, amount, description.ifEmpty { null }, form["receipt"] != null, "pending")
                listOf("receipt", "receipt_end").forEach { n -> form[n]?.let { st.files["uploads/receipts/${code}_${c.id}_$n.${it.file?.substringAfterLast('.', "jpg")}"] = it.bytes } }
                st.claims += c
                st.note(code, "Reimbursement Claim Submitted", "Your claim ${st.claimItem(c).claimNumber} of Rs $amount is pending approval.", "reimbursement")
                ok(mapOf("id" to c.id, "claim_number" to st.claimItem(c).claimNumber, "amount" to amount, "status" to c.status), "Claim submitted successfully")
            }
            "GET notifications" -> st.notifications(code).let { n -> ok(NotificationData(n.count { !it.isRead }, n)) }
            "POST notifications/read" -> {
                val req = json(MarkNotificationsReadRequest::class.java)
                st.notes.filter { it.staff == code && (req.all == true || it.id == req.id) }.forEach { it.read = true }
                ok(mapOf("unread_count" to st.notes.count { it.staff == code && !it.read }), "Notifications marked as read")
            }
            "GET profile" -> ok(ProfileData(s.personal, s.work, s.bank, s.documents.toList(), s.editRequest))
            "POST profile/change-password" -> {
                val o = jsonObj()
                if (o["current_password"]?.asString != s.password) fail("Current password is incorrect")
                val next = o["new_password"]?.asString.orEmpty()
                if (next.length < 6) fail("New password must be at least 6 characters")
                if (next == s.password) fail("New password must be different from the current password")
                s.password = next
                ok(null, "Password changed successfully")
            }
            "POST profile/request-update" -> {
                if (s.editRequest?.status == "pending") fail("A profile update request is already pending")
                val requested = jsonObj().entrySet().filter { !it.value.isJsonNull && it.value.asString.isNotBlank() }.associate { it.key to it.value.asString }
                if (requested.isEmpty()) fail("No changes to submit")
                val stamp = LocalDateTime.now().txt()
                val r = EditRequestInfo(st.id(), requested, "pending", null, stamp, stamp)
                s.editRequest = r
                st.note(code, "Profile Update Requested", "Your profile update request is pending approval.", "profile")
                ok(ProfileUpdateResponse(r.id, r.status, requested), "Profile update request submitted successfully")
            }
            "POST profile/photo" -> {
                val part = form.values.firstOrNull { it.file != null && it.bytes.isNotEmpty() } ?: fail("Please choose a photo")
                val photo = "uploads/photos/${code}_${st.id()}.jpg"
                st.files[photo] = part.bytes
                s.personal = s.personal.copy(profilePhoto = photo)
                ok(mapOf("profile_photo" to photo), "Profile photo uploaded successfully")
            }
            "POST profile/documents" -> {
                val type = field("doc_type").ifEmpty { fail("Document type is required") }
                val file = form["document"]?.takeIf { it.bytes.isNotEmpty() } ?: fail("Please attach a PDF document")
                val docPath = "uploads/documents/${code}_${type}_${st.id()}.pdf"
                st.files[docPath] = file.bytes
                val doc = DocumentInfo(type, field("doc_number").ifEmpty { null }, docPath, today.txt(), true, "pending")
                s.documents.removeAll { it.docType == type }
                s.documents += doc
                ok(doc, "Document uploaded successfully")
            }
            "GET settings" -> ok(st.settings)
            else -> fail("Not found: $route", 404)
        }
    }
}

/** A one-page PDF (Helvetica, A4) showing [lines]; non-ASCII characters become '?'. */
internal fun pdf(lines: List<String>): ByteArray {
    val content = "BT /F1 12 Tf 50 790 Td 18 TL\n" + lines.joinToString("") { l ->
        "(" + l.map { if (it.code in 32..126) it else '?' }.joinToString("").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj T*\n"
    } + "ET"
    val objects = listOf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>", "<< /Length ${content.length} >>\nstream\n$content\nendstream")
    val sb = StringBuilder("%PDF-1.4\n")
    val offsets = objects.mapIndexed { i, o -> sb.length.also { sb.append("${i + 1} 0 obj\n$o\nendobj\n") } }
    val xref = sb.length
    sb.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { sb.append("%010d 00000 n \n".format(it)) }
    sb.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return sb.toString().toByteArray(Charsets.US_ASCII)
}
