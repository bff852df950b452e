/*
 * Pairs a camera id with a start time as a value that compares and hashes on both fields.
 */
package net.rendadex.mobile.model

data class SearchEventInfo(val cameraId: String,
                           val startTime: Long) {

    override fun toString(): String {
        return "SearchEventInfo(cameraId=$cameraId, startTime=$startTime)"
    }

    override fun equals(that: Any?): Boolean {
        if (this === that) return true
        if (that !is SearchEventInfo) return false

        return this.cameraId == that.cameraId &&
                this.startTime == that.startTime
    }

    override fun hashCode(): Int {
        var result = cameraId.hashCode()
        // Combines the two field hashes with a multiply-by-31 step, using the same fields that
        // equals checks.
        result = 31 * result + startTime.hashCode()
        return result
    }
}
