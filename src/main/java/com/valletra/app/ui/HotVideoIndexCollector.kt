/*
 * Gates each emitted hot video index against a per-day play quota stored in container.prefs. For
 * an index that is in range, it takes one of three paths. Unlimited or VIP access skips the quota,
 * and a video already played today reuses its earlier slot. Any other video tries to consume a new
 * slot. Results flow back through the shared Compose states: the blocked id, the dialog flag, the
 * remaining count and today's played ids. The index is saved as the last position only when
 * playback is allowed.
 */
package com.valletra.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.valletra.app.AppContainer
import com.valletra.app.data.model.HotVideoAccess
import com.valletra.app.data.model.HotVideoItem

import kotlinx.coroutines.flow.FlowCollector

/**
 * Handles the daily quota gate whenever a new hot video index is emitted.
 */
internal class HotVideoIndexCollector(
    private val container: AppContainer,
    private val videos: MutableState<List<HotVideoItem>>,
    private val latestAccess: State<HotVideoAccess>,
    private val latestPlayedIdsToday: State<Set<String>>,
    private val blockedVideoId: MutableState<String?>,
    private val quotaDialogVisible: MutableState<Boolean>,
    private val remainingQuota: MutableIntState,
    private val playedIdsToday: MutableState<Set<String>>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // A negative index or one past the end of the list is ignored, and no state changes.
        val currentVideo = videos.value.getOrNull(value) ?: return
        val usageDate = currentUsageDate()
        // Both states are read once here, so every branch below works from the same snapshot.
        val latestAccess = latestAccess.value
        val latestPlayedIdsToday = latestPlayedIdsToday.value
        val effectiveDailyLimit = resolvedDailyLimit(latestAccess.dailyLimit)

        if (latestAccess.unlimited || latestAccess.isVip) {
            blockedVideoId.value = null
            quotaDialogVisible.value = false
            container.prefs.saveHotVideoIndex(value)
            return
        }

        // Videos already played today do not consume quota again
        if (latestPlayedIdsToday.contains(currentVideo.id)) {
            blockedVideoId.value = null
            quotaDialogVisible.value = false
            remainingQuota.intValue =
                container.prefs.readRemainingDailyHotVideoQuota(
                    usageDate = usageDate,
                    dailyLimit = effectiveDailyLimit
                )
            container.prefs.saveHotVideoIndex(value)
            return
        }

        // This returns false when no slot is left. The played ids and remaining count are re-read
        // afterwards in both cases, so the UI matches what prefs now hold.
        val consumed = container.prefs.consumeDailyHotVideoQuota(
            usageDate = usageDate,
            dailyLimit = effectiveDailyLimit,
            videoId = currentVideo.id
        )
        playedIdsToday.value = container.prefs.readDailyHotVideoPlayedIds(usageDate)
        remainingQuota.intValue =
            container.prefs.readRemainingDailyHotVideoQuota(
                usageDate = usageDate,
                dailyLimit = effectiveDailyLimit
            )
        // When blocked, the index is not saved, so the stored position stays on the last allowed
        // video.
        if (!consumed) {
            blockedVideoId.value = currentVideo.id
            quotaDialogVisible.value = true
            return
        }

        blockedVideoId.value = null
        quotaDialogVisible.value = false
        container.prefs.saveHotVideoIndex(value)
    }
}
