/*
 * Declares the server's REST endpoints as suspend functions that Retrofit implements, grouped by
 * resource: auth, users and pricing, orders, payments, loans, salary, options and products, plus
 * Excel import and export. Path placeholders such as {id} are filled from Path parameters and
 * query strings from Query parameters. Request bodies are String-keyed maps serialized by the
 * Retrofit instance's converter. @JvmSuppressWildcards keeps the map's Java type free of
 * wildcards, which Retrofit rejects for a Body parameter. Calls must run in a coroutine, and a
 * non-2xx reply makes a call throw HttpException instead of returning. exportExcel is marked
 * Streaming, so its body is not buffered and the caller must read and close it.
 */
package com.dalvario.kitchen.data.api

import com.dalvario.kitchen.data.model.ImportResult
import com.dalvario.kitchen.data.model.LoansResponse
import com.dalvario.kitchen.data.model.LoginRequest
import com.dalvario.kitchen.data.model.LoginResponse
import com.dalvario.kitchen.data.model.MerchantPricesResponse
import com.dalvario.kitchen.data.model.OptionsResponse
import com.dalvario.kitchen.data.model.OrderCreatedResponse
import com.dalvario.kitchen.data.model.OrdersResponse
import com.dalvario.kitchen.data.model.PaymentsResponse
import com.dalvario.kitchen.data.model.PricesResponse
import com.dalvario.kitchen.data.model.ProductsResponse
import com.dalvario.kitchen.data.model.SalaryResponse
import com.dalvario.kitchen.data.model.Statement
import com.dalvario.kitchen.data.model.Summary
import com.dalvario.kitchen.data.model.Today
import com.dalvario.kitchen.data.model.UsersResponse
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Retrofit service mapping the server's HTTP endpoints.
 */
interface DalvarioApiService {

    /**
     * Authenticates a user against the server. Returns the JWT token and
     * the [com.dalvario.kitchen.data.model.User] on success.
     */
    @POST("auth/login")
    suspend fun login(@Body body: LoginRequest): LoginResponse

    // ---- Users and pricing ----

    @GET("users")
    suspend fun getUsers(): UsersResponse

    /** Creates a user account. */
    @POST("users")
    suspend fun createUser(@Body body: Map<String, @JvmSuppressWildcards Any>): ResponseBody

    /** Updates a user's details. */
    @PUT("users/{id}")
    suspend fun updateUser(
        @retrofit2.http.Path("id") id: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ResponseBody

    /** Sets a user's login password. */
    @PATCH("users/{id}/password")
    suspend fun setPassword(
        @retrofit2.http.Path("id") id: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): ResponseBody

    /**
     * Reads the general price list, while a merchant's own prices live under users/{id}/pricing.
     */
    @GET("pricing")
    suspend fun getPrices(): PricesResponse

    /**
     * merchantId fills the {id} placeholder, so the segment that addresses a user here addresses
     * that merchant's prices.
     */
    @GET("users/{id}/pricing")
    suspend fun getMerchantPrices(@retrofit2.http.Path("id") merchantId: Int): MerchantPricesResponse

    /** Sets a merchant's prices. */
    @POST("users/{id}/pricing")
    suspend fun setPrice(
        @retrofit2.http.Path("id") merchantId: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): ResponseBody

    /**
     * Both placeholders must be filled, because the price entry is addressed by merchant id and
     * product id rather than an id of its own.
     */
    @DELETE("users/{id}/pricing/{productId}")
    suspend fun deletePrice(
        @retrofit2.http.Path("id") merchantId: Int,
        @retrofit2.http.Path("productId") productId: Int
    ): ResponseBody

    /**
     * Both arguments are non-null, so Retrofit always appends period and tz to the query.
     */
    @GET("summary")
    suspend fun getSummary(@Query("period") period: String, @Query("tz") tz: Int): Summary

    /** One merchant's statement. */
    @GET("users/{id}/statement")
    suspend fun getStatement(@retrofit2.http.Path("id") id: Int): Statement

    // ---- Orders ----

    @GET("orders")
    suspend fun getOrders(@Query("scope") scope: String?): OrdersResponse

    /**
     * This is the only create call here that parses a typed reply (OrderCreatedResponse); the
     * others return a raw body.
     */
    @POST("orders")
    suspend fun createOrder(@Body body: Map<String, @JvmSuppressWildcards Any>): OrderCreatedResponse

    /**
     * Orders are changed with PATCH, while payments, loans, salary, options and products use PUT.
     */
    @PATCH("orders/{id}")
    suspend fun updateOrder(
        @retrofit2.http.Path("id") id: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): ResponseBody

    /**
     * Deletes by order id alone, while single items are removed through deleteOrderItem.
     */
    @DELETE("orders/{id}")
    suspend fun deleteOrder(@retrofit2.http.Path("id") id: Int): ResponseBody

    /**
     * The item is addressed beneath its order, so the caller needs both ids.
     */
    @PATCH("orders/{orderId}/items/{itemId}")
    suspend fun updateOrderItem(
        @retrofit2.http.Path("orderId") orderId: Int,
        @retrofit2.http.Path("itemId") itemId: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): ResponseBody

    /**
     * Uses the same two-id path as updateOrderItem, with DELETE instead of PATCH.
     */
    @DELETE("orders/{orderId}/items/{itemId}")
    suspend fun deleteOrderItem(
        @retrofit2.http.Path("orderId") orderId: Int,
        @retrofit2.http.Path("itemId") itemId: Int
    ): ResponseBody

    // ---- Payments ----

    @GET("payments")
    suspend fun getPayments(@Query("scope") scope: String?): PaymentsResponse

    /**
     * The map's value type is non-null Any, so a payment body cannot hold null entries, unlike the
     * loan bodies.
     */
    @POST("payments")
    suspend fun createPayment(@Body body: Map<String, @JvmSuppressWildcards Any>): ResponseBody

    /**
     * Uses PUT with the payment id in the path and the same non-null value type as createPayment.
     */
    @PUT("payments/{id}")
    suspend fun updatePayment(
        @retrofit2.http.Path("id") id: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): ResponseBody

    /**
     * Returns the raw body, which a caller that only needs success can ignore, since failures
     * arrive as exceptions.
     */
    @DELETE("payments/{id}")
    suspend fun deletePayment(@retrofit2.http.Path("id") id: Int): ResponseBody

    // ---- Loans ----

    @GET("loans")
    suspend fun getLoans(): LoansResponse

    /**
     * Unlike createPayment, the loan body accepts null values (Any?).
     */
    @POST("loans")
    suspend fun createLoan(@Body body: Map<String, @JvmSuppressWildcards Any?>): ResponseBody

    /**
     * Uses the same nullable map type as createLoan.
     */
    @PUT("loans/{id}")
    suspend fun updateLoan(
        @retrofit2.http.Path("id") id: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ResponseBody

    /**
     * Removes a loan by id, while repayments go through repayLoan.
     */
    @DELETE("loans/{id}")
    suspend fun deleteLoan(@retrofit2.http.Path("id") id: Int): ResponseBody

    /**
     * Repayment is its own POST under loans/{id}/repay, not an updateLoan call.
     */
    @POST("loans/{id}/repay")
    suspend fun repayLoan(
        @retrofit2.http.Path("id") id: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): ResponseBody

    // ---- Salary ----

    @GET("salary")
    suspend fun getSalary(): SalaryResponse

    /**
     * Salary bodies take non-null values, as payment bodies do.
     */
    @POST("salary")
    suspend fun createSalary(@Body body: Map<String, @JvmSuppressWildcards Any>): ResponseBody

    /**
     * Uses PUT with the salary id, and its values are non-null, unlike updateLoan.
     */
    @PUT("salary/{id}")
    suspend fun updateSalary(
        @retrofit2.http.Path("id") id: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): ResponseBody

    /**
     * Removes a salary entry by id.
     */
    @DELETE("salary/{id}")
    suspend fun deleteSalary(@retrofit2.http.Path("id") id: Int): ResponseBody

    // ---- Options and products ----

    @GET("options")
    suspend fun getOptions(): OptionsResponse

    /**
     * Creation takes non-null values, while updateOption accepts Any?.
     */
    @POST("options")
    suspend fun createOption(@Body body: Map<String, @JvmSuppressWildcards Any>): ResponseBody

    /**
     * Nullable values are allowed here, unlike in createOption.
     */
    @PUT("options/{id}")
    suspend fun updateOption(
        @retrofit2.http.Path("id") id: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ResponseBody

    /**
     * Removes an option by id.
     */
    @DELETE("options/{id}")
    suspend fun deleteOption(@retrofit2.http.Path("id") id: Int): ResponseBody

    /**
     * Reads the product list as a typed ProductsResponse.
     */
    @GET("products")
    suspend fun getProducts(): ProductsResponse

    /**
     * Non-null values on create, while updateProduct accepts Any?.
     */
    @POST("products")
    suspend fun createProduct(@Body body: Map<String, @JvmSuppressWildcards Any>): ResponseBody

    /**
     * Takes the product id in the path and a map whose values may be null.
     */
    @PUT("products/{id}")
    suspend fun updateProduct(
        @retrofit2.http.Path("id") id: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ResponseBody

    /**
     * Stock changes use a separate PATCH to quick-stock rather than a full updateProduct.
     */
    @PATCH("products/{id}/quick-stock")
    suspend fun addStock(
        @retrofit2.http.Path("id") id: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): ResponseBody

    /**
     * Removes a product by id.
     */
    @DELETE("products/{id}")
    suspend fun deleteProduct(@retrofit2.http.Path("id") id: Int): ResponseBody

    /** Today's overview. */
    @GET("today")
    suspend fun getToday(): Today

    // ---- Import / Export ----

    /**
     * Uploads an .xlsx file for the given `sheet`; `dryRun` is passed as a
     * query flag.
     */
    @Multipart
    @POST("import/{sheet}")
    suspend fun importExcel(
        @retrofit2.http.Path("sheet") sheet: String,
        @Query("dryRun") dryRun: Int,
        @Part file: MultipartBody.Part
    ): ImportResult

    /** Returns the raw body so the caller can stream it to a file. */
    @retrofit2.http.Streaming
    @GET("export/{file}")
    suspend fun exportExcel(@retrofit2.http.Path("file") file: String): ResponseBody
}
