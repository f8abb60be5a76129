package co.welriro.browser.browser

const val NEW_TAB = "welriro://newtab"
