/*
 * Wraps the map of campaign configs; getConfigs hands out the current map, which starts empty.
 */
package cymenia.campaign

/**
 * The "cymeNiaConfig" cache entry: each campaign's config keyed by its campaign id.
 */
class CampaignConfigMap {
    private var configs: Map<String, CampaignConfig> = emptyMap()

    fun getConfigs(): Map<String, CampaignConfig> {
        return configs
    }
}
