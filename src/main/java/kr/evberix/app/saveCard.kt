/*
 * Stores the user's own card in AppData after requiring a non-blank name.
 */
package kr.evberix.app

import kr.evberix.app.domain.AppData
import kr.evberix.app.domain.MyCard

suspend fun saveCard(data: AppData, card: MyCard): AppData {
    // Blank names throw IllegalArgumentException with this message.
    require(card.name.isNotBlank()) { "명함에 표시할 이름을 입력해 주세요." }
    return data.copy(card = card)
}

@JvmName("saveCardTo")
internal suspend fun AppData.saveCard(card: MyCard): AppData = saveCard(this, card)
