/*
 * Base of the app's tests: starts (or resets) the stub servers, optionally pairs this device
 * through BridgeClient.claimPairing before MainActivity launches, and waits for screens while
 * moving Robolectric's main looper clock forward. After the activity closes it lets the app's
 * work finish (settleAppWork), so none of it is left to resume into the next test. Compose's
 * coroutines resume on the main thread, as in the app (resumeCompositionOnMainThread).
 */
package com.ixrera.ktalk

import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
abstract class AppTest(private val paired: Boolean = true) {
    val compose = createAndroidComposeRule<MainActivity>().also(::resumeCompositionOnMainThread)
    val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            StubServers.start()
            if (paired) pairDevice()
        }

        override fun after() = settleAppWork()
    }).around(compose)

    fun pairDevice() {
        val payload = StubServers.control("/stub/pairing").getString("payload")
        BridgeClient(DeviceCredentialStore(context)).claimPairing(payload, "테스트 태블릿")
    }

    val model: KakaoViewModel get() = compose.activity.let { activity ->
        androidx.lifecycle.ViewModelProvider(activity)[KakaoViewModel::class.java]
    }

    /** Idles the UI and advances the main looper until condition holds, for up to 20 s. */
    fun waitFor(what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) {
                "timed out waiting for $what: schedulesError=${model.schedulesError} google=${model.googleCalendars} ${model.googleCalendarError} ${model.roomState}, authenticated=${model.authenticated}, notice=${model.notice}, error=${model.approvalError}"
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            Thread.sleep(20)
        }
    }

    /** Opens a room from the list and waits for one of its messages. */
    fun openRoom(name: String, message: String) {
        waitForText(name)
        compose.onAllNodesWithText(name, useUnmergedTree = true)[0].performClick()
        waitFor(message) { model.cursor != null && model.messages.any { it.text == message } }
    }

    /** Scrolls the open room's message list (the last scrollable list) to the matching node. */
    fun scrollChatTo(matcher: androidx.compose.ui.test.SemanticsMatcher) =
        compose.onAllNodes(androidx.compose.ui.test.hasScrollToNodeAction()).onLast().performScrollToNode(matcher)

    fun serverMessages(roomId: String): List<org.json.JSONObject> =
        StubServers.control("/stub/state").getJSONObject("messages").getJSONArray(roomId).let { array ->
            (0 until array.length()).map { array.getJSONObject(it) }
        }

    fun nodes(text: String, substring: Boolean = false): SemanticsNodeInteractionCollection =
        compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true)

    fun waitForText(text: String, substring: Boolean = false) =
        waitFor(text) { nodes(text, substring).fetchSemanticsNodes().isNotEmpty() }
}

/**
 * Waits (up to 10 s) until no worker thread is running the app's code, then idles the main looper.
 * Work such as a room photo fetch can outlive its test; when it ends, its coroutine resumes through
 * Compose's main-thread dispatcher, and a resume that Robolectric's looper reset drops leaves that
 * dispatcher waiting for good, so Compose never goes idle again in this JVM.
 */
fun settleAppWork() {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end && Thread.getAllStackTraces().any { (thread, stack) ->
            thread !== Thread.currentThread() && stack.any { it.className.startsWith("com.ixrera.ktalk") } }) Thread.sleep(20)
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Compose's test rule (ui-test 1.7.6) resumes composition coroutines unconfined, so a produceState
 * that came back from withContext(Dispatchers.IO) went on, sent the snapshot's apply notifications
 * and could run the recomposer's next frame on the IO worker while the test thread clicked and
 * measured: a recomposition was lost, or layout failed with "LayoutNode should be attached to an
 * owner". This posts each such resume from another thread to the main looper, as the app's own
 * AndroidUiDispatcher.Main does. The rule keeps its interceptor in private fields, hence reflection.
 */
private fun resumeCompositionOnMainThread(rule: Any) {
    fun Any.field(name: String) = generateSequence<Class<*>>(javaClass) { it.superclass }
        .firstNotNullOf { type -> type.declaredFields.find { it.name == name } }.apply { isAccessible = true }
    val environment = rule.field("environment").get(rule)
    val applying = environment.field("recomposerContinuationInterceptor").get(environment)
    val delegate = applying.field("delegate")
    val inner = delegate.get(applying) as ContinuationInterceptor
    delegate.set(applying, object : AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {
        override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> {
            val intercepted = inner.interceptContinuation(continuation)
            return Continuation(continuation.context) { result ->
                if (Looper.getMainLooper().isCurrentThread) intercepted.resumeWith(result)
                else Handler(Looper.getMainLooper()).post { intercepted.resumeWith(result) }
            }
        }
    })
}
