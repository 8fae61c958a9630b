/*
 * Sorts schedules earliest startAt first, exactly as ScheduleByStartAt1 does.
 */
package com.ixrera.ktalk

class ScheduleByStartAt2 : Comparator<OschSchedule> {
    override fun compare(a: OschSchedule, b: OschSchedule): Int {
        return compareValues(a.startAt, b.startAt)
    }
}
