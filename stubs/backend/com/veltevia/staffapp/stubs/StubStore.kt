// Backend replacement: a stand-in for the staff backend, which can't be had here. This file holds its
// in-memory data (seeded by Store's init) and computes attendance, leave, loan and payroll answers
// from what is stored. StubBackend.kt serves them over HTTP.
package com.veltevia.staffapp.stubs

import com.veltevia.staffapp.data.api.*
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Keeps all data in Store's mutable lists and maps, with each record naming its staff member by
 * code string, while one shared counter in id() numbers punches, leaves, claims, notes and the
 * other records. Every answer is recomputed on each call from those lists and the current clock,
 * so the same query gives different results as days pass. The day-level lookups (punchOf, leaveOn,
 * otOn) feed dayStatus and dayValue, and those in turn drive calendar, attendance and payroll.
 * payroll builds one row per day of the period up to today. It then calls itself once for the
 * previous whole month, with withPrevious false, to take that month's carry-over. The top-level
 * helpers set the date, time and rounding formats that every result uses.
 */
private val DAY = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.US)
private val CLOCK = DateTimeFormatter.ofPattern("hh:mm a", Locale.US)
private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
internal fun LocalDate.txt(): String = format(DAY)
internal fun LocalTime.txt(): String = format(CLOCK)
internal fun LocalDateTime.txt(): String = format(STAMP)
internal fun YearMonth.name(): String = month.getDisplayName(TextStyle.FULL, Locale.US)
internal fun r2(v: Double) = Math.round(v * 100) / 100.0
internal fun hm(m: Long) = "${m / 60}h ${m % 60}m"
private fun early(a: LocalDate, b: LocalDate) = if (a < b) a else b
private fun days(from: LocalDate, to: LocalDate) = generateSequence(from) { it.plusDays(1) }.takeWhile { !it.isAfter(to) }

internal class Staff(
    val id: Int, val code: String, var password: String, var personal: PersonalInfo, val work: WorkInfo,
    val bank: BankInfo, val salary: Double, val documents: MutableList<DocumentInfo>, val insurance: List<InsuranceItem>,
) {
    var reminders = ReminderResponseData(ReminderInfo(true, "09:00:00"), ReminderInfo(true, "18:00:00"))
    var editRequest: EditRequestInfo? = null
}

internal class Punch(val id: Int, val staff: String, val date: LocalDate, val inTime: LocalTime, val inLoc: String,
                     val workType: String, var outTime: LocalTime? = null, var outLoc: String? = null, val approval: String = "pending")
internal class Leave(val id: Int, val staff: String, val start: LocalDate, val end: LocalDate, val type: String,
                     val remarks: String?, val half: Boolean, val period: String?, val status: String, val created: LocalDate)
internal class Ot(val id: Int, val staff: String, val date: LocalDate, val start: LocalTime, val end: LocalTime, val status: String) {
    val minutes get() = Duration.between(start, end).toMinutes().let { if (it < 0) it + 1440 else it }
}
internal class Loan(val id: Int, val staff: String, val amount: Double, val purpose: String, val tenure: Int, val status: String, val created: LocalDate) {
    val emi get() = r2(amount / tenure)
    val start: YearMonth get() = YearMonth.from(created).plusMonths(1)
    /** EMIs are deducted in the payroll of each month from [start]; one counts as paid once its month is over. */
    fun paid(asOf: YearMonth = YearMonth.now()): Int {
        var n = 0
        while (status == "approved" && n < tenure && start.plusMonths(n.toLong()) < asOf) n++
        return n
    }
    fun shown() = if (status != "approved") status else if (paid() >= tenure) "closed" else "active"
    fun dueIn(ym: YearMonth) = status == "approved" && ym >= start && ym < start.plusMonths(tenure.toLong())
}
internal class Advance(val id: Int, val staff: String, val amount: Double, val month: String, val ym: YearMonth,
                       val reason: String?, val status: String, val date: LocalDate)
internal class Claim(val id: Int, val staff: String, val date: LocalDate, val category: String, val amount: Double,
                     val description: String?, val hasReceipt: Boolean, val status: String) {
    val paid get() = status == "approved" && YearMonth.from(date) < YearMonth.now()
    val shown get() = if (paid) "paid" else status
}
internal class Note(val id: Int, val staff: String, val title: String, val message: String, val type: String,
                    var read: Boolean, val created: LocalDateTime)

internal class Store {
    private var seq = 0
    fun id() = ++seq
    val staff = LinkedHashMap<String, Staff>()
    val punches = ArrayList<Punch>()
    val leaves = ArrayList<Leave>()
    val ots = ArrayList<Ot>()
    val loans = ArrayList<Loan>()
    val advances = ArrayList<Advance>()
    val claims = ArrayList<Claim>()
    val notes = ArrayList<Note>()
    val files = HashMap<String, ByteArray>()
    val access = HashMap<String, String>()   // access token -> staff code
    val refresh = HashMap<String, String>()  // refresh token -> staff code
    val settings = mapOf(
        "reimb_driving_threshold" to "500",
        "reimb_driving_rate_service_lt_threshold" to "3.0",
        "reimb_driving_rate_service_gt_threshold" to "2.65",
        "reimb_driving_rate_load_lt_threshold" to "4.0",
        "reimb_driving_rate_load_gt_threshold" to "3.5",
        "shift_start" to "09:30",
        "late_grace_minutes" to "15",
        "late_fine_per_day" to "50",
        "food_allowance_per_day" to "100",
        "ot_rate_multiplier" to "1.5",
        "advance_limit_pct" to "50",
    )
    fun set(key: String) = settings.getValue(key).toDouble()

    init { seed() }

    private fun seed() {
        val today = LocalDate.now()
        val now = LocalDateTime.now()
        val insStart = today.minusMonths(8).withDayOfMonth(1)
        staff["EMP001"] = Staff(1, "EMP001", "pass123",
            PersonalInfo("Asha Verma", "9876543210", "asha.verma@example.com", "Nashik", "B.Com", "B+", "ABCPV1234K", "100200300400", "3100456789", null),
            WorkInfo("EMP001", "Field Executive", "Sales", "Pune Head Office", "Meera Joshi", "2022-04-01", "active"),
            BankInfo("50100234567890", "HDFC0001234", "HDFC Bank"), 18000.0,
            mutableListOf(DocumentInfo("aadhaar", "XXXX-XXXX-4321", "uploads/documents/EMP001_aadhaar.pdf", "10 Apr 2022", true, "verified"),
                DocumentInfo("pan", "ABCPV1234K", null, null, false, "pending")),
            listOf(InsuranceItem(1, 1, "health", "Group Mediclaim", "GMC-2024-0042", "Star Health", 300000.0, 4500.0, insStart.toString(), 0.0,
                    insStart.plusYears(1).minusDays(1).toString(), null, "active", "Asha Verma"),
                InsuranceItem(2, 1, "life", "Term Life Cover", "TL-778120", "LIC", 1000000.0, 9800.0, insStart.minusYears(2).toString(), 250000.0,
                    insStart.plusYears(18).toString(), null, "active", "Asha Verma")))
        staff["EMP002"] = Staff(2, "EMP002", "pass456",
            PersonalInfo("Ravi Kumar", "9123456780", "ravi.kumar@example.com", "Patna", "M.Com", "O+", "BKRPK5678L", "100200300500", null, null),
            WorkInfo("EMP002", "Accountant", "Finance", "Pune Head Office", "Anil Desai", "2021-08-16", "active"),
            BankInfo("30987654321", "SBIN0004567", "State Bank of India"), 32000.0,
            mutableListOf(DocumentInfo("aadhaar", "XXXX-XXXX-8765", null, "20 Aug 2021", false, "verified")), emptyList())
        files["uploads/documents/EMP001_aadhaar.pdf"] = pdf(listOf("Aadhaar card - Asha Verma"))

        val last = YearMonth.now().minusMonths(1)
        fun workday(d: LocalDate) = if (d.dayOfWeek == DayOfWeek.SUNDAY) d.plusDays(1) else d
        val l1 = workday(last.atDay(20))
        leaves += Leave(id(), "EMP001", l1, l1, "casual", "Family function", false, null, "approved", l1.minusDays(7))
        val l2 = workday(last.minusMonths(1).atDay(12))
        leaves += Leave(id(), "EMP001", l2, l2, "sick", null, false, null, "rejected", l2.minusDays(1))
        leaves += Leave(id(), "EMP002", today, today.plusDays(1), "personal", "Travel home", false, null, "approved", today.minusDays(5))
        val places = listOf("Head Office, Baner, Pune", "Client Site, Hinjewadi, Pune", "Field Visit, Wakad, Pune")
        for (code in staff.keys) for (d in days(last.minusMonths(1).atDay(1), today.minusDays(1))) {
            if (d.dayOfWeek == DayOfWeek.SUNDAY || (code == "EMP001" && d.dayOfMonth == 7) || leaveOn(code, d) != null) continue
            val k = d.dayOfMonth
            punches += Punch(id(), code, d, LocalTime.of(9, 10 + k % 5 * 10), places[k % 3], listOf("local", "project", "target")[k % 3],
                LocalTime.of(18, k % 3 * 15), places[k % 3], "approved")
        }
        punches.filter { it.staff == "EMP001" && YearMonth.from(it.date) == last }.take(2).forEachIndexed { i, p ->
            ots += Ot(id(), "EMP001", p.date, LocalTime.of(18, 30), LocalTime.of(20, 30), if (i == 0) "approved" else "rejected")
        }
        loans += Loan(id(), "EMP001", 6000.0, "Education", 6, "approved", today.minusMonths(12).withDayOfMonth(5))
        loans += Loan(id(), "EMP001", 24000.0, "Medical", 12, "approved", today.minusMonths(4).withDayOfMonth(5))
        loans += Loan(id(), "EMP001", 50000.0, "Home Renovation", 24, "rejected", today.minusMonths(2).withDayOfMonth(3))
        advances += Advance(id(), "EMP001", 3000.0, "$last", last, "Rent deposit", "approved", last.atDay(5))
        val cur = YearMonth.now()
        advances += Advance(id(), "EMP001", 2000.0, "$cur", cur, "School fees", "approved", cur.atDay(1))
        claims += Claim(id(), "EMP001", last.atDay(12), "food", 450.0, "Client lunch", true, "approved")
        claims += Claim(id(), "EMP001", cur.atDay(1), "driving_allowance", 360.0, "Driving 120 KM", true, "approved")
        claims += Claim(id(), "EMP001", today, "stationery", 180.0, "Printer paper", true, "pending")
        notes += Note(id(), "EMP001", "Salary Credited", "Your salary for ${last.name()} has been credited.", "payroll", true, now.minusDays(3))
        notes += Note(id(), "EMP001", "Leave Approved", "Your casual leave on ${l1.txt()} was approved.", "leave", false, now.minusDays(1))
        notes += Note(id(), "EMP001", "Holiday Notice", "The office stays closed next Monday.", "general", false, now.minusHours(2))
        notes += Note(id(), "EMP002", "Leave Approved", "Your personal leave from ${today.txt()} was approved.", "leave", false, now.minusDays(4))
        notes += Note(id(), "EMP002", "Welcome", "Welcome to the staff app.", "general", false, now.minusHours(5))
    }

    fun note(code: String, title: String, message: String, type: String) {
        notes += Note(id(), code, title, message, type, false, LocalDateTime.now())
    }

    // ── Attendance ───────────────────────────────────────────────────────────
    fun punchOf(code: String, d: LocalDate) = punches.find { it.staff == code && it.date == d }
    fun leaveOn(code: String, d: LocalDate) = leaves.find { it.staff == code && it.status != "rejected" && d >= it.start && d <= it.end }
    fun otOn(code: String, d: LocalDate) = ots.find { it.staff == code && it.date == d && it.status != "rejected" }
        ?: ots.find { it.staff == code && it.date == d }
    fun onLeaveToday(code: String) = leaveOn(code, LocalDate.now())?.let { it.status == "approved" && !it.half } == true
    fun minutes(p: Punch) = Duration.between(p.inTime, p.outTime ?: if (p.date == LocalDate.now()) LocalTime.now() else p.inTime).toMinutes().coerceAtLeast(0)
    private fun late(p: Punch) = p.inTime > LocalTime.parse(settings.getValue("shift_start")).plusMinutes(set("late_grace_minutes").toLong())
    fun punchStatus(code: String) = punchOf(code, LocalDate.now()).let { if (it == null) "not_in" else if (it.outTime == null) "punched_in" else "punched_out" }

    /** present | late | half_day (punched under 4 h) | leave | pending (pending leave) | weekend | absent | future */
    fun dayStatus(code: String, d: LocalDate): String {
        val p = punchOf(code, d)
        val l = leaveOn(code, d)
        return when {
            p != null -> if (p.outTime != null && minutes(p) < 240) "half_day" else if (late(p)) "late" else "present"
            l != null -> if (l.status == "approved") "leave" else "pending"
            d.dayOfWeek == DayOfWeek.SUNDAY -> "weekend"
            d < LocalDate.now() -> "absent"
            else -> "future"
        }
    }

    /** Paid fraction of a day: worked (half under 4 h), Sundays and approved leave count, capped at 1. */
    fun dayValue(code: String, d: LocalDate): Double {
        if (d > LocalDate.now()) return 0.0
        val l = leaveOn(code, d)?.takeIf { it.status == "approved" }
        val work = when (dayStatus(code, d)) { "present", "late", "weekend" -> 1.0; "half_day" -> 0.5; else -> 0.0 }
        return min(1.0, work + if (l == null) 0.0 else if (l.half) 0.5 else 1.0)
    }

    fun today(s: Staff): TodayStatus {
        val d = LocalDate.now()
        val p = punchOf(s.code, d)
        val ot = otOn(s.code, d)?.takeIf { it.status != "rejected" }
        return TodayStatus(d.toString(), d.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.US), d.txt(), LocalTime.now().txt(),
            punchStatus(s.code), p?.inTime?.txt(), p?.outTime?.txt(), p?.inLoc, p?.outLoc, p?.outLoc ?: p?.inLoc,
            r2((p?.let { minutes(it) } ?: 0L) / 60.0), r2((ot?.minutes ?: 0L) / 60.0), onLeaveToday(s.code))
    }

    fun calendar(code: String, ym: YearMonth) = days(ym.atDay(1), ym.atEndOfMonth()).map { CalendarDay(it.toString(), it.dayOfMonth, dayStatus(code, it)) }.toList()
    fun monthPunches(code: String, ym: YearMonth) = punches.filter { it.staff == code && YearMonth.from(it.date) == ym }
    fun totalHours(code: String, ym: YearMonth) = r2(monthPunches(code, ym).sumOf { minutes(it) } / 60.0)
    fun targetHours(ym: YearMonth) = days(ym.atDay(1), ym.atEndOfMonth()).count { it.dayOfWeek != DayOfWeek.SUNDAY } * 8

    fun record(p: Punch): AttendanceRecord {
        val m = minutes(p)
        val ot = otOn(p.staff, p.date)
        return AttendanceRecord(p.id, p.date.toString(), p.date.txt(), p.inTime.txt(), p.outTime?.txt() ?: "--", hm(m), m.toInt(),
            ot?.start?.txt(), ot?.end?.txt(), ot?.let { hm(it.minutes) }, ot?.minutes?.toInt(), ot?.status, p.workType,
            dayStatus(p.staff, p.date), p.approval, p.inLoc)
    }

    fun attendance(s: Staff, ym: YearMonth): AttendanceData {
        val cal = calendar(s.code, ym)
        fun n(vararg st: String) = cal.count { it.status in st }.toDouble()
        val monthLeaves = leaves.filter { it.staff == s.code && it.status != "rejected" }.flatMap { l ->
            days(l.start, l.end).filter { YearMonth.from(it) == ym && it.dayOfWeek != DayOfWeek.SUNDAY }.map { l }.toList() }
        fun leaveDays(status: String) = monthLeaves.filter { it.status == status }.sumOf { if (it.half) 0.5 else 1.0 }
        val d = LocalDate.now()
        return AttendanceData(ym.monthValue, ym.year, ym.name(),
            AttendanceToday(d.toString(), LocalTime.now().txt(), d.txt(), punchStatus(s.code), LocalTime.parse(settings.getValue("shift_start")).txt()),
            AttendanceStats(totalHours(s.code, ym), targetHours(ym), n("present", "late"), n("late"), n("absent"), leaveDays("approved"),
                leaveDays("pending"), n("half_day")),
            cal, monthPunches(s.code, ym).sortedByDescending { it.date }.map { record(it) })
    }

    // ── Leaves ───────────────────────────────────────────────────────────────
    fun leaveDays(l: Leave) = if (l.half) 0.5 else days(l.start, l.end).count { it.dayOfWeek != DayOfWeek.SUNDAY }.toDouble()
    fun leaveItem(l: Leave): LeaveItem {
        val label = l.type.split('_', ' ').joinToString(" ") { w -> w.replaceFirstChar { it.uppercase() } }.let { if ("Leave" in it) it else "$it Leave" }
        return LeaveItem(l.id, l.start.toString(), l.end.toString(), l.start.txt(), l.end.txt(), l.type, label, l.remarks, l.status,
            leaveDays(l), l.half, l.period, l.created.txt())
    }

    // ── Loans and advances ───────────────────────────────────────────────────
    fun activeLoan(l: Loan): ActiveLoan {
        val paid = l.paid()
        val next = if (l.shown() == "active") l.start.plusMonths(paid.toLong()).atEndOfMonth().txt() else null
        return ActiveLoan(l.id, l.amount, r2(l.amount - paid * l.emi).coerceAtLeast(0.0), l.emi, l.tenure - paid, next, 0.0,
            l.purpose, l.shown(), l.created.txt(), l.tenure)
    }

    fun loanData(code: String, ym: YearMonth): LoanData {
        val mine = loans.filter { it.staff == code }.sortedByDescending { it.created }
        val asOf = minOf(ym.plusMonths(1), YearMonth.now())
        val tx = mine.flatMap { l ->
            listOf(LoanTransaction("LN${l.id}-REQ", "request", l.amount, l.created.txt(), l.status, l.purpose, l.id)) +
                (0 until l.paid(asOf)).map { i -> LoanTransaction("LN${l.id}-EMI${i + 1}", "repayment", l.emi, l.start.plusMonths(i.toLong()).atEndOfMonth().txt(), "paid", l.purpose, l.id) }
        }
        val items = mine.map { activeLoan(it) }
        return LoanData(items.filter { it.status == "active" }, items.filter { it.status == "pending" },
            items.filter { it.status == "closed" || it.status == "rejected" }, tx)
    }

    fun recovery(a: Advance) = when { a.status == "rejected" -> "cancelled"; a.status == "approved" && a.ym < YearMonth.now() -> "recovered"; else -> "pending" }
    fun eligibility(s: Staff): AdvanceEligibility {
        val max = r2(s.salary * set("advance_limit_pct") / 100)
        val used = advances.filter { it.staff == s.code && recovery(it) == "pending" }.sumOf { it.amount }
        return AdvanceEligibility(max, used, (max - used).coerceAtLeast(0.0), if (max > 0) Math.round(used / max * 1000) / 10.0 else 0.0)
    }
    fun advanceData(s: Staff) = AdvanceData(eligibility(s), advances.filter { it.staff == s.code }.sortedByDescending { it.id }
        .map { AdvanceItem(it.id, it.amount, it.month, it.reason, recovery(it), it.status, it.date.txt()) })

    // ── Reimbursements ───────────────────────────────────────────────────────
    fun claimItem(c: Claim) = ClaimItem(c.id, "CLM-%05d".format(c.id), c.date.toString(), c.category, c.amount, c.description, c.hasReceipt, c.shown)
    fun range(ym: YearMonth, period: Int): Pair<LocalDate, LocalDate> =
        (if (period == 2) ym.atDay(16) else ym.atDay(1)) to (if (period == 1) ym.atDay(15) else ym.atEndOfMonth())
    fun reimbursements(code: String, ym: YearMonth, period: Int): ReimbursementData {
        val (from, to) = range(ym, period)
        val mine = claims.filter { it.staff == code }
        val pending = mine.filter { it.status == "pending" }
        return ReimbursementData(
            ReimbursementStats(pending.size, r2(pending.sumOf { it.amount }), r2(mine.filter { it.status == "approved" && YearMonth.from(it.date) == ym }.sumOf { it.amount }),
                mine.filter { it.paid }.maxOfOrNull { YearMonth.from(it.date) }?.plusMonths(1)?.atDay(5)?.txt()),
            mine.filter { it.date >= from && it.date <= to }.sortedByDescending { it.date }.map { claimItem(it) })
    }

    // ── Payroll ──────────────────────────────────────────────────────────────
    class Pay(val daily: List<DailyEarningItem>, val data: PayrollData, val payableDays: Double, val reimbursed: Double)

    /**
     * Day rate = monthly salary / days in month, split 60% basic, 20% DA, 20% site (special) allowance, times the
     * day's paid fraction; food allowance per punched day; approved OT at day rate / 8 x multiplier; approved claims
     * reimbursed on their date (driving ones as driving allowance, others as general earnings). Deductions: PF 12% of
     * basic, ESI 0.75% of earned pay when salary <= 21000, late fine; loan EMIs, advance recoveries and last month's
     * carry-over in the period that holds the month's end (resp. start). Paid once the month is over.
     */
    fun payroll(s: Staff, ym: YearMonth, period: Int, withPrevious: Boolean = true): Pay {
        val (from, to) = range(ym, period)
        val rate = s.salary / ym.lengthOfMonth()
        val esiOn = s.salary <= 21000
        val daily = days(from, early(to, LocalDate.now())).map { d ->
            val v = dayValue(s.code, d)
            val p = punchOf(s.code, d)
            val st = dayStatus(s.code, d)
            val ot = otOn(s.code, d)?.takeIf { it.status == "approved" }
            val otH = (ot?.minutes ?: 0L) / 60.0
            val otAmt = otH * rate / 8 * set("ot_rate_multiplier")
            val food = if (p != null) set("food_allowance_per_day") else 0.0
            val reimb = claims.filter { it.staff == s.code && it.date == d && it.status == "approved" }.sumOf { it.amount }
            val fine = if (st == "late") set("late_fine_per_day") else 0.0
            val basic = v * rate * 0.6
            val gross = v * rate + food + otAmt + reimb
            val pf = basic * 0.12
            val esi = if (esiOn) (gross - reimb) * 0.0075 else 0.0
            DailyEarningItem(d.toString(), d.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.US), d.txt(), st, p?.workType ?: "-", v,
                r2(basic), r2(v * rate * 0.2), r2(food), r2(v * rate * 0.2), r2(otH), r2(otAmt), r2(reimb), 0.0, r2(fine), r2(gross),
                DailyDeductions(r2(pf), r2(esi), 0.0, 0.0, r2(fine), 0.0, 0.0, r2(pf + esi + fine)), r2(gross - pf - esi - fine))
        }.toList()
        val periodClaims = claims.filter { it.staff == s.code && it.status == "approved" && it.date >= from && it.date <= early(to, LocalDate.now()) }
        val driving = periodClaims.filter { it.category.startsWith("driving") }.sumOf { it.amount }
        val monthEnd = to == ym.atEndOfMonth() && ym <= YearMonth.now()
        val emi = if (monthEnd) loans.filter { it.staff == s.code && it.dueIn(ym) }.sumOf { it.emi } else 0.0
        val adv = if (monthEnd) advances.filter { it.staff == s.code && it.status == "approved" && it.ym == ym }.sumOf { it.amount } else 0.0
        val prev = if (withPrevious && from.dayOfMonth == 1) payroll(s, ym.minusMonths(1), 3, false).data.carryoverToNext else 0.0
        val gross = r2(daily.sumOf { it.grossEarnings })
        val pf = r2(daily.sumOf { it.deductions.pf })
        val esi = r2(daily.sumOf { it.deductions.esi })
        val fines = r2(daily.sumOf { it.fine })
        val total = r2(pf + esi + fines + emi + adv + prev)
        val net = r2(gross - total)
        val paid = ym < YearMonth.now() && gross > 0
        val earnings = EarningsData(r2(daily.sumOf { it.basicSalary }), r2(daily.sumOf { it.dearnessAllowance }), r2(daily.sumOf { it.dailyAllowance }),
            r2(driving), r2(daily.sumOf { it.siteAllowance }), r2(daily.sumOf { it.overtimeHours }), r2(daily.sumOf { it.overtimeAmount }),
            r2(periodClaims.sumOf { it.amount } - driving), gross)
        val dedPct = if (gross > 0) Math.round(min(total, gross) / gross * 1000) / 10.0 else 0.0
        val data = PayrollData(ym.monthValue, ym.year, ym.name(), max(net, 0.0), if (paid) "paid" else "pending",
            if (paid) ym.plusMonths(1).atDay(5).txt() else null, if (paid) "PAY-%d%02d-%d-%s".format(ym.year, ym.monthValue, period, s.code) else null,
            prev, if (net < 0) -net else 0.0, earnings,
            DeductionsData(0.0, pf, esi, adv, r2(emi), fines, 0.0, 0.0, r2(prev), total), RatioData(if (gross > 0) r2(100 - dedPct) else 0.0, dedPct))
        return Pay(daily, data, daily.sumOf { it.dayValue }, r2(daily.sumOf { it.reimbursedAmount }))
    }

    fun history(s: Staff) = (0L..2L).map { YearMonth.now().minusMonths(it) }.map { ym ->
        val p = payroll(s, ym, 3).data
        PayrollHistoryItem("${p.monthName} ${p.year}", p.earnings.gross, p.deductions.total, p.netPay, p.carryoverToNext,
            if (p.paymentStatus == "paid") "Bank Transfer" else null, p.paymentRef, p.paymentDate, p.paymentStatus)
    }

    fun notifications(code: String) = notes.filter { it.staff == code }.sortedByDescending { it.id }.map {
        val m = Duration.between(it.created, LocalDateTime.now()).toMinutes()
        fun ago(n: Long, unit: String) = "$n $unit${if (n == 1L) "" else "s"} ago"
        NotificationItem(it.id, it.title, it.message, it.type, it.read,
            when { m < 1 -> "just now"; m < 60 -> ago(m, "minute"); m < 1440 -> ago(m / 60, "hour"); else -> ago(m / 1440, "day") }, it.created.txt())
    }
}
