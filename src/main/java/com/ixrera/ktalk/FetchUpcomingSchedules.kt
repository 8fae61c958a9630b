/*
 * Requests schedules in a window from two days ago to 730 days ahead, both as date strings.
 */
package com.ixrera.ktalk

import java.time.LocalDate

internal suspend fun KakaoViewModel.fetchUpcomingSchedules(today: LocalDate): List<OschSchedule> = client.schedules(
    today.minusDays(2).toString(),
    today.plusDays(730).toString()
)
