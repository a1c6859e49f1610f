package com.melmetor.app.state

import com.melmetor.app.model.AppData
import com.melmetor.app.network.ApiClient

import kotlinx.coroutines.delay

internal suspend fun FinanceViewModel.persistAndMarkSynced(data: AppData) {
    delay(800)
    // A failure is swallowed and leaves _cloudSynced unchanged. Only the first audit log entry is
    // sent.
    val ok = runCatching { ApiClient.pushSync(data, _auditLogs.value.take(1)) }.isSuccess
    if (ok) _cloudSynced.value = true
}
