package work.starlings.android.core

import kotlinx.serialization.Serializable

// 相关项列表；createDefaults 为新建时使用的默认值
@Serializable
data class CoreRelatedData(
    val relation: String,
    val items: List<CoreRelatedItem>,
    val createDefaults: Map<String, String>? = null,
)
