package inapp

/** A failure to show an in-app campaign, e.g. an image that can't be loaded. */
class InAppException(message: String) : Exception(message)
