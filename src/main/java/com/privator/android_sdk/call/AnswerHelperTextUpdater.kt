/*
 * Adds a string resource to the answer-call helper text view and then shows that view, but only
 * while the supplied isEnabled check returns true. Any text already in the view is kept, and the
 * new string goes after a blank line.
 */
package com.privator.android_sdk.call

import com.calmevo.collaboration_suite_phone_ui.textviews.CalmevoAnswerCallHelperText
import resources.ResourceIds

internal class AnswerHelperTextUpdater(private val isEnabled: () -> Boolean, private val activity: PrivatorCallActivity, private val resId: Int) : () -> Unit {
                        override fun invoke() {
                            if (!isEnabled()) return
                            val helperText = activity.findCachedViewById(ResourceIds.answerCallHelperText) as CalmevoAnswerCallHelperText
                            val text = helperText.text
                            // For example, existing text "A" and resource text "B" become
                            // "A\n\nB", while an empty view gets just "B", so the text never
                            // starts with blank lines.
                            if (text.isNotEmpty()) {
                                helperText.text = text.toString() + "\n\n" + activity.resources.getString(resId)
                            } else {
                                helperText.text = activity.resources.getString(resId)
                            }

                            (activity.findCachedViewById(ResourceIds.answerCallHelperText) as CalmevoAnswerCallHelperText).show(HelperTextVisibleProvider, 0L)
                        }

                        /**
                         * The visibility condition passed to show, which always returns true.
                         */
                        internal object HelperTextVisibleProvider : () -> Boolean {
                            override fun invoke() = true
                        }
                    }
