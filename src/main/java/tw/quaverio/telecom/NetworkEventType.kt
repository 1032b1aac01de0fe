/*
 * Lists every kind of logged event with English and Chinese display names. The evaluator emits
 * only the radio kinds. The ping and replay kinds come from elsewhere.
 */
package tw.quaverio.telecom

enum class NetworkEventType(val englishName: String, val chineseName: String) {
    RAT_CHANGE("RAT_Change", "網路類型切換"),
    LTE_INTRA_CELL_HANDOVER("LTE_Intra-cell Handover", "LTE站內交遞"),
    LTE_INTER_CELL_HANDOVER("LTE_Inter-cell Handover", "LTE站間交遞"),
    LTE_INTRA_FREQUENCY_HANDOVER("LTE_Intra-frequency Handover", "LTE異頻交遞"),
    LTE_CA_ADD("LTE_CA-Add", "LTE CA加入"),
    LTE_TAU("LTE_TAU", "追蹤區更新"),
    LTE_CELL_RESELECTION("LTE_CellReselection", "LTE細胞重選"),
    LTE_DISCONNECT("LTE_Disconn", "LTE連線中斷"),
    LTE_CONNECT("LTE_Conn", "LTE連線恢復"),
    NR_SCG_ADDITION("NR_SCG_Addition", "NR連線加入"),
    NR_SCG_REMOVAL("NR_SCG_Removal", "NR連線移除"),
    LTE_RRC_CONNECTED("RRC_Connection", "LTE RRC連接建立"),
    LTE_RRC_RELEASED("RRC_Release", "LTE RRC連接釋放"),
    PING_START("Ping_Start", "保持Ping"),
    PING_END("Ping_End", "結束Ping"),
    REPLAY_START("Replay_Start", "開始回放"),
    REPLAY_END("Replay_End", "結束回放"),
}
