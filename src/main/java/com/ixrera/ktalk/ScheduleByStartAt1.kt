/*
 * Orders schedules by ascending startAt via compareValues, which ranks null first.
 */
package com.ixrera.ktalk

class ScheduleByStartAt1 : Comparator<OschSchedule> {
    override fun compare(a: OschSchedule, b: OschSchedule): Int {
        return compareValues(a.startAt, b.startAt)
    }
}
