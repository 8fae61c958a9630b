/*
 * Colors and emoji lists shared by the UI. Brand colors, the avatar palette and the emoji groups
 * are fixed values, and each emoji group's string is split on single spaces into a list. Every
 * theme getter below reads AppTheme.dark each time it is accessed and returns the dark or light
 * ARGB color. A value read once and stored keeps the old mode after the flag flips, so callers
 * should read these getters where the color is used.
 */
package com.ixrera.ktalk

import androidx.compose.ui.graphics.Color

// ──────────── 카카오톡 팔레트 ────────────
val kakaoYellow = Color(0xFFFEE500)      // 카카오 시그니처 옐로
val kakaoInk = Color(0xFF000000)         // 블랙

/**
 * There are six pale pastel entries. Callers pick one by index, so an index must stay between 0
 * and 5, for example by taking it modulo the list size.
 */
val AvatarPalette = listOf(
    Color(0xFFDCE8E1), Color(0xFFDCE5F5), Color(0xFFF2E4D5),
    Color(0xFFE9DFF0), Color(0xFFF2DEDD), Color(0xFFD9EAF0),
)

// 간단 이모지 피커용 그룹(표정/손짓/하트/생활)
val EmojiGroups = listOf(
    "표정" to "😀 😃 😄 😁 😆 😅 😂 🤣 🥲 😊 😇 🙂 🙃 😉 😌 😍 🥰 😘 😗 😙 😚 😋 😛 😜 🤪 😝 🤗 🤭 🫢 🤫 🤔 🫡 🤐 🤨 😐 😑 😶 🫥 😏 😒 🙄 😬 🥺 😢 😭 😱 😖 😣 😞 😩 😫 🥱".split(" "),
    "손짓" to "👋 🤚 🖐️ ✋ 🖖 👌 🤌 🤏 ✌️ 🤞 🫰 🤟 🤘 🤙 👈 👉 👆 🖕 👇 ☝️ 👍 👎 ✊ 👊 🤛 🤜 👏 🙌 👐 🤲 🤝 🙏 ✍️ 💪 🦾".split(" "),
    "하트" to "❤️ 🧡 💛 💚 💙 💜 🖤 🤍 🤎 💔 ❤️‍🔥 💕 💞 💓 💗 💖 💘 💝 💟 ❣️ 💌 💋 🫶".split(" "),
    "생활" to "🎉 🎂 🎁 🎈 ✨ ⭐ 🌟 🔥 💯 ✅ ☑️ ❗ ❓ 💡 ☕ 🍰 🍜 🍕 🍗 🍺 🥂 🌹 🌷 🐶 🐱 🐻 🐼 🐸 🐣 🐰".split(" "),
)

// ──────────── 라이트/다크 팔레트 (런타임 토글) ────────────
val ink: Color get() = if (AppTheme.dark) Color(0xFFE8EAED) else Color(0xFF000000)     // 본문
/**
 * Secondary text color, one step softer than ink in both modes.
 */
val muted: Color get() = if (AppTheme.dark) Color(0xFF9AA3AC) else Color(0xFF7C8288)
val canvas: Color get() = if (AppTheme.dark) Color(0xFF111417) else Color(0xFFF6F7F8)  // 창 배경
val surfaceBg: Color get() = if (AppTheme.dark) Color(0xFF1B1F23) else Color.White // 카드·시트
val headerBg: Color get() = if (AppTheme.dark) Color(0xFF1B1F23) else Color(0xFFF8F8F8) // 상단바
/**
 * The chat background is separate from canvas, so the message area can carry its own tint
 * (blue-grey in light mode).
 */
val chatBg: Color get() = if (AppTheme.dark) Color(0xFF10171D) else Color(0xFFB2C7D9)   // 채팅창 배경
val bubbleIn: Color get() = if (AppTheme.dark) Color(0xFF262C31) else Color.White // 받은 말풍선
val dividerColor: Color get() = if (AppTheme.dark) Color(0xFF2A3036) else Color(0xFFF0F1F2)

/**
 * The selected-room and search colors are the same value in dark mode but differ in light mode.
 */
val selectedRoomBg: Color get() = if (AppTheme.dark) Color(0xFF232A30) else Color(0xFFF3F5F7)  // 선택된 방
val searchBg: Color get() = if (AppTheme.dark) Color(0xFF232A30) else Color(0xFFF5F6F7)        // 검색 필드
val highlightBg: Color get() = if (AppTheme.dark) Color(0xFF4A4420) else Color(0xFFFFF3A3)
val approvalBg: Color get() = if (AppTheme.dark) Color(0xFF1F2733) else Color(0xFFF1F5FF)
val warningBg: Color get() = if (AppTheme.dark) Color(0xFF33261C) else Color(0xFFFFF3E8)
val warningText: Color get() = if (AppTheme.dark) Color(0xFFE0B48A) else Color(0xFF9A5B25)
val emptyBg: Color get() = if (AppTheme.dark) Color(0xFF161B20) else Color(0xFFF7F8F9)
val replyPreviewBg: Color get() = if (AppTheme.dark) Color(0xFF30373D) else Color(0xFFEDEFF1)  // 인용 프리뷰
val reactionMineBg: Color get() = if (AppTheme.dark) Color(0xFF23352B) else Color(0xFFEDF7F0)  // 내 반응
val reactionMineBorder: Color get() = if (AppTheme.dark) Color(0xFF456A54) else Color(0xFFA9C9B8)
val reactionMineText: Color get() = if (AppTheme.dark) Color(0xFFB7D9C3) else Color(0xFF356D4E)
val reactionText: Color get() = if (AppTheme.dark) Color(0xFFB8C1C7) else Color(0xFF56676E)    // 일반 반응 칩
val mediaPlaceholderBg: Color get() = if (AppTheme.dark) Color(0xFF252B30) else Color(0xFFE7ECEF) // 미디어 썸네일 자리
val errorColor: Color get() = if (AppTheme.dark) Color(0xFFFF8A80) else Color(0xFFB3261E)
/**
 * There is no comment and no else branch beyond the light value, so a change to one mode leaves
 * the other as it is.
 */
val linkColor: Color get() = if (AppTheme.dark) Color(0xFF9AB8FF) else Color(0xFF3D6AC2)
