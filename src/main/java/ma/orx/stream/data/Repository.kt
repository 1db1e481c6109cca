package ma.orx.stream.data

fun formatCount(n: Int): String = when {
    // For example, 1_500_000 gives "1.5M" and 2_000 gives "2k" once ".0" is removed.
    n >= 1_000_000 -> "%.1f".format(n / 1_000_000.0).removeSuffix(".0") + "M"
    n >= 1_000 -> "%.1f".format(n / 1_000.0).removeSuffix(".0") + "k"
    else -> "$n"
}

fun formatTime(ms: Long): String {
    // For example, 3_725_000 ms gives "1:02:05".
    if (ms < 0) return "0:00"
    val s = (ms / 1000).toInt()
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
}
