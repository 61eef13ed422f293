/*
 * CallUI wraps a Call and forwards every Call member to it through Kotlin delegation, adding UI
 * state as a MutableStateFlow of Action sets seeded from mockCallActions(call). Action is a
 * sealed, Parcelable hierarchy of singleton objects, so instances can be passed in Android
 * bundles.
 */
package com.calmevo.collaboration_suite_core_ui

import android.os.Parcelable
import androidx.annotation.Keep
import com.calmevo.collaboration_suite.phonebox.Call
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.parcelize.Parcelize
import mock.mockCallActions

/**
 * CallUI is a Decorator for Call representing its UI state
 *
 * @property call [Call] the decorated call
 * @property actions [MutableStateFlow] of [Set] of [Action]
 *
 */
class CallUI(
    private val call: Call,
    private val actions: MutableStateFlow<Set<Action>> = MutableStateFlow(
        mockCallActions(call)
    )
): Call by call {

    @Keep
    sealed class Action: Parcelable {

        @Parcelize
        object NoneAction : Action()

        /**
         * Nested sealed groups let code match a whole category, such as any ReadyAction, and not
         * only single objects.
         */
        sealed class ReadyAction : Action() {
            @Parcelize
            object ReadyActionItem : ReadyAction()
        }

        sealed class IdleAction : Action() {
            @Parcelize
            object IdleActionItem : IdleAction()
        }

        @Parcelize
        object ActionOne: Action()
        @Parcelize
        object ActionTwo: Action()
        @Parcelize
        object ActionThree: Action()
        @Parcelize
        object ActionFour: Action()
        @Parcelize
        object ActionFive: Action()
        @Parcelize
        object ActionSix: Action()

        companion object {
            private val all by lazy {
                setOf(
                    ActionTwo, ActionOne, ActionThree, ActionFour, NoneAction,
                    ActionFive,
                    ReadyAction.ReadyActionItem, ActionSix,
                    IdleAction.IdleActionItem
                )
            }
        }
    }
    /**
     * The check runs on the wrapped call, since CallUI itself is not a Call.Link subtype.
     */
    val isLink get() = call is Call.Link
}
