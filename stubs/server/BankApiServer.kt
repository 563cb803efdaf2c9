// Stand-in for the bank-data API server that the SDK talks to, which cannot be had here.
// A small HTTP server on 127.0.0.1 (OkHttp's MockWebServer with its own dispatcher) that keeps
// banks, users, accounts, transactions and beneficiaries in memory and does the real work on them. It serves
// both request forms of the SDK: the v1/... paths under the configurations' baseUrl, and v2/apps/GetAppConfig
// with the server URL of the app config, where the body's "action" names the operation. It also plays the
// connect page's part: login() returns the success or error redirect URL that FragmentConnect reads.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.URLEncoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.math.roundToLong
import kotlin.random.Random

/**
 * Serves each request under one lock shared with the set-up methods: GET paths give generated PNG
 * logos, GetAppConfig checks the appKey, and other calls either resume a waiting job or go by
 * operationOf to exchangeToken or, through session(), to run. A session comes only from login()
 * and must pass exchangeToken, once, with its accessCode first. Where the bank has multi-factor
 * steps for an operation, run stores a Job with a copy of the body and asks one step per reply; a
 * wrong answer drops the job, the last right one performs it. An ApiError becomes a failed reply
 * with its code.
 */
class BankApiServer(private val connectPageOrigin: String = "https://connect.example") {

    class Bank(
        val id: String,
        val name: String,
        val fullName: String,
        val swiftCode: String,
        val countryCode: String,
        val countryName: String,
        val primaryColor: String = "#1B4F72",
        val secondaryColor: String = "#F4D03F",
        val coolDownValue: Int = 0,
        /** "hrs" or "days", the units the SDK reads. */
        val coolDownUnit: String = "hrs",
        val createBeneficiaryRequired: Boolean = false,
        /** One multi-factor step per entry: "secretQuestion", "otp" or "captcha". */
        val mfaSteps: List<String> = emptyList(),
        /** The operations that ask for those steps first. */
        var mfaFor: Set<String> = setOf("identity", "accounts", "balance", "transactions", "beneficiaries", "createBeneficiary", "transfer")
    )

    class User(
        val bank: Bank,
        val username: String,
        val password: String,
        val name: String,
        val email: String = "",
        val phone: String = "0500000000",
        val nationality: String = bank.countryCode,
        val dateOfBirth: String = "1990-01-01",
        val address: String = "",
        val city: String = "",
        val passportNumber: String = "",
        val securityQuestion: String = "What was the name of your first school?",
        val securityAnswer: String = "Northfield"
    ) {
        val userID: String = newId()
        val accounts = mutableListOf<Account>()
        val beneficiaries = mutableListOf<Beneficiary>()
    }

    class Account(
        val id: String, val name: String, val number: String, val iban: String,
        val currencyCode: String, val currencyName: String, var balance: Double, val type: String
    ) {
        val transactions = mutableListOf<Transaction>()
    }

    class Transaction(
        val date: LocalDateTime, val amount: Double, val beforeAmount: Double, val afterAmount: Double,
        val description: String, val details: String?, val type: String
    )

    class Beneficiary(
        val id: String, val name: String, val iban: String?, val accountNumber: String?,
        val swiftCode: String?, val country: String?, val type: String, val createdAt: Long
    )

    private class Session(val user: User, val userSecret: String, val tokenID: String, val connectionID: String, val accessCode: String) {
        var exchanged = false
        var delinked = false
    }

    private class Job(val id: String, val op: String, val session: Session, val body: JsonObject, val steps: MutableList<String>) {
        var expected: Map<String, String> = emptyMap()
    }

    private class ApiError(val code: Int, val type: String, msg: String, val extra: Map<String, Any?> = emptyMap()) : Exception(msg)

    private class App(val minTransferAmount: Long, val maxTransferAmount: Long)

    private val server = MockWebServer()
    private val gson = Gson()
    private val apps = HashMap<String, App>()
    private val banks = HashMap<String, Bank>()
    private val users = mutableListOf<User>()
    private val sessions = HashMap<String, Session>()
    private val jobs = HashMap<String, Job>()
    private var lastJobID: String? = null

    /** Starts the server on a free port of 127.0.0.1. */
    fun start(): BankApiServer = apply {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    fun shutdown() = server.shutdown()

    /** The configurations' baseUrl (v1 paths) and the serverURL of the app config (the "action" form). */
    val baseUrl: String get() = "http://127.0.0.1:${server.port}/"

    @Synchronized
    fun addApp(appKey: String, minTransferAmount: Long = 1, maxTransferAmount: Long = 100000) {
        apps[appKey] = App(minTransferAmount, maxTransferAmount)
    }

    @Synchronized
    fun addBank(bank: Bank): Bank = bank.also { banks[it.id] = it }

    @Synchronized
    fun addUser(user: User): User = user.also { users += it }

    @Synchronized
    fun addAccount(
        user: User, name: String, balance: Double, currencyCode: String = "USD",
        currencyName: String = "US Dollar", type: String = "current"
    ): Account {
        val number = (1..12).joinToString("") { Random.nextInt(10).toString() }
        val iban = "${user.bank.countryCode}07${user.bank.swiftCode.take(4)}$number"
        return Account(newId(), name, number, iban, currencyCode, currencyName, balance, type).also { user.accounts += it }
    }

    /** Posts a past transaction: a positive amount is a credit, a negative one a debit. */
    @Synchronized
    fun addTransaction(account: Account, date: LocalDateTime, amount: Double, description: String): Transaction =
        post(account, amount, description, null, date)

    /** A beneficiary that the user made long ago, so its cool-down has passed. */
    @Synchronized
    fun addBeneficiary(
        user: User, name: String, iban: String? = null, accountNumber: String? = null,
        swiftCode: String? = null, country: String? = null, type: String = "local"
    ): Beneficiary = Beneficiary(newId(), name, iban, accountNumber, swiftCode, country, type, 0).also { user.beneficiaries += it }

    /** What the server expects for the open multi-factor step of a job (the latest one by default), by input id. */
    @Synchronized
    fun expectedAnswers(jobID: String? = null): Map<String, String> = jobs[jobID ?: lastJobID]?.expected.orEmpty()

    /**
     * The connect page's part: logs the user in to the bank and returns the URL the page redirects to,
     * ".../success?..." with the new connection, or ".../error?..." for wrong credentials.
     */
    @Synchronized
    fun login(bankId: String, username: String, password: String): String {
        val bank = banks[bankId]
        val user = users.find { it.bank === bank && it.username == username }
        if (bank == null || user == null || user.password != password) {
            return connectPage("error", "bankID" to bankId, "type" to "INVALID_CREDENTIALS", "msg" to encoded("Invalid username or password"))
        }
        val session = Session(user, newId(), newId(), newId(), newId())
        sessions[session.userSecret] = session
        return connectPage(
            "success",
            "userSecret" to session.userSecret,
            "tokenID" to session.tokenID,
            "userID" to user.userID,
            "accessCode" to session.accessCode,
            "connectionID" to session.connectionID,
            "bankId" to bank.id,
            "fullLogoPng" to encoded(logoUrl(bank, "full")),
            "halfLogoPng" to encoded(logoUrl(bank, "half")),
            "miniLogoPng" to encoded(logoUrl(bank, "mini")),
            "color" to gson.toJson(mapOf("primaryColor" to bank.primaryColor, "secondaryColor" to bank.secondaryColor)),
            "name" to bank.name,
            "fullName" to encoded(bank.fullName)
        )
    }

    private fun connectPage(result: String, vararg params: Pair<String, String>): String =
        "$connectPageOrigin/v2/connection/$result?" + params.joinToString("&") { (key, value) ->
            key + "=" + URLEncoder.encode(value, "UTF-8").replace("+", "%20")
        }

    // The page encodes these values twice (FragmentConnect decodes them twice); this is the first time.
    private fun encoded(value: String): String = URLEncoder.encode(value, "UTF-8")

    private fun logoUrl(bank: Bank, size: String) = "${baseUrl}logos/${bank.id}/$size.png"

    @Synchronized
    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath.orEmpty().trim('/')
        if (request.method == "GET") return logo(path)
        val body = runCatching { JsonParser.parseString(request.body.readUtf8()).asJsonObject }.getOrNull() ?: JsonObject()
        var jobID = newId()
        return try {
            val result = if (path.endsWith("apps/GetAppConfig", ignoreCase = true)) {
                appConfig(body)
            } else {
                val job = (body.str("jobID") ?: body.str("operationID"))?.let { jobs[it] }
                if (job != null && body.has("userInputs")) {
                    jobID = job.id
                    resume(job, body)
                } else {
                    when (val op = operationOf(body.str("action") ?: path)) {
                        null -> throw ApiError(404, "INVALID_ENDPOINT", "No operation at /$path")
                        "resume" -> throw ApiError(400, "INVALID_JOB", "No job waits for these user inputs")
                        "exchangeToken" -> exchangeToken(body)
                        else -> run(op, session(body), body, jobID)
                    }
                }
            }
            respond(200, mapOf("success" to true, "status" to "done", "jobID" to jobID, "operationID" to jobID, "msg" to "") + result)
        } catch (e: ApiError) {
            respond(e.code, mapOf("success" to false, "status" to "failed", "type" to e.type, "msg" to e.message, "jobID" to jobID, "operationID" to jobID) + e.extra)
        }
    }

    private fun respond(code: Int, body: Map<String, Any?>) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    /** Maps a v1 path or an "action" to an operation, whatever its prefix or case. */
    private fun operationOf(name: String): String? {
        val n = name.lowercase().filter { it.isLetter() }
        return when {
            "exchangetoken" in n -> "exchangeToken"
            "resume" in n -> "resume"
            "delink" in n || "delete" in n -> "delink"
            "metadata" in n -> "metadata"
            "identity" in n -> "identity"
            "balance" in n -> "balance"
            "transaction" in n -> "transactions"
            "transfer" in n -> "transfer"
            "beneficiar" in n && "create" in n -> "createBeneficiary"
            "beneficiar" in n -> "beneficiaries"
            "account" in n -> "accounts"
            else -> null
        }
    }

    private fun appConfig(body: JsonObject): Map<String, Any?> {
        val appKey = body.str("appKey")
        val app = apps[appKey] ?: throw ApiError(401, "INVALID_APP_KEY", "Unknown appKey $appKey")
        return mapOf(
            "appKey" to appKey,
            "appConfig" to mapOf(
                "serverURL" to baseUrl,
                "minTransferAmount" to app.minTransferAmount,
                "maxTransferAmount" to app.maxTransferAmount
            )
        )
    }

    private fun exchangeToken(body: JsonObject): Map<String, Any?> {
        val session = sessions.values.find { it.tokenID == body.str("tokenID") && it.connectionID == body.str("connectionID") }
            ?: throw ApiError(401, "INVALID_TOKEN", "Unknown tokenID or connectionID")
        if (session.exchanged || session.accessCode != body.str("accessCode")) {
            throw ApiError(401, "INVALID_ACCESS_CODE", "The access code is wrong or was used already")
        }
        session.exchanged = true
        return mapOf("accessToken" to newId())
    }

    private fun session(body: JsonObject): Session {
        val session = sessions[body.str("userSecret")] ?: throw ApiError(401, "INVALID_USER_SECRET", "Unknown userSecret")
        if (session.delinked) throw ApiError(401, "USER_DELINKED", "The user was delinked")
        if (session.tokenID != body.str("tokenID") || !session.exchanged) {
            throw ApiError(401, "INVALID_TOKEN", "The tokenID does not belong to this userSecret or was not exchanged")
        }
        return session
    }

    private fun run(op: String, session: Session, body: JsonObject, jobID: String): Map<String, Any?> {
        val bank = session.user.bank
        if (bank.mfaSteps.isEmpty() || op !in bank.mfaFor) return perform(op, session, body)
        val job = Job(jobID, op, session, body.deepCopy(), bank.mfaSteps.toMutableList())
        jobs[jobID] = job
        lastJobID = jobID
        return ask(job)
    }

    private fun ask(job: Job): Map<String, Any?> {
        val kind = job.steps.removeAt(0)
        val user = job.session.user
        val (input, answer) = when (kind) {
            "secretQuestion" -> mapOf("id" to "secretQuestion", "query" to user.securityQuestion) to user.securityAnswer
            "captcha" -> digits(5).let { mapOf("id" to "captcha", "query" to Base64.getEncoder().encodeToString(captchaPng(it))) to it }
            else -> digits(6).let { mapOf("id" to "otp", "query" to "Enter the code sent to your phone ending in ${user.phone.takeLast(3)}") to it }
        }
        job.expected = mapOf(input.getValue("id") to answer)
        return mapOf("status" to "user_input_required", "hlAPIStep" to kind, "userInputs" to listOf(input), "msg" to "User input required")
    }

    private fun resume(job: Job, body: JsonObject): Map<String, Any?> {
        if (session(body) !== job.session) throw ApiError(401, "INVALID_USER_SECRET", "The job belongs to another user")
        val answers = answersOf(body["userInputs"])
        if (job.expected.any { (id, answer) -> !answer.equals(answers[id]?.trim(), ignoreCase = true) }) {
            jobs.remove(job.id)
            throw ApiError(401, "INVALID_CREDENTIALS", "The answers to the bank's questions are wrong")
        }
        if (job.steps.isNotEmpty()) return ask(job)
        jobs.remove(job.id)
        return perform(job.op, job.session, job.body)
    }

    /** Answers as {"id": "answer"} or as [{"id": ..., "answer" (or "value"): ...}]. */
    private fun answersOf(inputs: JsonElement?): Map<String, String> = when {
        inputs == null || inputs.isJsonNull -> emptyMap()
        inputs.isJsonObject -> inputs.asJsonObject.entrySet().associate { it.key to (it.value.takeIf { v -> v.isJsonPrimitive }?.asString).orEmpty() }
        inputs.isJsonArray -> inputs.asJsonArray.filter { it.isJsonObject }.map { it.asJsonObject }
            .associate { it.str("id").orEmpty() to (it.str("answer") ?: it.str("value")).orEmpty() }
        else -> emptyMap()
    }

    private fun perform(op: String, session: Session, body: JsonObject): Map<String, Any?> {
        val user = session.user
        return when (op) {
            "identity" -> identity(user).let { it + ("identity" to it) }
            "accounts" -> mapOf("accounts" to user.accounts.map { accountJson(it) })
            "balance" -> mapOf("balance" to balanceJson(account(user, body.str("accountID"))))
            "transactions" -> transactions(user, body)
            "metadata" -> mapOf("accountsMetadata" to metadata(user))
            "beneficiaries" -> mapOf("beneficiaries" to user.beneficiaries.map { beneficiaryJson(user.bank, it) })
            "createBeneficiary" -> createBeneficiary(user, body)
            "transfer" -> transfer(user, body)
            else -> {
                session.delinked = true
                mapOf("msg" to "User delinked")
            }
        }
    }

    private fun identity(user: User): Map<String, Any?> = mapOf(
        "name" to user.name,
        "emailAddress" to user.email,
        "nationality" to user.nationality,
        "dateOfBirth" to user.dateOfBirth,
        "numbers" to listOf(mapOf("type" to "mobile", "value" to user.phone)),
        "identification" to listOf(mapOf("type" to "passport", "value" to user.passportNumber)).filter { user.passportNumber.isNotEmpty() },
        "address" to mapOf("full" to user.address, "city" to user.city, "country" to user.bank.countryName, "area" to "", "poBox" to "", "state" to "")
    )

    private fun account(user: User, id: String?) =
        user.accounts.find { it.id == id } ?: throw ApiError(400, "INVALID_ACCOUNT_ID", "The user has no account $id")

    private fun currencyJson(account: Account) = mapOf("code" to account.currencyCode, "name" to account.currencyName)

    private fun balanceJson(account: Account) =
        mapOf("amount" to account.balance, "currency" to currencyJson(account), "accountNumber" to account.number)

    private fun accountJson(account: Account) = mapOf(
        "id" to account.id, "name" to account.name, "number" to account.number, "iban" to account.iban,
        "type" to account.type, "isFavourite" to false, "currency" to currencyJson(account), "balance" to balanceJson(account)
    )

    private fun transactions(user: User, body: JsonObject): Map<String, Any?> {
        val account = account(user, body.str("accountID"))
        val (from, to) = listOf("fromDate", "toDate").map { key ->
            runCatching { LocalDate.parse(body.str(key)) }.getOrNull()
                ?: throw ApiError(400, "INVALID_PARAMETERS", "$key must be a yyyy-MM-dd date")
        }
        if (from.isAfter(to)) throw ApiError(400, "INVALID_DATE_RANGE", "fromDate is after toDate")
        return mapOf("transactions" to account.transactions.filter { it.date.toLocalDate() in from..to }.map {
            mapOf(
                "date" to it.date.format(DATE_TIME), "amount" to it.amount, "beforeAmount" to it.beforeAmount,
                "afterAmount" to it.afterAmount, "description" to it.description, "details" to it.details,
                "type" to it.type, "currency" to currencyJson(account)
            )
        })
    }

    private fun coolDownJson(bank: Bank) = mapOf("value" to bank.coolDownValue, "unit" to bank.coolDownUnit)

    private fun metadata(user: User): Map<String, Any?> {
        val bank = user.bank
        fun rule(length: Int, required: Boolean, chars: String = "[A-Za-z0-9 .,'/&()-]*") =
            mapOf("allowedCharacters" to chars, "length" to length, "required" to required, "optional" to !required)
        val beneficiaryRules = mapOf(
            "name" to rule(50, true), "nickname" to rule(35, false), "country" to rule(50, false),
            "phoneNumber" to rule(15, false, "[0-9+]*"), "swiftCode" to rule(11, false), "branchName" to rule(50, false),
            "branchAddress" to rule(100, false), "sortCode" to rule(10, false),
            "address" to mapOf("length" to 3, "line1" to rule(35, true), "line2" to rule(35, false), "line3" to rule(35, false))
        )
        val transferRules = mapOf("remarks" to rule(35, false))
        return mapOf(
            "bankName" to bank.fullName,
            "swiftCode" to bank.swiftCode,
            "branchName" to bank.name,
            "branchAddress" to bank.countryName,
            "country" to mapOf("code" to bank.countryCode, "name" to bank.countryName),
            "address" to mapOf("line1" to bank.fullName, "line2" to "Head office", "line3" to bank.countryName),
            "transactionRange" to mapOf("unit" to "months", "value" to 12),
            "isCreateBeneficiaryEndpointRequired" to bank.createBeneficiaryRequired,
            "willNewlyAddedBeneficiaryExistBeforeCoolDownPeriod" to true,
            "beneficiaryCoolDownPeriod" to coolDownJson(bank),
            "transferBounds" to user.accounts.map { currencyJson(it) }.distinct().map { mapOf("currency" to it, "type" to "local", "minimum" to 1) },
            "validators" to mapOf(
                "createBeneficiary" to mapOf("same" to beneficiaryRules, "local" to beneficiaryRules),
                "createTransfer" to mapOf("same" to transferRules, "local" to transferRules)
            )
        )
    }

    private fun coolingDown(bank: Bank, beneficiary: Beneficiary): Boolean {
        val unitMillis = if (bank.coolDownUnit == "days") 86_400_000L else 3_600_000L
        return System.currentTimeMillis() < beneficiary.createdAt + bank.coolDownValue * unitMillis
    }

    private fun beneficiaryJson(bank: Bank, beneficiary: Beneficiary) = mapOf(
        "id" to beneficiary.id, "name" to beneficiary.name, "iban" to beneficiary.iban, "accountNumber" to beneficiary.accountNumber,
        "type" to beneficiary.type, "status" to if (coolingDown(bank, beneficiary)) "PENDING" else "APPROVED"
    )

    private fun findBeneficiary(user: User, iban: String?, accountNumber: String?) = user.beneficiaries.find {
        (iban != null && it.iban == iban) || (accountNumber != null && it.accountNumber == accountNumber)
    }

    private fun createBeneficiary(user: User, body: JsonObject): Map<String, Any?> {
        val info = body.obj("beneficiaryInfo") ?: body.obj("beneficiary") ?: body
        val name = info.str("name") ?: throw ApiError(400, "INVALID_BENEFICIARY", "The beneficiary needs a name")
        val iban = info.str("iban")
        val accountNumber = info.str("accountNumber")
        if (iban == null && accountNumber == null) throw ApiError(400, "INVALID_BENEFICIARY", "The beneficiary needs an iban or an accountNumber")
        if (findBeneficiary(user, iban, accountNumber) != null) throw ApiError(400, "BENEFICIARY_ALREADY_EXISTS", "The beneficiary exists already")
        val swiftCode = info.str("swiftCode")
        val country = info.str("country")
        val type = body.str("type") ?: when {
            swiftCode.equals(user.bank.swiftCode, ignoreCase = true) -> "same"
            country == null || country.equals(user.bank.countryName, ignoreCase = true) || country.equals(user.bank.countryCode, ignoreCase = true) -> "local"
            else -> "intl"
        }
        user.beneficiaries += Beneficiary(newId(), name, iban, accountNumber, swiftCode, country, type, System.currentTimeMillis())
        return mapOf("msg" to "Beneficiary created")
    }

    private fun transfer(user: User, body: JsonObject): Map<String, Any?> {
        val sender = account(user, body.str("senderID"))
        val amount = body.get("amount")?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asDouble }.getOrNull() } ?: 0.0
        if (amount <= 0) throw ApiError(400, "INVALID_AMOUNT", "The amount must be above zero")
        val info = body.obj("beneficiary") ?: body
        val receiverID = body.str("receiverID")
        val beneficiary = if (receiverID != null) {
            user.beneficiaries.find { it.id == receiverID } ?: throw ApiError(400, "BENEFICIARY_NOT_FOUND", "No beneficiary $receiverID")
        } else {
            findBeneficiary(user, info.str("iban"), info.str("accountNumber"))
        }
        val iban = beneficiary?.iban ?: info.str("iban")
        val accountNumber = beneficiary?.accountNumber ?: info.str("accountNumber")
        if (iban == null && accountNumber == null) throw ApiError(400, "INVALID_BENEFICIARY", "A receiverID, iban or accountNumber is needed")
        if (beneficiary == null && user.bank.createBeneficiaryRequired) {
            throw ApiError(400, "BENEFICIARY_NOT_FOUND", "This bank transfers only to beneficiaries that were created first")
        }
        if (beneficiary != null && coolingDown(user.bank, beneficiary)) {
            throw ApiError(400, "BENEFICIARY_COOL_DOWN_PERIOD", "The beneficiary is still in its cool-down period", mapOf("coolDownPeriod" to coolDownJson(user.bank)))
        }
        if (amount > sender.balance) throw ApiError(400, "INSUFFICIENT_FUNDS", "The amount is greater than the balance")
        val remark = body.str("remark")
        val reference = "REF-" + newId().take(8).uppercase()
        post(sender, -amount, "Transfer to ${beneficiary?.name ?: info.str("name") ?: iban ?: accountNumber}", remark, LocalDateTime.now())
        users.flatMap { it.accounts }
            .find { it !== sender && ((iban != null && it.iban == iban) || (accountNumber != null && it.number == accountNumber)) }
            ?.let { post(it, amount, "Transfer from ${user.name}", remark, LocalDateTime.now()) }
        return mapOf("msg" to "Transfer successful", "reference" to reference)
    }

    private fun post(account: Account, amount: Double, description: String, details: String?, date: LocalDateTime): Transaction {
        val before = account.balance
        account.balance = (before + amount).times(100).roundToLong() / 100.0
        return Transaction(date, abs(amount), before, account.balance, description, details, if (amount < 0) "debit" else "credit")
            .also { account.transactions += it }
    }

    private fun logo(path: String): MockResponse {
        val parts = path.split('/')
        val bank = banks[parts.getOrNull(1)]
        if (parts.size != 3 || parts[0] != "logos" || bank == null) return MockResponse().setResponseCode(404)
        val width = when (parts[2]) { "full.png" -> 240; "half.png" -> 120; else -> 60 }
        val image = BufferedImage(width, 60, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = runCatching { Color.decode(bank.primaryColor) }.getOrDefault(Color.GRAY)
            fillRect(0, 0, width, 60)
            dispose()
        }
        return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png(image)))
    }

    /** The code drawn as seven-segment digits, so the captcha needs no fonts. */
    private fun captchaPng(code: String): ByteArray {
        val image = BufferedImage(24 * code.length + 8, 44, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color.WHITE
            fillRect(0, 0, image.width, image.height)
            color = Color.BLACK
            code.forEachIndexed { i, digit ->
                SEGMENTS.forEachIndexed { segment, (x, y, w, h) ->
                    if (DIGITS[digit - '0'] shr segment and 1 == 1) fillRect(6 + 24 * i + x, 4 + y, w, h)
                }
            }
            dispose()
        }
        return png(image)
    }

    private fun png(image: BufferedImage) = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()

    private fun digits(count: Int) = (1..count).joinToString("") { Random.nextInt(10).toString() }

    private fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

    private fun JsonObject.obj(key: String): JsonObject? = get(key)?.takeIf { it.isJsonObject }?.asJsonObject

    companion object {
        private val DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

        // Segments a to g as (x, y, width, height), and which of them each digit lights.
        private val SEGMENTS = listOf(
            listOf(2, 0, 12, 3), listOf(14, 2, 3, 16), listOf(14, 20, 3, 16), listOf(2, 35, 12, 3),
            listOf(0, 20, 3, 16), listOf(0, 2, 3, 16), listOf(2, 17, 12, 3)
        )
        private val DIGITS = intArrayOf(0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F)

        private fun newId() = UUID.randomUUID().toString()
    }
}
