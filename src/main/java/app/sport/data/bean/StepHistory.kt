package app.sport.data.bean

/** One day's saved steps: the step count, the day as shown (yyyy.MM.dd), its rank and its date (yyyy-MM-dd). */
data class StepHistory(val step: String, val time: String, val rank: Long, val date: String)

/** A row of the history list holds one day's steps. */
typealias HistoryItemData = StepHistory
