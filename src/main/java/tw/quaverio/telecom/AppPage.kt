/*
 * Names each app page as one enum constant, in declaration order.
 */
package tw.quaverio.telecom

enum class AppPage { TOWERS, STATION_VISUALIZATION, EVENTS, MAP, DATABASE, SPECTRUM, DEBUG, ADVANCED, LTE_LOCK, DEVICE_AND_LICENSE, PRIVACY_POLICY, LICENSE_PURCHASE_INTRO, PURCHASE_LICENSE, BUG_REPORT, SETTINGS }
