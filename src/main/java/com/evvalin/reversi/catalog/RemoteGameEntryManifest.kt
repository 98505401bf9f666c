package com.evvalin.reversi.catalog

import kotlinx.serialization.Serializable

/**
 * 远端游戏资料包入口清单。
 */
@Serializable
data class RemoteGameEntryManifest(
    /** 默认入口模式。 */
    val defaultEntryMode: String = "QUICK_START",
    /** 该游戏支持的入口模式列表。 */
    val supportedEntryModes: List<String> = listOf("QUICK_START", "OFFICIAL_ROOM", "CREATE_ROOM", "JOIN_ROOM"),
    /** 创建房间表单模板 key。 */
    val createRoomFormKey: String = "DEFAULT",
    /** 加入房间流程模板 key。 */
    val joinFlowTemplateKey: String = "DEFAULT",
    /** 旁观流程模板 key。 */
    val spectateFlowTemplateKey: String = "DEFAULT",
    /** 快速开始流程模板 key。 */
    val quickStartTemplateKey: String = "DEFAULT",
    /** 官方房池标识。 */
    val officialRoomPoolKey: String = "DEFAULT",
    /** 公共房卡片策略 key。 */
    val publicRoomCardStrategyKey: String = "DEFAULT",
    /** 恢复流程模板 key。 */
    val resumeFlowTemplateKey: String = "DEFAULT"
)
