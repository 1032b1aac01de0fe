package tw.quaverio.telecom

/**
 * The drawn icons of the 選單 list entries.
 */
internal enum class DrawerMenuIcon {
    GLOBE,
    KEY,
    SHIELD,
    LIGHTNING
}
