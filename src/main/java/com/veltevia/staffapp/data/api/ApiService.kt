/*
 * Declares the Retrofit endpoints the staff app calls. Each is a suspend function whose JSON reply
 * is read into a shared ApiResponse wrapper, typed by its payload class. Paths are relative, so
 * each one resolves against the base URL of the Retrofit instance that builds this interface.
 * Simple calls send either a JSON body or month, year and period query parameters. Punching,
 * claims and profile uploads send multipart forms, where text fields are RequestBody parts and
 * files are MultipartBody.Part values.
 */
package com.veltevia.staffapp.data.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Retrofit generates the implementation at runtime, and every method must be called from a
 * coroutine. A non-2xx reply is thrown as an exception rather than returned inside an ApiResponse.
 */
interface ApiService {

    // ── Auth ─────────────────────────────────────────────────────────────────

    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): ApiResponse<LoginData>

    /**
     * Posts a RefreshRequest body and reads RefreshData back; no header is set by this
     * declaration.
     */
    @POST("auth/refresh")
    suspend fun refreshToken(@Body request: RefreshRequest): ApiResponse<RefreshData>

    // ── Dashboard ─────────────────────────────────────────────────────────────

    @GET("dashboard")
    suspend fun getDashboard(): ApiResponse<DashboardData>

    /**
     * The reply is an untyped map, and Gson reads JSON numbers in such maps as Double, so callers
     * must convert a value before using it as an Int.
     */
    @GET("punch/status")
    suspend fun getPunchStatus(): ApiResponse<Map<String, Any>>

    /**
     * The photo part is nullable and Retrofit leaves a null part out of the form, so a punch can
     * go out with only its text fields. The caller must wrap each text field as a RequestBody.
     */
    @Multipart
    @POST("punch/in")
    suspend fun punchIn(
        @Part photo: MultipartBody.Part?,
        @Part("latitude")      latitude:    RequestBody,
        @Part("longitude")     longitude:   RequestBody,
        @Part("location_name") locationName: RequestBody,
        @Part("work_type")     workType:    RequestBody,
    ): ApiResponse<PunchResponse>

    /**
     * Sends the same form as punchIn except for the work_type part.
     */
    @Multipart
    @POST("punch/out")
    suspend fun punchOut(
        @Part photo: MultipartBody.Part?,
        @Part("latitude")      latitude:    RequestBody,
        @Part("longitude")     longitude:   RequestBody,
        @Part("location_name") locationName: RequestBody,
    ): ApiResponse<PunchResponse>

    // ── Attendance ────────────────────────────────────────────────────────────

    @GET("attendance")
    suspend fun getAttendance(@Query("month") month: Int, @Query("year") year: Int): ApiResponse<AttendanceData>

    /**
     * Like the other request posts, it returns a loose map, so any field the caller reads must be
     * looked up by key and cast.
     */
    @POST("attendance/ot")
    suspend fun requestOt(@Body request: OtRequest): ApiResponse<Map<String, Any>>

    // ── Reminders ─────────────────────────────────────────────────────────────

    @GET("reminders")
    suspend fun getReminders(): ApiResponse<ReminderResponseData>

    /**
     * The reply payload is typed as Any, so nothing in it is bound to a class.
     */
    @POST("reminders")
    suspend fun updateReminders(@Body request: UpdateReminderRequest): ApiResponse<Any>

    // ── Payroll ───────────────────────────────────────────────────────────────

    @GET("payroll")
    suspend fun getPayroll(@Query("month") month: Int, @Query("year") year: Int, @Query("period") period: Int): ApiResponse<PayrollData>

    /**
     * Takes no month, year or period filter, unlike getPayroll.
     */
    @GET("payroll/history")
    suspend fun getPayrollHistory(): ApiResponse<List<PayrollHistoryItem>>

    /**
     * Uses the same three query parameters as getPayroll, for example month=3, year=2024,
     * period=1.
     */
    @GET("payroll/daily")
    suspend fun getDailyPayroll(@Query("month") month: Int, @Query("year") year: Int, @Query("period") period: Int): ApiResponse<DailyPayrollResponse>

    // ── Advances ──────────────────────────────────────────────────────────────

    @GET("advances")
    suspend fun getAdvances(@Query("month") month: Int, @Query("year") year: Int): ApiResponse<AdvanceData>

    @POST("advances")
    suspend fun requestAdvance(@Body request: AdvanceRequest): ApiResponse<Map<String, Any>>

    // ── Loans ──────────────────────────────────────────────────────────────
    @GET("loans")
    suspend fun getLoans(@Query("month") month: Int, @Query("year") year: Int): ApiResponse<LoanData>

    @POST("loans")
    suspend fun requestLoan(@Body request: LoanRequest): ApiResponse<Map<String, Any>>

    // ── Leaves ────────────────────────────────────────────────────────────────

    @GET("leaves")
    suspend fun getLeaves(): ApiResponse<LeaveResponseData>

    @POST("leaves")
    suspend fun requestLeave(@Body request: LeaveRequest): ApiResponse<Map<String, Any>>

    // ── Insurance ─────────────────────────────────────────────────────────────

    @GET("insurance")
    suspend fun getInsurance(): ApiResponse<List<InsuranceItem>>

    // ── Reimbursements ────────────────────────────────────────────────────────

    @GET("reimbursements")
    suspend fun getReimbursements(@Query("month") month: Int, @Query("year") year: Int, @Query("period") period: Int): ApiResponse<ReimbursementData>

    /**
     * Callers may omit the parameters that default to null, and Retrofit skips null parts. A claim
     * with no kilometre readings and no receipts therefore posts only the four required text
     * fields. The two file parts have no name in their annotation, so each MultipartBody.Part must
     * carry its own form-data name.
     */
    @Multipart
    @POST("reimbursements")
    suspend fun submitClaim(
        @Part("expense_date") expenseDate: RequestBody,
        @Part("category")     category:    RequestBody,
        @Part("amount")       amount:      RequestBody,
        @Part("description")  description: RequestBody,
        @Part("start_km")     startKm:     RequestBody? = null,
        @Part("end_km")       endKm:       RequestBody? = null,
        @Part                 receipt:     MultipartBody.Part? = null,
        @Part                 receipt_end: MultipartBody.Part? = null,
    ): ApiResponse<Map<String, Any>>

    // ── Notifications ─────────────────────────────────────────────────────────

    @GET("notifications")
    suspend fun getNotifications(): ApiResponse<NotificationData>

    /**
     * The payload is wrapped in MarkNotificationsReadRequest and sent as a JSON body.
     */
    @POST("notifications/read")
    suspend fun markNotificationsRead(@Body body: MarkNotificationsReadRequest): ApiResponse<Any>

    // ── Profile ───────────────────────────────────────────────────────────────

    @GET("profile")
    suspend fun getProfile(): ApiResponse<ProfileData>

    @POST("profile/change-password")
    suspend fun changePassword(@Body request: ChangePasswordRequest): ApiResponse<Any>

    @POST("profile/request-update")
    suspend fun requestProfileUpdate(@Body request: ProfileUpdateRequest): ApiResponse<ProfileUpdateResponse>

    /**
     * Here the photo part is not nullable, so a file must always be supplied, unlike in punchIn.
     */
    @Multipart
    @POST("profile/photo")
    suspend fun uploadProfilePhoto(@Part photo: MultipartBody.Part): ApiResponse<Map<String, String>>

    /**
     * doc_number may be null and is then left out of the form, but the document file is required.
     */
    @Multipart
    @POST("profile/documents")
    suspend fun uploadProfileDocument(
        @Part("doc_type")   docType:   RequestBody,
        @Part("doc_number") docNumber: RequestBody?,
        @Part               document:  MultipartBody.Part,
    ): ApiResponse<DocumentInfo>

    // ── Settings ──────────────────────────────────────────────────────────────

    @GET("settings")
    suspend fun getSettings(): ApiResponse<Map<String, String>>
}
