package ad.browser

/** The browser in a task of its own, out of the app's (see the manifest). */
class AdBrowserActivityOutApp : AdBrowserActivity()
