/*
 * Enumerates the nine screens, one constant for each.
 */
package co.welriro.browser.ui

enum class Screen { Browser, Bookmarks, History, Apps, Settings, Logs, Remote, Sync, Profiles }
