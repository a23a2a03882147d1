package model

/** One campaign of the user server's "inapp" list. */
class CampaignEntry(val campaign: Campaign)
