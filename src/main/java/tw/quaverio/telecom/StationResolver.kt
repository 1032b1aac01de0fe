package tw.quaverio.telecom

import java.util.Locale

/**
 * 由 serving cell 解析基站 / 扇區 / TA 資訊。
 */
object StationResolver {

  /**
   * 由 primary 產生 StationInfo；primary 為 null 或識別無效時回傳 null。
   */
  fun from(primary: DisplayCell?, carrier: Carrier): StationInfo? {
    val p = primary ?: return null
    // 無效的 ECI 不產生 StationInfo
    if (!LteStationIdentity.isValid(p.raw)) return null
    // Low eight bits of the ECI; enb below takes the rest. For example, eci 2561 gives enb 10 and
    // cellId 1.
    val cellId = (p.raw.eci % 256).toInt()
    val sector = cellFor(p.raw.eci, carrier)
    val tta = p.raw.timingAdvance
      // 排除無效的 TA 值
      ?.takeIf { it != 1282 && it != Int.MAX_VALUE }
      // 依營運商與 TDD 與否扣除 TA 偏移
      ?.let { it - FetTddTimingAdvanceCalibration.offsetFor(carrier, p.band?.isTdd == true) }
      // 校正後為負值視為無效
      ?.takeIf { it >= 0 }
    val ttaLabel = tta?.let {
      // Each TA step counts as 78 m. For example, TA 20 gives 1560 m, which is shown as "~1.6km".
      val approxMeters = it * 78
      val range = when {
        it == 0 -> "<39m"
        approxMeters > 1000 -> String.format(Locale.US, "~%.1fkm", approxMeters / 1000.0)
        else -> "~${approxMeters}m"
      }
      "TA: $it ($range)"
    }
    return StationInfo(
      tac = p.raw.tac,
      enb = p.raw.eci / 256,
      pci = p.raw.pci.takeIf { it >= 0 },
      cell = sector,
      rawCellId = cellId,
      timingAdvance = tta,
      taText = ttaLabel,
    )
  }

  /**
   * 依營運商由 ECI 的 cell ID (ECI % 256) 算出扇區編號。
   */
  fun cellFor(eci: Long, carrier: Carrier): Int {
    val p = (eci % 256).toInt()
    // For example, with cell 123 CHT/FET map to sector 2 and TWM/TSTAR map to sector 3.
    return when (carrier) {
      // 中華/遠傳：扇區 = (p / 10) % 10
      Carrier.CHT, Carrier.FET -> (p / 10) % 10
      // 台灣大 / T*：扇區 = p % 10
      Carrier.TWM, Carrier.TSTAR -> p % 10
      Carrier.UNKNOWN -> p  // 未知營運商，不強制計算扇區
    }
  }
}
