/*
 * Maps a downlink EARFCN to its band number by scanning a fixed table of inclusive channel ranges
 * in order.
 */
package tw.quaverio.telecom

object EutraBandLookup {
    /**
     * One band's channel interval, with both first and last belonging to the band.
     */
    private data class Range(val band: Int, val first: Int, val last: Int)

    /**
     * Ranges are sorted by first and never overlap, so the first match is the only match. Band
     * numbers skip some values, and channels fall in gaps such as 4950–5009, 10360–35999 and
     * 60305–65535, which belong to no band.
     */
    private val downlink = listOf(
        Range(1, 0, 599),
        Range(2, 600, 1199),
        Range(3, 1200, 1949),
        Range(4, 1950, 2399),
        Range(5, 2400, 2649),
        Range(6, 2650, 2749),
        Range(7, 2750, 3449),
        Range(8, 3450, 3799),
        Range(9, 3800, 4149),
        Range(10, 4150, 4749),
        Range(11, 4750, 4949),
        Range(12, 5010, 5179),
        Range(13, 5180, 5279),
        Range(14, 5280, 5379),
        Range(17, 5730, 5849),
        Range(18, 5850, 5999),
        Range(19, 6000, 6149),
        Range(20, 6150, 6449),
        Range(21, 6450, 6599),
        Range(22, 6600, 7399),
        Range(23, 7500, 7699),
        Range(24, 7700, 8039),
        Range(25, 8040, 8689),
        Range(26, 8690, 9039),
        Range(27, 9040, 9209),
        Range(28, 9210, 9659),
        Range(29, 9660, 9769),
        Range(30, 9770, 9869),
        Range(31, 9870, 9919),
        Range(32, 9920, 10359),
        Range(33, 36000, 36199),
        Range(34, 36200, 36349),
        Range(35, 36350, 36949),
        Range(36, 36950, 37549),
        Range(37, 37550, 37749),
        Range(38, 37750, 38249),
        Range(39, 38250, 38649),
        Range(40, 38650, 39649),
        Range(41, 39650, 41589),
        Range(42, 41590, 43589),
        Range(43, 43590, 45589),
        Range(44, 45590, 46589),
        Range(45, 46590, 46789),
        Range(46, 46790, 54539),
        Range(47, 54540, 55239),
        Range(48, 55240, 56739),
        Range(49, 56740, 58239),
        Range(50, 58240, 59089),
        Range(51, 59090, 59139),
        Range(52, 59140, 60139),
        Range(53, 60140, 60254),
        Range(54, 60255, 60304),
        Range(65, 65536, 66435),
        Range(66, 66436, 67335),
        Range(67, 67336, 67535),
        Range(68, 67536, 67835),
        Range(69, 67836, 68335),
        Range(70, 68336, 68585),
        Range(71, 68586, 68935),
        Range(72, 68936, 68985),
        Range(73, 68986, 69035),
        Range(74, 69036, 69465),
        Range(75, 69466, 70315),
        Range(76, 70316, 70365),
        Range(85, 70366, 70545),
        Range(87, 70546, 70595),
        Range(88, 70596, 70645),
        Range(103, 70646, 70655),
        Range(106, 70656, 70705),
    )

    /**
     * Linear scan over roughly seventy entries, returning null for any value outside every range,
     * negatives included. For example, 1850 lies in 1200..1949 and gives 3, while 5000 lies in a
     * gap and gives null.
     */
    fun bandForDownlinkEarfcn(earfcn: Int): Int? = downlink.firstOrNull {
        earfcn in it.first..it.last
    }?.band
}
