/*
 * Orders schedules by ascending startAt, and compareValues puts nulls first.
 */
package com.ixrera.ktalk

class ScheduleStartAtComparator : Comparator<OschSchedule> {
    override fun compare(a: OschSchedule, b: OschSchedule): Int = compareValues(a.startAt, b.startAt)
}
