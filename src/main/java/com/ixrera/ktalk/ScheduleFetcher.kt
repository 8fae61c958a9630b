/*
 * Requests schedules from the client for the range between from and to.
 */
package com.ixrera.ktalk

internal class ScheduleFetcher(
    private val model: KakaoViewModel,
    private val from: String,
    private val to: String,
) {
    suspend operator fun invoke(): List<OschSchedule> =
        model.client.schedules(from, to)
}
