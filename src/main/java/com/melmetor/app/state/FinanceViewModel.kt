/*
 * Keeps the app's whole finance data set, its audit log and an admin user list in state flows that
 * pages observe, and applies each edit by replacing the immutable AppData with a changed copy.
 * load fills the flows from local storage first and then from a cloud pull. After that, most
 * action methods change _data, adjust account balances through applyToAccount, add an audit entry
 * with recordAuditLog, and end with persist, which saves locally and queues a cloud push. Derived
 * totals are recomputed from the current snapshot on every read. Many add and edit methods first
 * ask approvalCheck and report a refusal through error instead of throwing.
 */
package com.melmetor.app.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melmetor.app.data.LocalStore
import com.melmetor.app.model.Account
import com.melmetor.app.model.AppData
import com.melmetor.app.model.AuditLogItem
import com.melmetor.app.model.Budget
import com.melmetor.app.model.Category
import com.melmetor.app.model.Contact
import com.melmetor.app.model.Debt
import com.melmetor.app.model.DebtPayment
import com.melmetor.app.model.Due
import com.melmetor.app.model.DuePayment
import com.melmetor.app.model.NotificationItem
import com.melmetor.app.model.SavingsGoal
import com.melmetor.app.model.SplitDetail
import com.melmetor.app.model.Transaction
import com.melmetor.app.model.UserProfile
import com.melmetor.app.model.UserSettings
import com.melmetor.app.model.sharedJson
import com.melmetor.app.network.ApiClient
import com.melmetor.app.network.ApiException
import com.melmetor.app.util.Dates
import com.melmetor.app.util.Ids
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Holds the whole app data model in memory and persists it to local storage.
 * Pages read data and call action methods.
 */
class FinanceViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Starts as the defaults until load runs. Every mutation assigns a whole new AppData, so
     * collectors always receive a complete snapshot.
     */
    private val _data = MutableStateFlow(AppData.defaults())
    val data: StateFlow<AppData> = _data.asStateFlow()

    /**
     * Newest entry first. recordAuditLog keeps at most 100 entries.
     */
    private val _auditLogs = MutableStateFlow<List<AuditLogItem>>(emptyList())
    val auditLogs: StateFlow<List<AuditLogItem>> = _auditLogs.asStateFlow()

    /**
     * Starts true so pages can show progress before load's first pass. load sets it back to false
     * at the end, whether or not the cloud pull worked.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    /**
     * Holds the latest user-facing message from a refused action or a failed call. Only clearError
     * resets it to null.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    /**
     * Filled only by the admin calls below, never by load.
     */
    private val _users = MutableStateFlow<List<UserProfile>>(emptyList())
    val users: StateFlow<List<UserProfile>> = _users.asStateFlow()

    /**
     * Becomes true after a successful pull or push. Only load's failure path sets it back to
     * false.
     */
    private val _cloudSynced = MutableStateFlow(false)
    val cloudSynced: StateFlow<Boolean> = _cloudSynced.asStateFlow()

    /**
     * Read by approvalCheck and by audit entries. While it is null, no approval gate applies and
     * audit entries carry no user fields.
     */
    private var currentUser: UserProfile? = null
    /**
     * A plain assignment, so changing the user does not reload or re-check anything already in
     * memory.
     */
    fun setUserSnapshot(user: UserProfile?) { currentUser = user }

    /**
     * Read from the current snapshot on each access, so it reflects the latest updateSettings
     * call.
     */
    val settings: UserSettings get() = _data.value.settings
    /**
     * Falls back to "there" when no user is set or the name is blank.
     */
    fun currentUserName(): String = currentUser?.name?.takeIf { it.isNotBlank() } ?: "there"

    // ---------------- Load / persist ----------------

    fun load() {
        // Runs in viewModelScope, so it is cancelled together with the view model.
        viewModelScope.launch {
            // The local copy is shown first, and the cloud copy, if any, replaces it afterwards.
            // With nothing saved (a new account), nothing of an earlier one stays in memory.
            _loading.value = true
            // Kept in its own variable so the cloud copy can be merged with it below.
            val saved = LocalStore.loadData()
            _data.value = saved ?: AppData.defaults()
            // The local audit log is shown even when the cloud pull later fails.
            _auditLogs.value = LocalStore.loadAuditLogs()

            // Sync from cloud if logged in
            val token = LocalStore.loadToken()
            // Without a stored token, only local data is used and cloudSynced keeps its current
            // value.
            if (token != null) {
                // Set before pulling so the client sends the stored token with the request.
                ApiClient.token = token
                try {
                    val pulled = ApiClient.pullSync()
                    // Marks the cloud's newest audit entry, so persist later sends only the
                    // entries in front of it. When the cloud log is empty this becomes null, no
                    // local id matches it, and the next persist sends the whole local log.
                    pushedLogId = pulled.auditLogs.firstOrNull()?.id
                    if (pulled.data != null) {
                        // With a local copy, the two are combined by mergeAppData; otherwise the
                        // cloud copy is used as is. The result is saved locally so the next start
                        // begins from it.
                        val merged = if (saved != null) mergeAppData(saved, pulled.data) else pulled.data
                        _data.value = merged
                        LocalStore.saveData(merged)
                    }
                    // An empty cloud log leaves the local log in place.
                    if (pulled.auditLogs.isNotEmpty()) {
                        _auditLogs.value = pulled.auditLogs
                        LocalStore.saveAuditLogs(pulled.auditLogs)
                    }
                    _cloudSynced.value = true
                } catch (_: Exception) {
                    _cloudSynced.value = false
                }
            }
            // Reached on every path, including offline and failed pulls.
            _loading.value = false
        }
    }

    /**
     * The single pending cloud push. persist cancels it before starting the next one.
     */
    private var pushJob: Job? = null
    // The newest audit entry the cloud is known to hold.
    private var pushedLogId: String? = null
    /**
     * Writes locally at once, then replaces any pending cloud push. The snapshot is captured
     * before launching, so the push sends the state as of this call. Each push brings the audit
     * entries newer than the last one pushed, so a cancelled push loses none; the server adds
     * them to the log it keeps.
     */
    private fun persist() {
        val snapshot = _data.value
        LocalStore.saveData(snapshot)
        LocalStore.saveAuditLogs(_auditLogs.value)
        // The log is newest first, so this keeps the entries before the last pushed one. For
        // example, with the log [c, b, a] and pushedLogId b, only [c] is sent. If that id is not
        // in the list, because it is null or was cut off by the 100-entry cap, the whole list is
        // sent.
        val logs = _auditLogs.value.takeWhile { it.id != pushedLogId }
        // replace any pending cloud push with one for the latest snapshot
        pushJob?.cancel()
        // The coroutine uses the snapshot and logs captured above, not whatever _data holds when
        // it runs.
        pushJob = viewModelScope.launch {
            val r = runCatching {
                ApiClient.pushSync(snapshot, logs)
            }
            // pushedLogId moves forward only on success, to the newest entry just sent. After a
            // failure it stays put, so the next persist sends those entries again. An empty logs
            // list leaves it unchanged.
            if (r.isSuccess) { _cloudSynced.value = true; logs.firstOrNull()?.let { pushedLogId = it.id } }
        }
    }

    /**
     * Pushes the current data with only the newest audit entry. It neither cancels pushJob nor
     * moves pushedLogId, and a failure leaves cloudSynced and error as they were.
     */
    fun syncNow() {
        viewModelScope.launch {
            val r = runCatching {
                ApiClient.pushSync(_data.value, _auditLogs.value.take(1))
            }
            if (r.isSuccess) _cloudSynced.value = true
        }
    }

    // ---------------- Audit ----------------

    fun recordAuditLog(action: String, details: String, category: String? = null) {
        // Read once so that all user fields of the entry come from the same user.
        val u = currentUser
        val item = AuditLogItem(
            id = Ids.log(),
            userId = u?.id,
            userEmail = u?.email,
            userPhone = u?.phone,
            action = action,
            details = details,
            timestamp = Dates.nowIsoTimestamp(),
            category = category,
        )
        // Prepends to keep newest first, then take(100) drops the oldest. For example, at 100
        // entries, adding one removes the oldest. Nothing is saved here; callers run persist
        // afterwards.
        val next = listOf(item) + _auditLogs.value
        _auditLogs.value = next.take(100)
    }

    /**
     * persist saves the empty log, and the push that follows sends no entries, since takeWhile on
     * an empty list gives an empty list.
     */
    fun clearAuditLogs() { _auditLogs.value = emptyList(); persist() }

    /**
     * Returns the refusal text only for a non-admin user whose status is not "approved", and null
     * otherwise, including when no user is set. Callers place the text in error and return false.
     */
    private fun approvalCheck(): String? {
        val u = currentUser
        if (u != null && u.role != "admin" && u.status != "approved") {
            return "Your account is pending admin approval. Please wait until an admin approves your account before adding data."
        }
        return null
    }

    // ---------------- Derived helpers ----------------

    private val accounts get() = _data.value.accounts
    /**
     * These getters read the current snapshot on every access. So within one method, a read after
     * a _data.value assignment sees the updated lists, which is what lets the add and edit methods
     * chain several copies.
     */
    private val transactions get() = _data.value.transactions
    private val categories get() = _data.value.categories

    /**
     * A null or unknown id gives null.
     */
    fun categoryOf(id: String?) = categories.firstOrNull { it.id == id }
    fun accountOf(id: String?) = accounts.firstOrNull { it.id == id }

    /**
     * Sums balances of one type string. A type with no accounts gives 0.
     */
    private fun accountTypeTotal(type: String) = accounts.filter { it.type == type }.sumOf { it.balance }
    val cashInHand: Double get() = accountTypeTotal("cash")
    /**
     * Bank and debit card accounts are counted together.
     */
    val bankBalance: Double get() = accountTypeTotal("bank") + accountTypeTotal("debit_card")
    val mobileBankingBalance: Double get() = accountTypeTotal("mobile_banking") + accountTypeTotal("wallet")
    /**
     * Includes every account type, credit cards among them.
     */
    val totalAssets: Double get() = accounts.sumOf { it.balance }
    /**
     * Card balances are summed with their own sign, without flipping.
     */
    val totalLiabilities: Double get() = accounts.filter { it.type == "credit_card" }.sumOf { it.balance }
    /**
     * Counts the remaining amount of every debt whose status is anything other than "paid",
     * including "partial".
     */
    val totalDebts: Double get() = _data.value.debts.filter { it.status != "paid" }.sumOf { it.remaining }
    val totalDues: Double get() = _data.value.dues.filter { it.status != "returned" }.sumOf { it.remaining }
    /**
     * Credit card balances, negative while a card owes, are already part of totalAssets, so they
     * are not subtracted again. For example, 1000 in cash with a card at -200, dues of 50 and
     * debts of 100 give 800 + 50 - 100 = 750.
     */
    val netWorth: Double get() = totalAssets + totalDues - totalDebts

    /**
     * The range includes both ends. Transactions with blank dates are skipped before parsing. For
     * example, from the 1st to the 5th includes expenses dated on both the 1st and the 5th.
     */
    private fun expenseInRange(from: LocalDate, to: LocalDate): Double =
        transactions.filter {
            it.type == "expense" && it.date.isNotBlank() && run {
                val d = Dates.parseDate(it.date); !d.isBefore(from) && !d.isAfter(to)
            }
        }.sumOf { it.amount }

    val todayExpense: Double get() = expenseInRange(LocalDate.now(), LocalDate.now())
    /**
     * Seven days including today: now minus 6 through now.
     */
    val weekExpense: Double get() { val now = LocalDate.now(); return expenseInRange(now.minusDays(6), now) }
    /**
     * Month to date, from the 1st through today.
     */
    val monthExpense: Double get() { val now = LocalDate.now(); return expenseInRange(now.withDayOfMonth(1), now) }
    /**
     * All time, with no date filter, unlike the expense totals above.
     */
    val totalIncome: Double get() = transactions.filter { it.type == "income" }.sumOf { it.amount }
    val totalExpense: Double get() = transactions.filter { it.type == "expense" }.sumOf { it.amount }

    /**
     * Matches the year and month of the given date and ignores its day, so any day in that month
     * gives the same total.
     */
    fun monthlyIncome(month: LocalDate): Double =
        transactions.filter {
            it.type == "income" && it.date.isNotBlank() && run {
                val d = Dates.parseDate(it.date); d.year == month.year && d.month == month.month
            }
        }.sumOf { it.amount }

    fun monthlyExpense(month: LocalDate): Double =
        transactions.filter {
            it.type == "expense" && it.date.isNotBlank() && run {
                val d = Dates.parseDate(it.date); d.year == month.year && d.month == month.month
            }
        }.sumOf { it.amount }

    /**
     * Negative when the month's expenses exceed its income.
     */
    fun monthlySavings(month: LocalDate): Double = monthlyIncome(month) - monthlyExpense(month)

    /**
     * Sums expenses per categoryId and orders the totals from largest to smallest. toMap keeps
     * that order when iterated, so callers can read the map top-down.
     */
    fun categoryBreakdown(): Map<String, Double> =
        transactions.filter { it.type == "expense" }
            .groupBy { it.categoryId }
            .mapValues { it.value.sumOf { t -> t.amount } }
            .toList().sortedByDescending { it.second }.toMap()

    /**
     * Returns transactions of every type, not only expenses, that fall in the range.
     */
    fun transactionsInRange(range: ChartRange): List<Transaction> {
        val now = LocalDate.now()
        return transactions.filter {
            when (range) {
                // Compares strings directly, so it matches only dates stored in the ISO form that
                // LocalDate.toString produces.
                ChartRange.DAY -> it.date == now.toString()
                ChartRange.WEEK -> {
                    // The same seven-day window as weekExpense.
                    val d = Dates.parseDate(it.date); !d.isBefore(now.minusDays(6)) && !d.isAfter(now)
                }
                ChartRange.MONTH -> {
                    // The calendar month, with no upper day bound within it.
                    val d = Dates.parseDate(it.date); d.year == now.year && d.month == now.month
                }
                ChartRange.YEAR -> Dates.parseDate(it.date).year == now.year
            }
        }
    }

    val unreadNotifications: Int get() = _data.value.notifications.count { !it.isRead }
    /**
     * Counts debts whose status is not "paid", not distinct lenders.
     */
    val activeDebtLenders: Int get() = _data.value.debts.count { it.status != "paid" }
    val pendingBorrowers: Int get() = _data.value.dues.count { it.status != "returned" }

    // ---------------- Transactions ----------------

    fun addTransaction(
        title: String, amount: Double, type: String, categoryId: String,
        accountId: String, date: String, time: String,
        targetAccountId: String? = null, merchant: String? = null,
        location: String? = null, tags: List<String> = emptyList(),
        notes: String? = null, attachmentUri: String? = null,
        paymentMethod: String? = null, splitDetails: List<SplitDetail> = emptyList(),
    ): Boolean {
        // On refusal nothing is changed and the method returns false.
        approvalCheck()?.let { _error.value = it; return false }
        val tx = Transaction(
            id = Ids.tx(), title = title, amount = amount, type = type,
            categoryId = categoryId, accountId = accountId,
            targetAccountId = targetAccountId, date = date, time = time,
            tags = tags, location = location, merchant = merchant,
            notes = notes, attachmentUri = attachmentUri,
            paymentMethod = paymentMethod, splitDetails = splitDetails,
        )
        _data.value = _data.value.copy(transactions = transactions + tx)
        // Income adds to the source account, and every other type, transfer included, subtracts
        // from it. For example, a transfer of 50 from A to B leaves A at -50 and, through the next
        // line, B at +50.
        applyToAccount(accountId, if (type == "income") amount else -amount)
        // A transfer without a target only debits the source.
        if (type == "transfer" && targetAccountId != null) applyToAccount(targetAccountId, amount)
        recordAuditLog("Add Transaction", "Added $type \"$title\" of ${settings.currencySymbol}$amount", "transaction")
        // Runs after the balance and audit changes, so the saved snapshot includes all of them.
        persist(); return true
    }

    fun editTransaction(tx: Transaction): Boolean {
        approvalCheck()?.let { _error.value = it; return false }
        // reverse the stored version, not the edited one
        deleteTransaction(transactions.firstOrNull { it.id == tx.id } ?: tx, silent = true, audit = false)
        // The edited transaction keeps its id, so a debt or due linked to it still finds it.
        _data.value = _data.value.copy(transactions = transactions + tx)
        // After the reversal, the new values are applied with the same sign rules as
        // addTransaction. When no stored transaction has this id, the reversal above used the
        // edited values themselves. deleteTransaction already called persist once, so the push it
        // queued is replaced by this call's persist.
        applyToAccount(tx.accountId, if (tx.type == "income") tx.amount else -tx.amount)
        if (tx.type == "transfer" && tx.targetAccountId != null)
            applyToAccount(tx.targetAccountId, tx.amount)
        recordAuditLog("Edit Transaction", "Edited transaction \"${tx.title}\"", "transaction")
        persist(); return true
    }

    /**
     * Undoes addTransaction's effect. Income is taken back out of the source, every other type is
     * added back to it, and a transfer also takes the amount back from its target. Passing audit =
     * false lets callers write their own entry instead. It always persists, even when called from
     * inside another action.
     */
    fun deleteTransaction(tx: Transaction, silent: Boolean = false, audit: Boolean = true) {
        applyToAccount(tx.accountId, if (tx.type == "income") -tx.amount else if (tx.type == "expense") tx.amount else tx.amount)
        if (tx.type == "transfer" && tx.targetAccountId != null) applyToAccount(tx.targetAccountId, -tx.amount)
        _data.value = _data.value.copy(transactions = transactions.filter { it.id != tx.id })
        if (audit) recordAuditLog("Delete Transaction", "Deleted \"${tx.title}\"", "transaction")
        persist()
    }

    fun duplicateTransaction(tx: Transaction) {
        // Gets a fresh id and a " (Copy)" title. Balances then change exactly as if the copy had
        // been newly added.
        val newTx = tx.copy(id = Ids.tx(), title = tx.title + " (Copy)")
        _data.value = _data.value.copy(transactions = transactions + newTx)
        applyToAccount(newTx.accountId, if (newTx.type == "income") newTx.amount else -newTx.amount)
        if (newTx.type == "transfer" && newTx.targetAccountId != null)
            applyToAccount(newTx.targetAccountId, newTx.amount)
        recordAuditLog("Duplicate Transaction", "Duplicated \"${tx.title}\"", "transaction")
        persist()
    }

    fun transferBetweenAccounts(fromId: String, toId: String, amount: Double): Boolean {
        // Rejects the same account on both sides, and zero or negative amounts, without setting
        // error.
        if (fromId == toId || amount <= 0) return false
        val tx = Transaction(
            id = Ids.tx(), title = "Transfer", amount = amount, type = "transfer",
            categoryId = categories.firstOrNull { it.type == "expense" }?.id ?: "cat_lend",
            accountId = fromId, targetAccountId = toId,
            date = Dates.todayIso(), time = Dates.nowTime(), tags = listOf("Transfer"),
        )
        _data.value = _data.value.copy(transactions = transactions + tx)
        // Applied directly, with the same net effect as addTransaction's transfer rule.
        applyToAccount(fromId, -amount); applyToAccount(toId, amount)
        recordAuditLog("Transfer", "Transferred ${settings.currencySymbol}$amount between accounts", "transaction")
        persist(); return true
    }

    /**
     * Builds a new accounts list on every call, so successive calls stack up. An unknown id leaves
     * every balance unchanged and reports nothing.
     */
    private fun applyToAccount(accountId: String, delta: Double) {
        _data.value = _data.value.copy(accounts = accounts.map {
            if (it.id == accountId) it.copy(balance = it.balance + delta) else it
        })
    }

    /**
     * Matches today's transactions with the exact same Double amount and either a title equal
     * ignoring case or a categoryId equal to the given title. For example, "Lunch" for 10.0
     * matches "lunch" for 10.0 dated today.
     */
    fun duplicateDetected(title: String, amount: Double): Boolean {
        val today = LocalDate.now().toString()
        return transactions.any {
            it.date == today && it.amount == amount &&
                (it.title.equals(title, true) || it.categoryId == title)
        }
    }

    // ---------------- Accounts ----------------

    fun addAccount(name: String, type: String, initialBalance: Double, accountNumber: String?, icon: String, color: String): Boolean {
        approvalCheck()?.let { _error.value = it; return false }
        // Names are compared ignoring case, so "Cash" is rejected when "cash" exists.
        if (accounts.any { it.name.equals(name, true) }) { _error.value = "An account named \"$name\" already exists."; return false }
        // The opening balance is set directly, with no transaction behind it.
        val acc = Account(id = Ids.acc(), name = name, type = type, balance = initialBalance,
            accountNumber = accountNumber, icon = icon, color = color)
        _data.value = _data.value.copy(accounts = accounts + acc)
        recordAuditLog("Add Account", "Added account \"$name\"", "settings")
        persist(); return true
    }

    fun deleteAccount(id: String) {
        // An unknown id returns without changing data or writing an audit entry.
        val acc = accountOf(id) ?: return
        // A transfer with another account is undone there first, as deleteTransaction does.
        transactions.filter { it.type == "transfer" && (it.accountId == id || it.targetAccountId == id) }.forEach {
            // For example, a transfer of 30 from A to B gives A +30 and B -30, restoring both
            // sides. Non-transfer transactions of the deleted account leave balances alone, since
            // that account disappears.
            applyToAccount(it.accountId, it.amount); it.targetAccountId?.let { t -> applyToAccount(t, -it.amount) }
        }
        // Removes every transaction in which the account is the source or the target.
        _data.value = _data.value.copy(
            accounts = accounts.filter { it.id != id },
            transactions = transactions.filter { it.accountId != id && it.targetAccountId != id },
        )
        recordAuditLog("Delete Account", "Deleted account \"${acc.name}\"", "settings")
        persist()
    }

    // ---------------- Debts ----------------

    fun addDebt(
        personName: String, phone: String?, amount: Double, interestRate: Double,
        borrowDate: String, dueDate: String, notes: String?, accountId: String?, contactId: String?,
    ): Boolean {
        approvalCheck()?.let { _error.value = it; return false }
        val debt = Debt(
            id = Ids.debt(), personName = personName, phone = phone, amount = amount,
            interestRate = interestRate, borrowDate = borrowDate, dueDate = dueDate,
            notes = notes, contactId = contactId, accountId = accountId,
        )
        var linkedTxId: String? = null
        // A borrowing transaction is created only when the "cat_receive" category exists and an
        // account is given. Otherwise the debt is stored with a null transactionId and no balance
        // changes.
        val receiveCategory = categories.firstOrNull { it.id == "cat_receive" }
        if (receiveCategory != null && accountId != null) {
            val inflow = Transaction(
                id = Ids.tx(), title = "Borrowed from $personName", amount = amount,
                type = "income", categoryId = "cat_receive", accountId = accountId,
                date = borrowDate, time = "12:00", tags = listOf("Debt"),
            )
            // Stored on the debt so deleteDebt can find this transaction and reverse it.
            linkedTxId = inflow.id
            _data.value = _data.value.copy(transactions = transactions + inflow)
            applyToAccount(accountId, amount)
        }
        // The linked id is set through copy because the Debt was built before the transaction
        // existed.
        _data.value = _data.value.copy(debts = _data.value.debts + debt.copy(transactionId = linkedTxId))
        recordAuditLog("Add Debt", "Borrowed ${settings.currencySymbol}$amount from $personName", "debt")
        persist(); return true
    }

    fun payDebt(debt: Debt, amount: Double, accountId: String, method: String, notes: String? = null): Boolean {
        approvalCheck()?.let { _error.value = it; return false }
        val payment = DebtPayment(id = Ids.pay(), debtId = debt.id, amount = amount,
            date = Dates.todayIso(), paymentMethod = method, notes = notes)
        // Builds on the payments of the debt passed in, not on the stored copy, so callers pass
        // the current record.
        val nextPayments = debt.payments + payment
        val totalPaid = nextPayments.sumOf { it.amount }
        // Compares against amount with a 0.001 tolerance for Double sums. For example, with an
        // amount of 100, payments of 60 and then 40 total 100, which is at least 99.999, so the
        // status becomes "paid".
        val newStatus = if (totalPaid >= debt.amount - 0.001) "paid" else "partial"
        // Only status and payments change, and the other fields come from the stored record.
        _data.value = _data.value.copy(debts = _data.value.debts.map {
            if (it.id == debt.id) it.copy(status = newStatus, payments = nextPayments) else it
        })
        // Each payment also becomes an expense dated today, which lowers the paying account.
        val outflow = Transaction(id = Ids.tx(), title = "Debt payment to ${debt.personName}",
            amount = amount, type = "expense", categoryId = "cat_lend",
            accountId = accountId, date = Dates.todayIso(), time = Dates.nowTime(), tags = listOf("Debt"))
        _data.value = _data.value.copy(transactions = transactions + outflow)
        applyToAccount(accountId, -amount)
        recordAuditLog("Debt Payment", "Paid ${settings.currencySymbol}$amount to ${debt.personName}", "debt")
        persist(); return true
    }

    fun editDebt(debt: Debt, updates: Debt): Boolean {
        approvalCheck()?.let { _error.value = it; return false }
        // The whole record is replaced by updates. Only the id and the stored payments are kept,
        // so status and transactionId come from updates. The linked transaction and the balances
        // are not touched.
        _data.value = _data.value.copy(debts = _data.value.debts.map {
            if (it.id == debt.id) updates.copy(id = debt.id, payments = it.payments) else it
        })
        recordAuditLog("Edit Debt", "Updated debt for ${debt.personName}", "debt")
        persist(); return true
    }

    fun deleteDebt(debt: Debt) {
        _data.value = _data.value.copy(debts = _data.value.debts.filter { it.id != debt.id })
        // The linked borrowing transaction is deleted through deleteTransaction, which reverses
        // its balance effect. The payment transactions are not linked, so they stay.
        if (debt.transactionId != null) {
            val linked = transactions.firstOrNull { it.id == debt.transactionId }
            if (linked != null) deleteTransaction(linked, audit = false)
        }
        recordAuditLog("Delete Debt", "Deleted debt for ${debt.personName}", "debt")
        persist()
    }

    // ---------------- Dues ----------------

    fun addDue(
        personName: String, phone: String?, amount: Double, lendDate: String,
        expectedReturnDate: String, notes: String?, accountId: String?, contactId: String?, isOld: Boolean,
    ): Boolean {
        approvalCheck()?.let { _error.value = it; return false }
        val due = Due(id = Ids.due(), personName = personName, phone = phone, amount = amount,
            lendDate = lendDate, expectedReturnDate = expectedReturnDate, notes = notes,
            contactId = contactId, accountId = accountId, isOld = isOld)
        var linkedTxId: String? = null
        // An old due records lending from before tracking began, so no transaction is created and
        // no balance changes.
        if (!isOld && accountId != null) {
            val outflow = Transaction(id = Ids.tx(), title = "Money lent to $personName",
                amount = amount, type = "expense", categoryId = "cat_lend", accountId = accountId,
                date = lendDate, time = "12:00", tags = listOf("Due"))
            // Stored on the due so deleteDue can reverse it.
            linkedTxId = outflow.id
            _data.value = _data.value.copy(transactions = transactions + outflow)
            applyToAccount(accountId, -amount)
        }
        _data.value = _data.value.copy(dues = _data.value.dues + due.copy(transactionId = linkedTxId))
        recordAuditLog("Add Due", "Lent ${settings.currencySymbol}$amount to $personName", "debt")
        persist(); return true
    }

    fun receiveDue(due: Due, amount: Double, accountId: String, method: String, notes: String? = null): Boolean {
        approvalCheck()?.let { _error.value = it; return false }
        // Like payDebt, this builds on the payments of the due passed in.
        val payment = DuePayment(id = Ids.pay(), dueId = due.id, amount = amount,
            date = Dates.todayIso(), paymentMethod = method, notes = notes)
        val nextPayments = due.payments + payment
        val totalReceived = nextPayments.sumOf { it.amount }
        // Same 0.001 tolerance as payDebt. The status becomes "returned" once the received total
        // reaches the amount.
        val newStatus = if (totalReceived >= due.amount - 0.001) "returned" else "partial"
        _data.value = _data.value.copy(dues = _data.value.dues.map {
            if (it.id == due.id) it.copy(status = newStatus, payments = nextPayments) else it
        })
        val inflow = Transaction(id = Ids.tx(), title = "Repayment from ${due.personName}",
            amount = amount, type = "income", categoryId = "cat_receive", accountId = accountId,
            date = Dates.todayIso(), time = Dates.nowTime(), tags = listOf("Due"))
        _data.value = _data.value.copy(transactions = transactions + inflow)
        applyToAccount(accountId, amount)
        recordAuditLog("Due Received", "Received ${settings.currencySymbol}$amount from ${due.personName}", "debt")
        persist(); return true
    }

    fun editDue(due: Due, updates: Due): Boolean {
        approvalCheck()?.let { _error.value = it; return false }
        _data.value = _data.value.copy(dues = _data.value.dues.map {
            // Keeps the id and the stored payments. Everything else, status included, comes from
            // updates.
            if (it.id == due.id) updates.copy(id = due.id, payments = it.payments) else it
        })
        recordAuditLog("Edit Due", "Updated due for ${due.personName}", "debt")
        persist(); return true
    }

    fun deleteDue(due: Due) {
        _data.value = _data.value.copy(dues = _data.value.dues.filter { it.id != due.id })
        // Old dues never reverse a transaction, even if one is linked.
        if (due.transactionId != null && !due.isOld) {
            val linked = transactions.firstOrNull { it.id == due.transactionId }
            if (linked != null) deleteTransaction(linked, audit = false)
        }
        recordAuditLog("Delete Due", "Deleted due for ${due.personName}", "debt")
        persist()
    }

    // ---------------- Budgets ----------------

    fun addBudget(categoryId: String, amount: Double, period: String): Boolean {
        approvalCheck()?.let { _error.value = it; return false }
        // Only one budget is allowed per category and period pair.
        if (_data.value.budgets.any { it.categoryId == categoryId && it.period == period }) {
            _error.value = "A budget for this category & period already exists."; return false
        }
        val budget = Budget(id = Ids.budget(), categoryId = categoryId, amount = amount,
            period = period, startDate = Dates.todayIso())
        _data.value = _data.value.copy(budgets = _data.value.budgets + budget)
        recordAuditLog("Add Budget", "Added budget for ${categoryOf(categoryId)?.name ?: categoryId}", "budget")
        persist(); return true
    }

    fun editBudget(id: String, amount: Double?, period: String?) {
        _data.value = _data.value.copy(budgets = _data.value.budgets.map {
            // A null argument keeps the existing value.
            if (it.id == id) it.copy(amount = amount ?: it.amount, period = period ?: it.period) else it
        })
        recordAuditLog("Edit Budget", "Updated budget", "budget")
        persist()
    }

    fun deleteBudget(id: String) {
        _data.value = _data.value.copy(budgets = _data.value.budgets.filter { it.id != id })
        recordAuditLog("Delete Budget", "Deleted budget", "budget")
        persist()
    }

    /**
     * Returns the sum of this budget's category expenses within its period. "daily" counts only
     * today, "weekly" counts from this week's Monday, "monthly" and "yearly" follow the calendar,
     * and any other period counts from startDate onward.
     */
    fun budgetSpent(budget: Budget): Double {
        val now = LocalDate.now()
        return when (budget.period) {
            "daily" -> expenseInRange(now, now)
            "weekly" -> expenseInRange(now.minusDays((now.dayOfWeek.value - 1).toLong()), now)
            "monthly" -> expenseInRange(now.withDayOfMonth(1), now)
            "yearly" -> expenseInRange(now.withDayOfYear(1), now)
            else -> {
                expenseInRange(Dates.parseDate(budget.startDate), now)
            }
        }.let {
            // sum this category's expenses within the period
            transactions.filter {
                // Only expenses in the budget's own category count, and blank dates add 0.
                it.type == "expense" && it.categoryId == budget.categoryId
            }.sumOf { tx ->
                if (tx.date.isBlank()) 0.0 else {
                    val d = Dates.parseDate(tx.date)
                    // The weekly bound uses dayOfWeek, where Monday is 1. On a Wednesday, with a
                    // value of 3, the start is 2 days back, on Monday. Weekly and custom periods
                    // only have a lower bound, so later-dated transactions count too.
                    when (budget.period) {
                        "daily" -> if (d == now) tx.amount else 0.0
                        "weekly" -> if (!d.isBefore(now.minusDays((now.dayOfWeek.value - 1).toLong()))) tx.amount else 0.0
                        "monthly" -> if (d.year == now.year && d.month == now.month) tx.amount else 0.0
                        "yearly" -> if (d.year == now.year) tx.amount else 0.0
                        else -> if (!d.isBefore(Dates.parseDate(budget.startDate))) tx.amount else 0.0
                    }
                }
            }
        }
    }

    // ---------------- Savings goals ----------------

    fun addSavingsGoal(name: String, targetAmount: Double, category: String, targetDate: String, monthlyContribution: Double): Boolean {
        approvalCheck()?.let { _error.value = it; return false }
        // Goal names must be unique, compared ignoring case.
        if (_data.value.savingsGoals.any { it.name.equals(name, true) }) {
            _error.value = "A goal named \"$name\" already exists."; return false
        }
        val goal = SavingsGoal(id = Ids.goal(), name = name, targetAmount = targetAmount,
            category = category, targetDate = targetDate,
            monthlyContribution = monthlyContribution)
        _data.value = _data.value.copy(savingsGoals = _data.value.savingsGoals + goal)
        recordAuditLog("Add Goal", "Added savings goal \"$name\"", "budget")
        persist(); return true
    }

    fun contributeSavingsGoal(goal: SavingsGoal, amount: Double) {
        // Adds to currentAmount only. No account balance or transaction changes, and the total may
        // pass the target.
        _data.value = _data.value.copy(savingsGoals = _data.value.savingsGoals.map {
            if (it.id == goal.id) it.copy(currentAmount = it.currentAmount + amount) else it
        })
        recordAuditLog("Goal Contribution", "Added ${settings.currencySymbol}$amount to \"${goal.name}\"", "budget")
        persist()
    }

    fun deleteSavingsGoal(id: String) {
        _data.value = _data.value.copy(savingsGoals = _data.value.savingsGoals.filter { it.id != id })
        recordAuditLog("Delete Goal", "Deleted savings goal", "budget")
        persist()
    }

    // ---------------- Categories ----------------

    fun addCategory(name: String, type: String): Boolean {
        approvalCheck()?.let { _error.value = it; return false }
        // Uniqueness is per type, so the same name may exist once as income and once as expense.
        if (categories.any { it.name.equals(name, true) && it.type == type }) {
            _error.value = "A $type category named \"$name\" already exists."; return false
        }
        // The icon is fixed, and the color depends on the type: income gets one value, every other
        // type the other.
        val cat = Category(id = Ids.cat(), name = name, type = type,
            icon = "auto_awesome", color = if (type == "income") "#10B981" else "#6366F1",
            isDefault = true)
        _data.value = _data.value.copy(categories = categories + cat)
        recordAuditLog("Add Category", "Added $type category \"$name\"", "settings")
        persist(); return true
    }

    fun editCategory(cat: Category, name: String, type: String, color: String?) {
        _data.value = _data.value.copy(categories = categories.map {
            // A null color keeps the current one. Transactions and budgets keep pointing at the
            // same id.
            if (it.id == cat.id) it.copy(name = name, type = type, color = color ?: it.color) else it
        })
        recordAuditLog("Edit Category", "Edited category \"$name\"", "settings")
        persist()
    }

    fun deleteCategory(cat: Category) {
        // Transactions and budgets that use this id keep it, so categoryOf returns null for them
        // afterwards.
        _data.value = _data.value.copy(categories = categories.filter { it.id != cat.id })
        recordAuditLog("Delete Category", "Deleted category \"${cat.name}\"", "settings")
        persist()
    }

    // ---------------- Contacts ----------------

    fun addContact(name: String, phone: String?, email: String?, relationship: String, notes: String?): Boolean {
        approvalCheck()?.let { _error.value = it; return false }
        // A duplicate is a name equal ignoring case where either no phone is given or the phones
        // match. For example, "Sam" with no phone is rejected if any "sam" exists.
        if (_data.value.contacts.any { it.name.equals(name, true) && (phone == null || it.phone == phone) }) {
            _error.value = "A contact named \"$name\" already exists."; return false
        }
        val contact = Contact(id = Ids.contact(), name = name, phone = phone,
            email = email, relationship = relationship, notes = notes)
        _data.value = _data.value.copy(contacts = _data.value.contacts + contact)
        recordAuditLog("Add Contact", "Added contact \"$name\"", "settings")
        persist(); return true
    }

    fun deleteContact(id: String) {
        // Debts and dues keep their contactId after the contact is removed.
        _data.value = _data.value.copy(contacts = _data.value.contacts.filter { it.id != id })
        recordAuditLog("Delete Contact", "Deleted contact", "settings")
        persist()
    }

    /**
     * Counts unpaid debts plus unreturned dues linked to this contact.
     */
    fun contactActiveRecords(contactId: String): Int =
        _data.value.debts.count { it.contactId == contactId && it.status != "paid" } +
            _data.value.dues.count { it.contactId == contactId && it.status != "returned" }

    // ---------------- Notifications ----------------

    fun markNotificationRead(id: String) {
        // Not recorded in the audit log, unlike most actions.
        _data.value = _data.value.copy(notifications = _data.value.notifications.map {
            if (it.id == id) it.copy(isRead = true) else it
        })
        persist()
    }

    fun markAllNotificationsRead() {
        _data.value = _data.value.copy(notifications = _data.value.notifications.map { it.copy(isRead = true) })
        persist()
    }

    /**
     * Builds reminders for unpaid debts and unreturned dues whose date falls from 7 days past to 7
     * days ahead. A notification is created only when its id is new, so its title and text are not
     * rewritten on later refreshes. Notifications that are neither active nor system ones are
     * dropped.
     */
    fun refreshDueNotifications() {
        val today = LocalDate.now()
        val existingIds = _data.value.notifications.map { it.id }.toSet()
        val newNotifs = mutableListOf<NotificationItem>()
        val activeIds = mutableSetOf<String>()

        _data.value.debts.filter { it.status != "paid" }.forEach { debt ->
            val target = Dates.parseDate(debt.dueDate)
            // Negative for past dates. For example, a due date 3 days ago gives -3, which shows
            // "Debt Overdue".
            val days = ChronoUnit.DAYS.between(today, target)
            val id = "notif_debt_${debt.id}"
            // days < 8 makes the window end at 7 days ahead. At 10 days ahead, no notification is
            // created, and an existing one is not kept active.
            if (days >= -7 && days < 8) {
                activeIds.add(id)
                if (id !in existingIds) {
                    val text = if (days < 0) "Debt Overdue" else if (days == 0L) "Debt Due Today" else "Debt Due in $days days"
                    newNotifs.add(NotificationItem(id = id, title = text,
                        message = "You owe ${settings.currencySymbol}${debt.remaining} to ${debt.personName} (due ${Dates.formatShort(debt.dueDate)})",
                        date = today.toString(), type = "debt"))
                } else {
                    // Always found here, since the id is in existingIds.
                    val existing = _data.value.notifications.first { it.id == id }
                    activeIds.addAll(listOfNotNull(existing.id,
                        if (days != 0L) "notif_debt_${debt.id}_${debt.dueDate}" else null))
                }
            }
            // Also keeps any notification whose id carries this debt's due date active while
            // inside the window.
            if (days >= -7 && days < 8) activeIds.add("notif_debt_${debt.id}_${debt.dueDate}")
        }

        _data.value.dues.filter { it.status != "returned" }.forEach { due ->
            val target = Dates.parseDate(due.expectedReturnDate)
            val days = ChronoUnit.DAYS.between(today, target)
            if (days >= -7 && days < 8) {
                val id = "notif_due_${due.id}"
                activeIds.add(id)
                // Keeps both the plain id and the id carrying the return date active.
                activeIds.add("notif_due_${due.id}_${due.expectedReturnDate}")
                if (id !in existingIds) {
                    val text = if (days < 0) "Due Overdue" else if (days == 0L) "Due Today" else "Due in $days days"
                    newNotifs.add(NotificationItem(id = id, title = text,
                        message = "${due.personName} owes you ${settings.currencySymbol}${due.remaining} (return by ${Dates.formatShort(due.expectedReturnDate)})",
                        date = today.toString(), type = "due"))
                }
            }
        }

        // keep still-active and system notifications, then merge in the new ones
        val merged = (newNotifs + _data.value.notifications.filter { it.id in activeIds || it.id.startsWith("notif_system_") })
            .distinctBy { it.id }
            .sortedByDescending { it.date }
        // Ids are distinct and sorted by the date string, newest first, which matches calendar
        // order for ISO dates.
        _data.value = _data.value.copy(notifications = merged)
        persist()
    }

    // ---------------- Settings ----------------

    fun updateSettings(updates: Map<String, Any?>) {
        // Each key applies only when it is present with the expected type. A missing key, a null
        // or a wrong type, such as a Long for autoLockMinutes, keeps the current value, so no
        // setting can be cleared to null here.
        val s = _data.value.settings
        val updated = s.copy(
            currency = updates["currency"] as? String ?: s.currency,
            currencySymbol = updates["currencySymbol"] as? String ?: s.currencySymbol,
            theme = updates["theme"] as? String ?: s.theme,
            colorAccent = updates["colorAccent"] as? String ?: s.colorAccent,
            language = updates["language"] as? String ?: s.language,
            dateFormat = updates["dateFormat"] as? String ?: s.dateFormat,
            numberFormat = updates["numberFormat"] as? String ?: s.numberFormat,
            pinLockEnabled = updates["pinLockEnabled"] as? Boolean ?: s.pinLockEnabled,
            pinCode = updates["pinCode"] as? String ?: s.pinCode,
            biometricEnabled = updates["biometricEnabled"] as? Boolean ?: s.biometricEnabled,
            autoLockMinutes = updates["autoLockMinutes"] as? Int ?: s.autoLockMinutes,
            dailyReminderTime = updates["dailyReminderTime"] as? String ?: s.dailyReminderTime,
            defaultExpenseAccountId = updates["defaultExpenseAccountId"] as? String ?: s.defaultExpenseAccountId,
        )
        _data.value = _data.value.copy(settings = updated)
        recordAuditLog("Settings Updated", "Updated app preferences", "settings")
        persist()
    }

    fun resetData() {
        // Only the data is reset. The audit log stays and gains this entry.
        _data.value = AppData.defaults()
        recordAuditLog("Data Reset", "All app data was reset to defaults", "settings")
        persist()
    }

    fun importBackup(json: String): Boolean {
        return try {
            // Decoding errors fall through to the catch below and leave the current data
            // untouched.
            val imported = sharedJson.decodeFromString(AppData.serializer(), json)
            // A backup without categories is rejected.
            if (imported.categories.isEmpty() || (imported.transactions.isEmpty() && imported.categories.isEmpty())) {
                _error.value = "That backup file is not valid."; return false
            }
            // Replaces the entire data set, accounts and settings included, with no merge.
            _data.value = imported
            recordAuditLog("Import Backup", "Imported data from backup", "settings")
            persist(); true
        } catch (e: Exception) { _error.value = "That backup file is not valid."; false }
    }

    /**
     * Serializes the current snapshot in the same format that importBackup reads.
     */
    fun exportBackupJson(): String =
        sharedJson.encodeToString(AppData.serializer(), _data.value)

    // ---------------- AI (cloud) ----------------

    fun parseVoice(transcript: String, onResult: (ParsedVoiceResult?) -> Unit) {
        viewModelScope.launch {
            try {
                // The category list is sent along so the server can return one of these ids.
                val categories = _data.value.categories.map {
                    ApiClient.VoiceCategory(it.id, it.name, it.type)
                }
                val result = ApiClient.voiceParse(transcript, categories)
                onResult(ParsedVoiceResult(result.title, result.amount, result.type, result.categoryId))
            } catch (e: Exception) {
                // On any failure the callback still runs, with null, after error is set.
                _error.value = if (e is ApiException) e.friendly else "Could not parse your voice input."
                onResult(null)
            }
        }
    }

    fun askAdvisor(prompt: String, imageBase64: String? = null, onResult: (String) -> Unit) {
        viewModelScope.launch {
            try {
                // Figures are computed when the coroutine runs. recentTransactionsCount holds the
                // count of all transactions, not only recent ones.
                val summary: Map<String, Double> = mapOf(
                    "netWorth" to netWorth,
                    "monthlyIncome" to monthlyIncome(LocalDate.now()),
                    "monthlyExpense" to monthlyExpense(LocalDate.now()),
                    "monthlySavings" to monthlySavings(LocalDate.now()),
                    "totalDebts" to totalDebts,
                    "totalDues" to totalDues,
                    "recentTransactionsCount" to transactions.size.toDouble(),
                )
                val reply = ApiClient.askAdvisor(prompt, summary, imageBase64)
                onResult(reply)
            } catch (e: Exception) {
                // On failure onResult is not called, and only error reports the problem.
                _error.value = if (e is ApiException) e.friendly else "Could not reach the AI coach."
            }
        }
    }

    // ---------------- Admin (cloud) ----------------

    fun fetchAllUsers() {
        viewModelScope.launch {
            // Replaces the whole list on success and leaves it unchanged on failure.
            try { _users.value = ApiClient.fetchAllUsers() }
            catch (e: Exception) { _error.value = if (e is ApiException) e.friendly else "Could not load users." }
        }
    }
    fun setUserStatus(id: String, status: String) {
        viewModelScope.launch {
            try {
                ApiClient.patchUser(id, status)
                // Reloads the full list afterwards. fetchAllUsers runs its own coroutine, so a
                // failure there sets its own message.
                fetchAllUsers()
            } catch (e: Exception) {
                _error.value = if (e is ApiException) e.friendly else "Could not update the user."
            }
        }
    }
    fun deleteUser(id: String) {
        viewModelScope.launch {
            try {
                ApiClient.deleteUser(id)
                // Reloads the list the same way as setUserStatus.
                fetchAllUsers()
            } catch (e: Exception) {
                _error.value = if (e is ApiException) e.friendly else "Could not delete the user."
            }
        }
    }

    /**
     * Deletes [id] from the backend and, on success, removes the user from the
     * local list; failures are reported through `_error`.
     */
    private suspend fun deleteUserAndUpdate(id: String) {
        try {
            ApiClient.deleteUser(id)
            // Updates the list in place instead of reloading it.
            _users.value = _users.value.filterNot { it.id == id }
        } catch (e: Exception) {
            _error.value = if (e is ApiException) e.friendly else "Could not delete user."
        }
    }

    /**
     * Sets the status of [id] on the backend and, on success, updates that user
     * in the local list; failures are reported through `_error`.
     */
    private suspend fun setUserStatusAndUpdate(id: String, status: String) {
        try {
            ApiClient.patchUser(id, status)
            // Only the status changes, and the other user fields stay as last fetched.
            _users.value = _users.value.map { if (it.id == id) it.copy(status = status) else it }
        } catch (e: Exception) {
            _error.value = if (e is ApiException) e.friendly else "Could not update user."
        }
    }

    private suspend fun persistAndMarkSynced(data: AppData) {
        // Waits 800 milliseconds, then pushes the given data with the newest audit entry only.
        // cloudSynced is set only on success, and failures set no error.
        delay(800)
        val ok = runCatching { ApiClient.pushSync(data, _auditLogs.value.take(1)) }.isSuccess
        if (ok) _cloudSynced.value = true
    }

    /**
     * The only place that resets error.
     */
    fun clearError() { _error.value = null }
}
